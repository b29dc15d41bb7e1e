/*
 * Integer stylesheet entry for the javax.print Copies attribute. Parsed integers become new Copies
 * objects, and one shared Copies(1) instance serves as the default.
 */
package com.torberex.pxml.stylesheet;

import javax.print.attribute.Attribute;
import javax.print.attribute.standard.Copies;

class CopiesEntry extends IntegerEntry {
	public final static String copyright = "(c) Copyright Example Corp.";
	
	
	static Attribute defaultCopies = new Copies(1);

	/**
	 * @return default "copies" attribute
	 */
	@Override
	public Attribute getDefaultValue() {
		return defaultCopies;
	}
	
	@Override
	protected Attribute createIntegerAttribute(int value) {
		return new Copies(value);
	}
}
