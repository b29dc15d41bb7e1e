/*
 * Prints each system property named on the command line as name="value", one per line; an unset
 * property shows as "null", and no arguments prints usage and exits with status 1.
 */
package com.torberex.pxml.main;

/**
 * Show the values of the system properties named on the command line, one line each, in the
 * form ListSystemProperties uses for all of them.
 */
public class ShowSystemProperty
{
	public static void main(String[] args)
	{
		if (args.length == 0)
		{
			System.err.println("usage : java ShowSystemProperty name...");
			System.exit(1);
		}
		for (int i = 0; i < args.length; i++)
			System.out.println(args[i] + "=\"" + System.getProperty(args[i]) + "\"");
	}
}
