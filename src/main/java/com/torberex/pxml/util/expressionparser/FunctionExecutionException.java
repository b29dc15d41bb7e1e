/*
 * Checked error for a failed function call. Its message names the function, by signature or by
 * name and argument values, plus the cause's class and message.
 */
package com.torberex.pxml.util.expressionparser;

public class FunctionExecutionException extends ExpressionException {
    public final static String copyright = "(c) Copyright Example Vendor Inc.";
    private static final long serialVersionUID = 1L;
    /**
     * The superclass receives only the message, so Throwable.getCause() stays null and this field
     * is the only link to the underlying exception.
     */
    protected Exception cause;

    public FunctionExecutionException(String name, Object[] argList, Exception cause)
  {
      super(describe(name, argList, cause));
      this.cause = cause;
  }

    public FunctionExecutionException(Function theFunc, Exception cause)
  {
      super(describe(theFunc, cause));
      this.cause = cause;
  }

    /**
     * Builds text such as "Error executing function Numeric
     * pow(Numeric,Numeric)(java.lang.ArithmeticException msg)", listing parameter types, not
     * values.
     */
    static String describe(Function theFunc, Exception cause)
  {
      String params = "";
      if (theFunc.getParamCount() > 0)
      {
          params = theFunc.getParamType(0).toString();
          for (int x = 1; x < theFunc.getParamCount(); x++)
          {
              params = params + "," + theFunc.getParamType(x).toString();
          }
      }
      
      return "Error executing function " +
               theFunc.getReturnType().toString()+" "+
               theFunc.getName()+"("+params+")("+
               cause.getClass().getName()+" "+
               cause.getMessage()+")";
  }

    /**
     * Lists argument values with toString: for name "Foo.bar" and arguments 1.0 and 2 it gives
     * "Error executing function Foo.bar(1.0,2)(...)". A null or empty argList gives empty
     * parentheses.
     */
    public static String describe(String name, Object[] argList, Exception cause)
  {
      String args = "";
      if (argList != null && argList.length > 0)
      {
          args = argList[0].toString();
          for (int x = 1; x < argList.length; x++)
          {
              args = args + "," + argList[x].toString();
          }
      }
      
      return "Error executing function " +
               name+"("+args+")("+
               cause.getClass().getName()+" "+
               cause.getMessage()+")";
  }
}
