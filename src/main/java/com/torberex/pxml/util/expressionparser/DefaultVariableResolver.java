/*
 * Resolves two numeric constants by exact, case-sensitive name: "pi" is Math.PI and "gr" is (1 +
 * sqrt(5)) / 2, about 1.618. Any other numeric name and every string lookup throw
 * UnknownVariableException.
 */
package com.torberex.pxml.util.expressionparser;

import java.io.Serializable;

public class DefaultVariableResolver
    implements VariableResolver, Serializable
{
public final static String copyright = "(c) Copyright Example Vendor Inc.";
    @Override
    public double getNumericValue(String name) throws ExpressionException 
    {
        if (name.equals("pi"))
        {
            return Math.PI;
        }
        else if (name.equals("gr"))
        {
            return (1.0 + Math.sqrt(5.0))/2.0;
        }
        else
        {
            throw new UnknownVariableException(name);
        }
    }

    @Override
    public String getStringValue(String name) throws UnknownVariableException 
    {
        throw new UnknownVariableException(name);
    }

    public boolean isKnownVariable(String name)
    {
        // Must list the same names that getNumericValue accepts, so that both methods agree on
        // what is defined.
        return name.equals("pi")||name.equals("gr");
    }
}
