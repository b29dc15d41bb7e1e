/*
 * Does no transforming of its own: on init it encodes the attributes it received as one attribute
 * string and sends that same string as the data of three processing instructions, whose targets
 * name the stages that follow, issued one after another.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.stylesheet.standardpipe.PipeConfiguratorStyleSheet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Turns high-level PXML into RTF: appends HlPxmlToPxmlStyleSheet, PxmlLayouter and
 * RtfWriterStyleSheet behind itself, each given the attributes this stage received.
 */
public class HlPxmlToRtfStyleSheet extends StyleSheet {

	public HlPxmlToRtfStyleSheet(StyleSheet previous) {
		super(previous);
	}

	@Override
	public void init(Attributes atts) throws SAXException {
		String data = PipeConfiguratorStyleSheet.toAttributeString(new AttributesImpl(atts));
		processingInstruction("HlPxmlToPxmlStyleSheet", data);
		processingInstruction("PxmlLayouter", data);
		processingInstruction("RtfWriterStyleSheet", data);
	}
}
