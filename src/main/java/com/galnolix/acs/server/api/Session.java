/*
 * Interface of one device session driven by the caller, who alternates sendACSMessage and
 * awaitCPEMessage. getMessages keeps the exchange in order, with null entries for empty bodies, so
 * a plain session reads Inform, InformResponse, null, null.
 */
package com.galnolix.acs.server.api;

import com.galnolix.acs.messaging.Inform;
import com.galnolix.acs.messaging.api.Message;
import com.galnolix.acs.messaging.api.helping.ACSMessage;
import com.galnolix.acs.messaging.api.helping.CPEMessage;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One CWMP session of a device: it opens with the device's Inform, then the caller answers each
 * CPE message with an ACS message, null standing for an empty HTTP body.
 */
public interface Session {

	Inform getInform();

	/**
	 * Null once the session ends with an empty ACS answer.
	 */
	Message getLastMessage();

	List<Message> getMessages();

	/**
	 * Answers every CPE message with its response until the session is finished.
	 */
	void completeSession() throws InterruptedException;

	void sendACSMessage(ACSMessage acsMessage);

	<T extends CPEMessage> T awaitCPEMessage(long timeout, TimeUnit timeUnit) throws InterruptedException, AwaitTimeoutException;

	boolean isFinished();

	/**
	 * Stays false while the ACS holds the CPE's requests, even after the CPE has posted empty.
	 */
	boolean isCPEFinishedRequests();
}
