/*
 * Scans one token per call straight from the character stream: the first character picks a case,
 * and helpers read further through read, peek, back and lookingAt. These keep n, the count of
 * characters consumed for the token, in step with the stream, so a failed look-ahead can be
 * rewound exactly. make then builds the token from the stream's image and positions, and lastKind
 * carries the only context kept across calls.
 */
package com.torberex.pxml.stylesheet.css2parser;

import java.io.IOException;

/**
 * The lexer of CssParser. It hands out the token kinds the parser consumes, as listed in
 * CssParserConstants.tokenImage. Comments are skipped, and a character that starts no token
 * becomes a token of kind 79, so the parser reports it. At end of input every call returns a
 * token of kind 0.
 */
public class CssParserTokenManager
{
	private SimpleCharStream input;

	/** The number of characters read for the current token. */
	private int n;

	/** The kind of the last token other than whitespace. */
	private int lastKind;

	public CssParserTokenManager(SimpleCharStream stream)
	{
		input = stream;
	}

	public void reInit(SimpleCharStream stream)
	{
		input = stream;
		lastKind = 0;
	}

	public Token getNextToken()
	{
		while (true)
		{
			int c;
			n = 0;
			try
			{
				// beginToken consumes the first character; its IOException marks end of input,
				// which becomes kind 0 with an empty image.
				c = input.beginToken();
				n = 1;
			}
			catch (IOException e)
			{
				return make(0);
			}

			switch (c)
			{
				case ' ': case '\t': case '\r': case '\n': case '\f':
					while (isSpace(peek()))
						read();
					return make(1);
				case '/':
					if (peek() != '*')
						return make(21);
					// a comment gives no token
					read();
					for (int p = 0; (c = read()) >= 0 && !(p == '*' && c == '/'); p = c)
						;
					continue;
				case '<':
					return make(lookingAt("!--", false) ? 5 : 79);
				case '-':
					if (lookingAt("->", false))
						return make(6);
					// A minus before a name start begins an identifier such as -x; otherwise it is
					// kind 17.
					return isNameStart(peek()) ? ident() : make(17);
				case '{': return make(7);
				case '}': return make(8);
				case '|': return make(lookingAt("=", false) ? 9 : 79);
				case '~': return make(lookingAt("=", false) ? 10 : 14);
				case '^': return make(lookingAt("=", false) ? 11 : 79);
				case '$': return make(lookingAt("=", false) ? 12 : 79);
				case '*': return make(lookingAt("=", false) ? 13 : 24);
				case '=': return make(15);
				case '+': return make(16);
				case ',': return make(18);
				case ';': return make(19);
				case '>': return make(20);
				case '[': return make(22);
				case ']': return make(23);
				case ')': return make(26);
				case '(': return make(27);
				case ':': return make(28);
				case '.':
					if (!isDigit(peek()))
						return make(25);
					// The '.' is given back so number() reads it as a fraction, e.g. ".5em"
					// becomes a length of kind 45.
					back(1);
					return number();
				case '"': case '\'':
					return string(c);
				case '#':
					if (!isNameChar(peek()))
						return make(79);
					name();
					return make(53);
				case '!':
					// "!" and "important" may have whitespace between them
					while (isSpace(peek()))
						read();
					if (lookingAt("important", true))
						return make(54);
					// Gives back the whitespace read after "!", so only the "!" becomes kind 79.
					back(n - 1);
					return make(79);
				case '@':
					if (!isNameChar(peek()))
						return make(79);
					name();
					// The name after '@' is lowercased, so "@MEDIA" gives 56; escapes are not
					// decoded.
					return make(atKeyword(input.getImage().substring(1).toLowerCase()));
				case 'u': case 'U':
					// url( is matched case-insensitively; if uri() finds no proper end, the input
					// is back to just after the u and the text becomes a unicode range or an
					// identifier, e.g. "url(" alone is a function token.
					if (lookingAt("rl(", true))
					{
						Token t = uri();
						if (t != null)
							return t;
					}
					if (peek() == '+')
					{
						read();
						// A range such as "U+0-7F" gives kind 77; a '-' with no hex digits after
						// it is given back, and "U+" with no digit gives back the '+', leaving an
						// identifier.
						if (hexDigits(true) > 0)
						{
							if (peek() == '-')
							{
								read();
								if (hexDigits(false) == 0)
									back(1);
							}
							return make(77);
						}
						back(1);
					}
					return ident();
				default:
					if (isDigit(c))
						return number();
					// a backslash starts an identifier only if it escapes something
					if (!isNameStart(c) || (c == '\\' && isLineEnd(peek())))
						return make(79);
					// The first character is given back because name() reads only what peek
					// accepts.
					back(1);
					return ident();
			}
		}
	}

	private static int atKeyword(String name)
	{
		switch (name)
		{
			case "import": return 55;
			case "media": return 56;
			case "page": return 57;
			case "font-face": return 58;
			case "preference": return 59;
			case "color-profile": return 60;
			case "charset": return 61;
			case "top": return 62;
			case "right": return 63;
			case "bottom": return 64;
			case "left": return 65;
			default: return 67;
		}
	}

	/**
	 * An identifier (41), or a function name (78) when "(" follows it. "only" and "not" right
	 * after "@media" are media restrictors (30).
	 */
	private Token ident()
	{
		name();
		// lookingAt consumes the "(", so a function token's image ends with it, e.g. "rgb(".
		if (lookingAt("(", false))
			return make(78);
		String s = input.getImage();
		// Compared case-insensitively and only right after the @media token, whitespace aside,
		// e.g. "@media not print" gives 56, 1, 30, 1, 41.
		if (lastKind == 56 && (s.equalsIgnoreCase("only") || s.equalsIgnoreCase("not")))
			return make(30);
		return make(41);
	}

