/*
 * Mutable settings holder for the server: host, port, CWMP path postfix, auth type, and the
 * directory and path postfix for file serving. Fields stay null, and port 0, until set.
 */
package com.galnolix.acs.server.api;

import java.io.File;

public class ACSConfig {
	private String host;
	private int port;
	private String cwmpPostfix;
	private String authType;
	private File fileServingDirectory;
	private String fileServingPostfix;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getCwmpPostfix() {
		return cwmpPostfix;
	}

	public void setCwmpPostfix(String cwmpPostfix) {
		this.cwmpPostfix = cwmpPostfix;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getFileServingPostfix() {
		return fileServingPostfix;
	}
	
	public String getFileServingPathSpec() {
		return fileServingPostfix.replaceFirst("/*$", "/*");
	}

	public void setFileServingPostfix(String fileServingPostfix) {
		this.fileServingPostfix = fileServingPostfix;
	}

	public File getFileServingDirectory() {
		return fileServingDirectory;
	}

	public void setFileServingDirectory(File fileServingDirectory) {
		this.fileServingDirectory = fileServingDirectory;
	}

}
