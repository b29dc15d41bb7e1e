/*
 * Holds character data in a buffer and passes it on only at element boundaries. Whitespace-only
 * runs between elements are dropped, but they are kept when they are the whole content of a leaf
 * element. startElement and endElement flush the buffer first and rethrow non-SAX failures as
 * SAXParseException with the current locator. elementOpen records whether the element being closed
 * had any child end since its start. endDocument is swallowed and sent on from endElement once
 * elementLevel falls to zero; setStopAfterRoot(true) adds a SAXEOFException right after that.
 */
package com.torberex.pxml.stylesheet;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 Stylesheet that buffers character data up to the next element
 boundary and propagates the end of the document when the root
 element is closed rather than on endDocument.
 */
public class LoaderStyleSheet extends StyleSheet
{
    public static final String copyright = "(c) Copyright Example Vendor Corp.";
    
    StringBuilder buffer = new StringBuilder();
    
    boolean stopAfterRoot = false;
    boolean elementOpen = false;
    
    public LoaderStyleSheet(StyleSheet ss)
    {
        super(ss);        
    }
    
    public void setStopAfterRoot(boolean val)
    {
        stopAfterRoot = val;
    }
    
    @Override
    @SneakyThrows
    public void startElement(String namespaceURI, String localName,
            String qualifiedName, Attributes attrs)
    {
        try
        {
            flushCharacters(false);
            super.startElement(namespaceURI, localName, qualifiedName, attrs);
        }
        catch (Exception e)
        {
            if (e instanceof SAXException)
            {
                throw e;
            }
            throw new SAXParseException(e.getMessage(), getLocator(), e);
        }
        // Set only after the start has been passed on. If the next event is this element's end,
        // the element had no element children, so its text is kept even when blank.
        elementOpen = true;
    }

    @Override
    public void characters(char ch[], int start, int length)
    {
        // Nothing is forwarded here; the text waits for the next start or end tag.
        buffer.append(ch, start, length);
    }
    
    /**
     Passes on the buffered text; unless nowhitespace is set, text made
     only of spaces and line breaks is dropped.
     */
    public void flushCharacters(boolean nowhitespace)
    {
        int len = buffer.length();
        if (len > 0)
        {
            boolean hasnonwhitespace = false;
            if (!nowhitespace)
            {
                int i;
                for (i = 0; i < len; i++)
                {
                    char ch = buffer.charAt(i);
                    // Only space, LF and CR count as whitespace, so " \n" is dropped while " \t"
                    // is passed on.
                    if (ch != ' ' && ch != '\n' && ch != '\r')
                    {
                        break;
                    }
                }
                hasnonwhitespace = i < len;
            }
            if (nowhitespace || hasnonwhitespace)
            {
                characters(buffer.toString());
            }
            // The buffer is replaced even when its text was dropped, so dropped whitespace never
            // joins later text.
            buffer = new StringBuilder();
        }        
    }
    
    @Override
    @SneakyThrows
    public void endElement(String namespaceURI, String localName,
            String qualifiedName)
    {
        // In <a> </a> the blank is passed on because elementOpen is still true; in <a><b/>\n</a>
        // the newline before </a> is dropped.
        flushCharacters(elementOpen);
        try
        {
            super.endElement(namespaceURI, localName, qualifiedName);
            // Zero or less after the base class has handled the end means the outermost element
            // has just closed.
            if (elementLevel <= 0)
            {
                propagateEndDocument();
            }            
        }
        catch (Exception e)
        {
            if (e instanceof SAXException)
            {
                throw e;
            }
            throw new SAXParseException(e.getMessage(), getLocator(), e);
        }
        if (stopAfterRoot && elementLevel <= 0)
        {
            // Thrown only after endDocument has been propagated, so the next stylesheet has
            // already seen the end.
            throw new SAXEOFException("End of document");
        }
        elementOpen = false;
    }

    @Override
    public void endDocument()
    {
        // not to be propagated
    }    

    public void propagateEndDocument()
    {
        if (getNext() != null)
        {
            getNext().endDocument();
        }
    }
}
