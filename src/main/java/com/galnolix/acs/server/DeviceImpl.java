/*
 * Tracks one device: its serial, ACS and connection-request credentials, the session in progress
 * and any protocol violations recorded against it. Sessions are opened and closed from outside
 * through initializeSession and closeSession. These swap currentSession under sessionMonitor and
 * wake every thread blocked in awaitSession or awaitSessionFinished. initiateSession ties these
 * together: it sends an HTTP connection request to the device, then waits within the same overall
 * timeout for initializeSession to be called. Protocol violations sit in a separate list with its
 * own lock, so recording them does not take sessionMonitor.
 */
package com.galnolix.acs.server;

import com.galnolix.acs.server.api.AwaitTimeoutException;
import com.galnolix.acs.server.api.Device;
import com.galnolix.acs.server.api.Session;
import com.galnolix.acs.util.exception.ACSRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DeviceImpl implements Device {

    private static final Logger logger = LoggerFactory.getLogger(DeviceImpl.class);

    /**
     * Guarded by synchronizing on the list itself; readers get a copy from listProtocolViolations
     * rather than the list.
     */
    private final List<String> protocolViolations = new ArrayList<String>();

    private final String serial;
    private String acsLogin;
    private String acsPassword;
    private String connectionRequestUrl;
    private String connectionRequestLogin;
    private String connectionRequestPassword;
    /**
     * Lock and condition for session changes; awaitSession, awaitSessionFinished,
     * initializeSession and closeSession all synchronize on it and wait or notify through it.
     */
    private final Object sessionMonitor = new Object();
    /**
     * Null while no session is running; written only by initializeSession and closeSession, both
     * while holding sessionMonitor.
     */
    private SessionImpl currentSession;

    public DeviceImpl(String serial, String acsLogin, String acsPassword) {
        this.serial = serial;
        this.acsLogin = acsLogin;
        this.acsPassword = acsPassword;
    }

    @Override
    public String getSerial() {
        return serial;
    }

    @Override
    public String getConnectionRequestUrl() {
        return connectionRequestUrl;
    }

    @Override
    public void setConnectionRequestUrl(String connectionRequestUrl) {
        this.connectionRequestUrl = connectionRequestUrl;
    }

    @Override
    public String getConnectionRequestLogin() {
        return connectionRequestLogin;
    }

    @Override
    public void setConnectionRequestLogin(String connectionRequestLogin) {
        this.connectionRequestLogin = connectionRequestLogin;
    }

    @Override
    public String getConnectionRequestPassword() {
        return connectionRequestPassword;
    }

    @Override
    public void setConnectionRequestPassword(String connectionRequestPassword) {
        this.connectionRequestPassword = connectionRequestPassword;
    }

    @Override
    public String getACSLogin() {
        return acsLogin;
    }

    public void setACSLogin(String acsLogin) {
        this.acsLogin = acsLogin;
    }

    @Override
    public String getACSPassword() {
        return acsPassword;
    }

    public void setACSPassword(String acsPassword) {
        this.acsPassword = acsPassword;
    }

    @Override
    public boolean isInSession() {
        return currentSession != null;
    }

    @Override
    public SessionImpl getCurrentSession() {
        return currentSession;
    }

    @Override
    public Session awaitSession(long timeout, TimeUnit timeUnit) throws AwaitTimeoutException, InterruptedException {
        // The deadline is fixed once, so a wakeup that finds no session only shortens the
        // remaining wait instead of restarting it.
        long deadline = System.nanoTime() + timeUnit.toNanos(timeout);
        synchronized (sessionMonitor) {
            while (currentSession == null) {
                // Remaining time is truncated to whole milliseconds, so less than 1 ms left counts
                // as expired; e.g. 0.7 ms remaining gives 0 and the loop stops instead of calling
                // wait(0), which would wait without limit.
                long millisToWait = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (millisToWait <= 0) {
                    break;
                }
                sessionMonitor.wait(millisToWait);
            }
            // Checked again because leaving through the deadline break and leaving because a
            // session appeared both end up here.
            if (currentSession != null) {
                return currentSession;
            }
        }
        throw new AwaitTimeoutException();
    }

    @Override
    public void awaitSessionFinished(long timeout, TimeUnit timeUnit) throws AwaitTimeoutException, InterruptedException {
        // Same deadline scheme as awaitSession but waiting for currentSession to become null; if
        // no session is running it returns at once without waiting.
        long deadline = System.nanoTime() + timeUnit.toNanos(timeout);
        synchronized (sessionMonitor) {
            while (currentSession != null) {
                long millisToWait = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (millisToWait <= 0) {
                    break;
                }
                sessionMonitor.wait(millisToWait);
            }
            if (currentSession == null) {
                return;
            } else {
                throw new AwaitTimeoutException();
            }
        }
    }

    @Override
    public Session initiateSession(long timeout, TimeUnit timeUnit) throws InterruptedException, AwaitTimeoutException {
        // The deadline is taken before the HTTP request, so time spent sending it counts against
        // the caller's timeout; e.g. a 30 s timeout with a request taking 2 s leaves about 28 s
        // for awaitSession.
        long deadline = System.nanoTime() + timeUnit.toNanos(timeout);
        // A running session rejects the call before any connection request is sent.
        if (currentSession != null) {
            throw new IllegalStateException("Session already in progress, can't initiate another one.");
        }
        sendConnectionRequest();
        // If no time is left, awaitSession's first millisecond computation is at most 0 and it
        // throws AwaitTimeoutException unless a session has been set meanwhile.
        return awaitSession(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
    }

    @Override
    public void sendConnectionRequest() {
        logger.info("Sending connection request to {} at {} user: {}", serial, connectionRequestUrl, connectionRequestLogin);
        // A new client is built per call and shut down after it. The credentials apply to any host
        // and realm. A non-2xx status and an I/O failure both surface as ACSRuntimeException.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(connectionRequestLogin, connectionRequestPassword));
        httpClient.setReuseStrategy(new DefaultConnectionReuseStrategy());
        HttpGet request = new HttpGet(connectionRequestUrl);
        try {
            HttpResponse response = httpClient.execute(request);
            if (!HttpStatus.isSuccess(response.getStatusLine().getStatusCode())) {
                logger.warn("Failed to send connection request: {}", response.getStatusLine());
                // This exception is not an IOException, so it passes out through the finally block
                // rather than into the catch below.
                throw new ACSRuntimeException("Connection request rejected: %s", response.getStatusLine());
            }
        } catch (IOException e) {
            logger.warn("Failed to send connection request.", e);
            throw new ACSRuntimeException("Failed to send connection request to the CPE at %s.", connectionRequestUrl, e);
        } finally {
            // Runs after success, rejection and I/O failure alike, releasing the connections of
            // the client built for this call.
            httpClient.getConnectionManager().shutdown();
        }
    }

    public SessionImpl initializeSession() {
        synchronized (sessionMonitor) {
            // Replaces any existing session without a check; notifyAll wakes awaitSession waiters,
            // which then find the new session.
            currentSession = new SessionImpl();
            sessionMonitor.notifyAll();
            return currentSession;
        }
    }

    public void closeSession() {
        synchronized (sessionMonitor) {
            // notifyAll lets awaitSessionFinished waiters see null; awaitSession waiters woken
            // here find no session and go back to waiting.
            currentSession = null;
            sessionMonitor.notifyAll();
        }
    }

    public void registerProtocolViolation(String reason) {
        logger.error("Protocol violation happened.\nDevice: {}\nReason: {}", this, reason);
        synchronized (protocolViolations) {
            protocolViolations.add(reason);
        }
    }

    @Override
    public List<String> listProtocolViolations() {
        synchronized (protocolViolations) {
            // The copy is taken under the lock, so callers can iterate it while other threads keep
            // registering violations.
            return new ArrayList<String>(protocolViolations);
        }
    }
}
