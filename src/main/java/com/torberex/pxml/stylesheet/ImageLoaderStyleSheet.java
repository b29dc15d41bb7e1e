/*
 * Passes layout elements through unchanged except IMAGEBOX, whose url is fetched and base64
 * encoded into an added data attribute. handleStartElement routes IMAGEBOX attributes through
 * treatImageBoxAttributes before writing, and end elements are written as they arrive. The
 * loadedUrls table lives for the whole run, so each URL is fetched at most once.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.NamespaceURIs;
import com.torberex.pxml.util.Base64Encoder;

import java.io.StringWriter;
import java.net.URL;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * StyleSheet which loads the images referenced by IMAGEBOX elements and
 * adds them as base64 encoded "data" attribute.
 */
public class ImageLoaderStyleSheet extends NSStyleSheet
{
    public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Software Inc.";

    /**
     * Each URL already handled, stored as both key and value.
     */
    Hashtable loadedUrls = new Hashtable();

    public ImageLoaderStyleSheet(StyleSheet prev)
    {
        super(prev);
    }

    @Override
    protected String getNamespaceURI()
    {
        return NamespaceURIs.LAYOUT;
    }

    @Override
    protected String getOutputNamespaceURI()
    {
        return NamespaceURIs.LAYOUT;
    }

    static final String IMAGEBOX_ELEMENT = "IMAGEBOX".intern(); 
    
    @Override
    protected void handleStartElement(String name, Attributes attrs)
    {
        if (name.equals(IMAGEBOX_ELEMENT))
            attrs = treatImageBoxAttributes(attrs);
        
        writeStartElement(name, attrs);
    }

    @Override
    protected void handleEndElement(String name)
    {
        writeEndElement(name);
    }


    protected Attributes treatImageBoxAttributes(Attributes srcAttrs)
    {
        try
        {
            String urlString = AttributeHelper.getStringAttribute(srcAttrs, "url", null);

            if (urlString == null) return srcAttrs;
            // A URL already recorded is passed on with its attributes unchanged, so only its first
            // IMAGEBOX gets a data attribute.
            if (loadedUrls.get(urlString) != null) return srcAttrs;
            // Recorded before the fetch, so a URL whose load failed is also marked as seen.
            loadedUrls.put(urlString, urlString);

            StringWriter base64String = new StringWriter();
            
            URL url;
            
            try
            {
                url = new URL(urlString);
                // Any failure to build or read the URL becomes an AttributeException naming the
                // url attribute, with the original exception as cause.
                Base64Encoder.encode(url.openStream(), base64String);
            }
            catch (Exception e)
            {
                throw new AttributeException(srcAttrs, "url", Res.getCodedMessageWithArgs(33058, "stylesheet", "ImageLoaderStyleSheet.treatImageBoxAttributes",  "Exception of type \"{0}\" encountered when trying to load image from URL \"{1}\" (cause={2})", new Object[]{e.getClass().getName(), urlString, e.getMessage()}), e);
            }
            
            // Copies the source attributes so the caller's object stays as it was, then appends
            // data.
            AttributesImpl attrs = new AttributesImpl(srcAttrs);
            AttributeHelper.addAttribute(attrs, "data", base64String.toString());
            return attrs;
        }
        catch (Throwable t)
        {
            // Passes the checked AttributeException on although this method declares none.
            throw rethrow(t);
        }
    }

    // Passes any throwable on unchanged, also checked ones the caller does not declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
