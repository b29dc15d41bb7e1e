package com.torberex.pxml.stylesheet;

import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.NamespaceURIs;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
The {@code VirtualPageStyleSheet} class introduces a virtual page 
with settings given by the "{@code width}" and "{@code length}" attributes. The
content of the document element is wrapped in a propagating box carrying these
settings.
*/
public class VirtualPageStyleSheet extends NSStyleSheet {
	/**
	This is the copyright string for this class.
	*/
	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";

	/**
	 * Name of the box element opened inside the document element. Interning keeps it the same
	 * String instance as other interned names, so it can be compared by identity.
	 */
	static final String boxName = "PROPAGATINGBOX".intern();
	
	/**
	 * Filled by init and copied onto the box's attributes. The scale fields stay null unless a
	 * scale attribute is given.
	 */
	String width = null;
	String length = null;
	String scaleX = null;
	String scaleY = null;
	
	/**
	Constructor: a virtual page needs a child to pass events onto, so it must
	have a non-null next member - pass this into the constructor.
	@param n The {@code StyleSheet} to pass content events to.
	*/
	public VirtualPageStyleSheet(StyleSheet n) { super(n); }
	
    @Override
    protected String getNamespaceURI() { return NamespaceURIs.pxmlNamespace; }
	
    @Override
    protected String getOutputNamespaceURI() { return NamespaceURIs.pxmlNamespace; }
    
	/**
	Prepares the virtual page style sheet object by reading the attributes and element
	name of the element. This should be called immediately after the constructor, and
	before any content events are handled.
	@param attributes The attributes from the {@code <pxml/>} element.
	*/
	@Override
	public void init( Attributes attributes ) {
		// "width" wins over "pageWidth". The value is "max" only when both are absent.
		width = AttributeHelper.getStringAttribute(attributes, "width", null);
		if (width == null) {
			width = AttributeHelper.getStringAttribute(attributes, "pageWidth", "max");
		}
		
		// "length" wins over "pageHeight". The value is "min" only when both are absent.
		length = AttributeHelper.getStringAttribute(attributes, "length", null);
		if (length == null) {
			length = AttributeHelper.getStringAttribute(attributes, "pageHeight", "min");
		}
		
		// When "scale" is present it sets both axes, and "scaleX"/"scaleY" are not read at all.
		String scale = AttributeHelper.getStringAttribute(attributes, "scale", null);
		if (scale != null) {
			// "scale" was used
			if (scaleX == null) scaleX = scale;
			if (scaleY == null) scaleY = scale;
		} else {
			// "scale" was not used
			scaleX = AttributeHelper.getStringAttribute(attributes, "scaleX", null);
			scaleY = AttributeHelper.getStringAttribute(attributes, "scaleY", null);
		}
		
    }
	
	/**
	Overrides {@code StyleSheet.startElementEvent()}, passing events on and opening
	the virtual page box right after the document element.
	@see StyleSheet#startElementEvent(String, String, String, Attributes) startElementEvent */
	@Override
	public void startElementEvent( String uri, String localName, String qName, Attributes attributes )
	{
		if (getNext() != null) {
			getNext().startElement(uri, localName, qName, attributes);
			
			// Level 1 means the event just forwarded was the document element's start. The box
			// therefore opens as its first child, starting from a copy of that element's
			// attributes.
			if (elementLevel == 1) {
				AttributesImpl map = new AttributesImpl(attributes);
				if (StyleSheetMain.compatLevel1) {
					AttributeHelper.addAttribute(map, "orientation", "vertical");
				}
				// These override any same-named attributes copied from the document element.
				AttributeHelper.setAttribute(map, "width", width);
				AttributeHelper.setAttribute(map, "length", length);
				if (scaleX != null) {
					AttributeHelper.setAttribute(map, "scaleX", scaleX);
				}
				if (scaleY != null) {
					AttributeHelper.setAttribute(map, "scaleY", scaleY);
				}
				AttributeHelper.setAttribute(map, "name", "VIRTUAL PAGE SS 1");
				
				// The box start goes to the same successor, with an empty qName.
				getNext().startElement(uri, boxName, "", map);
			}
		}
	}
	
	/**
	Overrides {@code StyleSheet.endElementEvent()}, closing the virtual page box before
	the end of the document element, and passing events on.
	@see #startElementEvent(String, String, String, Attributes) startElementEvent
	@see StyleSheet#endElementEvent(String, String, String) endElementEvent */
	@Override
	public void endElementEvent( String uri, String localName, String qName )
	{
		if (getNext() != null) {
			// true if we are still processing the document element
			if (elementLevel == 1) {
				// The box closes before the document element's end is forwarded, so the two stay
				// properly nested.
				writeEndElement(boxName);
			}

			getNext().endElement(uri, localName, qName);
		}
	}
	
	/**
	 * All work happens in startElementEvent/endElementEvent, so these hooks do nothing.
	 */
	@Override
	protected void handleStartElement(String nsuri, Attributes attribs)
	{
		// ignore
	}
	
	@Override
	protected void handleEndElement(String nsuri)
	{
		// ignore
	}

}
