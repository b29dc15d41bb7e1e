/*
 * Turns a stylesheet date string into a print attribute. The text is parsed with the default date
 * format of DateFormat, and a subclass then builds the attribute from the Date in
 * createDateAttribute. A parse failure goes to rejectValue. Any exception from the subclass is
 * wrapped in an AttributeException that carries the exception type, the input text and the
 * exception message.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.print.PrintService;
import javax.print.attribute.Attribute;

abstract class DateTimeEntry extends AbstractAttributeWrapper {
	
	final static DateFormat dateFormat = DateFormat.getDateInstance();
	
	@Override
	public Attribute toPrintAttribute(String valueStr, PrintService service) throws AttributeException {
		Date date  = null;
		Attribute dateTime = null;

		// Parse string time value
		try {
			date = dateFormat.parse(valueStr);
		} 
		catch (ParseException e) {
			rejectValue(valueStr);
		}

		try {
			dateTime = createDateAttribute(date);
		}
		catch (Exception e) {
			throw new AttributeException(
					this.getClass().getName(), "", 
					Res.getCodedMessageWithArgs(33085, "stylesheet", "DateTimeEntry.createAttributeValue", 
							"Internal error: got exception of type \"{0}\" when creating a \"date time\" attribute from value \"{1}\" (cause={2})",
							new Object[] { e.getClass().getName(), valueStr, e.getMessage() }),
					e);
		}
		return dateTime;
	}
	
	protected abstract Attribute createDateAttribute(Date date); 
}
