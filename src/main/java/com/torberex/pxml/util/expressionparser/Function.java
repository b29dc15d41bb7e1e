/*
 * Contract for a callable expression function: check its name, arity and parameter types, push the
 * arguments in order, call execute, then read the result that matches the return type.
 */
package com.torberex.pxml.util.expressionparser;

public interface Function
{
    enum Type
    {
        Numeric,
        String,
        Enumeration;
    }

    String getName();
    Type getReturnType();
    int getParamCount();
    Type getParamType(int paramNum);
    void pushString(String p) throws ExpressionException;
    void pushNumber(double x);
    void execute() throws FunctionExecutionException;
    String getStringResult();
    double getNumericResult();
}
