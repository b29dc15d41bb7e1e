/*
 * Resolves the page-number functions of the expression language and hands every other name to
 * DefaultFunctionResolver. Each resolve call returns a new inner function object. That object
 * receives its arguments through pushNumber or pushString, computes in execute and returns its
 * value through getStringResult or getNumericResult. Arguments must therefore be pushed before
 * execute and the result read after it. format needs no provider; the four counting functions read
 * the shared provider field at execute time, so setProvider also affects functions resolved
 * earlier.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.expressionparser.DefaultFunctionResolver;
import com.torberex.pxml.util.expressionparser.ExpressionException;
import com.torberex.pxml.util.expressionparser.Function;
import com.torberex.pxml.util.expressionparser.FunctionExecutionException;
import com.torberex.pxml.util.expressionparser.UnknownFunctionException;

/**
 * A function resolver that handles the page number functions for PXML.
 * It extends the DefaultFunctionResolver, adding the new functions and delegating other functions resolution to the parent.
 */
public class PageNumberFunctionResolver extends DefaultFunctionResolver {
	public final static String copyright = "(c) Copyright Example Corp.";

	PageNumberProvider provider;

	PageNumberFunctionResolver(PageNumberProvider provider) {
		this.provider = provider;
	}

	public void setProvider(PageNumberProvider provider)
	{
		this.provider = provider;
	}


	@Override
	public Function resolve(String name) throws UnknownFunctionException
	{
		// Lookup is exact and in lower case only; a fresh instance per call keeps pushed arguments
		// and results from leaking between calls.
		if (name.equals("format"))
			return new FormatFunction();
		else if (name.equals("getphysicalpagenumber"))
			return new PhysicalPageNumberFunction();
		else if (name.equals("getpagenumber"))
			return new PageNumberFunction();
		else if (name.equals("gettotalnumberofphysicalpages"))
			return new TotalPhysicalPagesFunction();
		else if (name.equals("gettotalnumberofpages"))
			return new TotalPagesFunction();
		// Every other name is left to DefaultFunctionResolver, which may throw
		// UnknownFunctionException.
		return super.resolve(name);
	}

	/**
	 * Takes a number and a format keyword and returns PageNoBox.formatNumber of them, e.g. 12 with
	 * arabic becomes "12", and with lowerroman the Util.toRoman form.
	 */
	class FormatFunction implements Function {
		public final static String copyright = "(c) Copyright Example Corp.";
		int pageNumber;
		int formatCode;
		String result;

		@Override
		public String getName()
		{
			return "format";
		}

		@Override
		public Type getReturnType()
		{
			return Type.String;
		}

		@Override
		public int getParamCount()
		{
			return 2;
		}

		@Override
		public Type getParamType(int index)
		{
			// Index 0 is the page number and any other index the format keyword, matching
			// getParamCount of 2.
			return index == 0 ? Type.Numeric : Type.Enumeration;
		}


		@Override
		public void pushString(String str) throws ExpressionException
		{
			// Only these exact lower-case keywords are accepted, anything else raises
			// ExpressionException; formatCode stays ARABIC (0) if no string is pushed.
			if (str.equals("arabic"))
				formatCode = PageNoBox.ARABIC;
			else if (str.equals("lowerroman"))
				formatCode = PageNoBox.LOWER_ROMAN;
			else if (str.equals("upperroman"))
				formatCode = PageNoBox.UPPER_ROMAN;
			else
				throw new ExpressionException(Res.getMessage(31356,
					"layoutnode",
					"PageNumberFunctionResolver.FormatFunction.pushString",
					"Illegal argument value \"{0}\" as second parameter in call to the PXML function format(). Valid values are ARABIC, LOWERROMAN and UPPERROMAN",
					new Object[] { str }));
		}

		@Override
		public void pushNumber(double num)
		{
			// The cast truncates toward zero, so 3.9 is formatted as 3 and -1.5 as -1.
			pageNumber = (int)num;
		}

		@Override
		public String getStringResult()
		{
			return result;
		}

		@Override
		public double getNumericResult()
		{
			// format has only a string result, so a numeric read is treated as an internal error.
			throw new CantHappenException(Res.getMessage(31357,
				"layoutnode",
				"PageNumberFunctionResolver.FormatFunction.getNumericReturnValue",
				"Internal error: getStringReturnValue called on function format. The function returns a string value"));
		}

		@Override
		public void execute()
		{
			// result stays null until execute runs, so getStringResult before that returns null.
			result = PageNoBox.formatNumber(pageNumber, formatCode);
		}
	}

	/**
	 * Base for parameterless numeric functions: since getParamCount is 0, every push or
	 * parameter-type query throws CantHappenException, and compute in the subclass sets value.
	 */
	abstract class NumericFunction implements Function {

		double value;

		@Override
		public Type getReturnType()
		{
			return Type.Numeric;
		}

		@Override
		public int getParamCount()
		{
			return 0;
		}

		@Override
		public Type getParamType(int index)
		{
			throw new CantHappenException(Res.getMessage(31358,
				"layoutnode",
				"PageNumberFunctionResolver.FunctionNumeric.getParameterType",
				"Internal error: getParameterType called on function {0}. The function takes no parameters",
				new Object[] { getName() } ));
		}

