/*
 * Routes element events by namespace. Elements in getNamespaceURI go by local name to the
 * subclass's handleStartElement and handleEndElement; all others go on unchanged to the next
 * stylesheet. Subclasses write output through writeStartElement, writeElement and writeEndElement,
 * which put every element in getOutputNamespaceURI. Each of these calls does nothing when no next
 * stylesheet is set. A default prefix mapping for the input namespace is rewritten to the output
 * namespace so the next stylesheet sees the namespace its elements now carry.
 */
package com.torberex.pxml.stylesheet;

import org.xml.sax.Attributes;

/**
 This is a StyleSheet subclass that separates element tags
 of a particular namespace.
 Everything else gets forwarded.
 */
public abstract class NSStyleSheet extends StyleSheet
{
    
    public NSStyleSheet(StyleSheet ss)
    {
	super(ss);
    }
    
    /**
     Elements in this namespace are passed to handleStartElement and
     handleEndElement; all others are forwarded unchanged.
     */
    
    protected abstract String getNamespaceURI();
    /**
     * May equal the input namespace, in which case handled elements are rewritten within the same
     * namespace.
     */
    protected abstract String getOutputNamespaceURI();
    protected abstract void handleStartElement(String tagName, Attributes attrs);
    protected abstract void handleEndElement(String tagName);
    
    @Override
    public void startElementEvent(String namespaceURI, String localName,
	    String qualifiedName, Attributes attrs)
    {
	// Elements with a null namespace are never handled here; they are forwarded.
	if (namespaceURI != null && namespaceURI.equals(getNamespaceURI()))
	{
	    handleStartElement(localName, attrs);
	}
	else
	{
	    forwardStartElement(namespaceURI, localName, qualifiedName, attrs);
	}
    }

    void forwardStartElement(String namespaceURI, String localName,
	    String qualifiedName, Attributes attrs)
    {
	if (getNext() == null)
	{
	    return;
	}
	getNext().startElement(namespaceURI, localName, qualifiedName, attrs);
    }

    @Override
    public void endElementEvent(String namespaceURI, String localName,
	    String qualifiedName)
    {
	if (namespaceURI != null && namespaceURI.equals(getNamespaceURI()))
	{
	    handleEndElement(localName);
	}
	else
	{
	    forwardEndElement(namespaceURI, localName, qualifiedName);
	}
    }

    void forwardEndElement(String namespaceURI, String localName,
	    String qualifiedName)
    {
	if (getNext() == null)
	{
	    return;
	}
	getNext().endElement(namespaceURI, localName, qualifiedName);
    }
    
    protected void writeStartElement(String tagName, Attributes attrs)
    {
	if (getNext() == null)
	{
	    return;
	}
	// The qualified name is always empty, so the next stylesheet sees only the namespace and local
	// name.
	getNext().startElement(getOutputNamespaceURI(), tagName, "", attrs);        
    }
    
    protected void writeElement(String tagName, Attributes attrs)
    {
	if (getNext() == null)
	{
	    return;
	}
	// The start and end are sent back to back, giving an element with no content.
	getNext().startElement(getOutputNamespaceURI(), tagName, "", attrs);
	getNext().endElement(getOutputNamespaceURI(), tagName, "");        
    }
    
    protected void writeEndElement(String tagName)
    {
	if (getNext() == null)
	{
	    return;
	}
	getNext().endElement(getOutputNamespaceURI(), tagName, "");        
    }
    
    /**
     We need to unwrap the namespace for the startPrefixMapping.
     */
    
    @Override
    public void startPrefixMapping(String prefix, String namespaceURI)
    {
	// Only the default prefix is rewritten; a named prefix bound to the input namespace passes
	// through unchanged. prefix must not be null.
	if (prefix.length() == 0 &&
		namespaceURI.equals(getNamespaceURI()))
	{
	    super.startPrefixMapping("", getOutputNamespaceURI());
	}
	else
	{
	    super.startPrefixMapping(prefix, namespaceURI);
	}
    }
}
