/*
 * An unchecked Error built from either a message or a wrapped cause.
 */
package com.torberex.pxml.stylesheet;

public class WrtError extends Error
{
	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";
	
	private static final long serialVersionUID = 1L;

	public WrtError(String mess) { super(mess); }
	
	public WrtError(Throwable e) { super(e); }
}
