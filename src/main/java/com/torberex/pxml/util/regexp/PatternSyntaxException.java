/*
 * Checked exception carrying the message for a pattern that fails to parse.
 */
package com.torberex.pxml.util.regexp;

public class PatternSyntaxException extends Exception {
	public static final String copyright =
	    "(c) Copyright Example Corp.";

	private static final long serialVersionUID = 1L;

	public PatternSyntaxException(String message) {
		super(message);
	}
}
