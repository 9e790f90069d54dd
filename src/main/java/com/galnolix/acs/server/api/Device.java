/*
 * Describes one device: its serial number, connection-request URL and credentials, ACS
 * credentials, listed protocol violations and current session state. The blocking methods
 * awaitSession, awaitSessionFinished and initiateSession take a timeout with its TimeUnit and
 * declare AwaitTimeoutException and InterruptedException.
 */
package com.galnolix.acs.server.api;

import java.util.List;
import java.util.concurrent.TimeUnit;

public interface Device {
	
	String getSerial();
	
	String getConnectionRequestUrl();
	
	void setConnectionRequestUrl(String connectionRequestUrl);
	
	String getConnectionRequestLogin();
	
	void setConnectionRequestLogin(String login);
	
	public String getConnectionRequestPassword();

	void setConnectionRequestPassword(String password);
	
	String getACSLogin();
	
	String getACSPassword();
	
	List<String> listProtocolViolations();
	
	boolean isInSession();
	
	Session getCurrentSession();
	
	Session awaitSession(long timeout, TimeUnit timeunit) throws AwaitTimeoutException, InterruptedException;
	
	void awaitSessionFinished(long timeout, TimeUnit timeunit) throws AwaitTimeoutException, InterruptedException;
	
	Session initiateSession(long timeout, TimeUnit timeunit) throws InterruptedException, AwaitTimeoutException;
	
	void sendConnectionRequest();
	
}
