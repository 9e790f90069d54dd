package com.galnolix.acs.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galnolix.acs.messaging.FactoryReset;
import com.galnolix.acs.messaging.FactoryResetResponse;
import com.galnolix.acs.messaging.Fault;
import com.galnolix.acs.messaging.GetParameterAttributes;
import com.galnolix.acs.messaging.GetParameterAttributesResponse;
import com.galnolix.acs.messaging.GetParameterValues;
import com.galnolix.acs.messaging.GetParameterValuesResponse;
import com.galnolix.acs.messaging.Inform;
import com.galnolix.acs.messaging.InformResponse;
import com.galnolix.acs.messaging.api.Message;
import com.galnolix.acs.messaging.api.helping.ACSMessage;
import com.galnolix.acs.messaging.api.helping.CPEMessage;
import com.galnolix.acs.messaging.params.Notification;
import com.galnolix.acs.server.api.ACSConfig;
import com.galnolix.acs.server.api.AwaitTimeoutException;
import com.galnolix.acs.server.api.Device;
import com.galnolix.acs.server.api.FileDownloadData;
import com.galnolix.acs.server.api.Session;
import com.galnolix.acs.stubs.CPEStub;
import com.galnolix.acs.util.exception.ACSRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ACSImplTest {

    private static final String SERIAL = "SN-1";
    private static final String INFORM_EVENT = "1 BOOT";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A cached pool lets several stub sessions block at once, as the new-Inform test needs.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private ACSImpl acs;
    private ACSConfig config;
    private String cwmpUrl;
    private Device device;
    private CPEStub cpe;

    /**
     * Binds port 0 so the system picks a free port, then frees it for the ACS; another process
     * could take it in between.
     */
    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        return socket.getLocalPort();
    }

    /**
     * Sets config, acs, device and cpe for the test; the port is kept only in config and cwmpUrl.
     */
    private void start(String authType) throws IOException {
        int port = freePort();
        config = new ACSConfig();
        config.setHost("127.0.0.1");
        config.setPort(port);
        config.setCwmpPostfix("/cwmp");
        config.setAuthType(authType);
        config.setFileServingDirectory(folder.newFolder());
        config.setFileServingPostfix("/files");
        acs = new ACSImpl();
        acs.start(config);
        cwmpUrl = "http://127.0.0.1:" + port + "/cwmp";
        device = acs.registerDevice(SERIAL, "login", "secret");
        cpe = new CPEStub(SERIAL, cwmpUrl, "login", "secret");
        // Device.A gets notification code 2, read back as ACTIVE, and access list Subscriber;
        // Device.B gets 0 and no access list.
        cpe.addParameter("Device.A", "alpha", 2, "Subscriber");
        cpe.addParameter("Device.B", "beta", 0);
    }

    @After
    public void stop() {
        // shutdownNow interrupts stub threads still waiting; the null checks cover a start that
        // failed before setting the fields.
        executor.shutdownNow();
        if (cpe != null) {
            cpe.stopServingConnectionRequests();
        }
        if (acs != null) {
            acs.stop();
        }
    }

    /**
     * runSession blocks until the stub's session ends, so it runs on the executor; the Future
     * yields the stub's status, 204 for a normal end and 401 or 400 when the ACS refuses.
     */
    private Future<Integer> runSession(final CPEStub stub) {
        return executor.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return stub.runSession(INFORM_EVENT);
            }
        });
    }

    /**
     * T is inferred from the caller's variable. An empty CPE post comes back as null, and a
     * message of another type fails with ClassCastException at the assignment.
     */
    private static <T extends CPEMessage> T exchange(Session session, ACSMessage request) throws Exception {
        session.sendACSMessage(request);
        return session.<T>awaitCPEMessage(10, TimeUnit.SECONDS);
    }

    /** The session opens before its Inform is logged: the caller awaits the Inform first. */
    private Session awaitInform() throws Exception {
        Session session = device.awaitSession(10, TimeUnit.SECONDS);
        session.awaitCPEMessage(10, TimeUnit.SECONDS);
        return session;
    }

    /**
     * After the Inform response the stub posts empty, so the exchange returns null and the session
     * is ready for ACS requests.
     */
    private Session awaitInformAnswered() throws Exception {
        Session session = awaitInform();
        assertNull(exchange(session, (ACSMessage) session.getInform().createResponseMessage()));
        return session;
    }

    /** Sends the request with BASIC credentials for the login (none for null), copying the answer's body to the stream given. */
    private static int send(HttpRequestBase request, String login, String password, OutputStream body) throws IOException {
        if (login != null) {
            // Set by hand so the very first request carries the credentials, with no 401 challenge
            // round trip.
            request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes("UTF-8")));
        }
        CloseableHttpClient client = HttpClients.createDefault();
        try {
            HttpResponse response = client.execute(request);
            if (body != null) {
                // Copied before the finally block closes the client.
                response.getEntity().writeTo(body);
            }
            return response.getStatusLine().getStatusCode();
        } finally {
            client.close();
        }
    }

    /**
     * Each null argument leaves its header or body out, which the bad-request test uses to build
     * malformed posts.
     */
    private int post(String login, String password, String contentType, String soapAction, String body) throws IOException {
        HttpPost post = new HttpPost(cwmpUrl);
        if (contentType != null) {
            post.setHeader("Content-Type", contentType);
        }
        if (soapAction != null) {
            post.setHeader("SOAPAction", soapAction);
        }
        if (body != null) {
            post.setEntity(new ByteArrayEntity(body.getBytes("UTF-8")));
        }
        return send(post, login, password, null);
    }

    @Test
    public void startServesTheCWMPPathBehindLoginAndStopClosesThePort() throws Exception {
        start("BASIC");
        // Under BASIC, a post without credentials gets 401.
        assertEquals(401, post(null, null, "text/xml", "", "<x/>"));
        acs.stop();
        try {
            // After stop nothing listens, so the client fails to connect.
            post(null, null, "text/xml", "", "<x/>");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void devicesAreRegisteredAndTheirLoginsFollowTheCredentials() throws Exception {
        start("BASIC");
        // getDevice returns the very instance registerDevice gave.
        assertSame(device, acs.getDevice(SERIAL));
        try {
            // A serial cannot be registered twice, even with other credentials.
            acs.registerDevice(SERIAL, "other", "other");
            fail();
        } catch (IllegalStateException expected) {
        }

        // A copy found by serial, not the stored instance.
        acs.setDeviceCredentials(new DeviceImpl(SERIAL, "login", "secret"), "login2", "secret2");
        Future<Integer> newLogin = runSession(new CPEStub(SERIAL, cwmpUrl, "login2", "secret2"));
        // The ACS side ends the session opened with the new login; the stub's 204 shows it was
        // admitted.
        device.awaitSession(10, TimeUnit.SECONDS).completeSession();
        assertEquals(Integer.valueOf(204), newLogin.get(10, TimeUnit.SECONDS));
        // Once the credentials change, the old login is refused.
        assertEquals(401, cpe.runSession(INFORM_EVENT));

        acs.unregisterDevice(device);
        assertNull(acs.getDevice(SERIAL));
        // An unregistered serial is refused at login, even with its last credentials.
        assertEquals(401, new CPEStub(SERIAL, cwmpUrl, "login2", "secret2").runSession(INFORM_EVENT));
    }

    @Test
    public void callerDrivesAWholeSession() throws Exception {
        start("BASIC");
        Future<Integer> cpeSession = runSession(cpe);
        Session session = awaitInformAnswered();
        // getInform returns the Inform that awaitInform consumed.
        assertEquals(SERIAL, session.getInform().getDeviceId().getSerialNumber());

        GetParameterValues getValues = new GetParameterValues();
        getValues.addParameter("Device.A");
        getValues.addParameter("Device.B");
        GetParameterValuesResponse values = exchange(session, getValues);
        // The response carries the request's id, which is how the two are paired.
        assertEquals(getValues.getId(), values.getId());
        assertEquals("Device.B", values.getParameterList().get(1).getName());
        assertEquals("beta", values.getParameterList().get(1).getValue());
        // Values come back in request order: Device.A first, Device.B second.
        assertEquals("alpha", values.getParameterList().get(0).getValue());

        GetParameterAttributes getAttributes = new GetParameterAttributes();
        getAttributes.addParameter("Device.A");
        GetParameterAttributesResponse attributes = exchange(session, getAttributes);
        // Code 2 set on the stub reads back as ACTIVE.
        assertEquals(Notification.ACTIVE, attributes.getParameterList().get(0).getNotification());
        assertEquals(Arrays.asList("Subscriber"), attributes.getParameterList().get(0).getAccessList());

        GetParameterValues getMissing = new GetParameterValues();
        getMissing.addParameter("Device.Missing");
        // For an unknown name the stub answers with a Fault instead of a response; its CWMP code
        // is INVALID_PARAMETER_NAME.
        Fault fault = exchange(session, getMissing);
        assertEquals(Integer.valueOf(Fault.INVALID_PARAMETER_NAME), fault.getCwmpFaultCode());

        // Changes the value so the FactoryReset below shows it restored to the stub's starting
        // value.
        cpe.setValue("Device.A", "changed");
        assertTrue(exchange(session, new FactoryReset()) instanceof FactoryResetResponse);
        assertEquals("alpha", cpe.getValue("Device.A"));

        session.completeSession();
        device.awaitSessionFinished(10, TimeUnit.SECONDS);
        assertEquals(Integer.valueOf(204), cpeSession.get(10, TimeUnit.SECONDS));
        assertFalse(device.isInSession());
        List<Message> messages = session.getMessages();
        // Twelve entries, CPE and ACS in turn: the Inform, its response, and the CPE's empty post
        // come first. Then come three request and answer pairs for values, attributes and the
        // missing name, then FactoryReset and its response at index 10. Index 11 is the ACS's
        // closing empty answer, which is why getLastMessage is null.
        assertEquals(12, messages.size());
        assertTrue(messages.get(0) instanceof Inform);
        assertTrue(messages.get(10) instanceof FactoryResetResponse);
        assertNull(session.getLastMessage());
        // True once the CPE's empty post ended its requests.
        assertTrue(session.isCPEFinishedRequests());
    }

    @Test
    public void sessionOpensWithDigest() throws Exception {
        // DIGEST changes only the login; the session then runs as it does under BASIC.
        start("DIGEST");
        Future<Integer> cpeSession = runSession(cpe);
        Session session = awaitInform();
        assertEquals(SERIAL, session.getInform().getDeviceId().getSerialNumber());
        session.completeSession();
        assertEquals(Integer.valueOf(204), cpeSession.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void completeSessionAnswersTheInformAndEndsOnEmptyPosts() throws Exception {
        start("BASIC");
        Future<Integer> cpeSession = runSession(cpe);
        // No awaitInform here: completeSession consumes and answers the Inform itself.
        Session session = device.awaitSession(10, TimeUnit.SECONDS);
        session.completeSession();
        assertEquals(Integer.valueOf(204), cpeSession.get(10, TimeUnit.SECONDS));

        List<Message> messages = session.getMessages();
        // Four entries: the Inform, its response with the same id, the CPE's empty post and the
        // ACS's empty answer.
        assertEquals(4, messages.size());
        assertTrue(messages.get(1) instanceof InformResponse);
        assertEquals(messages.get(0).getId(), messages.get(1).getId());
        assertNull(messages.get(2));
        assertNull(messages.get(3));
        assertTrue(session.isFinished());
    }

    @Test
    public void newInformDuringASessionIsAProtocolViolation() throws Exception {
        start("BASIC");
        Future<Integer> first = runSession(cpe);
        Session firstSession = awaitInformAnswered();

        // The same stub opens a second session while the first is still open; the ACS switches the
        // device's current session and records a violation.
        Future<Integer> second = runSession(cpe);
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 10 ms for the switch and gives up after 10 seconds, so a failure shows in
        // the assertions below instead of hanging.
        while (device.getCurrentSession() == firstSession && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("Device started a new session while previous was still in progress."),
                device.listProtocolViolations());
        Session secondSession = device.getCurrentSession();
        assertTrue(secondSession.getInform() instanceof Inform);

        // The first session is still owed an answer; an empty one lets its stub thread end with
        // 204.
        firstSession.sendACSMessage(null);
        assertEquals(Integer.valueOf(204), first.get(10, TimeUnit.SECONDS));
        secondSession.completeSession();
        assertEquals(Integer.valueOf(204), second.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void initiateSessionSendsAConnectionRequestAndAwaitsTheSession() throws Exception {
        start("BASIC");
        // serveConnectionRequests returns the URL the stub listens on, guarded by these
        // credentials.
        device.setConnectionRequestUrl(cpe.serveConnectionRequests("acs", "cr-secret"));
        device.setConnectionRequestLogin("acs");
        device.setConnectionRequestPassword("cr-secret");
        // Sends the connection request, then waits for the stub's session; its first CPE message
        // is the Inform.
        Session session = device.initiateSession(10, TimeUnit.SECONDS);
        Inform inform = session.awaitCPEMessage(10, TimeUnit.SECONDS);
        assertEquals(SERIAL, inform.getDeviceId().getSerialNumber());
        try {
            // A second initiate while the device is in session is refused.
            device.initiateSession(10, TimeUnit.SECONDS);
            fail();
        } catch (IllegalStateException expected) {
        }
        session.completeSession();
        device.awaitSessionFinished(10, TimeUnit.SECONDS);
    }

    @Test
    public void connectionRequestFailuresAreACSRuntimeExceptions() throws Exception {
        start("BASIC");
        device.setConnectionRequestUrl(cpe.serveConnectionRequests("acs", "cr-secret"));
        device.setConnectionRequestLogin("acs");
        // With the wrong password the stub answers 401, which surfaces as an ACSRuntimeException
        // whose message starts with the status line.
        device.setConnectionRequestPassword("wrong");
        try {
            device.sendConnectionRequest();
            fail();
        } catch (ACSRuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Connection request rejected: HTTP/1.1 401"));
        }
        // A freshly freed port has no listener, so the connect fails and the IOException is kept
        // as the cause.
        device.setConnectionRequestUrl("http://127.0.0.1:" + freePort() + "/");
        try {
            device.sendConnectionRequest();
            fail();
        } catch (ACSRuntimeException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
        // Neither failure opens a session.
        assertFalse(device.isInSession());
    }

    @Test
    public void exposedFileIsDownloadedWithItsOwnCredentials() throws Exception {
        start("BASIC");
        // A trailing slash on the postfix serves the same paths.
        acs.stop();
        // The same ACSImpl and config are stopped and started again; the URL below still has a
        // single slash between the postfix and the file name.
        config.setFileServingPostfix("/files/");
        acs.start(config);
        File firmware = folder.newFile("fw.bin");
        // Includes 0 and 0xFF, so the comparison shows the body is served as raw bytes.
        byte[] bytes = {0, 1, 2, (byte) 0xFF, 42};
        Files.write(firmware.toPath(), bytes);
        // Each exposed file gets its own user name and password.
        FileDownloadData download = acs.exposeFileForDownload(firmware, "/fw.bin");
        FileDownloadData other = acs.exposeFileForDownload(folder.newFile("other.bin"), "/other.bin");
        String url = download.getFileUrl().toString();
        assertEquals("http://127.0.0.1:" + config.getPort() + "/files/fw.bin", url);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        assertEquals(200, send(new HttpGet(url), download.getUserName(), download.getPassword(), body));
        assertArrayEquals(bytes, body.toByteArray());
        // No credentials give 401, and another file's valid credentials give 403.
        assertEquals(401, send(new HttpGet(url), null, null, null));
        assertEquals(403, send(new HttpGet(url), other.getUserName(), other.getPassword(), null));
    }

    @Test
    public void uploadIsStoredOnceUnderTheFileServingDirectory() throws Exception {
        start("BASIC");
        // The exposed file sits at the temporary folder's root, while the PUT below stores under
        // the file serving directory, a separate subfolder.
        FileDownloadData upload = acs.exposeFileForDownload(folder.newFile("log.txt"), "/log.txt");
        HttpPut put = new HttpPut(upload.getFileUrl().toString());
        put.setEntity(new ByteArrayEntity("cpe log".getBytes("UTF-8")));
        // The first PUT stores the body and answers 204.
        assertEquals(204, send(put, upload.getUserName(), upload.getPassword(), null));
        File stored = new File(config.getFileServingDirectory(), "log.txt");
        assertEquals("cpe log", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
        // Repeating the same PUT gets 409, so an upload is stored only once.
        assertEquals(409, send(put, upload.getUserName(), upload.getPassword(), null));
    }

    @Test
    public void invalidPostsAreBadRequests() throws Exception {
        start("BASIC");
        acs.registerDevice("SN-2", "login2", "secret2");
        // An unknown serial gets a bad request, not a login failure.
        assertEquals(400, new CPEStub("SN-X", cwmpUrl, "login", "secret").runSession(INFORM_EVENT));
        // Valid credentials of another device, used with this serial, also get a bad request.
        assertEquals(400, new CPEStub(SERIAL, cwmpUrl, "login2", "secret2").runSession(INFORM_EVENT));

        String response = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:cwmp=\"urn:dslforum-org:cwmp-1-0\"><soap:Body><cwmp:FactoryResetResponse/></soap:Body></soap:Envelope>";
        // A FactoryResetResponse posted with no SOAPAction header and no open session.
        assertEquals(400, post("login", "secret", "text/xml", null, response));
        // Renaming the body gives an Inform without a DeviceId.
        assertEquals(400, post("login", "secret", "text/xml", "", response.replace("FactoryResetResponse", "Inform")));
        // The same envelope sent as application/xml.
        assertEquals(400, post("login", "secret", "application/xml", "", response));
        // No content type and no body.
        assertEquals(400, post("login", "secret", null, null, null));
        // None of these posts opens a session.
        assertFalse(device.isInSession());
    }

    @Test
    public void heldRequestsKeepTheCPEsRequestsOpenAndAwaitsTimeOut() throws Exception {
        start("BASIC");
        try {
            // With no CPE posting, the await gives up after 50 ms with AwaitTimeoutException.
            device.awaitSession(50, TimeUnit.MILLISECONDS);
            fail();
        } catch (AwaitTimeoutException expected) {
        }

        Future<Integer> cpeSession = runSession(cpe);
        Session session = awaitInform();
        InformResponse informResponse = new InformResponse();
        // With HoldRequests set, the CPE's empty post that follows does not count as the end of
        // its requests.
        informResponse.setHoldRequests(true);
        assertNull(exchange(session, informResponse));
        assertFalse(session.isCPEFinishedRequests());

        // An empty ACS answer ends the stub's HTTP exchange with 204, yet the session is not
        // marked finished.
        session.sendACSMessage(null);
        assertEquals(Integer.valueOf(204), cpeSession.get(10, TimeUnit.SECONDS));
        assertFalse(session.isFinished());
        try {
            // No further CPE message arrives, so the await times out.
            session.awaitCPEMessage(50, TimeUnit.MILLISECONDS);
            fail();
        } catch (AwaitTimeoutException expected) {
        }
    }
}
