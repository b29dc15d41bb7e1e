/*
 * Holds a picture's digit-position counts before and after its point.
 */
package com.torberex.pxml.util.dvm;

class PatternCounts
{
	public final static String COPYRIGHT = "(c) Copyright Sample Vendor Inc.";


   int    leadingCount,trailingCount;         /* pattern counters     */
	
}
