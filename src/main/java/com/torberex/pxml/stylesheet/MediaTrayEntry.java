/*
 * Maps a media tray name to a javax.print Attribute with a case-insensitive match against the
 * entry's attribute list. Unmatched text falls back to a CustomMediaTray carrying it as its name,
 * and no print service is queried.
 */
package com.torberex.pxml.stylesheet;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.standard.Media;

class MediaTrayEntry extends AttributeArrayMatcher
{
    public static final String copyright = "(c) Copyright Example Vendor Corp.";
    
    public MediaTrayEntry(Attribute[] attributeList)
    {
        super(attributeList);
    }
    
    @Override
    public Attribute toPrintAttribute(String text, PrintService printService)
    {
        for (int a = 0; a < attributes.length; a++)
        {
            if (text.equalsIgnoreCase(attributes[a].toString()))
            {
                return attributes[a];
            }
        }
        // Unmatched text, blank text included, becomes a custom tray named by that text.
        return new CustomMediaTray(text);
    }
    
    @Override
    public Attribute getDefaultValue()
    {
        // The first listed attribute is the default; an empty list throws
        // ArrayIndexOutOfBoundsException.
        return attributes[0];
    }
    
    public static class CustomMediaTray extends Media
    {
        public static final String copyright = "(c) Copyright Example Vendor Corp.";
        private static final long serialVersionUID = 1L;
        protected String name;
        
        public CustomMediaTray(String nm)
        {
            super(0);
            name = nm;
        }
        
        @Override
        public String toString()
        {
            return name;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            // Equal to any Media with the same toString, as with CustomMediaName.
            return obj != null && obj instanceof Media && obj.toString().equals(toString());
        }
    }
}
