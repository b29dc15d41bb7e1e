/*
 * Attribute selector that matches elements whose named attribute, split on whitespace, contains
 * the given value as a whole word.
 */
package com.torberex.pxml.stylesheet;

import java.util.StringTokenizer;

/**
 * CSS Attribute selector. Abstracts the format "[attr~=val]"
 */
class WordMatchSelector extends AttributeValueSelector
{

    public final static String COPYRIGHT18 =
        "(c) Copyright Example Vendor Inc.";
    
    public WordMatchSelector (String attr, String val)
    {
        super(attr,val);
    }
    
    public String toString()
    {
        return "["+attributeName+"~=\""+value+"\"]";
    }

    public boolean matches(PathElement e)
    {
        String attr = e.getAttribute(attributeName);
        
        if (attr == null) return false;
        
        // StringTokenizer splits on space, tab, newline, carriage return and form feed. The value
        // must equal a whole token, so "b" matches "a b c" but not "ab".
        StringTokenizer st = new StringTokenizer(attr);
        
        while (st.hasMoreTokens())
          if (st.nextToken().equals(value)) return true;
     
        return false;
    }
}
