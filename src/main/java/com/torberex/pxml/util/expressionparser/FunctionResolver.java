package com.torberex.pxml.util.expressionparser;

/**
 * The FunctionResolver provides a single method resolve()
 * that returns the Function that handles the named function.
 * The function is the one that the expression engine can
 * execute, and get the results out.
 **/
public interface FunctionResolver {
    /**
     * A name that cannot be mapped to a Function is reported through UnknownFunctionException.
     */
    public Function resolve(String name) throws UnknownFunctionException;
}
