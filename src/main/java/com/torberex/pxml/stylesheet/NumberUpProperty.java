/*
 * Provides the number-up print attribute, built from an integer value, with a default of one page
 * per sheet.
 */
package com.torberex.pxml.stylesheet;

import javax.print.attribute.Attribute;
import javax.print.attribute.standard.NumberUp;

class NumberUpProperty extends IntegerEntry
{
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    /**
     * A single default instance shared by all properties of this type.
     */
    static Attribute defaultAttribute = new NumberUp(1);

    @Override
    public Attribute getDefaultValue()
    {
        return defaultAttribute;
    }

    @Override
    protected Attribute createIntegerAttribute(int value)
    {
        return new NumberUp(value);
    }
}
