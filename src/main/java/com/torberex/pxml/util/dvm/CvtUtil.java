package com.torberex.pxml.util.dvm;

public class CvtUtil
{
	public static final String copyright = "(c) Copyright Example Vendor Corp.";

        public static class DecptSign
        {
            public static final String copyright = "(c) Copyright Example Vendor Corp.";
            /**
             * negative is 1 for input below zero, else 0; -0.0 leaves it 0. decimalPoint counts
             * digits before the point and is negative for leading zeros after it.
             */
            int negative;
            int decimalPoint;
        }
        static final int bufferSize = 80;

	public static String formatDecimals(double n, int decimals, DecptSign decpt_sign)
	{
            return formatDigits(n, decimals, decpt_sign, true);
	}
	public static String formatSignificant(double n, int decimals, DecptSign decpt_sign)
	{
            return formatDigits(n, decimals, decpt_sign, false);
	}
        // convert a double to a string of digits; the sign and the
        // position of the decimal point are stored in decpt_sign
        public static String formatDigits(double n, int decimals, DecptSign decpt_sign, boolean isFloating)
        {
            char [] digits = new char[bufferSize];
            SplitValue val = new SplitValue();
            double fptr;

            int lp;

            // keep the number of digits within the buffer
            if (decimals < 0)
               decimals = 0;
            else if (decimals >= bufferSize-1)
               decimals = bufferSize-2;
                 
           int decp = 0;
            // check sign of number and make positive
           decpt_sign.negative = 0;
           // number of digits stored in the buffer
           int len = 0;

            if (n < 0.0)
            {
                decpt_sign.negative = 1;
                n = -n;
            }


            // separate integer and fractional part
            fptr = splitDouble(n, val);

            if (val.integerPart != 0.0)
            {
                // integer part, written from the end of the buffer
                lp = bufferSize;
                for (; val.integerPart != 0.0; --lp)
                {
                    double digit = splitDouble(val.integerPart / 10.0, val);
                    // Each pass peels off the lowest digit; the +.03 keeps e.g. 0.2999 from
                    // truncating to 2. For 123, 12.3 gives digit 3.
                    digits[lp - 1] = ((char) (int) ((digit + .03) * 10.0 + '0'));
                    decp++;
                }

                // move the integer digits to the start of the buffer
                while (lp < bufferSize)
                {
                   digits[len++] = digits[lp++];
                }
             }
             else
             {
                // no integer part 
                if (fptr > 0.0)
                {
                    // find first valid digit
                    while (fptr * 10.0 < 1.0)
                    {
                        // Skips leading zeros in both modes: 0.00123 becomes 0.123 with decp -2.
                        fptr *= 10.0;
                        decp--;
                    }
                }
             }

            // fractional part
            int decimal_position;
            // With isFloating, decimals counts all digits kept, otherwise only digits after the
            // point. For 123.456 and decimals 2, true gives "12" and false gives "12346", with
            // decimalPoint 3 in both.
            if (isFloating)
               decimal_position = decimals;
            else
               decimal_position = decp + decimals;

            decpt_sign.decimalPoint = decp;
            // A number too small for the requested places, e.g. 0.00123 with one place, yields ""
            // with decimalPoint -2.
            if (decimal_position < 0)
               return "";
             
            // One digit beyond those kept is computed, at index decimal_position, to drive the
            // rounding.
            for ( ; len <= decimal_position && len < bufferSize; ++len)
            {
                fptr = splitDouble(fptr * 10.0, val);
                digits[len] = ((char) (val.integerPart + '0'));
            }
            
            if (decimal_position  >= bufferSize)
                return "";
             
            // round using the digit following the last one kept
            lp = decimal_position;
            // Adding 5 to the extra digit carries leftward. For 9.96 with one place, "996" becomes
            // "100" with decimalPoint 2.
            digits[lp] += 5;
            while (digits[lp] > '9') // round
            {
                digits[lp] = '0';
                if (lp > 0)
                {
                   lp--;
                   digits[lp]++;
                }
                else
                {
                   digits[lp] = '1';
                   ++decpt_sign.decimalPoint;
                   if (!isFloating)
                   {
                        if (decimal_position > 0)
                             digits[decimal_position] = '0';
                        ++decimal_position;
                   }
                }
            }			

            // The extra rounding digit is left out of the result.
            String result = new String(digits, 0, decimal_position);
            
            return result;
       }

       /**
        * Stores both parts and returns the fraction; the long cast truncates toward zero.
        */
       static double splitDouble (double value, SplitValue val)
       {
           val.integerPart = (long)value;
           val.fractionPart = value - val.integerPart;
           return val.fractionPart;
       }          
       static class SplitValue
       {
           public static final String copyright = "(c) Copyright Example Vendor Corp.";
           long integerPart;
           double fractionPart;
       }
}
