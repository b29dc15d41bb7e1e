/*
 * Builds a StringItem from the name, type, caption and isoValue attributes.
 */
package com.torberex.pxml.stylesheet.rtl;

import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.expressionparser.StringItem;

import org.xml.sax.Attributes;

public class FGLStringVariableFactory extends StringVariableFactory
{
	public static final String copyright = "(c) Copyright Example Software Corp.";

	public FGLStringVariableFactory()
	{ super(); }

	@Override
	public Object createVariable(String defltValue,
	                             Attributes attr)
	{
		String type = AttributeHelper.getStringAttribute(attr, "type", null);
		String caption = AttributeHelper.getStringAttribute(attr, "caption", "");
		String name = AttributeHelper.getStringAttribute(attr, "name", null);
		// A missing isoValue quietly falls back to the default value.
		String isoValue = AttributeHelper.getStringAttribute(attr, "isoValue", defltValue);

		// The default value is passed before isoValue, the reverse of the order used for
		// NumericItem.
		return new StringItem(name, type, caption, defltValue, isoValue);
	}
}
