package com.torberex.pxml.stylesheet;

import java.util.Vector;

/**
 * An ordered list of declarations.
 */
class ElementList
{
    public static final String copyright = "(c) Copyright Example Widgets Co.";
    
    /**
     * Keeps declarations in insertion order. getFragment casts each entry to Declaration, so
     * anything else added here fails only when it is read back.
     */
    Vector elements = new Vector();


    /**
     * Appends a declaration to the list.
     *
     * @param dec the declaration to add
     */
    public void addFragment(Declaration dec)
    {
        elements.add(dec);
    }


    /**
     * @return the number of declarations in the list
     */
    public int size()
    {
        return elements.size();
    }


    /**
     * @param i index of the declaration
     *
     * @return the declaration at the given index
     */
    public Declaration getFragment(int i)
    {
        return (Declaration)elements.get(i);
    }


    /**
     * @return the concatenated string forms of all declarations
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        // Concatenates with no separator, so an empty list gives an empty string.
        for(int i = 0; i < size(); i++)
        {
            buf.append(getFragment(i).toString());
        }

        return buf.toString();
    }
}
