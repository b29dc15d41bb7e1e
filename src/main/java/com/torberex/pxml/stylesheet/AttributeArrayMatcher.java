/*
 * Maps a text value onto one of a fixed array of print attributes by comparing it, ignoring case,
 * with each attribute's toString form; the first array entry serves as the default.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.shared.AttributeException;

import javax.print.PrintService;
import javax.print.attribute.Attribute;

class AttributeArrayMatcher extends AbstractAttributeWrapper {
	public final static String copyright = "(c) Copyright Example Corp.";
	Attribute[] attributes;
	
	public AttributeArrayMatcher(Attribute[] attributes) {
		this.attributes = attributes;
	}
	
	@Override
	public Attribute toPrintAttribute(String value, PrintService printService) throws AttributeException {
		for(int i=0; i < attributes.length; i++) {
			// The first match wins, so if two entries print the same text, the earlier one is
			// returned.
			if(value.equalsIgnoreCase(attributes[i].toString())) return attributes[i];
		}
		// Reached only when no entry matches; null is returned only if rejectValue returns
		// normally.
		rejectValue(value);
		return null;
	}

	@Override
	public Attribute getDefaultValue() {
		// An empty array makes this throw ArrayIndexOutOfBoundsException.
		return attributes[0];
	}
}
