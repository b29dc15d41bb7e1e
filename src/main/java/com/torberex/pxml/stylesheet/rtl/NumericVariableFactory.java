/*
 * Turns an attribute's text into a numeric RTL variable, returning the shared null marker for a
 * missing or empty value or an isNull flag that is true, and a parsed Double otherwise.
 */
package com.torberex.pxml.stylesheet.rtl;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;

import lombok.SneakyThrows;
import org.xml.sax.Attributes;

/**
 * Factory for numeric RTL attribute variables.
 */
public class NumericVariableFactory implements AbstractVariableFactory {

    public static final String legalCopyright =    "(c) Copyright Example Vendor Inc.";

    /**
     * Null marker recognised by reference identity, as isNull(Double) compares with ==, so only
     * this instance counts as null.
     */
    public static final Double nullValue = new Double( 0);

    @Override
    @SneakyThrows
    public Object createVariable(String value, Attributes atts) {

        //-----Null check for numerics ------
        if( value == null 
         || value.length() == 0
         || AttributeHelper.getBooleanAttribute(atts, "isNull", false) 
          ) {
            return nullValue;
        }
        // If an empty string is passed to parseDouble a nfe will be thrown
        try {
            // A new Double is created, so input "0" gives an object distinct from nullValue and is
            // not treated as null.
            return new Double( Double.parseDouble( value));
        } catch( NumberFormatException e) {
            throw new AttributeException( "", "", Res.getCodedMessageWithArgs(
                    33901, "stylesheet", "rtl.NumericVariableFactory.createVariable",
                    "Failed to initialize numeric RTL attribute variable from the input string \"{0}\"",
                    new Object[]{value}));
        }
    }
}
