/*
 * Base type for the items of a ComplexSelector; only the CompoundSelector subclass adds to
 * specificity.
 */
package com.torberex.pxml.stylesheet;

class SelectorComponent 
{
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";
}
