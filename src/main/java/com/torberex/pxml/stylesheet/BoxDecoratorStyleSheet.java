/*
 * Rewrites elements that carry box-model attributes (margins, borders, padding, rounded corners)
 * so that those attributes, renamed to camel-case form, sit on a new BORDERBOX element that
 * encloses the element. handleStartElement decides for each element whether to wrap it, writes the
 * box start and then the element start, and records the choice on boxStack. handleEndElement pops
 * that choice to know whether to close the box after the element. Positioning attributes such as
 * x, y and anchorX are also copied onto the box. The stack stays in step only if every start
 * reaching handleStartElement has a matching end.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.NamespaceURIs;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Moves any attributes relating to the box model onto a new BORDERBOX
 * element that encloses the original element.
 */
public class BoxDecoratorStyleSheet extends NSStyleSheet
{
    public static final String copyright = "(c) Copyright Example Widgets Co.";

    /**
     * A stack which contains the answers to the questions "Have we put a box
     * round the current element?".
     */
    Stack boxStack = new Stack();

    /**
     * Elements already carrying this name are passed through unchanged and never touch boxStack,
     * in both start and end handling.
     */
    static final String boxElementName = "BORDERBOX".intern();

    /**
     * Maps box model attribute names to the names used on the box element.
     */
    static final Hashtable propertyMap = new Hashtable();

    /**
     * Holds source names of border styles: an attribute named here whose value is "none" does not
     * by itself cause a box. Only camel-case names are listed, so border-style="none" alone still
     * triggers a box.
     */
    static final HashSet borderStyleNames = new HashSet();


    /**
     * Creates a new BoxDecoratorStyleSheet object.
     *
     * @param next the next style sheet in the chain
     */
    public BoxDecoratorStyleSheet(StyleSheet next)
    {
        super(next);

        // Both tables are static, so each construction puts the same pairs again and the contents
        // stay identical however many instances exist. Camel-case names map to themselves and
        // hyphenated names to their camel-case form; for example, margin-top becomes
        // marginTopWidth and margin becomes marginWidth.
        propertyMap.put("roundedCorners", "roundedCorners");

        propertyMap.put("marginWidth", "marginWidth");
        propertyMap.put("marginTopWidth", "marginTopWidth");
        propertyMap.put("marginRightWidth", "marginRightWidth");
        propertyMap.put("marginBottomWidth", "marginBottomWidth");
        propertyMap.put("marginLeftWidth", "marginLeftWidth");

        propertyMap.put("margin", "marginWidth");
        propertyMap.put("margin-top", "marginTopWidth");
        propertyMap.put("margin-right", "marginRightWidth");
        propertyMap.put("margin-bottom", "marginBottomWidth");
        propertyMap.put("margin-left", "marginLeftWidth");

        propertyMap.put("borderWidth", "borderWidth");
        propertyMap.put("borderTopWidth", "borderTopWidth");
        propertyMap.put("borderRightWidth", "borderRightWidth");
        propertyMap.put("borderBottomWidth", "borderBottomWidth");
        propertyMap.put("borderLeftWidth", "borderLeftWidth");

        propertyMap.put("border-width", "borderWidth");
        propertyMap.put("border-top-width", "borderTopWidth");
        propertyMap.put("border-right-width", "borderRightWidth");
        propertyMap.put("border-bottom-width", "borderBottomWidth");
        propertyMap.put("border-left-width", "borderLeftWidth");

        propertyMap.put("borderStyle", "borderStyle");
        propertyMap.put("borderTopStyle", "borderTopStyle");
        propertyMap.put("borderRightStyle", "borderRightStyle");
        propertyMap.put("borderBottomStyle", "borderBottomStyle");
        propertyMap.put("borderLeftStyle", "borderLeftStyle");

        propertyMap.put("border-style", "borderStyle");
        propertyMap.put("border-top-style", "borderTopStyle");
        propertyMap.put("border-right-style", "borderRightStyle");
        propertyMap.put("border-bottom-style", "borderBottomStyle");
        propertyMap.put("border-left-style", "borderLeftStyle");

        propertyMap.put("borderColor", "borderColor");
        propertyMap.put("borderTopColor", "borderTopColor");
        propertyMap.put("borderRightColor", "borderRightColor");
        propertyMap.put("borderBottomColor", "borderBottomColor");
        propertyMap.put("borderLeftColor", "borderLeftColor");

        propertyMap.put("border-color", "borderColor");
        propertyMap.put("border-top-color", "borderTopColor");
        propertyMap.put("border-right-color", "borderRightColor");
        propertyMap.put("border-bottom-color", "borderBottomColor");
        propertyMap.put("border-left-color", "borderLeftColor");

        propertyMap.put("paddingWidth", "paddingWidth");
        propertyMap.put("paddingTopWidth", "paddingTopWidth");
        propertyMap.put("paddingRightWidth", "paddingRightWidth");
        propertyMap.put("paddingBottomWidth", "paddingBottomWidth");
        propertyMap.put("paddingLeftWidth", "paddingLeftWidth");

        propertyMap.put("padding-top", "paddingTopWidth");
        propertyMap.put("padding-right", "paddingRightWidth");
        propertyMap.put("padding-bottom", "paddingBottomWidth");
        propertyMap.put("padding-left", "paddingLeftWidth");

        // Set up a set of border styles with which it is pointless to apply the values 'none'
        borderStyleNames.add("borderStyle");
        borderStyleNames.add("borderTopStyle");
        borderStyleNames.add("borderRightStyle");
        borderStyleNames.add("borderBottomStyle");
        borderStyleNames.add("borderLeftStyle");
    }


