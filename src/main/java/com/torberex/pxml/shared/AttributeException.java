/*
 * Checked SAX exception for a bad or missing attribute, carrying two strings besides its message.
 * The public constructors identify the element in one of three ways: a DOM Element whose "name"
 * attribute is read through Domutil, a SAX Attributes set read by getNameAttribute, or a plain
 * string. All of them funnel into the four string-based constructors. There the element string is
 * kept in attributeName and the attribute name in attributeValue, and the getters return them as
 * stored.
 */
package com.torberex.pxml.shared;

import com.torberex.pxml.util.domutil.Domutil;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AttributeException extends SAXException
{
	public static final String copyrightNotice = "(c) Copyright Example Software Inc.";
	
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Namespace URI that getNameAttribute passes when it reads the "name" attribute by local name.
	 */
	static final String noNamespace = "".intern();

	String attributeName;
    String  attributeValue;

	 public AttributeException( Element node, String attrName, String message, Exception exception )
	    {
	        this( Domutil.getNonEmptyAttribute( node, "name"), attrName, message, exception );
	    }

    public AttributeException( Element node, String attrName, String message )
    {
        this( Domutil.getNonEmptyAttribute( node, "name"), attrName, message );
    }

    public AttributeException( Attributes node, String attrName, String message )
    {
        this( getNameAttribute(node), attrName, message );
    }

    public AttributeException( String elemValue, String attrName, String message )
    {
        super( message );
        this.attributeName = elemValue;
        this.attributeValue = attrName;
    }

    public AttributeException( Attributes node, String attrName, Throwable exception )
    {
        this( getNameAttribute(node), attrName, exception );
    }

    public AttributeException( String elemValue, String attrName, Throwable exception )
    {
        // Throwable variants keep only text, the class name, a space and the message, and do not
        // keep the cause: an IOException with message "bad" gives "java.io.IOException bad". An
        // Exception argument selects the Exception overloads instead, which hand it to
        // SAXException as the wrapped exception.
        super( exception.getClass().getName()+" "+exception.getMessage() );
        this.attributeName = elemValue;
        this.attributeValue = attrName;
    }
    
    public AttributeException( Attributes node, String attrName, String message, Exception exception )
    {
        this( getNameAttribute(node), attrName, message, exception );
    }
 
    public AttributeException( Attributes node, String attrName, Exception exception )
    {
        this( getNameAttribute(node), attrName, exception );
    }

    public AttributeException( String elemValue, String attrName, String message, Exception exception )
    {
        super( message, exception );
        this.attributeName = elemValue;
        this.attributeValue = attrName;
    }

    public AttributeException( String elemValue, String attrName, Exception exception )
    {
        super( exception );
        this.attributeName = elemValue;
        this.attributeValue = attrName;
    }

    public String getAttributeName()
    {
        return attributeName;
    }

    public String getAttributeValue()
    {
        return attributeValue;
    }

    /**
     * Both protected constructors leave the two stored strings null.
     */
    protected AttributeException( String message )
    {
        super( message );
    }

    protected AttributeException( Throwable exception )
    {
        super( exception.getClass().getName()+" "+exception.getMessage() );
    }


    public static String getNameAttribute( Attributes atts )
    {
        // SAX getValue returns null when there is no "name" attribute, and the constructors then
        // store that null as the element string.
        return atts.getValue( noNamespace, "name" );
    }

	/**
	 * The only setter; it replaces the second stored string after construction.
	 */
	public void setAttributeValue( String attrValue )
    {
        this.attributeValue = attrValue;
    }
	
}
