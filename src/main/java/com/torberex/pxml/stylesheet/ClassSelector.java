/*
 * Class selector built as a WordMatchSelector on the attribute name "class". Its toString gives
 * the CSS form, e.g. ".note".
 */
package com.torberex.pxml.stylesheet;

class ClassSelector extends WordMatchSelector {

	public final static String copyright54 = "(c) Copyright Example Corp.";

	/**
	 * @param theClass
	 */
	public ClassSelector(String theClass) {
		super("class", theClass);
	}

	@Override
	public String toString() {
		return "." + value;
	}
}
