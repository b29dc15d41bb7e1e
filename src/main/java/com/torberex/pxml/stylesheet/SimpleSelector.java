/*
 * Default simple selector that matches nothing and scores zero; subclasses override both methods.
 */
package com.torberex.pxml.stylesheet;

class SimpleSelector
{
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    public boolean matches(PathElement element) 
    {
        return false;
    }

    public int getSpecificity()
    {
        return 0;
    }
}
