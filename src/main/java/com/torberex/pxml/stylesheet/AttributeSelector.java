/*
 * Matches any path element that carries the named attribute, whatever its value, and reports a
 * specificity of 100, the same as the first-child selector.
 */
package com.torberex.pxml.stylesheet;

/**
 * Implementation of the CSS [...] attribute selector.
 *
 * @see SimpleSelector
 */
class AttributeSelector extends SimpleSelector
{
    public static final String COPYRIGHT = "(c) Copyright Example Software Inc.";

    String attributeName;
    
    public AttributeSelector(String attributeName)
    {
        this.attributeName = attributeName;
    }
    
    @Override
    public String toString()
    {
        // Prints the selector in its CSS source form, for example [lang] for attribute name lang.
        return "["+attributeName+"]";
    }

    @Override
    public boolean matches(PathElement pe)
    {
        return (pe.getAttribute(attributeName) != null);
    }

    @Override
    public int getSpecificity()
    {
        return 100; // 0-1-0-0
    }

}
