package com.torberex.pxml.stylesheet;

/**
 * CSS Attribute selector. Abstracts the format "[attr|=val]"
 */
class DashMatchSelector extends AttributeValueSelector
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

        // The whole value, or the part before a hyphen, is compared case-sensitively: "en-US"
        // matches val "en" and "en-US".
        return attr.equals(value) || attr.startsWith(value + "-");
    }
}
