/*
 * A small byte-level state machine that checks the escape flag first, then the string state, then
 * comment detection, so a slash inside a string or after a backslash never starts a comment. A
 * lone slash needs one byte of look-ahead, which is held in pending and returned on the next call.
 */
package com.torberex.pxml.stylesheet.css2parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a CSS byte stream through with its comments removed: each comment reads as one space.
 * Quoted strings and backslash escapes are passed unchanged, so a comment marker inside them stays.
 */
public class CommentSkipperInputStream extends InputStream
{
	private final InputStream in;

	/** A byte read ahead that still has to be returned, or -1. */
	private int pending = -1;

	/** The quote character of the open string, or 0 outside strings. */
	private int quote;

	/** Set after a backslash: the next byte is passed unchanged. */
	private boolean escaped;

	public CommentSkipperInputStream(InputStream in)
	{
		this.in = in;
	}

	@Override
	public int read() throws IOException
	{
		int c = pending >= 0 ? pending : in.read();
		pending = -1;

		if (escaped)
			escaped = false;
		else if (c == '\\')
			escaped = true;
		else if (quote != 0)
		{
			// a line break also ends an unterminated string
			if (c == quote || c == '\n')
				quote = 0;
		}
		else if (c == '"' || c == '\'')
			quote = c;
		else if (c == '/')
		{
			int d = in.read();
			if (d != '*')
			{
				pending = d;
				return c;
			}
			// skip to the end of the comment
			for (int p = 0; (c = in.read()) >= 0 && !(p == '*' && c == '/'); p = c)
				;
			return ' ';
		}
		return c;
	}
}
