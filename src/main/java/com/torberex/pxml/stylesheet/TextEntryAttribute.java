package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;

import java.net.URISyntaxException;
import java.util.Locale;

import javax.print.PrintService;
import javax.print.attribute.Attribute;

/**
Parent class for attributes (in the rules of a user agent style sheet) with 
attribute parameters being a simple string of text.
*/
abstract class TextEntryAttribute extends AbstractAttributeWrapper
{
	/**
	 * Always uses the default locale. Any exception from the subclass is wrapped in an
	 * AttributeException with code 33087 and the offending value.
	 */
	@Override
	public Attribute toPrintAttribute( String paramStr, PrintService ps) throws AttributeException {
		Attribute rv;
		try {
			rv = createLocalizedAttribute(paramStr, Locale.getDefault());
		} catch (Exception e) {
			throw new AttributeException(getClass().getName(), "",
					Res.getCodedMessageWithArgs(33087, "stylesheet", "TextEntry.createAttributeValue",
					"Internal error: got exception of type \"{0}\" when creating a text attribute from value \"{1}\" (cause={2})",
					new Object[] {e.getClass().getName(),paramStr,e.getMessage()}),e);
		}
		return rv;
	}
    
    protected abstract Attribute createLocalizedAttribute( String message, Locale locale )
    	throws URISyntaxException;
    	
}
