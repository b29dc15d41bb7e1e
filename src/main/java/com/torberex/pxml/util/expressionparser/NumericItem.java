/*
 * Holds one numeric value for expressions, parsed from its ISO string, with the fglValue string
 * kept beside it. An empty isoValue marks the item as null, so isNull returns true and toString
 * returns an empty string, while doubleValue then returns 0.0, the field default. isoValue must
 * not be null, since its length is read first.
 */
package com.torberex.pxml.util.expressionparser;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import lombok.SneakyThrows;

/**
 * Numeric item for Expressions. Note that we also include the fglValue.
 */

public class NumericItem extends Item {
    public static final String legalCopyright = "(c) Copyright Example Software Inc.";
    
    public double value; // Attempt to parse from the isoValue string.
    public String fglValue;
    
    boolean isNullValue;
    
    @SneakyThrows
    public NumericItem(
            String name,
            String type,
            String caption,
            String isoValue,
            String fglValue)  {
        super(name,type,caption,isoValue);
        this.fglValue = fglValue;
        // An empty isoValue means the variable is null.
        if (isoValue.length() == 0) {
            isNullValue = true;
        } else {
            // Text that Double.parseDouble rejects becomes an AttributeException naming the text
            // and the variable; @SneakyThrows lets it leave without a throws clause.
            try {
                value = Double.parseDouble(isoValue);
            } catch (NumberFormatException e) {
                throw new AttributeException(this.getClass().getName(),
                        "", Res.getCodedMessageWithArgs(
                                35462,
                                "util",
                                "expressionparser.NumericItem.NumericItem",
                                "Failed to parse \"{0}\" as a numeric value for the RTL variable \"{1}\"",
                                new Object[] {isoValue, name}
                        )
                );
            }
        }
    }
    
    public boolean isNull() {
        return isNullValue;
    }

    public String toString() {
        if (isNullValue) {
            return "";  // Null is empty string.
        } else {
            // Concatenating the double prints whole numbers with a fraction, for example 3 as
            // "3.0".
            return ""+value;
        }
    }
    
    public double doubleValue() {
        return value;
    }

}
