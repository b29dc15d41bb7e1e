/*
 * Builds the syntax error message from the tokens after the last consumed one and from the token
 * kind sequences that would have been accepted. Token kind 0 is treated as the end of input.
 */
package com.torberex.pxml.stylesheet.css2parser;

/**
 * Thrown by CssParser on a syntax error. The message names the token found, its position and
 * the token kinds that were expected there.
 */
public class ParseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ParseException()
	{
		super();
	}

	public ParseException(String message)
	{
		super(message);
	}

	/**
	 * @param currentToken the last token consumed; the one after it is the token that failed
	 * @param expectedTokenSequences the token kind sequences that would have been accepted
	 * @param tokenImage how each token kind is shown
	 */
	public ParseException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage)
	{
		super(message(currentToken, expectedTokenSequences, tokenImage));
	}

	private static String message(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage)
	{
		String eol = System.getProperty("line.separator", "\n");
		StringBuilder expected = new StringBuilder();
		int maxSize = 0;

		for (int[] sequence : expectedTokenSequences)
		{
			// maxSize is the length of the longest expected sequence, and it bounds how many input
			// tokens are shown after the failure point.
			maxSize = Math.max(maxSize, sequence.length);
			for (int kind : sequence)
				expected.append(tokenImage[kind]).append(' ');
			// A sequence that does not end in kind 0 could continue, so it is marked with "...";
			// each sequence must be non-empty.
			if (sequence[sequence.length - 1] != 0)
				expected.append("...");
			expected.append(eol).append("    ");
		}

		StringBuilder sb = new StringBuilder("Encountered \"");
		Token tok = currentToken.next;
		for (int i = 0; i < maxSize; i++)
		{
			if (i != 0)
				sb.append(' ');
			// Stops at kind 0 and shows that kind's image once instead of the token's text.
			if (tok.kind == 0)
			{
				sb.append(tokenImage[0]);
				break;
			}
			sb.append(' ').append(tokenImage[tok.kind]).append(" \"").append(escape(tok.image)).append(" \"");
			tok = tok.next;
		}
		// Line and column come from the failing token, currentToken.next, not from the last
		// consumed one.
		sb.append("\" at line ").append(currentToken.next.beginLine).append(", column ")
				.append(currentToken.next.beginColumn).append('.').append(eol);
		sb.append(expectedTokenSequences.length == 1 ? "Was expecting:" : "Was expecting one of:").append(eol).append("    ");
		return sb.append(expected).toString();
	}

	/** Shows line breaks, tabs and form feeds of a token's text as backslash escapes. */
	private static String escape(String s)
	{
		// Backslashes are doubled first, so the backslashes added for the other characters are not
		// doubled again.
		return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t").replace("\f", "\\f");
	}
}
