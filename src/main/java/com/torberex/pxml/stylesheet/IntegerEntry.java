package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;

import javax.print.PrintService;
import javax.print.attribute.Attribute;

/**
 * Attribute wrapper for integer attributes.
 */
abstract class IntegerEntry extends AbstractAttributeWrapper {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Attribute toPrintAttribute(String aValue,
			PrintService aPrintService) throws AttributeException {
		int v = 0;
		
		try {
			// parseInt accepts an optional sign but no blanks, so "+5" parses and " 5" is
			// rejected.
			v = Integer.parseInt(aValue);
		} catch (NumberFormatException ex) {
			// If rejectValue returns, v is still 0 and an attribute with value 0 is created.
			rejectValue(aValue);
		}
		
		try {
			// Any exception from the subclass, such as IllegalArgumentException for an
			// out-of-range value, is wrapped with code 33086.
			return createIntegerAttribute(v);
		} catch (Exception ex) {
			throw new AttributeException(getClass().getName(), "",
					Res
							.getCodedMessageWithArgs(
									33086,
									"stylesheet",
									"IntegerEntry.createAttributeValue",
									"Internal error: got exception of type \"{0}\" when creating an integer attribute from value \"{1}\" (cause={2})",
									new Object[] { ex.getClass().getName(),
											aValue, ex.getMessage() }), ex);
		}
	}

	/**
	 * Create an print attribute with the given value. This has to be
	 * implemented by subclasses and is expected to call the correct print
	 * attribute constructor with the given argument.
	 * 
	 * @param aValue
	 *            value of the print attribute
	 * @return print attribute with the given value
	 */
	protected abstract Attribute createIntegerAttribute(int aValue);
}
