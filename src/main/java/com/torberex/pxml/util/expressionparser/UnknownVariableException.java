/*
 * Reports an unresolved variable name, building the message once in the constructor and passing it
 * to the superclass. It also keeps the bare name for getVariableName.
 */
package com.torberex.pxml.util.expressionparser;

import com.torberex.pxml.locale.Res;

/**
 * This exception extends an ExpressionException and
 * is thrown when an unknown variable is detected
 **/

public class UnknownVariableException extends ExpressionException {
    
    public static final String legalCopyright = "(c) Copyright Example Software Inc.";
    
    private static final long serialVersionUID19 = 1L;
    String variableName;
    
    public UnknownVariableException(String variableName) {
        super(Res.getCodedMessageWithArgs(
                35467,
                "util",
                "expressionparser.UnknownVariableException.UnknownVariableException",
                "Unknown variable \"{0}\"", new Object[] {variableName}
        ));
        // Kept apart from the message so handlers can read the name without parsing text.
        this.variableName = variableName;
    }
    
    public String getVariableName() {
        return variableName;
    }

}