    /**
     * Input and output use the same namespace, so the rewritten elements and BORDERBOX stay in the
     * PXML namespace.
     */
    protected String getNamespaceURI()
    {
        return NamespaceURIs.pxmlNamespace;
    }


    protected String getOutputNamespaceURI()
    {
        return NamespaceURIs.pxmlNamespace;
    }


    /**
     * Maps a box model attribute name to the name used on the box element.
     *
     * @param name the attribute name
     *
     * @return the mapped name, or null if the attribute is not a box model
     *         attribute
     */
    String mapAttributeName(String name)
    {
        // cheap pre-check on the first two characters before the lookup
        if(name.length()>5)
        {
            // The switch only decides whether to consult propertyMap. Every key is longer than
            // five characters and starts with ma, ro, bo or pa, so the result always equals a
            // plain propertyMap.get(name). When an inner switch breaks, control falls into the
            // next outer case; for example, "rx..." goes on to the 'b' and then the 'p' checks
            // before returning null.
            switch(name.charAt(0))
            {
                case 'm':
                    switch(name.charAt(1))
                    {
                        // Under 'm', every second character leads to the lookup, because case 'a'
                        // shares its body with default.
                        case 'a':
                        default:
                            return (String)propertyMap.get(name);
                    }

                case 'r':
                    switch(name.charAt(1))
                    {
                        case 'o':
                            return (String)propertyMap.get(name);

                        default:
                        break;
                    }

                case 'b':
                    switch(name.charAt(1))
                    {
                        case 'o':
                            return (String)propertyMap.get(name);

                        default:
                        break;
                    }

                case 'p':
                    switch(name.charAt(1))
                    {
                        case 'a':
                            return (String)propertyMap.get(name);

                        default:
                        break;
                    }
            }
        }
        // Names of five characters or fewer, and names starting with letters other than m, r, b or
        // p, end here.
        return null;
    }


