package com.torberex.pxml.util.expressionparser;

import java.util.Stack;

/**
 * The FunctionResolverO is the version that works on Object values
 * rather than on Double values.
 **/
public interface FunctionResolverO {
    /**
     * Failures while running the function and unknown names are reported as separate exceptions.
     */
    public Object execFunction(Object target, String name, Stack args)
            throws FunctionExecutionException, UnknownFunctionException;

}
