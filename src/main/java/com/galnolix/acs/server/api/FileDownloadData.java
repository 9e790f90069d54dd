/*
 * Immutable holder of a file URL plus the user name and password to go with it, as returned by
 * ACS.exposeFileForDownload.
 */
package com.galnolix.acs.server.api;

import java.net.URL;

public class FileDownloadData {

	private final URL fileUrl;
	private final String userName;
	private final String password;

	public FileDownloadData(URL fileUrl, String userName, String password) {
		this.fileUrl = fileUrl;
		this.userName = userName;
		this.password = password;
	}

	public URL getFileUrl() {
		return fileUrl;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}	

}
