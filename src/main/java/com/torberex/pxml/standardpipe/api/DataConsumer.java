/*
 * Three ways to feed input to a pipeline stage: as SAX events through a ContentHandler it creates,
 * as a JAXB object, or as an XML string.
 */
package com.torberex.pxml.standardpipe.api;

import java.io.IOException;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public interface DataConsumer {
	public ContentHandler createContentHandler() throws SAXException;
	public void consumeObject(Object o) throws JAXBException, SAXException;
	public void consumeString(String s) throws IOException, ParserConfigurationException, SAXException;
}
