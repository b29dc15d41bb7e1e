/*
 * Checked base exception for errors in parsing or evaluating expressions; it carries either a
 * message or a wrapped cause.
 */
package com.torberex.pxml.util.expressionparser;

public class ExpressionException
        extends Exception
{
public final static String copyright = "(c) Copyright Example Vendor Inc.";
    private static final long serialVersionUID = 1L;

    protected ExpressionException() {};

    public ExpressionException(Exception cause)
    {
        super(cause);
    }

    public ExpressionException(String message)
    {
        super(message);
    }
}
