package com.torberex.pxml.main;

import java.util.Enumeration;

/**
 * Show the names and values of all known system properties.
 */
public class ListSystemProperties
{
	public final static String COPYRIGHT =
        "(c) Copyright Example Corp.";
        
	public static void main(String[] args)
	{
		Enumeration en = System.getProperties().keys();
		while (en.hasMoreElements())
		{
			// Keys arrive in hash-table order, not sorted. The quotes make empty values and
			// surrounding spaces visible.
			String k = en.nextElement().toString();
			System.out.println(k+"=\""+System.getProperty(k)+"\"");
		}
	}
}
