package com.torberex.pxml.stylesheet.rtl;

import com.torberex.pxml.shared.AttributeException;

import org.w3c.dom.Element;

/**
 * The default implementation ignores root and throws AttributeException for an unknown type.
 */
public interface AbstractVariableFactoryManager
{
	/**
	 * Return the factory for creating variable-value items of the specified
	 * type.
	 */
	public AbstractVariableFactory getFactory(String typ, Element root) throws AttributeException;
}
