/*
 * Wraps the content of the level-1 PXML element in two nested MINIPAGE elements and passes every
 * other element through unchanged. Each page has a header-port and a footer-port layout node,
 * sized from the four margin values. Margins come from init attributes as strings, default "0",
 * and are written as widths exactly as given. handleStartElement echoes the element and then opens
 * both pages; handleEndElement closes them in reverse before the element's own end. This pairing
 * works only if elementLevel reads 1 both when that element starts and when it ends.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.NamespaceURIs;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class MarginStyleSheet extends NSStyleSheet
{
    public static final String copyright = "(c) Copyright Example Vendor Corp.";
    
    /**
     * Filled by init; they stay null until init runs.
     */
    String leftMargin   = null;
    String topMargin    = null;
    String rightMargin  = null;
    String bottomMargin = null;
    
    public MarginStyleSheet(StyleSheet ss)
    {
	super(ss);
    }
    
    @Override
    protected String getNamespaceURI()
    {
	return NamespaceURIs.pxmlNamespace;
    }
    
    @Override
    protected String getOutputNamespaceURI()
    {
	return NamespaceURIs.pxmlNamespace;
    }
    
    @Override
    public void init(Attributes attrs)
    {
        leftMargin   = AttributeHelper.getStringAttribute(attrs, "leftMargin", "0");
        topMargin    = AttributeHelper.getStringAttribute(attrs, "topMargin", "0");
        rightMargin  = AttributeHelper.getStringAttribute(attrs, "rightMargin", "0");
        bottomMargin = AttributeHelper.getStringAttribute(attrs, "bottomMargin", "0");
    }

    @Override
    public void handleStartElement(String tagName, Attributes attrs)
    {
        // The element is echoed first so the margin pages sit inside it.
        writeStartElement(tagName, attrs);        
        
        if (elementLevel == 1)
        {
            // The outer page starts from a copy of the element's attributes; width, length and
            // name then go in through setAttribute, not addAttribute.
            AttributesImpl newAttrs = new AttributesImpl(attrs);
            if (StyleSheetMain.compatLevel1)
	    {
		AttributeHelper.addAttribute(newAttrs, "orientation", "vertical");
	    }
            AttributeHelper.setAttribute(newAttrs, "width", "max");
            AttributeHelper.setAttribute(newAttrs, "length", "max");
            AttributeHelper.setAttribute(newAttrs, "name", "MARGIN SS 1");
	    
            writeStartElement("MINIPAGE", newAttrs);
            newAttrs.clear();
            // On the outer page the top margin sizes the header-port node and the bottom margin
            // the footer-port node; the inner page repeats this with the left and right margins.
            AttributeHelper.addAttribute(newAttrs, "width", topMargin);
            AttributeHelper.addAttribute(newAttrs, "length", "max");
            AttributeHelper.addAttribute(newAttrs, "port", "anyPageHeader");
	    if (!StyleSheetMain.compatLevel1)
	    {
		AttributeHelper.addAttribute(newAttrs, "layoutDirection", "swapped");
		AttributeHelper.addAttribute(newAttrs, "swapX", "swapped");
	    }
            
            // writeElement writes the start and end tags together, so each margin node is empty.
            writeElement("LAYOUTNODE", newAttrs);
            newAttrs.clear();
            AttributeHelper.addAttribute(newAttrs, "width", bottomMargin);
            AttributeHelper.addAttribute(newAttrs, "length", "max");        
            AttributeHelper.addAttribute(newAttrs, "port", "anyPageFooter");
	    if (!StyleSheetMain.compatLevel1)
	    {
		AttributeHelper.addAttribute(newAttrs, "layoutDirection", "swapped");
		AttributeHelper.addAttribute(newAttrs, "swapX", "swapped");
	    }
            
            writeElement("LAYOUTNODE", newAttrs);
            newAttrs.clear();
            AttributeHelper.addAttribute(newAttrs, "width", "max");
            AttributeHelper.addAttribute(newAttrs, "length", "max");
            AttributeHelper.addAttribute(newAttrs, "name", "MARGIN SS 2");
	    if (!StyleSheetMain.compatLevel1)
	    {
		AttributeHelper.addAttribute(newAttrs, "layoutDirection", "swapped");
		AttributeHelper.addAttribute(newAttrs, "swapX", "swapped");
	    }
            
            // The inner page is left open to hold the element's content until handleEndElement.
            writeStartElement("MINIPAGE", newAttrs);
            newAttrs.clear();
            AttributeHelper.addAttribute(newAttrs, "width", leftMargin);
            AttributeHelper.addAttribute(newAttrs, "length", "max");
            AttributeHelper.addAttribute(newAttrs, "port", "anyPageHeader");
	    if (!StyleSheetMain.compatLevel1)
	    {
		AttributeHelper.addAttribute(newAttrs, "layoutDirection", "swapped");
		AttributeHelper.addAttribute(newAttrs, "swapX", "swapped");
	    }
            writeElement("LAYOUTNODE", newAttrs);
            newAttrs.clear();
            AttributeHelper.addAttribute(newAttrs, "width", rightMargin);
            AttributeHelper.addAttribute(newAttrs, "length", "max");           
            AttributeHelper.addAttribute(newAttrs, "port", "anyPageFooter");
	    if (!StyleSheetMain.compatLevel1)
	    {
		AttributeHelper.addAttribute(newAttrs, "layoutDirection", "swapped");
		AttributeHelper.addAttribute(newAttrs, "swapX", "swapped");
	    }            
            writeElement("LAYOUTNODE", newAttrs);            
        }
    }
    
    @Override
    public void handleEndElement(String tagName)
    {
        // Closes the inner page and then the outer one before the element itself, mirroring
        // handleStartElement; ends at any other level pass straight through.
        if (elementLevel == 1)
        {
            writeEndElement("MINIPAGE");            
            writeEndElement("MINIPAGE");
        }
        writeEndElement(tagName);        
    }    
}
