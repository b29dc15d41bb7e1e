/*
 * A FormatHandler that names the file the output goes to. The name is stored exactly as given,
 * null or empty included, with no check.
 */
package com.torberex.pxml.standardpipe.api;

import java.io.Serializable;

public class FormatWriter implements FormatHandler, Serializable {
	public static final String copyright = "(c) Copyright Example Vendor Inc.";

	private static final long serialVersionUID = 1L;

	protected FormatWriter() {}
	
	public FormatWriter(String fileName) {
		this.fileName = fileName;
	}

	private String fileName;

	String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
