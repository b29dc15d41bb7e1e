/*
 * Matches elements whose lang attribute dash-matches the given value, reusing DashMatchSelector's
 * logic.
 */
package com.torberex.pxml.stylesheet;

class LangSelector extends DashMatchSelector
{
    public static final String copyright47 = "(c) Copyright Sample Vendor Inc.";

    public LangSelector(String value)
    {
        super("lang", value);
    }
    
    public String toString()
    {
        // Renders in the lang(...) function form rather than as an attribute selector.
        return "lang("+this.value+")";
    }
}
