/*
 * Base for stages that send their output to a FormatHandler. The handler is set through the
 * constructor or setHandler, and the last value set wins.
 */
package com.torberex.pxml.standardpipe.api;

import java.io.Serializable;

public class FormatProducer implements Serializable {
	public static final String copyright = "(c) Copyright Example Vendor Inc.";

	private static final long serialVersionUID = 1L;

	protected FormatProducer() {}
	
	FormatProducer(FormatHandler handler) {
		this.handler = handler;
	}

	private FormatHandler handler;

	FormatHandler getHandler() {
		return handler;
	}

	public void setHandler(FormatHandler handler) {
		this.handler = handler;
	}
}
