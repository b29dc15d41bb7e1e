/*
 * Pseudo-class selector that keeps only its name. It never matches an element but still adds 100
 * to the specificity of any compound that contains it.
 */
package com.torberex.pxml.stylesheet;

class PseudoClassSelector extends SimpleSelector 
{
    public static final String copyright49 = "(c) Copyright Sample Vendor Inc.";

    
    String name;

    public PseudoClassSelector(String pseudoClassName)
    {
        name = pseudoClassName;
    }
    
    public String toString()
    {
        return ":"+name;
    }

    @Override
    public boolean matches(PathElement element) 
    {
        return false;
    }

    @Override
    public int getSpecificity()
    {
        // For example, a compound with one such pseudo-class scores 100 from it.
        return 1*100;
    }
}
