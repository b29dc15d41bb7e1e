/*
 * Matches every path element without a condition and prints itself as an asterisk.
 */
package com.torberex.pxml.stylesheet;

/**
This selector matches any element.
*/
class WildcardSelector extends SimpleSelector
{
	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";
	
	@Override
	public String toString() {
		return "*";
	}
	
	@Override
	public boolean matches(PathElement path) { 
		return true; 
	}

}
