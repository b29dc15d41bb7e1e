/*
 * Maps a media name to a javax.print Attribute. It first looks in the entry's own attribute list,
 * then among the Media values the given print service reports as supported, and finally wraps the
 * text in a CustomMediaName.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.standard.Media;

import org.apache.log4j.Logger;

class MediaNameEntry extends AttributeArrayMatcher
{
    public static final String copyright = "(c) Copyright Example Vendor Corp.";
    
    static Logger logger = Logger.getLogger(MediaNameEntry.class);
    
    public MediaNameEntry(Attribute[] attributeList)
    {
        super(attributeList);
    }
    
    @Override
    public Attribute toPrintAttribute(String text, PrintService printService)
    {
        // Compares case-insensitively with each attribute's toString, and the first match wins;
        // text must not be null.
        for (int a = 0; a < attributes.length; a++)
        {
            if (text.equalsIgnoreCase(attributes[a].toString()))
            {
                return attributes[a];
            }
        }
        // With no print service, an unmatched name goes straight to a custom name.
        if (printService != null)
        {
            Attribute systemAttr = findSystemMedia(text, printService);
            if (systemAttr != null)
            {
                logger.trace(Res.formatMessage("stylesheet", "MediaNameEntry.createAttributeValue",
                        "INFO: MediaNameEntry: gotSystemAttribute for \"{0}\"=\"{1}\"",
                        new Object[] { text, systemAttr }));
                return systemAttr;
            }
        }
        return new CustomMediaName(text);
    }
    
    @Override
    public Attribute getDefaultValue()
    {
        // The first listed attribute is the default; an empty list throws
        // ArrayIndexOutOfBoundsException.
        return attributes[0];
    }
    
    protected Attribute findSystemMedia(String text, PrintService pservice)
    {
        assert (pservice != null);
        // The result is used only when it is an array. Both sides are trimmed before a
        // case-insensitive compare, so " A4 " matches "a4"; any other return value yields null.
        Object value = pservice.getSupportedAttributeValues(Media.class,
                DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
        Object[] mediaList;
        if (value instanceof Object[])
        {
            mediaList = (Object[]) value;
            for (int i = 0; i < mediaList.length; i++)
            {
                if (mediaList[i] instanceof Attribute
                        && text.trim().equalsIgnoreCase(mediaList[i].toString().trim()))
                {
                    return (Attribute) mediaList[i];
                }
            }
        }
        return null;
    }
    
    public static class CustomMediaName extends Media
    {
        public static final String copyright = "(c) Copyright Example Vendor Corp.";
        private static final long serialVersionUID = 1L;
        protected String name;
        
        public CustomMediaName(String nm)
        {
            // Equality is decided by name in equals below, not by this integer.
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
            // Equal to any Media whose toString matches, standard media included; comparing the
            // other way uses that object's own equals.
            return obj != null && obj instanceof Media && obj.toString().equals(toString());
        }
    }
}
