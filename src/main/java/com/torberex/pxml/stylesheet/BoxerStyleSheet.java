package com.torberex.pxml.stylesheet;

import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.NamespaceURIs;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Wraps the content of the root element in a vertical and a horizontal box,
 * optionally separated by gap nodes.
 *
 */
public class BoxerStyleSheet extends NSStyleSheet
{
    public static final String copyright = "(c) Copyright Example Widgets Co.";
    
    static final String propagatingBoxName = "PROPAGATINGBOX".intern();

    static final String miniPageName = "MINIPAGE".intern();

    static final String layoutNodeName = "LAYOUTNODE".intern();

    /**
     * A null gap means a plain PROPAGATINGBOX is used instead of a MINIPAGE with a separator.
     */
    String horizontalGap = null;

    String verticalGap = null;


    /**
     * Creates a new BoxerStyleSheet object.
     *
     * @param next the next style sheet in the chain
     */
    public BoxerStyleSheet(StyleSheet next)
    {
        super(next);
    }


    /**
     * Configure the style sheet from the attributes that are passed in.
     *
     * @param attributes The attributes from the <code>PXMLStyleSheet</code>
     *        element
     */
    public void init(Attributes attributes)
    {
        horizontalGap = AttributeHelper.getStringAttribute(
                attributes, "horizontalGap", null);
        verticalGap = AttributeHelper.getStringAttribute(
                attributes, "verticalGap", null);
    }


    protected String getNamespaceURI()
    {
        return NamespaceURIs.pxmlNamespace;
    }


    protected String getOutputNamespaceURI()
    {
        return NamespaceURIs.pxmlNamespace;
    }


    /**
     * Left empty, because startElementEvent and endElementEvent handle elements directly.
     */
    protected void handleStartElement(
        String elementName, Attributes attributes)
    {
    }


    /**
     * Passes the element on and, for the root element, opens the wrapping
     * boxes.
     *
     * @param namespaceURI namespace URI of the element
     * @param localName local name of the element
     * @param qName qualified name of the element
     * @param attributeList attributes of the element
     */
    public void startElementEvent(
        String namespaceURI, String localName, String qName,
        org.xml.sax.Attributes attributeList)
    {
        if(getNext() != null)
        {
            // The root element is passed on first. The boxes are therefore opened inside it and
            // enclose its content, not the root itself.
            getNext().startElement(namespaceURI, localName, qName, attributeList);

            if(elementLevel == 1)
            {
                // The outer box starts from a copy of the root's attributes. width, length and
                // name are then overwritten.
                AttributesImpl att = new AttributesImpl(attributeList);

                if(StyleSheetMain.compatLevel1)
                {
                    AttributeHelper.addAttribute(
                            att, "orientation",
                            "vertical");
                }

                AttributeHelper.setAttribute(
                        att, "width", "max");
                AttributeHelper.setAttribute(
                        att, "length", "max");
                AttributeHelper.setAttribute(
                        att, "name", "BOXER SS vBox");

                // With a vertical gap, the separator is written as the first child of the
                // MINIPAGE, before the inner box. For example, verticalGap "5" gives a node of
                // width 1 and length 5.
                if(verticalGap != null)
                {
                    writeStartElement(miniPageName, att);

                    addSeparator(
                            att, "1", verticalGap, "BOXER SS verticalGap",
                            "itemSeparator");
                }
                else
                {
                    writeStartElement(
                            propagatingBoxName, att);
                }

                // The inner box does not inherit the root's attributes.
                att.clear();

                // Outside compatibility level 1, the inner box lays out with swapped direction and
                // swapped x.
                if(!StyleSheetMain.compatLevel1)
                {
                    AttributeHelper.addAttribute(
                            att, "layoutDirection",
                            "swapped");
                    AttributeHelper.addAttribute(
                            att, "swapX",
                            "swapped");
                }

                AttributeHelper.addAttribute(
                        att, "width", "min");
                AttributeHelper.addAttribute(
                        att, "length", "max");
                AttributeHelper.addAttribute(att, "name", "BOXER SS 2");

                if(horizontalGap != null)
                {
                    writeStartElement(miniPageName, att);

                    // A horizontal gap gives a separator of width horizontalGap and length 1, the
                    // reverse of the vertical one.
                    addSeparator(
                            att, horizontalGap, "1", "BOXER SS horizontalGap",
                            "itemSeparator");
                }
                else
                {
                    writeStartElement(
                            propagatingBoxName, att);
                }
            }
        }
    }


    /**
     * For the root element, closes the wrapping boxes, then passes the
     * element on.
     *
     * @param namespaceURI namespace URI of the element
     * @param localName local name of the element
     * @param qName qualified name of the element
     */
    public void endElementEvent(String namespaceURI, String localName, String qName)
    {
        if(getNext() != null)
        {
            // Closes in reverse order of opening: the inner box, then the outer box, then the root
            // element itself.
            if(elementLevel == 1)
            {
                if(horizontalGap != null)
                {
                    writeEndElement(miniPageName);
                }
                else
                {
                    writeEndElement(propagatingBoxName);
                }

                if(verticalGap != null)
                {
                    writeEndElement(miniPageName);
                }
                else
                {
                    writeEndElement(propagatingBoxName);
                }
            }

            getNext().endElement(namespaceURI, localName, qName);
        }
    }


    /**
     * Writes a layout node that acts as a separator.
     *
     * @param attributes attribute set to reuse
     * @param arg1 width of the separator
     * @param arg2 length of the separator
     * @param arg3 name of the separator
     * @param arg4 port of the separator
     */
    protected void addSeparator(
        org.xml.sax.helpers.AttributesImpl attributes, String arg1,
        String arg2, String arg3, String arg4)
    {
        // Clears the shared attribute set so that box attributes do not carry over onto the
        // separator.
        attributes.clear();

        if(StyleSheetMain.compatLevel1)
        {
            AttributeHelper.addAttribute(
                    attributes, "orientation",
                    "vertical");
        }

        AttributeHelper.setAttribute(attributes, "width", arg1);
        AttributeHelper.setAttribute(
                attributes, "length", arg2);
        AttributeHelper.setAttribute(attributes, "port", arg4);
        AttributeHelper.setAttribute(attributes, "name", arg3);

        writeElement(layoutNodeName, attributes);
    }


    protected void handleEndElement(String elementName)
    {
    }
}
