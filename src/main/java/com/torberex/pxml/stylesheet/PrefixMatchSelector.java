/*
 * Attribute selector that matches elements whose named attribute begins with the given value. A
 * missing attribute never matches.
 */
package com.torberex.pxml.stylesheet;

/**
 * CSS Attribute prefix match selector. Abstracts the
 *   format "[attr^=val]"
 */
class PrefixMatchSelector extends AttributeValueSelector
{

    public final static String COPYRIGHT19 =
        "(c) Copyright Example Vendor Inc.";

    public PrefixMatchSelector (String attr, String val)
    {
        super(attr,val);
    }
    
    public String toString()
    {
        return "["+attributeName+"^=\""+value+"\"]";
    }


    
    public boolean matches (PathElement e)
    {
        String attr = e.getAttribute(attributeName);
        
        // The check is case-sensitive, so the value "en" matches "en-US" and "english" but not
        // "EN".
        return attr == null ? false : attr.startsWith(value);
    }
}
