/*
 * Holds the Jetty login users and the path-to-roles rules for the ACS web server. Every rule
 * change first edits the pathSpecToRoles multimap and then calls updateSecurityRules. That method
 * rebuilds each constraint mapping from the multimap and hands the whole list to the handler that
 * getWebSecurityHandler returns.
 */
package com.galnolix.acs.server;

import com.galnolix.acs.util.exception.ACSRuntimeException;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.DigestAuthenticator;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;

public class ACSSecurityManager {

    /**
     * Only "BASIC" and "DIGEST" are accepted, matched case-sensitively; anything else, null
     * included, throws ACSRuntimeException before a login service is set.
     */
    public ACSSecurityManager(String authType) {
        if ("BASIC".equals(authType)) {
            securityHandler.setAuthenticator(new BasicAuthenticator());
        } else if ("DIGEST".equals(authType)) {
            securityHandler.setAuthenticator(new DigestAuthenticator());
        } else {
            throw new ACSRuntimeException("Passed auth type (%s) is not supported.", authType);
        }
        securityHandler.setLoginService(loginService);
    }

    public SecurityHandler getWebSecurityHandler() {
        return securityHandler;
    }

    public void addUser(String login, String password, String... roles) {
        // A null roles array adds no user at all, while an empty array still adds the user with no
        // roles.
        if (roles == null) return;
        Credential credential = Credential.getCredential(password);
        loginService.putUser(login, credential, roles);
    }

    public void removeUser(String login) {
        loginService.removeUser(login);
    }

    /**
     * Replaces every role of the path spec. An empty collection leaves the path spec out of the
     * multimap, so it gets no mapping.
     */
    public void setPathAllowedRoles(String pathSpec, Collection<String> roles) {
        synchronized (pathSpecToRoles) {
            pathSpecToRoles.removeAll(pathSpec);
            pathSpecToRoles.putAll(pathSpec, roles);
        }
        updateSecurityRules();
    }

    public void allowPathForRole(String pathSpec, String role) {
        synchronized (pathSpecToRoles) {
            // HashMultimap keeps each role once per path, so allowing the same role twice has no
            // extra effect.
            pathSpecToRoles.put(pathSpec, role);
        }
        updateSecurityRules();
    }

    public void forbidPathForRole(String pathSpec, String role) {
        synchronized (pathSpecToRoles) {
            // Removing the last role of a path spec drops the spec from the multimap, and the
            // rebuilt rules then have no constraint for that path.
            pathSpecToRoles.remove(pathSpec, role);
        }
        updateSecurityRules();
    }

    private void updateSecurityRules() {
        // Built under the same lock as the edits, so the list reflects one consistent state of the
        // map. Each path spec becomes one constraint that requires authentication and a user in
        // any of its roles.
        synchronized (pathSpecToRoles) {
            List<ConstraintMapping> mappings = new ArrayList<ConstraintMapping>(pathSpecToRoles.keySet().size());

            for (String pathSpec : pathSpecToRoles.keySet()) {
                Constraint constraint = new Constraint();
                constraint.setAuthenticate(true);
                constraint.setName(pathSpec);
                Collection<String> rolesCollection = pathSpecToRoles.get(pathSpec);
                String[] roles = rolesCollection.toArray(new String[rolesCollection.size()]);
                constraint.setRoles(roles);

                ConstraintMapping mapping = new ConstraintMapping();
                mapping.setConstraint(constraint);
                mapping.setPathSpec(pathSpec);
                mappings.add(mapping);
            }

            securityHandler.setConstraintMappings(mappings);
        }
    }

    private final HashLoginService loginService = new HashLoginService("ACS");
    private final ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
    private final Multimap<String, String> pathSpecToRoles = HashMultimap.create();
}
