package com.torberex.pxml.stylesheet;

import com.torberex.pxml.shared.AttributeException;

import javax.print.PrintService;
import javax.print.attribute.Attribute;

/**
 * This interface is used to wrap up the differences between the different
 * types of print attributes so that they can be handled in a common way.
 *
 */
public interface AttributeWrapper
{
    String getAttributeName();

    Attribute getDefaultValue();

    /**
     * Turns a text value into a print attribute for the given print service, throwing
     * AttributeException when the value cannot be converted.
     */
    Attribute toPrintAttribute(String value, PrintService prs)
        throws AttributeException;
}
