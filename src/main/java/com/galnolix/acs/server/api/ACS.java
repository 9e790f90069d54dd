/*
 * Contract for the server: start it from an ACSConfig and stop it, keep devices looked up by
 * serial number with their ACS credentials, and publish local files for download.
 */
package com.galnolix.acs.server.api;

import java.io.File;
import java.io.IOException;

public interface ACS {

	void start(ACSConfig config);
	
	void stop();
	
	Device registerDevice(String serialNumber, String acsLogin, String acsPassword);
	
	void setDeviceCredentials(Device device, String acsLogin, String acsPassword);
	
	Device getDevice(String serialNumber);
	
	void unregisterDevice(Device device);
	
	
	FileDownloadData exposeFileForDownload(File file, String memberPath) throws IOException;
}
