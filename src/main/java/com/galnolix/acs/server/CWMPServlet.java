/*
 * Handles CWMP POSTs from devices. Each request is read and checked as a CPE SOAP message or as an
 * empty POST, and an Inform outside an HTTP session binds that session to its registered device
 * and opens a device session. The message is then handed to the device session, and the servlet
 * waits up to one minute for the ACS reply. It sends that reply with 200, or 204 when there is
 * none, and closes the device session once it reports finished. Validation failures become 400
 * responses and any other error becomes 500.
 */
package com.galnolix.acs.server;

import com.galnolix.acs.messaging.AbstractMessage;
import com.galnolix.acs.messaging.Inform;
import com.galnolix.acs.messaging.api.Message;
import com.galnolix.acs.messaging.api.helping.ACSMessage;
import com.galnolix.acs.messaging.api.helping.CPEMessage;
import com.galnolix.acs.server.api.AwaitTimeoutException;
import com.galnolix.acs.util.exception.ACSException;
import com.galnolix.acs.util.exception.ACSRuntimeException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.soap.SOAPException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CWMPServlet extends HttpServlet {

    public CWMPServlet(ACSImpl acs) {
        this.acs = acs;
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        try {

            // An empty body yields null here, and the header check then demands no Content-Type
            // and no SOAPAction.
            CPEMessage cpeMessage = readMessage(request);
            validateSOAPHeaders(cpeMessage, request);

            handleNewHttpSession(request, cpeMessage);

            // A fresh HTTP session created here has no device attribute, so a first request that
            // is not an Inform ends in ValidationException and a 400 reply.
            DeviceImpl device = getDeviceFromHttpSession(request.getSession(true));
            logger.debug("Received message from {}:\n{}", device, cpeMessage);
            SessionImpl session = device.getCurrentSession();

            session.registerCPEMessage(cpeMessage);
            ACSMessage acsMessage;
            try {
                // Blocks until the device session supplies the next ACS message or one minute
                // passes. The timeout is rethrown and answered with 500 by the Throwable handler.
                acsMessage = session.awaitACSMessage(1L, TimeUnit.MINUTES);
            } catch (AwaitTimeoutException e) {
                logger.error("No answer for CPE {}.", device);
                throw e;
            }

            logger.debug("Sending message to {}:{}", device, acsMessage);
            if (acsMessage == null) {
                // A null message means there is nothing to send, so the reply is 204 with no body.
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            } else {
                response.setStatus(HttpServletResponse.SC_OK);
                writeMessage(acsMessage, response);
            }

            // Checked only after the reply is written, so the last response still goes out before
            // the device session is closed.
            handleSessionFinished(device.getCurrentSession(), device);
        } catch (ValidationException e) {
            logger.warn("Received invalid package from CPE.", e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (InterruptedException ex) {
            // The CPE gets an error reply, then the interrupt status is restored.
            logger.info("Server has been interrupted.");
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Server has been interrupted.");
            Thread.currentThread().interrupt();
        } catch (Throwable ex) {
            logger.warn("Internal server error.", ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
        }
    }

    private CPEMessage readMessage(HttpServletRequest request) throws IOException, ValidationException {
        String messageData = IOUtils.toString(request.getInputStream());
        // A zero-length body is an empty POST and is returned as null rather than parsed.
        if (messageData.length() == 0) return null;

        Message message = AbstractMessage.createMessageByContent(messageData);
        // Any parsed message that is not a CPE message, such as an ACS message, is rejected as
        // invalid.
        if (!(message instanceof CPEMessage)) {
            throw new ValidationException("Expected CPE message but found: %s", message);
        }
        return (CPEMessage) message;
    }

    private void validateSOAPHeaders(Message message, HttpServletRequest request) throws ValidationException {
        if (message != null) {
            // startsWith lets parameters follow the type, so "text/xml; charset=utf-8" passes.
            if (request.getContentType() == null || !request.getContentType().startsWith("text/xml"))
                throw new ValidationException("Content type of 'text/xml' must be passed if request is non-empty.");
            if (request.getHeader("SOAPAction") == null)
                throw new ValidationException("SOAPAction header must be set if request is non-empty.");
        } else {
            if (request.getContentType() != null)
                throw new ValidationException("Content type must not be passed if request is empty.");
            if (request.getHeader("SOAPAction") != null)
                throw new ValidationException("SOAPAction header must not be passed if request is empty.");
        }
    }

    private void handleNewHttpSession(HttpServletRequest request, CPEMessage cpeMessage) throws ValidationException {
        boolean messageIsNotAnInform = !(cpeMessage instanceof Inform);
        boolean alreadyInSession = request.getSession(false) != null;
        // only an Inform outside of an HTTP session starts a new device session
        if (messageIsNotAnInform || alreadyInSession) return;

        Inform inform = (Inform) cpeMessage;
        if (inform.getDeviceId() == null)
            throw new ValidationException("DeviceId shouldn't be empty.");
        String serialNumber = inform.getDeviceId().getSerialNumber();
        DeviceImpl device = acs.getDevice(serialNumber);
        if (device == null) {
            throw new ValidationException("Unknown device ID: %s", serialNumber);
        }
        // The authenticated user must hold the role named by the serial, which
        // ACSImpl.registerDevice grants to that device's login. A login can therefore only start
        // sessions for serials whose role it holds.
        if (!request.isUserInRole(device.getSerial())) {
            throw new ValidationException("Authenticated user is not bound to device ID: %s", serialNumber);
        }
        // A new Inform while the device is still in session is recorded as a protocol violation,
        // and the old session is closed before a new one opens.
        if (device.isInSession()) {
            device.registerProtocolViolation("Device started a new session while previous was still in progress.");
            device.closeSession();
        }
        device.initializeSession();
        // No HTTP session existed at this point, so getSession(true) creates one, and later
        // requests in the same HTTP session find the device through this attribute.
        request.getSession(true).setAttribute(DEVICE_ATTRIBUTE_ID, device);
    }

    private DeviceImpl getDeviceFromHttpSession(HttpSession session) throws ValidationException {
        Object value = session.getAttribute(DEVICE_ATTRIBUTE_ID);
        if (!(value instanceof DeviceImpl))
            throw new ValidationException("HTTP session is not attached to any device.");
        return (DeviceImpl) value;
    }

    private void writeMessage(ACSMessage responseMessage, HttpServletResponse response) throws IOException {
        try {
            // SOAPException is wrapped in an unchecked exception, so it reaches the Throwable
            // handler in doPost.
            responseMessage.toSOAP().writeTo(response.getOutputStream());
        } catch (SOAPException e) {
            throw new ACSRuntimeException(e);
        }
        response.getOutputStream().close();
    }

    private void handleSessionFinished(SessionImpl session, DeviceImpl device) {
        if (!session.isFinished()) return;
        device.closeSession();
    }

    private static class ValidationException extends ACSException {

        public ValidationException(Throwable cause) {
            super(cause);
        }

        public ValidationException(String message, Object... argsAndCause) {
            super(message, argsAndCause);
        }
    }

    private final ACSImpl acs;

    private static final Logger logger = LoggerFactory.getLogger(CWMPServlet.class);
    /**
     * The device class name keys the session attribute that handleNewHttpSession writes and
     * getDeviceFromHttpSession reads.
     */
    private static final String DEVICE_ATTRIBUTE_ID = DeviceImpl.class.getName();
}
