/*
 * Wraps one Jetty server with a single root context that creates HTTP sessions. The constructor
 * binds a connector to the host and port. setupSecurityManager puts the manager's handler in front
 * of the context. start registers each servlet under its path spec and starts listening, and stop
 * closes the port. Jetty's checked failures from start and stop come back as ACSRuntimeException.
 */
package com.galnolix.acs.server;

import com.galnolix.acs.util.exception.ACSRuntimeException;

import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Jetty server with HTTP sessions that serves each servlet at its path spec behind the security
 * handler of an ACSSecurityManager.
 */
class WebServer {

    private final Server server = new Server();
    /**
     * SESSIONS makes the context create HTTP sessions for its requests.
     */
    private final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

    public WebServer(String host, int port) {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        server.addConnector(connector);
        // Root context path, so a path spec such as /cwmp is matched from the server root.
        context.setContextPath("/");
        server.setHandler(context);
    }

    /**
     * Every servlet of the context is served behind the handler this manager supplies.
     */
    public void setupSecurityManager(ACSSecurityManager securityManager) {
        context.setSecurityHandler(securityManager.getWebSecurityHandler());
    }

    /**
     * Each key is served at its value, so two servlets need two distinct path specs.
     */
    public void start(Map<HttpServlet, String> servletToPathSpec) {
        for (Map.Entry<HttpServlet, String> entry : servletToPathSpec.entrySet()) {
            context.addServlet(new ServletHolder(entry.getKey()), entry.getValue());
        }
        try {
            server.start();
        } catch (Exception e) {
            // Jetty's exception is kept as the cause.
            throw new ACSRuntimeException("Failed to start web server.", e);
        }
    }

    public void stop() {
        try {
            // After this the port no longer accepts connections, so a client's post fails with an
            // IOException.
            server.stop();
        } catch (Exception e) {
            throw new ACSRuntimeException("Failed to stop web server.", e);
        }
    }
}
