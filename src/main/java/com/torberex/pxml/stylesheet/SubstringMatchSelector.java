/*
 * Attribute selector that matches elements whose named attribute contains the given value
 * anywhere. A missing attribute never matches.
 */
package com.torberex.pxml.stylesheet;

/**
 * CSS Attribute substring match selector. Abstracts the
 *   format "[attr*=val]"
 */
class SubstringMatchSelector extends AttributeValueSelector
{

    public final static String COPYRIGHT20 =
        "(c) Copyright Example Vendor Inc.";

    public SubstringMatchSelector (String attr, String val)
    {
        super(attr,val);
    }
    
    public String toString()
    {
        return "["+attributeName+"*=\""+value+"\"]";
    }


    
    public boolean matches (PathElement e)
    {
        String attr = e.getAttribute(attributeName);
        
        // The check is case-sensitive, so the value "ar" matches "bar" and "ark" but not "BAR".
        return attr == null ? false : (attr.indexOf(value) >= 0);
    }
}
