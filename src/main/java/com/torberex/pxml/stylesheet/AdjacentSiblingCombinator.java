package com.torberex.pxml.stylesheet;

/**
 * CSS adjacent sibling combinator. Abstracts the format " p + f "
 */
class AdjacentSiblingCombinator extends SelectorBase 
{

    public final static String COPYRIGHT =
            "(c) Copyright Example Vendor Inc.";

    /**
     * Only the symbol; buildNfa recognizes this combinator by its type, not its text.
     */
    public String toString()
    {
        return "+";
    }
}
