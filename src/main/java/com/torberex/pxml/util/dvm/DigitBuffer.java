package com.torberex.pxml.util.dvm;

/**
 * For example, -12.5 is digits "125", exponent 2, position 0. A zero terminator follows at
 * digitCount.
 */
class DigitBuffer
{
   /** actual digits */
   char   digits[] = new char[33];
   /** number of digits in use */
   int    digitCount;           
   /** zero, or 1st digit's order of magnitude.
    *  10^(exponent-1)   */
   int    exponent;  
   /** 0 is negative, otherwise positive */
   int    position;   
   
   boolean isNaN;

   public DigitBuffer()
   {
   }
   
	@Override
	public String toString()
	{
		String s = new String(digits,0,digitCount);
		if(isNaN) {
			return "MyCvt(null)";
		}
		return "MyCvt(dgts=\""+s+"\" exp="+exponent+" pos="+position+")";
	}
}
