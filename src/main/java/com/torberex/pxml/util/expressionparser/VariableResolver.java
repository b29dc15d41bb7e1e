package com.torberex.pxml.util.expressionparser;

/**
 * The VariableResolver can be asked for the value of
 * a variable, given its name.
 **/

public interface VariableResolver {
    /**
     * The numeric lookup may raise any ExpressionException, but the string lookup only raises
     * UnknownVariableException.
     */
    public double getNumericValue(String name) throws ExpressionException;
    public String getStringValue(String name) throws UnknownVariableException;
};
