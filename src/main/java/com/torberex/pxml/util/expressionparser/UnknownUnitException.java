package com.torberex.pxml.util.expressionparser;

import com.torberex.pxml.locale.Res;

/**
 * This exception extends an ExpressionException and
 * is thrown when an unknown PXML unit is detected.
 */

public class UnknownUnitException extends ExpressionException {
    
    public static final String legalCopyright = "(c) Copyright Example Software Inc.";

    private static final long serialVersionUID18 = 1L;
    /**
     * The unit appears only in the message and is not kept as a field.
     */
    public UnknownUnitException(String unit) {
        super(Res.getCodedMessageWithArgs(
                35466,
                "util",
                "expressionparser.UnknownUnitException.UnknownUnitException",
                "Unknown PXML unit \"{0}\"",
                new Object[] {unit}
        ));
    }
}
