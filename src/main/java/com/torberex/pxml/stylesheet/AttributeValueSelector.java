/*
 * Matches a path element only when its named attribute is present and equal to the stored value,
 * and prints itself back in bracket form, e.g. attribute lang with value de prints as [lang="de"],
 * and an element with lang="DE" does not match it.
 */
package com.torberex.pxml.stylesheet;

/**
 * CSS Attribute selector. Abstracts the format "[attr=val]"
 */
class AttributeValueSelector extends AttributeSelector
{

    public final static String COPYRIGHT14 =
        "(c) Copyright Example Vendor Inc.";
    
    /**
     * Compared exactly and case-sensitively, with no trimming. Subclasses reuse it for their own
     * match kinds.
     */
    String value;
    
    public AttributeValueSelector (String attr, String val)
    {
        super(attr);
        this.value = val;
    }
    
    public String toString()
    {
        return "["+attributeName+"=\""+value+"\"]";
    }

    
    public boolean matches(PathElement e)
    {
        String attr = e.getAttribute(attributeName);
        
        // An absent attribute never matches, whatever value holds.
        return attr == null ? false : attr.equals(value);
    }
}
