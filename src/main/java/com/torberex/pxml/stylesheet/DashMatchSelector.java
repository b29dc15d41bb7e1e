package com.torberex.pxml.stylesheet;

import java.util.StringTokenizer;

/**
 * CSS Attribute selector. Abstracts the format "[attr|=val]"
 */
class DashMatchSelector extends AttributeSelector2
{

    public final static String COPYRIGHT17 =
            "(c) Copyright Example Vendor Inc.";

    public DashMatchSelector(String attr, String val)
    {
        super(attr, val);
    }

    public String toString()
    {
        return "[" + attributeName + "|=\"" + value + "\"]";
    }

    public boolean matches(PathElement e)
    {
        String attr = e.getAttribute(attributeName);

        if (attr == null) return false;

        StringTokenizer st = new StringTokenizer(attr, "-");

        // Only the text before the first hyphen is compared, case-sensitively: "en-US" matches val
        // "en". A value with no tokens never matches.
        return st.hasMoreTokens() && st.nextToken().equals(value);
    }
}