		@Override
		public void pushString(String str)
		{
			throw new CantHappenException(Res.getMessage(31359,
				"layoutnode",
				"PageNumberFunctionResolver.FunctionNumeric.pushString",
				"Internal error: pushString called on function {0}. The function takes no parameters",
				new Object[] { getName() } ));
		}

		@Override
		public void pushNumber(double num)
		{
			throw new CantHappenException(Res.getMessage(31360,
				"layoutnode",
				"PageNumberFunctionResolver.FunctionNumeric.pushNumeric",
				"Internal error: pushNumeric called on function {0}. The function takes no parameters",
				new Object[] { getName() } ));
		}

		@Override
		public String getStringResult()
		{
			throw new CantHappenException(Res.getMessage(31361,
				"layoutnode",
				"PageNumberFunctionResolver.FunctionNumeric.getStringReturnValue",
				"Internal error: getStringReturnValue called on function {0}. The function returns a numeric value",
				new Object[] { getName() } ));
		}

		@Override
		public double getNumericResult()
		{
			return value;
		}

		@Override
		public void execute() throws FunctionExecutionException
		{
			// Any exception from compute, including a NullPointerException when no provider is
			// set, is rethrown as FunctionExecutionException naming this function.
			try
			{
				compute();
			}
			catch (Exception e)
			{
				throw new FunctionExecutionException(this, e);
			}
		}

		abstract void compute();
	}

	class PhysicalPageNumberFunction extends NumericFunction {
		public final static String copyright = "(c) Copyright Example Corp.";
		@Override
		public String getName()
		{
			return "getPhysicalPageNumber";
		}

		@Override
		void compute()
		{
			value = provider.getPhysicalPageNumber();
		}
	}

	class TotalPhysicalPagesFunction extends NumericFunction {
		public final static String copyright = "(c) Copyright Example Corp.";
		@Override
		public String getName()
		{
			return "getTotalNumberOfPhysicalPages";
		}

		@Override
		void compute()
		{
			value = provider.getTotalPhysicalPages();
		}
	}


	/**
	 * Base for functions taking one string argument, the page name handed to the provider;
	 * pushString stores it for compute, and a numeric push is rejected.
	 */
	abstract class StringNumericFunction implements Function {
		String argument;
		double value;


		@Override
		public Type getReturnType()
		{
			return Type.Numeric;
		}

		@Override
		public int getParamCount()
		{
			return 1;
		}

		@Override
		public Type getParamType(int index)
		{
			// Every index reports String, because only index 0 exists.
			return Type.String;
		}

		@Override
		public void pushString(String str)
		{
			argument = str;
		}

		@Override
		public void pushNumber(double num)
		{
			throw new CantHappenException(Res.getMessage(31362,
				"layoutnode",
				"PageNumberFunctionResolver.FunctionNumericString.pushNumeric",
				"Internal error: pushString called on function {0}. The function takes only one string parameter",
				new Object[] { getName() } ));
		}

		@Override
		public String getStringResult()
		{
			throw new CantHappenException(Res.getMessage(31363,
				"layoutnode",
				"PageNumberFunctionResolver.FunctionNumericString.getStringReturnValue",
				"Internal error: getStringReturnValue called on function {0}. The function returns a numeric value",
				new Object[] { getName() } ));
		}

		@Override
		public double getNumericResult()
		{
			return value;
		}

		@Override
		public void execute() throws FunctionExecutionException
		{
			try
			{
				compute();
			}
			catch (Exception e)
			{
				throw new FunctionExecutionException(this, e);
			}
		}

		abstract void compute();
	}

	class PageNumberFunction extends StringNumericFunction {
		public final static String copyright = "(c) Copyright Example Corp.";
		@Override
		public String getName()
		{
			return "getPageNumber";
		}

		@Override
		void compute()
		{
			// The pushed page name goes to the provider unchanged; if none was pushed it is null.
			value = provider.getPageNumber(argument);
		}
	}

	class TotalPagesFunction extends StringNumericFunction {
		public final static String copyright = "(c) Copyright Example Corp.";
		@Override
		public String getName()
		{
			return "getTotalNumberOfPages";
		}

		@Override
		void compute()
		{
			value = provider.getTotalPages(argument);
		}
	}

	/**
	 * Supplies the counts the four numeric functions return; the page-name variants receive the
	 * string argument of the expression call.
	 */
	public interface PageNumberProvider
	{
		public int getPhysicalPageNumber();
		public int getTotalPhysicalPages();
		public int getPageNumber(String pageName);
		public int getTotalPages(String pageName);
	}

	/**
	 * Returns 9999 for every query and records calls only for the two total-page methods; only
	 * getTotalPages also keeps its page-name argument.
	 */
	static class StubPageNumberProvider implements PageNumberProvider
	{
		public final static String copyright = "(c) Copyright Example Corp.";
		boolean called;
		String lastArgument;

		@Override
		public int getPhysicalPageNumber()
		{
			return 9999;
		}

		@Override
		public int getTotalPhysicalPages()
		{
			called = true;
			return 9999;
		}

		@Override
		public int getPageNumber(String pageName)
		{
			return 9999;
		}

		@Override
		public int getTotalPages(String pageName)
		{
			called = true;
			lastArgument = pageName;
			return 9999;
		}

		public boolean isCalled()
		{
			return called;
		}

		public String getLastArgument()
		{
			return lastArgument;
		}
	}
}
