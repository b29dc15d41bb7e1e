/*
 * Reports a function name that could not be resolved, building its message only when getMessage is
 * called. The message depends on whether argument types were given: none gives the bare name, an
 * empty array gives "name()", and otherwise the class names are listed.
 */
package com.torberex.pxml.util.expressionparser;

import com.torberex.pxml.locale.Res;

/**
 * This exception extends an ExpressionException and
 * is thrown when an unknown function is detected
 * 
 **/

public class UnknownFunctionException extends ExpressionException {
    
    public static final String legalCopyright = "(c) Copyright Example Software Inc.";

    private static final long serialVersionUID17 = 1L;
    String functionName;
    /**
     * Null means the argument types are unknown, which differs from an empty array meaning a call
     * with no arguments.
     */
    Class argTypes[] = null;

    public UnknownFunctionException(String functionName) {
        this.functionName = functionName;
    }

    public UnknownFunctionException(String functionName, Class[] argTypes) {
        this.functionName = functionName;
        this.argTypes = argTypes;
    }
    
    public String getMessage() {
        if (argTypes==null)
            return Res.getCodedMessageWithArgs(
                    35463,
                    "util",
                    "expressionparser.UnknownFunctionException.getMessage",
                    "Unknown function \"{0}\"",
                    new Object[] {functionName}
            );
        
        // An empty array would fail at argTypes[0] below, so it needs its own branch.
        if (argTypes.length == 0) {
            return Res.getCodedMessageWithArgs(
                    35464,
                    "util",
                    "expressionparser.UnknownFunctionException.getMessage",
                    "Unknown function \"{0}()\"",
                    new Object[] {functionName}
            );
        } else {
            // For example, {String.class, Integer.class} gives
            // "java.lang.String,java.lang.Integer", so the message reads Unknown function
            // "f(java.lang.String,java.lang.Integer)".
            String paramStr = argTypes[0].getName();
            for (int i=1;i<argTypes.length;i++)
                paramStr += "," + argTypes[i].getName();
            return Res.getCodedMessageWithArgs(
                    35465,
                    "util",
                    "expressionparser.UnknownFunctionException.getMessage",
                    "Unknown function \"{0}({1})\"",
                    new Object[] {functionName, paramStr}
            );
        }
    }
}
