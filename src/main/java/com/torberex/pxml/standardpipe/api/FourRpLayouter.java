/*
 * Joins a FourRpProcessor and a PXMLLayouter into one stage that takes data and produces layouted
 * pages. The public constructor chains them, so processor output flows into the layouter and on to
 * the given consumer. Each setter forwards its value to one of the two parts. The DataConsumer
 * methods hand this object to ContentHandlerFactory.
 */
package com.torberex.pxml.standardpipe.api;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class FourRpLayouter extends LayoutedPagesProducer implements
		DataConsumer, Serializable {

	public static final String copyright22 = "(c) Copyright Example Vendor Inc.";

	private static final long serialVersionUID5 = 1L;

	/**
	 * Leaves processor null. Every forwarding method below needs the processor that only the
	 * public constructor creates.
	 */
	protected FourRpLayouter() {}
	
	public FourRpLayouter(String sourcePathName, LayoutedPagesConsumer consumer) {
		// The consumer goes to the new layouter, not to the inherited LayoutedPagesProducer field,
		// which stays null here.
		this.processor = new FourRpProcessor(sourcePathName, new PXMLLayouter(consumer));
	}

	/**
	 * Sets the report name.
	 */
	public void setReportName(String reportName) {
		processor.setReportName(reportName);
	}

	public void setDebugLevel(Integer debugLevel) {
		// Range checking happens in FourRpProcessor.setDebugLevel, so values outside 0..9 throw
		// from there.
		getProcessor().setDebugLevel(debugLevel);
	}

	/**
	 * Sets the page width of the layouter.
	 */
	public void configureLayouter(String pageWidth) {
		getLayouter().setPageWidth(pageWidth);
	}

	/**
	 * Options 1 to 10 and setLayoutFlag pass their value unchanged to the layouter, and any
	 * checking is done there.
	 */
	public void setLayoutOption1(String pageLength) {
		getLayouter().setPageLength(pageLength);
	}

	public void setLayoutOption2(String leftMargin) {
		getLayouter().setLeftMargin(leftMargin);
	}

	public void setLayoutOption3(String topMargin) {
		getLayouter().setTopMargin(topMargin);
	}

	public void setLayoutOption4(String rightMargin) {
		getLayouter().setRightMargin(rightMargin);
	}

	public void setLayoutOption5(String bottomMargin) {
		getLayouter().setBottomMargin(bottomMargin);
	}

	public void setLayoutOption6(String header) {
		getLayouter().setHeader(header);
	}

	public void setLayoutOption7(String footer) {
		getLayouter().setFooter(footer);
	}

	public void setLayoutOption8(String watermark) {
		getLayouter().setWatermark(watermark);
	}

	public void setLayoutOption9(String title) {
		getLayouter().setTitle(title);
	}

	public void setLayoutOption10(String subject) {
		getLayouter().setSubject(subject);
	}

	public void setLayoutFlag(Boolean autoFit) {
		getLayouter().setAutoFit(autoFit);
	}

	private FourRpProcessor processor;
	@Override
	public void setConsumer(LayoutedPagesConsumer consumer) {
		getLayouter().setConsumer(consumer);
	}

	FourRpProcessor getProcessor() {
		return processor;
	}

	PXMLLayouter getLayouter() {
		// The cast relies on the processor's consumer still being the PXMLLayouter created in the
		// constructor.
		return (PXMLLayouter)processor.getConsumer();
	}
	
	public void setOutputName(String outputName) {
		processor.setOutputName(outputName);
	}

	public void setArguments(String[] arguments) {
		processor.setArguments(arguments);
	}

	public void setLanguage(String language) {
		processor.setLanguage(language);
	}
	
	public void setSourcePath(String sourcePath) {
		processor.setSourcePath(sourcePath);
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

}
