/*
 * Maps between characters, Mac OS Roman codes and TrueType 'post' glyph names. A string decoded
 * once from the JDK's x-MacRoman charset turns a code into its Unicode character and back, and
 * standardIndexOf turns a code into a position among the 258 standard names. macNameOf combines
 * them: the standard name when there is one, a fixed name for the euro slot, otherwise a name
 * built from the Unicode value. All members are static and read-only after class initialisation.
 */
package com.torberex.pxml.util.truetype;

import java.nio.charset.Charset;

/**
 * Glyph names of the Macintosh character set (Mac OS Roman) for the 'post'
 * table. A Mac index is the character's code in Mac OS Roman (0..255).
 */

public class MacGlyphNames
{
	public static final String COPYRIGHT = "(c) Copyright Example Corp.";

	/**
	 * The 258 standard Macintosh glyph names of a version 2.0 'post' table.
	 */
	static final String [] STANDARD_NAMES = {
		".notdef", ".null", "nonmarkingreturn", "space", "exclam", "quotedbl", "numbersign",
		"dollar", "percent", "ampersand", "quotesingle", "parenleft", "parenright", "asterisk",
		"plus", "comma", "hyphen", "period", "slash", "zero", "one", "two", "three", "four",
		"five", "six", "seven", "eight", "nine", "colon", "semicolon", "less", "equal",
		"greater", "question", "at", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
		"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
		"bracketleft", "backslash", "bracketright", "asciicircum", "underscore", "grave",
		"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q",
		"r", "s", "t", "u", "v", "w", "x", "y", "z", "braceleft", "bar", "braceright",
		"asciitilde", "Adieresis", "Aring", "Ccedilla", "Eacute", "Ntilde", "Odieresis",
		"Udieresis", "aacute", "agrave", "acircumflex", "adieresis", "atilde", "aring",
		"ccedilla", "eacute", "egrave", "ecircumflex", "edieresis", "iacute", "igrave",
		"icircumflex", "idieresis", "ntilde", "oacute", "ograve", "ocircumflex", "odieresis",
		"otilde", "uacute", "ugrave", "ucircumflex", "udieresis", "dagger", "degree", "cent",
		"sterling", "section", "bullet", "paragraph", "germandbls", "registered", "copyright",
		"trademark", "acute", "dieresis", "notequal", "AE", "Oslash", "infinity", "plusminus",
		"lessequal", "greaterequal", "yen", "mu", "partialdiff", "summation", "product", "pi",
		"integral", "ordfeminine", "ordmasculine", "Omega", "ae", "oslash", "questiondown",
		"exclamdown", "logicalnot", "radical", "florin", "approxequal", "Delta",
		"guillemotleft", "guillemotright", "ellipsis", "nonbreakingspace", "Agrave", "Atilde",
		"Otilde", "OE", "oe", "endash", "emdash", "quotedblleft", "quotedblright", "quoteleft",
		"quoteright", "divide", "lozenge", "ydieresis", "Ydieresis", "fraction", "currency",
		"guilsinglleft", "guilsinglright", "fi", "fl", "daggerdbl", "periodcentered",
		"quotesinglbase", "quotedblbase", "perthousand", "Acircumflex", "Ecircumflex",
		"Aacute", "Edieresis", "Egrave", "Iacute", "Icircumflex", "Idieresis", "Igrave",
		"Oacute", "Ocircumflex", "apple", "Ograve", "Uacute", "Ucircumflex", "Ugrave",
		"dotlessi", "circumflex", "tilde", "macron", "breve", "dotaccent", "ring", "cedilla",
		"hungarumlaut", "ogonek", "caron", "Lslash", "lslash", "Scaron", "scaron", "Zcaron",
		"zcaron", "brokenbar", "Eth", "eth", "Yacute", "yacute", "Thorn", "thorn", "minus",
		"multiply", "onesuperior", "twosuperior", "threesuperior", "onehalf", "onequarter",
		"threequarters", "franc", "Gbreve", "gbreve", "Idotaccent", "Scedilla", "scedilla",
		"Cacute", "cacute", "Ccaron", "ccaron", "dcroat"
	};

	/**
	 * Mac OS 8.5 put the euro sign at 0xDB, where the standard names still
	 * have "currency".
	 */
	static final int EURO_INDEX = 0xDB;

	/** The Unicode character of each Mac index. */
	static final String MAC_ROMAN;

	static {
		// One byte per Mac code 0..255; the cast wraps codes 128..255 to negative byte values,
		// which the decoder still reads as the unsigned codes.
		byte [] codes = new byte [256];
		for (int i=0; i<256; i++) {
			codes [i] = (byte) i;
		}
		// Mac OS Roman is a single-byte charset, so the decoded string has one char per byte and
		// charAt(code) gives that code's character. If the runtime has no x-MacRoman charset,
		// Charset.forName throws and the class fails to initialise.
		MAC_ROMAN = new String (codes, Charset.forName ("x-MacRoman"));
	}

	/**
	 * Returns the Mac index of the character, or -1 if Mac OS Roman has no such character.
	 */
	public static int macIndexOf (char c)
	{
		return MAC_ROMAN.indexOf (c);
	}

	/**
	 * Returns the index of the Mac character's name among the standard names, or -1 if the
	 * standard names have none for it. Codes 0x20..0x7E follow from index 3, codes 0x80..0xFF
	 * from index 98.
	 */
	public static int standardIndexOf (int macIndex)
	{
		// Code 0 takes ".null" at index 1 and code 0x0D takes "nonmarkingreturn" at index 2; index
		// 0, ".notdef", is never returned.
		if (macIndex == 0x00) {
			return 1;
		}
		if (macIndex == 0x0D) {
			return 2;
		}
		// Example: 'A' is 0x41, so 0x41 - 0x20 + 3 = 36, the position of "A" in STANDARD_NAMES.
		if ((macIndex >= 0x20) && (macIndex <= 0x7E)) {
			return macIndex - 0x20 + 3;
		}
		// 0xFF gives 0x7F + 98 = 225, the highest result, so names after position 225 are never
		// returned for a Mac code. The euro slot 0xDB would give 189 and is left out so macNameOf
		// can name it "Euro".
		if ((macIndex >= 0x80) && (macIndex <= 0xFF) && (macIndex != EURO_INDEX)) {
			return macIndex - 0x80 + 98;
		}
		return -1;
	}

	/**
	 * Returns the glyph name of the Mac character: its standard name, "Euro", or
	 * "uni" and the four hex digits of its Unicode value.
	 */
	public static String macNameOf (int macIndex)
	{
		int std = standardIndexOf (macIndex);
		if (std >= 0) {
			return STANDARD_NAMES [std];
		}
		// Reached for 0xDB every time, because standardIndexOf always returns -1 for it.
		if (macIndex == EURO_INDEX) {
			return "Euro";
		}
		// Fallback for the codes without a standard name: the char's value as four upper-case hex
		// digits. A code outside 0..255 makes charAt throw StringIndexOutOfBoundsException.
		return String.format ("uni%04X", (int) MAC_ROMAN.charAt (macIndex));
	}
}
