/*
 * Groups simple selectors that all apply to a single element. Its match is the logical AND of its
 * parts and its specificity is the sum of theirs, recomputed on every call.
 */
package com.torberex.pxml.stylesheet;

import java.util.Vector;

class CompoundSelector extends SelectorComponent 
{
    public static final String copyright52 = "(c) Copyright Sample Vendor Inc.";

    
    protected Vector selectors = new Vector();

    public void addSelector(SimpleSelector selector)
    {
        selectors.add(selector);
    }
    
    public int getSelectorCount()
    {
        return selectors.size();
    }   
    
    public SimpleSelector getSelector(int index)
    {
        return (SimpleSelector)selectors.get(index);
    }
    
    public int getSpecificity()
    {
        int result = 0;
        
        for (int i = 0; i < getSelectorCount(); i++)
        {
            SimpleSelector simple = getSelector(i);
            // For example, a simple selector scoring 1 plus a pseudo-class scoring 100 gives 101.
            result += simple.getSpecificity();
        }
        return result;
    }
    
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < getSelectorCount(); i++)
        {
            SimpleSelector in = getSelector(i);
            buffer.append(in.toString());
        }
        return buffer.toString();
    }
    
    public boolean matches(PathElement element)
    {
        // Stops at the first selector that fails; a compound with no selectors matches every
        // element.
        for (int i = 0; i < getSelectorCount(); i++)
        {
            SimpleSelector simple = getSelector(i);
            if (!simple.matches(element))
            {
                return false;
            }
        }
        return true;
    }
}
