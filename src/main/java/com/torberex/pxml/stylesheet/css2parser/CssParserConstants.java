/*
 * Lists one display string per token kind; the array index equals the kind number that
 * CssParserTokenManager uses as a literal, so entries must not be moved or removed.
 */
package com.torberex.pxml.stylesheet.css2parser;

/**
 * How each token kind of CssParserTokenManager is shown in parse error messages. Kinds 2-4 are
 * comments, which the token manager skips; the kinds shown as unused are never handed out.
 */
public interface CssParserConstants
{
	/**
	 * For example, kinds 45 to 52 follow the unit order em, ex, px, cm, mm, in, pt, pc of the
	 * number scanner, 55 to 65 are the known at-keywords, 67 is any other at-keyword, and 79 is
	 * the catch-all for unmatched input.
	 */
	String[] tokenImage = {
		/* 0 */ "<EOF>", "<S>", "\"/*\"", "<COMMENT>", "\"*/\"",
		/* 5 */ "\"<!--\"", "\"-->\"", "\"{\"", "\"}\"", "\"|=\"",
		/* 10 */ "\"~=\"", "\"^=\"", "\"$=\"", "\"*=\"", "\"~\"",
		/* 15 */ "\"=\"", "\"+\"", "\"-\"", "\",\"", "\";\"",
		/* 20 */ "\">\"", "\"/\"", "\"[\"", "\"]\"", "\"*\"",
		/* 25 */ "\".\"", "\")\"", "\"(\"", "\":\"", "<unused 29>",
		/* 30 */ "<MEDIA_RESTRICTOR>", "<unused 31>", "<unused 32>", "<unused 33>", "<unused 34>",
		/* 35 */ "<unused 35>", "<unused 36>", "<unused 37>", "<unused 38>", "<unused 39>",
		/* 40 */ "<STRING>", "<IDENT>", "<NUMBER>", "<unused 43>", "<URI>",
		/* 45 */ "<EMS>", "<EXS>", "<LENGTH_PX>", "<LENGTH_CM>", "<LENGTH_MM>",
		/* 50 */ "<LENGTH_IN>", "<LENGTH_PT>", "<LENGTH_PC>", "<HASH>", "<IMPORTANT_SYM>",
		/* 55 */ "\"@import\"", "\"@media\"", "\"@page\"", "\"@font-face\"", "\"@preference\"",
		/* 60 */ "\"@color-profile\"", "\"@charset\"", "\"@top\"", "\"@right\"", "\"@bottom\"",
		/* 65 */ "\"@left\"", "<unused 66>", "<ATKEYWORD>", "<unused 68>", "<unused 69>",
		/* 70 */ "<unused 70>", "<unused 71>", "<unused 72>", "<unused 73>", "<unused 74>",
		/* 75 */ "<unused 75>", "<unused 76>", "<UNICODERANGE>", "<FUNCTION>", "<UNKNOWN>"
	};
}