	/** A number (42), or a length (45-52) when one of the units follows it. */
	private Token number()
	{
		while (isDigit(peek()))
			read();
		if (peek() == '.')
		{
			read();
			// A '.' without a digit after it is given back, so "1." yields the number "1" followed
			// by a '.' token.
			if (!isDigit(peek()))
				back(1);
			while (isDigit(peek()))
				read();
		}
		String[] units = {"em", "ex", "px", "cm", "mm", "in", "pt", "pc"};
		// Units are matched case-insensitively, and kind 45 + i follows their order here, e.g.
		// "12PX" gives 47.
		for (int i = 0; i < units.length; i++)
			if (lookingAt(units[i], true))
				return make(45 + i);
		return make(42);
	}

	/** A quoted string (40); an unterminated one leaves only its quote, as kind 79. */
	private Token string(int quote)
	{
		int start = n;
		// A backslash takes the next character with it, so an escaped quote or line break does not
		// end the string.
		for (int c; (c = read()) != quote; )
		{
			if (isLineEnd(c))
			{
				back(n - start);
				return make(79);
			}
			if (c == '\\')
				read();
		}
		return make(40);
	}

	/**
	 * The rest of a uri (44) after "url(": a string or unquoted text, whitespace and ")". Returns
	 * null, with the input reset to just after the "u", if none follows.
	 */
	private Token uri()
	{
		while (isSpace(peek()))
			read();
		int c = peek();
		if (c == '"' || c == '\'')
		{
			read();
			if (string(c).kind != 40)
			{
				back(n - 1);
				return null;
			}
		}
		else
			while ((c = peek()) > ' ' && c != ')' && c != '"' && c != '\'' && c != '(')
				read();
		while (isSpace(peek()))
			read();
		// Completes e.g. "url( a.png )" as kind 44, with the whole text as its image.
		if (lookingAt(")", false))
			return make(44);
		back(n - 1);
		return null;
	}

	/** Reads up to six hex digits, with '?' too if wildcards is set, and returns how many. */
	private int hexDigits(boolean wildcards)
	{
		int i = 0;
		for (int c; i < 6 && (isHex(c = peek()) || (wildcards && c == '?')); i++)
			read();
		return i;
	}

	/** Reads name characters and escapes. */
	private void name()
	{
		while (true)
		{
			int c = peek();
			if (c == '\\')
			{
				read();
				c = peek();
				// A backslash before a line end or end of input is given back and ends the name,
				// leaving it to become kind 79 on the next call.
				if (isLineEnd(c))
				{
					back(1);
					return;
				}
				read();
				if (isHex(c))
				{
					// A hex escape takes up to six hex digits in all, counting the one just read,
					// plus one whitespace character that ends it, e.g. "\41 b" reads on through
					// the b.
					for (int i = 1; i < 6 && isHex(peek()); i++)
						read();
					if (isSpace(peek()))
						read();
				}
			}
			else if (isNameChar(c))
				read();
			else
				return;
		}
	}

	private static boolean isSpace(int c)
	{
		return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f';
	}

	/** End of input or a line break, which no escape or string may span. */
	private static boolean isLineEnd(int c)
	{
		return c < 0 || c == '\n' || c == '\r' || c == '\f';
	}

	private static boolean isHex(int c)
	{
		return isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	private static boolean isDigit(int c)
	{
		return c >= '0' && c <= '9';
	}

	/** A letter, '_', a non-ASCII character or a backslash (which starts an escape). */
	private static boolean isNameStart(int c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c >= 0x80 || c == '\\';
	}

	private static boolean isNameChar(int c)
	{
		return isNameStart(c) || isDigit(c) || c == '-';
	}

	/** Reads one character of the current token; -1 at end of input. */
	private int read()
	{
		try
		{
			char c = input.readChar();
			n++;
			return c;
		}
		catch (IOException e)
		{
			// At end of input n is left unchanged, so later back counts stay right.
			return -1;
		}
	}

	/** The next character, left unread; -1 at end of input. */
	private int peek()
	{
		int c = read();
		if (c >= 0)
			back(1);
		return c;
	}

	/** Gives back the last count characters read. */
	private void back(int count)
	{
		input.backup(count);
		n -= count;
	}

	/** Reads s if it comes next, else reads nothing. */
	private boolean lookingAt(String s, boolean ignoreCase)
	{
		int start = n;
		for (int i = 0; i < s.length(); i++)
		{
			int c = read();
			// Only the input character is lowercased, so s must be given in lowercase when
			// ignoreCase is set.
			if (c < 0 || (ignoreCase ? Character.toLowerCase((char) c) : c) != s.charAt(i))
			{
				back(n - start);
				return false;
			}
		}
		return true;
	}

	/** The token of the given kind made of the n characters read. */
	private Token make(int kind)
	{
		Token t = Token.newToken(kind, kind == 0 ? "" : input.getImage());
		t.beginLine = input.getBeginLine();
		t.beginColumn = input.getBeginColumn();
		t.endLine = input.getEndLine();
		t.endColumn = input.getEndColumn();
		// Whitespace never updates lastKind, so "@media" followed by spaces still sees the
		// restrictor.
		if (kind != 1)
			lastKind = kind;
		return t;
	}
}
