/*
 * Selector component for the child combinator, printed as ">".
 */
package com.torberex.pxml.stylesheet;

class ChildCombinator extends SelectorBase {
	public final static String copyright53 = "(c) Copyright Example Corp.";
	

	@Override
	public String toString() {
		return ">";
	}
}
