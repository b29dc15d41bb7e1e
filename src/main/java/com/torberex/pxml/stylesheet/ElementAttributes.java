/*
 * Records elements as a name plus its SAX attributes, held in two parallel vectors so both lists
 * share one index.
 */
package com.torberex.pxml.stylesheet;

import java.util.Vector;

import org.xml.sax.helpers.AttributesImpl;

class ElementAttributes 
{
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    
    Vector names = new Vector();
    Vector attributesList = new Vector();
    
    /**
     * Both vectors must grow together, or getName and getAttributes would refer to different
     * elements.
     */
    public void addElement(String fullName, AttributesImpl attributes)
    {
        names.add(fullName);
        attributesList.add(attributes);
    }
    
    public String getName(int index)
    {
        return (String)names.get(index);
    }
    
    public AttributesImpl getAttributes(int index)
    {
        return (AttributesImpl)attributesList.get(index);
    }
    
    public int size()
    {
        // Counts names only; this relies on addElement and clear keeping both vectors the same
        // length.
        return names.size();
    }
    
    public void clear()
    {
        names.clear();
        attributesList.clear();
    }
}
