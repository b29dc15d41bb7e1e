package com.torberex.pxml.util.dvm;

class FormatUtil {

	public final static String COPYRIGHT = "(c) Copyright Sample Vendor Inc.";
	
	/**
	 * Most characters read from the decimal conversion in loadDigits.
	 */
	final static int MAX_DIGITS = 15;

	final static int DEFAULT_DIGITS = 9;

	/**
	 * Convert a char ascii code to digit code number.
	 * @param dgt The digit char to convert.
	 * @return the digit number converted.
	 */
	public static byte digitValue(char dgt) {
		// '7' gives 7; there is no range check.
		return (byte) ((byte) dgt - (byte) '0');
	}

	/**
	 * Convert a digit number to ascii char code.
	 * @param dgt The digit  for which we need the char char, typically <code>digitChar(1) returns '1'</code>.
	 * @return the char code converted
	 */
	public static char digitChar(byte dgt) {
		return (char) ('0' + dgt);
	}

	/**
	 * Writes from index 0 with no terminator; src must hold at least max chars.
	 */
	public static void copyString(char[] dest, String src, int max) {
		int pos = 0;
		for (int i = 0; i < max; i++) {
			dest[i] = src.charAt(pos++);
		}
	}

	public static void copyStringAt(char[] dest, int destpos, String src, int max) {
		for (int i = 0; i < max; i++) {
			dest[i + destpos] = src.charAt(i);
		}
	}

	/**
	 * Always starts at index 0.
	 */
	public static void fill(char[] dest, char ch, int max) {
		for (int i = 0; i < max; i++) {
			dest[i] = ch;
		}
	}
	
	/**
	 * Character.isDigit also accepts non-ASCII Unicode digits.
	 */
	public static boolean isDigit(int ch) {
		return Character.isDigit(ch);
	}

	public static boolean isDigitCode(int ch) {
		return Character.isDigit(ch);
	}
	
	/**
	 * Gets a property.
	 * Return the java system properties if found, then looks at the environment variable.
	 */
	public static String getPropertyOrEnv(String key) {
		String val = System.getProperty(key);
		// A property set to an empty string still wins over the environment; callers treat empty
		// as unset.
		if(val!=null) return val;
		return System.getenv(key);
	}
}
