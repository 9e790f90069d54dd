/*
 * Keeps the ordered log of messages exchanged in one session, each tagged as coming from the ACS
 * or the CPE, and lets threads wait for the next message from either side. Each append runs under
 * the object's monitor and calls notifyAll, waking awaitCPEMessage and awaitACSMessage; these wait
 * until the newest entry comes from the side they want. holdRequests follows the latest ACS
 * message, and cpeFinishedRequests is set once the CPE sends a null message while requests aren't
 * held. isFinished combines these flags with the log, and completeSession drives the exchange to
 * its end by answering each CPE message.
 */
package com.galnolix.acs.server;

import com.galnolix.acs.messaging.Fault;
import com.galnolix.acs.messaging.Inform;
import com.galnolix.acs.messaging.api.Message;
import com.galnolix.acs.messaging.api.helping.ACSMessage;
import com.galnolix.acs.messaging.api.helping.CPEMessage;
import com.galnolix.acs.server.api.AwaitTimeoutException;
import com.galnolix.acs.server.api.Session;
import com.galnolix.acs.util.exception.ACSRuntimeException;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

class SessionImpl implements Session {

    private static enum MessageOrigin {
        ACS, CPE
    }

    private static class MessageInfo {
        Message message;
        Date occurrenceTime;
        MessageOrigin origin;

        public MessageInfo(Message message, MessageOrigin origin) {
            this.message = message;
            this.occurrenceTime = new Date();
            this.origin = origin;
        }
    }

    /**
     * The first entry is expected to be the Inform, which getInform casts; null messages are
     * logged as entries too and stand for empty messages.
     */
    private final LinkedList<MessageInfo> messagesInfo = new LinkedList<MessageInfo>();
    private boolean holdRequests = false;
    private boolean cpeFinishedRequests = false;

    public SessionImpl() {
    }

    @Override
    public synchronized Inform getInform() {
        // On an empty log LinkedList.getFirst throws NoSuchElementException; a first message that
        // isn't an Inform gives ClassCastException.
        return (Inform) messagesInfo.getFirst().message;
    }

    @Override
    public synchronized Message getLastMessage() {
        return messagesInfo.getLast().message;
    }

    @Override
    public synchronized List<Message> getMessages() {
        List<Message> result = new ArrayList<Message>(messagesInfo.size());
        for (MessageInfo messageInfo : messagesInfo) {
            result.add(messageInfo.message);
        }
        return result;
    }

    @Override
    public void completeSession() throws InterruptedException {
        // awaitCPEMessage returns once the newest entry is from the CPE; each pass logs an ACS
        // reply, so the next pass waits for a fresh CPE message, up to 10 minutes.
        while (!isFinished()) {
            CPEMessage message;
            try {
                message = awaitCPEMessage(10, TimeUnit.MINUTES);
            } catch (AwaitTimeoutException e) {
                throw new ACSRuntimeException("Failed to complete session: no message from CPE.", e);
            }
            // A null CPE message gets a null ACS reply; any other gets the response the message
            // builds itself.
            if (message == null) {
                sendACSMessage(null);
            } else {
                sendACSMessage((ACSMessage) message.createResponseMessage());
            }
        }
    }

    @Override
    public synchronized void sendACSMessage(ACSMessage acsMessage) {
        registerMessage(acsMessage, MessageOrigin.ACS);
        updateHoldRequests(acsMessage);
    }

    private void updateHoldRequests(ACSMessage acsMessage) {
        // Only a non-null message with the hold flag sets holdRequests; any other ACS message,
        // null included, clears it.
        if (acsMessage != null && acsMessage.isHoldRequests()) {
            holdRequests = true;
        } else if (acsMessage == null || !acsMessage.isHoldRequests()) {
            holdRequests = false;
        }
    }

    public synchronized void registerCPEMessage(CPEMessage cpeMessage) {
        registerMessage(cpeMessage, MessageOrigin.CPE);
        updateCPEFinishedRequests(cpeMessage);
    }

    private void updateCPEFinishedRequests(CPEMessage cpeMessage) {
        // A null CPE message sent while the ACS holds requests does not mark the CPE as finished.
        if (!holdRequests && cpeMessage == null) {
            cpeFinishedRequests = true;
        }
    }

    private void registerMessage(Message message, MessageOrigin origin) {
        messagesInfo.add(new MessageInfo(message, origin));
        notifyAll();
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T extends CPEMessage>T awaitCPEMessage(long timeout, TimeUnit timeUnit) throws InterruptedException, AwaitTimeoutException {
        long deadline = System.nanoTime() + timeUnit.toNanos(timeout);
        // Waits until the newest entry is a CPE message; older CPE messages further back don't
        // count.
        while (messagesInfo.isEmpty() || messagesInfo.getLast().origin != MessageOrigin.CPE) {
            long millisToWait = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (millisToWait <= 0) {
                break;
            }
            // wait releases this object's monitor, so registerCPEMessage can run and notify
            // meanwhile.
            wait(millisToWait);
        }
        if (!messagesInfo.isEmpty() && messagesInfo.getLast().origin == MessageOrigin.CPE) {
            return (T) messagesInfo.getLast().message;
        } else {
            throw new AwaitTimeoutException();
        }
    }

    public synchronized ACSMessage awaitACSMessage(long timeout, TimeUnit timeUnit) throws InterruptedException, AwaitTimeoutException {
        long deadline = System.nanoTime() + timeUnit.toNanos(timeout);
        while (messagesInfo.isEmpty() || messagesInfo.getLast().origin != MessageOrigin.ACS) {
            long millisToWait = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (millisToWait <= 0) {
                break;
            }
            wait(millisToWait);
        }
        if (!messagesInfo.isEmpty() && messagesInfo.getLast().origin == MessageOrigin.ACS) {
            return (ACSMessage) messagesInfo.getLast().message;
        } else {
            throw new AwaitTimeoutException();
        }
    }

    @Override
    public synchronized boolean isFinished() {
        if (messagesInfo.isEmpty()) {
            return false;
        } else if (messagesInfo.getLast().message instanceof Fault) {
            return true;
        } else if (messagesInfo.size() % 2 == 0) {
            return messagesInfo.getLast().message == null && cpeFinishedRequests;
        } else {
            return false;
        }
    }

    @Override
    public synchronized boolean isCPEFinishedRequests() {
        return cpeFinishedRequests;
    }
}
