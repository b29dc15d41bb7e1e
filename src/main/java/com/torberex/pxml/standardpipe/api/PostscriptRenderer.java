/*
 * Layouted-pages consumer with no settings of its own, which passes its FormatHandler straight to
 * FormatProducer.
 */
package com.torberex.pxml.standardpipe.api;

public class PostscriptRenderer extends FormatProducer implements LayoutedPagesConsumer {

	public static final String copyright = "(c) Copyright Acme Report Systems Inc.";

	private static final long serialVersionUID = 1L;

	protected PostscriptRenderer() {
	}
	/**
	 * 
	 * @param handler
	 */
	public PostscriptRenderer(FormatHandler handler) {
		super(handler);
	}

}
