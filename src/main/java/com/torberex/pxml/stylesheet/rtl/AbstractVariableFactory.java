package com.torberex.pxml.stylesheet.rtl;

import org.xml.sax.Attributes;

/**
 * The item is returned as Object, so its concrete type depends on which factory built it.
 */
public interface AbstractVariableFactory
{
	/**
	 * Constructs a variable item. Additional RTL-specific information for the
	 * new item will be provided by the Attributes attr argument. defltValue
	 * will contain the default value for the variable item.
	 */
	public Object createVariable(String defltValue, Attributes attr);
}
