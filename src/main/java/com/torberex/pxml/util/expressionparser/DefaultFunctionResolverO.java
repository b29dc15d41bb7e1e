/*
 * Invokes a public method, chosen by name, on a target object through reflection. The elements of
 * the argument stack serve both as the call arguments and, through their runtime classes, as the
 * parameter signature used for the lookup. A missing method becomes UnknownFunctionException;
 * anything thrown during the call becomes FunctionExecutionException.
 */
package com.torberex.pxml.util.expressionparser;

import java.lang.reflect.Method;
import java.util.Stack;

public class DefaultFunctionResolverO
    implements FunctionResolverO
{
public final static String copyright = "(c) Copyright Example Vendor Inc.";
    @Override
    public Object execFunction(Object thee, String name, Stack argStack) throws FunctionExecutionException, UnknownFunctionException
    {
        // Stack.toArray lists elements from bottom to top, so the value pushed first becomes the
        // first parameter.
        Object [] argList = argStack.toArray();

        Class[] classes = new Class[argList.length];
        for (int i = 0; i < argList.length; i++)
        {
            if (argList[i] != null)
            {
                // Double and Integer arguments are looked up as double and int. So a method
                // declared with a Double, long or Object parameter is not found for such an
                // argument.
                classes[i] = boxedToPrimitive(argList[i].getClass());
            }
            else
            {
                // A null argument is looked up as Object, so it only matches a parameter declared
                // exactly as Object.
                classes[i] = Object.class;
            }
        }

        Object aReturn = null;
       
        Method m = null;
        
        try
        {
            // Class.getMethod matches public methods only, including inherited ones, and requires
            // exact parameter types with no widening.
            m = thee.getClass().getMethod(name, classes);
        }
        catch (NoSuchMethodException e)
        {
            throw new UnknownFunctionException(name);
        }

        try
        {
            // An exception thrown inside the invoked method arrives wrapped in
            // InvocationTargetException. It is reported together with the target's type name, the
            // method name and the arguments.
            aReturn = m.invoke(thee, argList);
        }
        catch (Exception e)
        {
            throw new FunctionExecutionException(ExpressionParser.typeName(thee)+'.'+name, argList, e);
        }

        return aReturn;
    }


    protected Class boxedToPrimitive(Class x)
    {
        if (x == Double.class)
        {
            return Double.TYPE;
        }
        else if (x == Integer.class)
        {
            return Integer.TYPE;
        }
        else
        {
            return x;
        }
    }
}
