/*
 * Represents a selector chain as an ordered list of components and computes its specificity. Only
 * CompoundSelector items add to the total; any other SelectorComponent counts as zero.
 */
package com.torberex.pxml.stylesheet;

import java.util.Vector;

class ComplexSelector 
{
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    
    private Vector items = new Vector();
    /**
     * -1 marks the specificity as not yet computed; any value of 0 or more is a cached result.
     */
    int cachedSpecificity = -1;
    
    public void addItem(SelectorComponent component)
    {
        items.add(component);
    }
    
    public int getItemCount()
    {
        return items.size();
    }   
    
    public SelectorComponent getItem(int index)
    {
        return (SelectorComponent)items.get(index);
    }
    
    public int getSpecificity()
    {
        // Computed once on first call; items added after that are not counted.
        if (cachedSpecificity < 0)
        {
            cachedSpecificity = 0;
            for (int i = 0; i < getItemCount(); i++)
            {
                SelectorComponent component = getItem(i);
                if (component instanceof CompoundSelector)
                {
                    // For example, two compound items scoring 100 and 1 give a total of 101.
                    cachedSpecificity += ((CompoundSelector)component).getSpecificity();
                }
            }
        }
        return cachedSpecificity;
    }

    public String toString()
    {
        // Items are joined with no separator, each rendering itself.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < getItemCount(); i++)
        {
            SelectorComponent in = getItem(i);
            buffer.append(in.toString());
        }
        return buffer.toString();
    }
}