    protected void handleStartElement(
        String elementName, Attributes attributes)
    {
        if(elementName.equals(boxElementName))
        {
            // This will happen if the preceding stylesheet adds BORDERBOX tags
            writeStartElement(elementName, attributes);

            // Returning before any push keeps boxStack in step with handleEndElement, which also
            // skips the pop for this name.
            return;
        }

        // ai first collects the renamed box-model attributes for BORDERBOX, and move records
        // whether any of them calls for a box.
        AttributesImpl ai = new AttributesImpl();
        int num = attributes.getLength();
        boolean move = false;

        for(int i = 0; i < num; i++)
        {
            String name = attributes.getLocalName(i);
            String targetName = mapAttributeName(name);
            if(targetName != null)
            {
                AttributeHelper.addAttribute(
                    ai,
                    targetName, attributes.getValue(i));
                // move turns true at the first box-model attribute that is not a border style set
                // to "none". Example: borderStyle="none" alone leaves move false, and the element
                // passes with its original attributes. Adding margin="4" gives ai marginWidth="4"
                // plus borderStyle="none", and move becomes true.
                if(
                    (!move) &&
                        (!borderStyleNames.contains(name) ||
                            !attributes.getValue(i).equals("none")))
                {
                    move = true;
                }
            }
        }

        if(move)
        {
            // TRUE tells handleEndElement to close the box after this element.
            boxStack.push(Boolean.TRUE);
            String attValue;
            // Positioning and sizing attributes present on the element are copied onto the box
            // under their own names; absent ones are skipped.
            String attName = "x";
            attValue = AttributeHelper.getStringAttribute(attributes, attName, null);

            if(attValue != null)
            {
                AttributeHelper.addAttribute(ai, attName, attValue);
            }

            attName = "y";
            attValue = AttributeHelper.getStringAttribute(attributes, attName, null);

            if(attValue != null)
            {
                AttributeHelper.addAttribute(ai, attName, attValue);
            }

            attName = "anchorX";
            attValue = AttributeHelper.getStringAttribute(attributes, attName, null);

            if(attValue != null)
            {
                AttributeHelper.addAttribute(ai, attName, attValue);
            }

            attName = "anchorY";
            attValue = AttributeHelper.getStringAttribute(attributes, attName, null);

            if(attValue != null)
            {
                AttributeHelper.addAttribute(ai, attName, attValue);
            }

            attName = "port";
            attValue = AttributeHelper.getStringAttribute(attributes, attName, null);

            if(attValue != null)
            {
                AttributeHelper.addAttribute(ai, attName, attValue);
            }

            attName = "alignment";
            attValue = AttributeHelper.getStringAttribute(attributes, attName, null);

            if(attValue != null)
            {
                AttributeHelper.addAttribute(ai, attName, attValue);
            }

            attName = "baselineType";
            attValue = AttributeHelper.getStringAttribute(attributes, attName, null);

            if(attValue != null)
            {
                AttributeHelper.addAttribute(ai, attName, attValue);
            }

            attName = "floatingBehavior";
            attValue = AttributeHelper.getStringAttribute(attributes, attName, null);

            if(attValue != null)
            {
                AttributeHelper.addAttribute(ai, attName, attValue);
            }

            attName = "lengthAdjustment";
            attValue = AttributeHelper.getStringAttribute(attributes, attName, null);

            if(attValue != null)
            {
                AttributeHelper.addAttribute(ai, attName, attValue);
            }

            attName = "widthAdjustment";
            attValue = AttributeHelper.getStringAttribute(attributes, attName, null);

            if(attValue != null)
            {
                AttributeHelper.addAttribute(ai, attName, attValue);
            }


            // The box opens before the element, so the element becomes its child. ai is then
            // cleared and reused to build the element's own attributes.
            writeStartElement(boxElementName, ai);
            ai.clear();

            for(int i = 0; i < num; i++)
            {
                String name = attributes.getLocalName(i);
                // The element keeps every attribute except these eight positioning names and the
                // box-model ones. lengthAdjustment and widthAdjustment are not in this list, so
                // they appear on both the box and the element.
                if(!(name.equals("x") ||
                    name.equals("y") ||
                    name.equals("anchorX") ||
                    name.equals("anchorY") ||
                    name.equals("port") ||
                    name.equals("alignment") ||
                    name.equals("baselineType") ||
                    name.equals("floatingBehavior")))
                {
                    if(mapAttributeName(name) == null)
                    {
                        AttributeHelper.addAttribute(
                            ai,
                            name,
                            attributes.getValue(i));
                    }
                }
            }

            writeStartElement(elementName, ai);
        }
        else
        {
            // Without a box, the element passes with its original attributes, including any border
            // style of "none".
            boxStack.push(Boolean.FALSE);
            writeStartElement(elementName, attributes);
        }
    }


    protected void handleEndElement(String elementName)
    {
        // Matches the start case: BORDERBOX passes straight through without popping.
        if(elementName.equals(boxElementName))
        {
            writeEndElement(elementName);

            return;
        }

        // The element's end is written first so the box closes outside it. The pop takes the flag
        // pushed by the matching start; an end with no matching start would find the stack empty
        // and throw EmptyStackException.
        writeEndElement(elementName);
        if(((Boolean)boxStack.pop()).booleanValue())
        {
            writeEndElement(boxElementName);
        }
    }
}
