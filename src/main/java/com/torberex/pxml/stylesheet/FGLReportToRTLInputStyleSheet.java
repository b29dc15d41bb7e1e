package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.NamespaceURIs;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * 
 * This stylesheet converts a 4gl report output sequence into a RTL input
 * sequence.
 * 
 * Print elements are dropped. Each Item element is replaced by an empty rtli
 * variable-value element whose name is the name of the enclosing Print element
 * and the lower-cased name of the item, separated by a dot.
 * 
 * Attribute
 * 
 * 		reportName = the name of the RTL report the input is expected to come from.
 * 		             A warning is logged if the input comes from another report.
 * 
 */


public class FGLReportToRTLInputStyleSheet extends StyleSheet {

	public final static String copyright = "(c) Copyright Example Corp.";
	static Logger logger = Logger.getLogger(FGLReportToRTLInputStyleSheet.class);

	
	static final String printElement = "Print".intern();
	static final String itemElement = "Item".intern();
	static final String reportElement = "Report".intern();

	static final String variableValueElement = "variable-value".intern();
	
	String reportName = null;
	String currentPrintName = null;
	
	
	public FGLReportToRTLInputStyleSheet(StyleSheet next) {
		super(next);
	}

	public void init(Attributes attrs) {		
		reportName=AttributeHelper.getStringAttribute(attrs, "reportName", null);
	}
	
	
	public void startElementEvent(String namespaceURI, String localName, String qName, Attributes attrs) {
		
		//
		// nothing to do without a next stylesheet. 
		// the top most element gets the rtli prefix mapping.
		//
		if(getNext() == null) return;
		if(elementLevel == 1) {
			// Element names are compared with ==, so localName must be an interned string to
			// match.
			if(localName == reportElement) {
				// compare the report name without its prefix
				String tempReportName = AttributeHelper.getStringAttribute(attrs, "name", null);
				if(tempReportName != null) {
					// Everything up to the first dot is dropped, so "mod.rep" becomes "rep". A
					// name without a dot stays whole. A null reportName always logs the warning.
					int pos = tempReportName.indexOf(".");
					tempReportName = tempReportName.substring(pos+1);
					if(!tempReportName.equalsIgnoreCase(reportName)) {
						logger.warn(Res.formatMessage("stylesheet", "FGLReportToRTLInputStyleSheet.startElementEvent", 
								"input streams contains data from report \"{0}\" but the 4rp expects data from \"{1}\"", new Object[]{tempReportName, reportName}));
					}
				}
			}
			getNext().startPrefixMapping("rtli", NamespaceURIs.rtlInputNamespace);
		}
		if(localName == printElement) {
			// Print itself is not forwarded. Its name applies to all following Items until another
			// Print starts, because it is not cleared at the Print end.
			currentPrintName = AttributeHelper.getStringAttribute(attrs, "name", null);
		} else
			if(localName == itemElement) {
				// Only the item name is lower-cased, so Print "Header" with Item "CustName" gives
				// "Header.custname".
				String currentItemName = AttributeHelper.getStringAttribute(attrs, "name", "").toLowerCase();
				AttributesImpl newAttrs = new AttributesImpl(attrs);
				if(currentPrintName != null) {
					AttributeHelper.setAttribute(newAttrs, "name", currentPrintName + "." + currentItemName);
				} else {
					AttributeHelper.setAttribute(newAttrs, "name", currentItemName);				
				}
				// Each Item is replaced by an immediately closed variable-value element in the
				// rtli namespace.
				getNext().startElement(NamespaceURIs.rtlInputNamespace, variableValueElement, "", newAttrs);
				getNext().endElement(NamespaceURIs.rtlInputNamespace, variableValueElement, "");
		} else {
			getNext().startElement(namespaceURI, localName, qName, attrs);
		}
	}

	public void endElementEvent(String namespaceURI, String localName, String qName) {
		if(getNext() == null) return;
		// Print and Item ends are dropped to match their unforwarded starts.
		if(localName == printElement || localName == itemElement) {
			
		} else {
			getNext().endElement(namespaceURI, localName, qName);			
		}
		//
		// dump trailing prefix mappings only if we are still in the top level element
		// 
		if(elementLevel == 1) {
			// Pairs with the rtli prefix mapping started when elementLevel was 1.
			getNext().endPrefixMapping("rtli");
		}
	}
}
