/*
 * Selector whose only behaviour of its own is printing itself as "~".
 */
package com.torberex.pxml.stylesheet;

class GeneralSiblingSelector extends SelectorBase
{
 public static final String COPYRIGHT = "(c) Copyright Example Corp.";
	
	@Override
	public String toString() { return "~"; }
}
