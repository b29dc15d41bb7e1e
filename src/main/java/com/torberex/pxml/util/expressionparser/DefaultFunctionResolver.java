/*
 * Maps a function name to a new object that computes one numeric math function of one or two
 * numeric arguments. Name matching ignores case. A caller pushes the arguments with pushNumber,
 * calls execute, then reads getNumericResult. Each resolved object keeps its arguments and result
 * in its own fields, so two resolved functions never share that state. Two abstract inner bases
 * hold the shared parts: arity, parameter types, argument storage and wrapping of any exception
 * thrown by compute. Each concrete subclass supplies only a name and a compute body. Pushing a
 * string or asking for a string result throws CantHappenException.
 */
package com.torberex.pxml.util.expressionparser;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.util.CantHappenException;

public class DefaultFunctionResolver
    implements FunctionResolver
{
public final static String copyright = "(c) Copyright Example Vendor Inc.";

    /**
     * Base for one-argument functions: pushNumber stores the argument in input, compute reads
     * input and writes result, and getNumericResult returns it. Reading result before execute
     * yields 0.0, the default for a double field.
     */
    abstract class UnaryNumericFunction implements Function
    {
        double input;
        double result;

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
        public Type getParamType(int paramNum)
        {
            return Type.Numeric;
        }

        @Override
        public void pushString(String p)
        {
            // Every parameter position reports Type.Numeric, so a string push means the caller
            // ignored the declared types, and the call fails at once.
            throw new CantHappenException(Res.getCodedMessageWithArgs(35400,
                "util",
                "expressionparser.DefaultFunctionResolver.FunctionNumericNumeric.pushString",
                "Internal error: pushString called on function {0}. The function takes only one numeric parameter",
                getName()));
        }

        @Override
        public void pushNumber(double x)
        {
            // A later push overwrites the earlier one, so only the last value pushed before
            // execute is used.
            input = x;
        }

        @Override
        public String getStringResult()
        {
            throw new CantHappenException(Res.getCodedMessageWithArgs(35401,
                "util",
                "expressionparser.DefaultFunctionResolver.FunctionNumericNumeric.getStringReturnValue",
                "Internal error: getStringReturnValue called on function {0}. The function returns a numeric value",
                getName()));
        }

        @Override
        public double getNumericResult()
        {
            return result;
        }

        @Override
        public void execute() throws FunctionExecutionException
        {
            try
            {
                // Any exception from compute, checked or runtime, is wrapped so that the message
                // names this function's signature. Math functions return NaN rather than throwing
                // on out-of-domain input, so sqrt(-1) gives NaN here.
                compute();
            }
            catch (Exception e1)
            {
                throw new FunctionExecutionException(this,e1);
            }
        }

        abstract void compute();
    }

    /**
     * Base for two-argument functions: args[0] holds the first pushed value and args[1] the
     * second, and compute combines them into result.
     */
    abstract class BinaryNumericFunction implements Function
    {
        double[] args = new double[2];
        double result;
        /**
         * Counts every push over the object's lifetime and is never reset; only its parity is used
         * to choose a slot.
         */
        int argCount;

        @Override
        public Type getReturnType()
        {
            return Type.Numeric;
        }

        @Override
        public int getParamCount()
        {
            return 2;
        }

        @Override
        public Type getParamType(int paramNum)
        {
            return Type.Numeric;
        }

        @Override
        public void pushString(String p)
        {
            throw new CantHappenException(Res.getCodedMessageWithArgs(35402,
                "util",
                "expressionparser.DefaultFunctionResolver.FunctionNumericNumericNumeric.pushString",
                "Internal error: pushString called on function {0}. The function takes only two numeric parameters",
                getName()));
        }

        @Override
        public void pushNumber(double x)
        {
            // Modulo 2 alternates the slots. The first push goes to args[0], the second to
            // args[1], and a third wraps back to args[0]. So a reused instance stays aligned as
            // long as each call pushes exactly two values.
            args[argCount % 2] = x;
            argCount++;
        }

        @Override
        public String getStringResult()
        {
            throw new CantHappenException(Res.getCodedMessageWithArgs(35403,
                "util",
                "expressionparser.DefaultFunctionResolver.FunctionNumericNumericNumeric.getStringReturnValue",
                "Internal error: getStringReturnValue called on function {0}. The function returns a numeric value",
                getName()));
        }

        @Override
        public double getNumericResult()
        {
            return result;
        }

        @Override
        public void execute() throws FunctionExecutionException
        {
            // Checks, only when assertions are enabled, that pushes came in complete pairs. After
            // three pushes, args[0] would hold the third value and args[1] the second.
            assert argCount % 2 == 0;

            try
            {
                compute();
            }
            catch (Exception e1)
            {
                throw new FunctionExecutionException(this, e1);
            }
        }

        abstract void compute();
    }

    class SinFunction extends UnaryNumericFunction
    {
        public final static String copyright = "(c) Copyright Example Vendor Inc.";
        @Override
        public String getName()
        {
            return "sin";
        }

        @Override
        void compute()
        {
            result = Math.sin(input);
        }
    }

    class CosFunction extends UnaryNumericFunction
    {
        public final static String copyright = "(c) Copyright Example Vendor Inc.";
        @Override
        public String getName()
        {
            return "cos";
        }

        @Override
        void compute()
        {
            result = Math.cos(input);
        }
    }

    class TanFunction extends UnaryNumericFunction
    {
        public final static String copyright = "(c) Copyright Example Vendor Inc.";
        @Override
        public String getName()
        {
            return "tan";
        }

        @Override
        void compute()
        {
            result = Math.tan(input);
        }
    }

    class AsinFunction extends UnaryNumericFunction
    {
        public final static String copyright = "(c) Copyright Example Vendor Inc.";
        @Override
        public String getName()
        {
            return "asin";
        }

        @Override
        void compute()
        {
            result = Math.asin(input);
        }
    }

    class AcosFunction extends UnaryNumericFunction
    {
        public final static String copyright = "(c) Copyright Example Vendor Inc.";
        @Override
        public String getName()
        {
            return "acos";
        }

        @Override
        void compute()
        {
            result = Math.acos(input);
        }
    }

    class AtanFunction extends UnaryNumericFunction
    {
        public final static String copyright = "(c) Copyright Example Vendor Inc.";
        @Override
        public String getName()
        {
            return "atan";
        }

        @Override
        void compute()
        {
            result = Math.atan(input);
        }
    }

    class RadFunction extends UnaryNumericFunction
    {
        public final static String copyright = "(c) Copyright Example Vendor Inc.";
        @Override
        public String getName()
        {
            return "rad";
        }

        @Override
        void compute()
        {
            // Converts degrees to radians: 180 gives PI, 90 gives PI/2.
            result = (input / 180.0) * Math.PI;
        }
    }

    class AbsFunction extends UnaryNumericFunction
    {
        public final static String copyright = "(c) Copyright Example Vendor Inc.";
        @Override
        public String getName()
        {
            return "abs";
        }

        @Override
        void compute()
        {
            result = Math.abs(input);
        }
    }

    class SqrtFunction extends UnaryNumericFunction
    {
        public final static String copyright = "(c) Copyright Example Vendor Inc.";
        @Override
        public String getName()
        {
            return "sqrt";
        }

        @Override
        void compute()
        {
            result = Math.sqrt(input);
        }
    }

    class MaxFunction extends BinaryNumericFunction
    {
        public final static String copyright = "(c) Copyright Example Vendor Inc.";
        @Override
        public String getName()
        {
            return "max";
        }

        @Override
        void compute()
        {
            result = Math.max(args[0],args[1]);
        }
    }

    class MinFunction extends BinaryNumericFunction
    {
        public final static String copyright = "(c) Copyright Example Vendor Inc.";
        @Override
        public String getName()
        {
            return "min";
        }

        @Override
        void compute()
        {
            result = Math.min(args[0],args[1]);
        }
    }

    class PowFunction extends BinaryNumericFunction
    {
        public final static String copyright = "(c) Copyright Example Vendor Inc.";
        @Override
        public String getName()
        {
            return "pow";
        }

        @Override
        void compute()
        {
            // The first pushed argument is the base and the second the exponent: pushing 2 then 3
            // gives 8.
            result = Math.pow(args[0],args[1]);
        }
    }

    class Atan2Function extends BinaryNumericFunction
    {
        public final static String copyright = "(c) Copyright Example Vendor Inc.";
        @Override
        public String getName()
        {
            return "atan2";
        }

        @Override
        void compute()
        {
            // The first pushed argument is y and the second is x, matching Math.atan2(y, x):
            // pushing 1 then 1 gives PI/4.
            result = Math.atan2(args[0],args[1]);
        }
    }

    /**
     * Tries each known name in turn with equalsIgnoreCase, so "SIN" and "Sin" both resolve to sin.
     * Each call builds a new instance. A null name throws NullPointerException at the first
     * comparison.
     */
    @Override
    public Function resolve(String name) throws UnknownFunctionException {
        if (name.equalsIgnoreCase("sin"))
        {
            return new SinFunction();
        }
        else if (name.equalsIgnoreCase("cos"))
        {
            return new CosFunction();
        }
        else if (name.equalsIgnoreCase("tan"))
        {
            return new TanFunction();
        }
        else if (name.equalsIgnoreCase("asin"))
        {
            return new AsinFunction();
        }
        else if (name.equalsIgnoreCase("acos"))
        {
            return new AcosFunction();
        }
        else if (name.equalsIgnoreCase("atan"))
        {
            return new AtanFunction();
        }
        else if (name.equalsIgnoreCase("rad"))
        {
            return new RadFunction();
        }
        else if (name.equalsIgnoreCase("abs"))
        {
            return new AbsFunction();
        }
        else if (name.equalsIgnoreCase("sqrt"))
        {
            return new SqrtFunction();
        }
        else if (name.equalsIgnoreCase("max"))
        {
            return new MaxFunction();
        }
        else if (name.equalsIgnoreCase("min"))
        {
            return new MinFunction();
        }
        else if (name.equalsIgnoreCase("pow"))
        {
            return new PowFunction();
        }
        else if (name.equalsIgnoreCase("atan2"))
        {
            return new Atan2Function();
        }
        else
        {
            // Any name outside the thirteen listed ends here.
            throw new UnknownFunctionException(name);
        }
    }
}
