/*
 * Maps the RTL variable type names String, Numeric, FGLString and FGLNumeric to one shared factory
 * instance each. getInstance returns a single manager that is created lazily through the nested
 * Holder class.
 */
package com.torberex.pxml.stylesheet.rtl;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;

import org.w3c.dom.Element;

public class DefaultVariableFactoryManager implements AbstractVariableFactoryManager
{
	public static final String copyright = "(c) Copyright Example Software Corp.";

	public static final StringVariableFactory stringFactory = new StringVariableFactory();
	public static final NumericVariableFactory numericFactory = new NumericVariableFactory();
	public static final FGLStringVariableFactory fglStringFactory = new FGLStringVariableFactory();
	public static final FGLNumericVariableFactory fglNumericFactory = new FGLNumericVariableFactory();

	private DefaultVariableFactoryManager() {}

	@Override
	public AbstractVariableFactory getFactory(String type, Element root) throws AttributeException
	{
		// The match is exact and case-sensitive. Any other name raises AttributeException against
		// the "type" attribute with coded message 33900, and a null type fails on equals.
		if (type.equals("String"))
			return stringFactory;

		else if (type.equals("Numeric"))
			return numericFactory;

		else if (type.equals("FGLString"))
			return fglStringFactory;

		else if (type.equals("FGLNumeric"))
			return fglNumericFactory;

		else
			throw new AttributeException("", "type",
			                             Res.getCodedMessageWithArgs(33900, "stylesheet", "rtl.DefaultVariableFactoryManager.getFactory",
			                                                         "Unknown RTL variable type \"{0}\"", new Object[] { type }));

	}

	/**
	 * The JVM initializes Holder once, on the first call to getInstance.
	 */
	private static class Holder
	{
		public static final DefaultVariableFactoryManager instance = new DefaultVariableFactoryManager();
	}

	public static DefaultVariableFactoryManager getInstance()
	{ return Holder.instance; }
}
