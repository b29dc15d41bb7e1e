package com.torberex.pxml.stylesheet;

/**
 * A selector part that is rendered as a single space.
 *
 */
class Spacer extends SelectorBase
{
    public static final String copyright = "(c) Copyright Example Widgets Co.";
    

    /**
     * To string.
     *
     * @return String
     */
    public String toString()
    {
        // Rendered as a single space between neighbouring selector parts.
        return " ";
    }
}
