/*
 * Matches text against a wildcard pattern in which * stands for any run of characters, including
 * none, ? stands for exactly one, and every other character stands for itself; the whole text must
 * be consumed. The pattern and text sit in static fields read by the recursive helper, which is
 * why the public entry is synchronized.
 */
package com.torberex.pxml.stylesheet;

public class StarQmarkMatcher {
	public static final String copyright = "(c) Copyright Example Software Corp.";
	
    private static String pattern;
    private static String text;

    public static synchronized boolean matches(String pattern, String text) {
        StarQmarkMatcher.pattern = pattern;
        StarQmarkMatcher.text = text;
        return matchFrom(0, 0);
    }

    /**
     * Backtracks recursively from pattern index pos and text index matchFrom. For "a*c" against
     * "abbc", the star tries text offsets 1, 2 and 3, and only offset 3 lets 'c' match with both
     * strings ending together.
     */
    private static boolean matchFrom(int pos, int matchFrom) {
        // match to end of string ?
        if (pos >= pattern.length() && matchFrom >= text.length())
            return true;
        // end of pattern reached ?
        if (pos >= pattern.length())
            return false;

        char ch = pattern.charAt(pos);
        switch (ch) {
            case '*' : {
                // a * at the end of pattern means all rest matches
                if (pos >= pattern.length() - 1)
                    return true;

                int i = matchFrom;
                while (i <= text.length()) {
                    if (matchFrom(pos + 1, i++))
                        return true;
                }
                return false;
            }
            case '?' :
                return matchFrom < text.length() && matchFrom(pos + 1, matchFrom + 1);
            default :
                return matchFrom < text.length() && ch == text.charAt(matchFrom) && matchFrom(pos + 1, matchFrom + 1);
        }

    }
}
