package com.torberex.pxml.stylesheet;

import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.NamespaceURIs;

/**
 * RTL:Any XML Stylesheet: A special case upward converter from generic XML into RTL
 * Input elements.
 *
 */
public class AnyXMLToRTLInputStyleSheet extends StyleSheet
{
    public static final String copyright = "(c) Copyright Example Widgets Co.";
    
    /**
     * Kind of the last SAX event seen. It decides whether text counts as an element's value and
     * whether an element was empty.
     */
    enum SaxEventType
    {
        START_ELEMENT,
        CHARACTERS,
        END_ELEMENT
    }

    ;

    // Buffered values are emitted as elements of the form
    //   <variable-value name="Name" value="abc"/>
    // with isNull="true" added for nil values.
    static final String variableValueName = "variable-value".intern();

    String uri;

    String localName;

    String qName;

    int attributeCount;

    boolean nil;

    SaxEventType state;

    /**
     * Holds back one start element and one value, so an element that carries only a value can be
     * replaced by a variable-value element.
     */
    ElementBuffer pending = new ElementBuffer();


    /**
     * Creates a new AnyXMLToRTLInputStyleSheet object.
     *
     * @param next the next style sheet in the chain
     */
    public AnyXMLToRTLInputStyleSheet(StyleSheet next)
    {
        super(next);
    }


    public void startElementEvent(
        String namespaceURI, String localName, String qName,
        org.xml.sax.Attributes attributeList)
    {
        // With no next style sheet, events are dropped.
        if(getNext() == null)
        {
            return;
        }

        // Prepend Namespace Declaration for RTLi Namespace after startDocument event
        if(elementLevel == 1)
        {
            // Mapped at the level-one start and unmapped at the level-one end, so the two calls
            // pair up.
            getNext().startPrefixMapping(
                "rtli",
                NamespaceURIs.rtlInputNamespace);
        }

        // Buffering a new start first emits any start and value still pending from the previous
        // element.
        pending.bufferStartElement(namespaceURI, localName, qName);
        // Only the exact string "true" in the XML Schema instance namespace marks the element nil.
        nil = "true".equals(
            attributeList.getValue(
                NamespaceURIs.xmlSchemaInstanceNamespace,
                "nil"));

        int num = attributeList.getLength();
        attributeCount = 0;

        for(int i = 0; i < num; i++)
        {
            String attLocalName = attributeList.getLocalName(i);

            // When nil is true, every attribute with local name nil is dropped. Otherwise a nil
            // attribute is kept as an ordinary value.
            if(
                nil &&
                    "nil".equals(attLocalName))
            {
                continue;
            }

            // ignore the namespace attribute
            if(!attLocalName.equals("xmlns"))
            {
                // Each kept attribute becomes a buffered value. attributeCount counts only these,
                // so the skipped nil and xmlns do not count.
                pending.bufferValue(
                    attributeList.getLocalName(i),
                    attributeList.getValue(i), false, false);

                attributeCount++;
            }
        }

        uri = namespaceURI;
        this.localName = localName;
        this.qName = qName;
        state = SaxEventType.START_ELEMENT;
    }


    public void characters(String text)
    {
        // Only the first text directly after a start element is used as a value
        if(state == SaxEventType.START_ELEMENT)
        {
            // Only the first text right after a start element is used. Text after a child element,
            // or later text in the same element, is ignored.
            pending.bufferValue(localName, text, true, false);
        }

        state = SaxEventType.CHARACTERS;
    }


    public void endElementEvent(String namespaceURI, String localName, String qName)
    {
        if(getNext() == null)
        {
            return;
        }

        // empty element without attributes, or null value
        if(
            (state == SaxEventType.START_ELEMENT) &&
                ((attributeCount == 0) || nil))
        {
            // An element with no text and no counted attributes, or a nil one, still yields a
            // value. Its null value is later written as an empty string.
            pending.bufferValue(localName, null, false, nil);
        }

        // see if it should be emitted or buffered as an empty element
        pending.endElement3(namespaceURI, localName, qName);

        // Removes the rtli mapping after the level-one element ends.
        if(elementLevel == 1)
        {
            getNext().endPrefixMapping("rtli");
        }

        state = SaxEventType.END_ELEMENT;
    }

