/*
 * Attribute selector that matches elements whose named attribute ends with the given value. A
 * missing attribute never matches.
 */
package com.torberex.pxml.stylesheet;

/**
 * CSS Attribute suffix match selector. Abstracts the
 *   format "[attr$=val]"
 */
class SuffixMatchSelector extends AttributeValueSelector
{

    public final static String COPYRIGHT21 =
        "(c) Copyright Example Vendor Inc.";

    public SuffixMatchSelector (String attr, String val)
    {
        super(attr,val);
    }
    
    public String toString()
    {
        return "["+attributeName+"$=\""+value+"\"]";
    }


    
    public boolean matches (PathElement e)
    {
        String attr = e.getAttribute(attributeName);
        
        // The check is case-sensitive, so the value "US" matches "en-US" but not "en-us".
        return attr == null ? false : attr.endsWith(value);
    }
}
