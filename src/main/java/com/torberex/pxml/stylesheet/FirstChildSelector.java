/*
 * Matches a path element whose child field is null, prints as :first-child and gives a specificity
 * of 100, like the attribute selector.
 */
package com.torberex.pxml.stylesheet;

/**
 * Implementation of the CSS ":first-child" selector.
 *
 * @see SimpleSelector
 */
class FirstChildSelector extends SimpleSelector
{
    public static final String COPYRIGHT = "(c) Copyright Example Software Inc.";

    @Override
    public String toString()
    {
        return ":first-child";
    }

    @Override
    public boolean matches(PathElement pe)
    {
        return (pe.child == null);
    }

    @Override
    public int getSpecificity()
    {
        return 100; // 0-1-0-0
    }

}
