/*
 * Holds the settings for a processing stage that passes its output to a PXMLConsumer through
 * PXMLProducer. It takes input through the three DataConsumer methods, each of which hands this
 * object to ContentHandlerFactory. Only the debug level is range-checked.
 */
package com.torberex.pxml.standardpipe.api;

import com.torberex.pxml.locale.Res;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class FourRpProcessor extends PXMLProducer implements DataConsumer,
		Serializable {
	public static final String copyright23 = "(c) Copyright Example Vendor Inc.";

	private static final long serialVersionUID6 = 1L;

	protected FourRpProcessor() {}

	/**
	 * The superclass keeps the consumer. The source path is stored directly, without going through
	 * setSourcePath.
	 */
	public FourRpProcessor(String sourcePathName, PXMLConsumer consumer) {
		super(consumer);
		this.sourcePath = sourcePathName;
	}

	private Integer debugLevel;

	Integer getDebugLevel() {
		return debugLevel;
	}

	public void setDebugLevel(Integer debugLevel) {
		// The range is inclusive: 0 and 9 pass, -1 and 10 throw, and null is allowed.
		if (debugLevel != null && (debugLevel < 0 || debugLevel > 9)) {
			throw new IllegalArgumentException(
					Res.getCodedMessage(37002,
							"standardpipe",
							"api.FourRpProcessor.setDebugLevel",
							"level should be between 0 and 9")); 
		}
		this.debugLevel = debugLevel;
	}

	private String reportName;

	String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	
	/**
	 * Set by the constructor and replaceable later, with no check on the path.
	 */
	private String sourcePath;
	String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	
	@Override
	public ContentHandler createContentHandler() throws SAXException {
		return ContentHandlerFactory.createContentHandler(this);
	}

	@Override
	public void consumeObject(Object o) throws JAXBException, SAXException {
		ContentHandlerFactory.marshalObject(this, o);
	}

	@Override
	public void consumeString(String s) throws IOException, ParserConfigurationException, SAXException {
		ContentHandlerFactory.parseXmlInput(this, s);
	}
	
	private String outputName;
	public String getOutputName() {
		return outputName;
	}

	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}

	private String[] arguments;

	/**
	 * Returns the array that setArguments received, so later changes the caller makes to that
	 * array show up here.
	 */
	public String[] getArguments() {
		return arguments;
	}
	public void setArguments(String[] arguments) {
		this.arguments = arguments;
	}

	private String language;
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
}
