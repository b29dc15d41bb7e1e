/*
 * Parses a stylesheet read from standard input through CommentSkipperInputStream and prints the
 * tree, or prints the error message and stack trace of any exception.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class Test
{
	public static final String copyright = "(c) Copyright Example Software Corp.";

	public static void main(String[] args)
	{
		CssParser p = new CssParser(new CommentSkipperInputStream(System.in));

		try
		{
			SimpleNode n = p.parseStylesheet();
			System.out.println("Parse OK");
			n.dump("");
		}
		catch (Exception e)
		{
			System.out.println("Oops.");
			System.out.println(e.getMessage());
			System.out.println("Stack:");
			e.printStackTrace();
		}
	}
}
