/*
 * Wraps the given stream in a NonBlockingOutputStream before handing it to ResponseWriter, and
 * drops status messages by giving writeStatus an empty body.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.util.NonBlockingOutputStream;

import java.io.OutputStream;

public class CompatibilityResponseWriter extends ResponseWriter {
	public final static String copyright = "(c) Copyright Example Corp.";

		
	public CompatibilityResponseWriter(OutputStream o) {
		super(new NonBlockingOutputStream(o));
	}

	/* (non-Javadoc)
	 * @see com.torberex.pxml.stylesheet.ResponseWriter#writeStatus(java.lang.String)
	 */
	@Override
	void writeStatus(String message) {}
}
