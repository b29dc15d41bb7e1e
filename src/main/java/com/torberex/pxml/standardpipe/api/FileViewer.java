/*
 * Holds the host and port of a viewer client as a FormatHandler. Only the port is checked.
 */
package com.torberex.pxml.standardpipe.api;

import com.torberex.pxml.locale.Res;

import java.io.Serializable;

public class FileViewer implements FormatHandler, Serializable {
	public static final String copyright = "(c) Copyright Example Vendor Inc.";

	private static final long serialVersionUID = 1L;

	/**
	 * The port goes through setClientPort, so a value outside 0..65535 throws here too. The host
	 * is stored unchecked.
	 */
	public FileViewer(String clientHost, Integer clientPort) {
		this.clientHost = clientHost;
		setClientPort(clientPort);
	}
	
	public FileViewer() {
	}

	private String clientHost;

	String getClientHost() {
		return clientHost;
	}

	public void setClientHost(String clientHost) {
		this.clientHost = clientHost;
	}

	private Integer clientPort;

	Integer getClientPort() {
		return clientPort;
	}

	public void setClientPort(Integer clientPort) {
		// The bounds are inclusive: 0 and 65535 are accepted, -1 and 65536 are not, and null is
		// allowed.
		if (clientPort != null && (clientPort < 0 || clientPort > 65535)) {
			throw new IllegalArgumentException(
					Res.getCodedMessage(37054,
							"standardpipe",
							"api.FileViewer.setClientPort",
							"port should in range 0..65535")); 
		}

		this.clientPort = clientPort;
	}
}
