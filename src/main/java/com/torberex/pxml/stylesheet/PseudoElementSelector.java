/*
 * Pseudo-element selector that keeps only its name. It never matches and keeps the inherited
 * specificity of zero.
 */
package com.torberex.pxml.stylesheet;

class PseudoElementSelector extends SimpleSelector 
{
    public static final String copyright50 = "(c) Copyright Sample Vendor Inc.";

    
    String name;

    public PseudoElementSelector(String pseudoElementName)
    {
        name = pseudoElementName;
    }
    
    public String toString()
    {
        // Written with one colon, the same form as pseudo-classes.
        return ":"+name;
    }

    @Override
    public boolean matches(PathElement element) 
    {
        return false;
    }
}
