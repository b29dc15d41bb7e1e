/*
 * Behaves exactly as MarginStyleSheet under a separate class name.
 */
package com.torberex.pxml.stylesheet;

public class MarginStyleSheet1 extends MarginStyleSheet
{
    public static final String copyright = "(c) Copyright Example Vendor Corp.";
    
    public MarginStyleSheet1(StyleSheet ss)
    {
	super(ss);
    }
}
