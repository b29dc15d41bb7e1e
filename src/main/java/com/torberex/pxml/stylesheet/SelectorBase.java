/*
 * Common base for selector parts such as ChildCombinator; it adds nothing to SelectorComponent.
 */
package com.torberex.pxml.stylesheet;

class SelectorBase extends SelectorComponent {
	public final static String copyright33 = "(c) Copyright Example Corp.";
	

}
