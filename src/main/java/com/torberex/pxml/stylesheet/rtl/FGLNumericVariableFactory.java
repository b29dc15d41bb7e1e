/*
 * Builds a NumericItem from the name, type, caption and isoValue attributes plus the default
 * value; a missing caption becomes an empty string, while name and type may be null.
 */
package com.torberex.pxml.stylesheet.rtl;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.expressionparser.NumericItem;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

public class FGLNumericVariableFactory extends NumericVariableFactory
{
	public static final String copyright = "(c) Copyright Example Software Corp.";

	Logger logger = Logger.getLogger(FGLNumericVariableFactory.class);

	@Override
	public Object createVariable(String defltValue,
	                             Attributes attr)
	{
		String type = AttributeHelper.getStringAttribute(attr, "type", null);
		String caption = AttributeHelper.getStringAttribute(attr, "caption", "");
		String name = AttributeHelper.getStringAttribute(attr, "name", null);
		String isoValue = AttributeHelper.getStringAttribute(attr, "isoValue", null);

		// Without isoValue, the default value is used in its place, and a warning is logged unless
		// the type is BOOLEAN.
		if (isoValue == null)
		{
			if (!"BOOLEAN".equals(type))
				logger.warn(Res.getLocalizedMessage("stylesheet", "rtl.FGLNumericVariableFactory.createVariable", "encountered \"variable-value\" element without \"isoValue\" when expecting a numeric variable"));

			isoValue = defltValue;
		}

		// isoValue is passed before the default value here, the reverse of the order used in
		// FGLStringVariableFactory.
		return new NumericItem(name,
		                       type,
		                       caption,
		                       isoValue,
		                       defltValue);
	}
}
