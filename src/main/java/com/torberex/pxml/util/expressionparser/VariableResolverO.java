package com.torberex.pxml.util.expressionparser;

/**
 * The VariableResolverO resolves variable and array element values as Objects.
 **/

public interface VariableResolverO {
    public Object getVariableValue(Object target, String name) throws ExpressionException;

    /**
     * index is untyped, so the implementation decides which kinds of index it accepts.
     */
    public Object getArrayValue(Object target, Object index) throws ExpressionException;
}