    /**
     * Holds the state to allow the start and end element to be placed on input
     * element values.
     *
     */
    class ElementBuffer
    {
        public static final String copyright = "(c) Copyright Example Widgets Co.";
        
        org.xml.sax.helpers.AttributesImpl outputAttributes = new org.xml.sax.helpers.AttributesImpl();

        org.xml.sax.helpers.AttributesImpl startAttributes = new org.xml.sax.helpers.AttributesImpl();

        String attributeName;

        String attributeValue;

        boolean emptyValue;

        String startUri;

        String startLocalName;

        String startQName;

        boolean isNull;

        boolean startPending;

        boolean valuePending;



        /**
         * Save the details of a start element event.
         *
         * @param namespaceURI String URI
         * @param localName String local name.
         * @param qName String qualified name.
         */
        void bufferStartElement(
            String namespaceURI, String localName, String qName)
        {
            // copes with empty value
            flushPending();
            this.startUri = namespaceURI;
            this.startLocalName = localName;
            this.startQName = qName;

            startPending = true;
        }


        /**
         * Save a value, emitting any value that is already pending.
         *
         * @param name name of the value
         * @param value the value, may be null
         * @param emptyValue true if the value is the text content of an element
         * @param isNull true if the value is nil
         */
        void bufferValue(
            String name, String value, boolean emptyValue, boolean isNull)
        {
            // Only one value is held at a time. A new value emits the previous one, along with any
            // pending start.
            if(valuePending)
            {
                flushPending();
            }

            this.attributeName = name;
            this.attributeValue = value;

            this.emptyValue = emptyValue;
            this.isNull = isNull;

            valuePending = true;
        }


        /**
         * End element test.
         *
         * @param namespaceURI String URI
         * @param localName String local name
         * @param qName String Qualified name
         */
        void endElement3(String namespaceURI, String localName, String qName)
        {
            // Collapses an element whose start is still pending and whose value is text or nil.
            // For example, <Name>abc</Name> becomes only <variable-value name="Name"
            // value="abc"/>. An element with attributes never collapses, because buffering its
            // second value already emitted the start.
            if(startPending && valuePending && (emptyValue || isNull))
            {
                startPending = false;
                // The end event is dropped too, because its start was never emitted.
                flushValue();
            }
            else
            {
                flushPending();

                getNext().endElement(namespaceURI, localName, qName);
            }
        }


        /**
         * Return buffered events to the called next in the chain.
         */
        private void flushPending()
        {
            // The start comes first, so the value is nested inside the element.
            flushStart();
            flushValue();
        }


        /**
         * Emits the pending value as a variable-value element.
         */
        private void flushValue()
        {
            if(valuePending)
            {
                // The attribute set is reused for each value and cleared first.
                outputAttributes.clear();
                AttributeHelper.setAttribute(
                    outputAttributes, "name",
                    attributeName);
                AttributeHelper.setAttribute(
                    outputAttributes, "value",
                    (attributeValue == null) ? "" : attributeValue);

                if(isNull)
                {
                    AttributeHelper.setAttribute(
                        outputAttributes, "isNull", "true");
                }

                getNext().startElement(
                    NamespaceURIs.rtlInputNamespace,
                    variableValueName, "", outputAttributes);
                getNext().endElement(
                    NamespaceURIs.rtlInputNamespace,
                    variableValueName, "");

                valuePending = false;
            }
        }


        /**
         * Emits the pending start element.
         */
        private void flushStart()
        {
            if(startPending)
            {
                // startAttributes is never filled here. The element is emitted without attributes,
                // and its attributes travel as variable-value children.
                getNext().startElement(
                    startUri, startLocalName, startQName, startAttributes);
                startPending = false;
            }
        }
    }
}
