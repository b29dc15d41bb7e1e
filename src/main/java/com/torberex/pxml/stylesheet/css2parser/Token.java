/*
 * Holds one lexical token: its kind code, its image text and its begin and end line and column,
 * with next and specialToken fields that link it to other tokens. newToken builds a plain Token
 * for every kind, and getValue always returns null.
 */
package com.torberex.pxml.stylesheet.css2parser;

import java.io.Serializable;

public class Token implements Serializable
{
	private static final long serialVersionUID = 1L;
	public int kind;
	public int beginLine,
	       beginColumn,
	       endLine,
	       endColumn;
	public String image;
	public Token next;
	public Token specialToken;

	public Object	getValue()
	{ return null; }

	public Token()
	{}

	public Token(int kind)
	{ this(kind, null); }

	public Token(int kind, String image)
	{
		this.kind = kind;
		this.image = image;
	}

	@Override
	public String toString()
	{ return image; }

	public static Token newToken(int ofKind, String image)
	{
		switch (ofKind)
		{
			default:
				return new Token(ofKind, image);
		}
	}

	public static Token newToken(int ofKind)
	{
		return newToken(ofKind, null);
	}
}
