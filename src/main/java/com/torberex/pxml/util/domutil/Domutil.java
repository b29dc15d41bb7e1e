package com.torberex.pxml.util.domutil;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.NamespaceURIs;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.apache.log4j.Logger;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/** Utility methods for navigating, reading and writing DOM trees */
public class Domutil {
	
	public static final String copyright = "(c) Copyright Example Corp.";
	
	/** Logger of this class */
	static Logger log = Logger.getLogger(Domutil.class);
	
	/**
	 * Counts the number of child elements of a node, ignoring other types of nodes
	 * (comments, processing instructions, text nodes ...).
	 */
	public static int countChildElements(Node parentNode) {
		int count = 0;
		// Counts elements only, so a node with nothing but text children yields 0.
		Element child = Domutil.firstChildElement(parentNode);
		while (child != null) {
			count++;
			child = Domutil.nextSiblingElement(child);
		}
		return count;
	}
	
	/**
	 * Finds the first child node that is an <code>Element</code>, ignores other
	 * kinds of nodes (comments, processing instructions, text nodes ...). Returns
	 * <code>null</code>, if no such node exists.
	 */
	public static Element firstChildElement(Node parentNode) {
		Node child = parentNode.getFirstChild();
		while (child != null && !(child instanceof Element)) {
			child = child.getNextSibling();
		}
		return (Element) child;
	}
	
	/**
	 * Finds the next sibling node that is an <code>Element</code>, ignores other
	 * kinds of nodes (comments, processing instructions, text nodes ...). Returns
	 * <code>null</code>, if no such node exists.
	 */
	public static Element nextSiblingElement(Element currentNode) {
		Node sibling = currentNode.getNextSibling();
		while (sibling != null && !(sibling instanceof Element)) {
			sibling = sibling.getNextSibling();
		}
		return (Element) sibling;
	}

	/**
	 * Finds the last child node that is an <code>Element</code>, ignores other
	 * kinds of nodes (comments, processing instructions, text nodes ...). Returns
	 * <code>null</code>, if no such node exists.
	 */
	public static Element lastChildElement(Node parentNode) {
		Node child = parentNode.getLastChild();
		while (child != null && !(child instanceof Element)) {
			child = child.getPreviousSibling();
		}
		return (Element) child;
	}
	
	/**
	 * Finds the previous sibling node that is an <code>Element</code>, ignores other
	 * kinds of nodes (comments, processing instructions, text nodes ...). Returns
	 * <code>null</code>, if no such node exists.
	 */
	public static Element previousSiblingElement(Element currentNode) {
		Node sibling = currentNode.getPreviousSibling();
		while (sibling != null && !(sibling instanceof Element)) {
			sibling = sibling.getPreviousSibling();
		}
		return (Element) sibling;
	}
	
	/**
	 * Finds the next parent (going up the document tree, towards the root element)
	 * that is an <code>Element</code>. The following document nodes are ignored:
	 * comments, processing instructions, text nodes etc. Returns <code>null</code>,
	 * if no such parent exists.
	 */
	public static Element parentElement(Element currentNode) {
		// Stops at the Document node, whose parent is null, so the document element yields null.
		Node parent = currentNode.getParentNode();
		while (parent != null && !(parent instanceof Element)) {
			parent = parent.getParentNode();
		}
		return (Element) parent;
	}
	
	/**
	 * Looks for a neighboring element (going down the document tree first)
	 * Returns <code>null</code>, if no such element exists.
	 *
	 * The search visits the first child element, then the next sibling
	 * element, and then the next sibling elements of the ancestors, which
	 * is the next element in document order.
	 */
	public static Element findNeighbourElement(Element oldNode) {
		// The order child, then sibling, then an ancestor's sibling gives the next element in
		// document order. The result is null after the last element.
		Element node = Domutil.firstChildElement(oldNode);
		if (node != null) {
			return node;
		}
		// If not found, try siblings
		node = Domutil.nextSiblingElement(oldNode);
		if (node != null) {
			return node;
		}
		// If not, go up
		Element parent = parentElement(oldNode);
		while (parent != null) {
			node = Domutil.nextSiblingElement(parent);
			if (node != null) {
				return node;
			}
			// The ancestor does not have next siblings, try its parent
			parent = parentElement(parent);
		}
		return null;
	}
	
	/**
	 * Finds the element preceding <code>node</code> in document order: the
	 * deepest last descendant of the previous sibling element, or else
	 * the parent element.
	 */
	public static Element findTopFromFirstChild(Element node) {
		// Example: if B's previous sibling A has last-child chain A > A2 > A3, the result for B is
		// A3.
		Element sibling = Domutil.previousSiblingElement(node);
		if (sibling != null) {
			return findTopAncestor(sibling);
		} else {
			// The current node is the first child element, so the parent
			// element precedes it.
			return parentElement(node);
		}
	}
	
	/**
	 * Checks whether the local name of an element matches a tag name.
	 * Differs from {@link org.w3c.dom.Element#getTagName()} 
	 * in that it checks the local name, so the prefix needs not be taken
	 * into account.
	 * @param element The element, must not be <code>null</code>.
	 * @param lName The expected local name. 
	 */
	public static boolean hasTagName(Element element, String lName) {
		//ignore prefix and check local name only 
		String localName = element.getLocalName();
		// local name may be null if element structure and prefices have been
		// messed up using some DOM Level 1 interface.
		if (localName != null) {
			return localName.equals(lName);
		} else {
			throw new CantHappenException(
					Res.getCodedMessage(34500, "util",
							"domutil.Domutil.hasTagName",
							"Internal error: Element.getLocalName() returned null."
									+ " Apparantly the document was modified"
									+ " using DOM Level 1 functions"));
		}
	}

	/**
	 * Navigates down the last child element references, starting at
	 * <code>childStart</code>, and returns the deepest element reached.
	 * <code>null</code> is returned, if <code>childStart</code> is <code>null</code>.
	 */
	protected static Element findTopAncestor(Element childStart) {
		Element last = null;
		Element current = childStart;
		while(current != null) {
			last = current;
			current = Domutil.lastChildElement(current);
		} 
		return last;
	}
	
	/**
	 * Assigns ids to the node, if it is an element, and to all
	 * its descendant elements.
	 */
	public static void assignIds(Node node) {
		// Any existing "ID" attribute is overwritten with the node's hash code as a decimal
		// string.
		if (node instanceof Element) {
			((Element) node).setAttribute("ID", "" + node.hashCode());
		}
		// Recurses through assignIdsToSiblings, so recursion depth equals the nesting depth.
		assignIdsToSiblings(node.getFirstChild());
	}
	
	/**
	 * Assigns ids to the node, all its following siblings and their descendants.
	 */
	protected static void assignIdsToSiblings(Node child) {
		while (child != null) {
			assignIds(child);
			child = child.getNextSibling();
		}
	}
	
	/**
	 * Gets <code>string</code> the attribute value using <code>name</code>
	 * as the key. Assumes there is no namespace involved.
	 * Returns <code>null</code>, if the vaue could not be found
	 * or does not have a length > 0.
	 */
	public static String getNonEmptyAttribute(Element node, String name) {
		// Missing and empty attributes both come back as null.
		String valueStr = node.getAttribute(name);
		if (valueStr == null || valueStr.length() == 0) {
			return null;
		}
		return valueStr;
	}
	
	/**
	 * Gets the integer value in an attribute. Throws an exception
	 * if the conversion to the integer value fails, iff the attribute
	 * string value has a non-null length > 0.
	 */
	public static int getIntAttribute(Element node, String name, int defaultValue) throws AttributeException {
		// getAttribute yields an empty string for a missing attribute, so missing and empty both
		// give defaultValue. parseInt rejects surrounding whitespace and values outside the int
		// range, e.g. "2147483648", and these become an AttributeException.
		int value = defaultValue;
		String valueStr = node.getAttribute(name);
		if (valueStr != null && valueStr.length() > 0) {
			try {
				value = Integer.parseInt(valueStr);
			} catch (NumberFormatException nfex) {
				throw new AttributeException(getNameAttribute(node), name, Res.getCodedMessageWithArgs(
						34501, "util", "domutil.Domutil.getAttributeValue",
						"Attribute type error: Expected integer value for attribute {0}", new Object[] { name }));
			}
		}
		return value;
	}
	
	/**
	 * Gets the nullable integer value in an attribute. Throws an exception
	 * if the conversion to the integer value fails.
	 */
	public static Integer getIntegerAttribute(Element node, String name, Integer defaultValue) throws AttributeException {
		// defaultValue may be null and is returned unchanged when the attribute is missing or
		// empty.
		Integer value = defaultValue;
		String valueStr = node.getAttribute(name);
		if (valueStr != null && valueStr.length() > 0) {
			try {
				value = Integer.parseInt(valueStr);
			} catch (NumberFormatException nfex) {
				throw new AttributeException(getNameAttribute(node), name, Res.getCodedMessageWithArgs(
						34501, "util", "domutil.Domutil.getIntegerAttributeValue",
						"Attribute type error: Expected integer value for attribute {0}", new Object[] { name }));
			}
		}
		return value;
	}
	
	/**
	 * Returns the value of the attribute 'name', or an empty string
	 * if it is missing or empty.
	 */
	static String getNameAttribute(Element node) {
		// Used to name the element in AttributeException messages. It is "" when the element has
		// no name attribute.
		return getStringAttribute(node, "name", "");
	}
	
	/**
	 * Gets the long value in an attribute. Throws an exception
	 * if the conversion to the long value fails, iff the attribute
	 * string value has a non-null length > 0.
	 */
	public static long getLongAttribute(Element node, String name, long defaultValue) throws AttributeException {
		long value = defaultValue;
		String valueStr = node.getAttribute(name);
		if (valueStr != null && valueStr.length() > 0) {
			try {
				value = Long.parseLong(valueStr);
			} catch (NumberFormatException nfex) {
				throw new AttributeException(getNameAttribute(node), name, Res.getCodedMessageWithArgs(
						34502, "util", "domutil.Domutil.getAttributeValue",
						"Attribute type error: Expected long value for attribute {0}", new Object[] { name }));
			}
		}
		return value;
	}
	
	/**
	 * Gets the floating point value in an attribute. Throws an exception
	 * if the conversion to the floating point number fails, if the attribute
	 * string value has a non-null length > 0.
	 */
	public static double getDoubleAttribute(Element node, String name, double defaultValue) throws AttributeException {
		double value = defaultValue;
		String valueStr = node.getAttribute(name);
		if (valueStr != null && valueStr.length() > 0) {
			try {
				// Accepts whatever Double.valueOf accepts, including surrounding whitespace,
				// "NaN", "Infinity" and a trailing 'd' or 'f'.
				value = new Double(valueStr).doubleValue();
			} catch (NumberFormatException nfex) {
				throw new AttributeException(getNameAttribute(node), name, Res.getCodedMessageWithArgs(
						34503, "util", "domutil.Domutil.getAttributeValue",
						"Attribute type error: Expected double value for attribute {0}", new Object[] { name }));
			}
		}
		return value;
	}
	
	/**
	 * Gets the boolean value in an attribute. Throws an exception
	 * if the conversion to the boolean value fails.
	 */
	public static boolean getBooleanAttribute(Element node, String name, boolean defaultValue) throws AttributeException {
		boolean value = defaultValue;
		String valueStr = node.getAttribute(name);
		if (valueStr != null && valueStr.length() > 0) {
			// Matching is case-sensitive, so "TRUE" or "yes" matches neither list and throws.
			if ("1".equals(valueStr)
					|| "y".equals(valueStr)
					|| "t".equals(valueStr)
					|| "true".equals(valueStr)) {
				value = true;
			} else if ("0".equals(valueStr) || "n".equals(valueStr)
					|| "f".equals(valueStr) || "false".equals(valueStr)) {
				value = false;
			} else {
				throw new AttributeException(getNameAttribute(node), name, Res.getCodedMessageWithArgs(
						34504, "util", "domutil.Domutil.getAttributeValue",
						"Attribute type error: Expected boolean value for attribute {0}", new Object[] { name }));
			}
		}
		return value;
	}
	/**
	 * Gets the string value in an attribute. Assumes there is no namespace
	 * involved.
	 */
	public static String getStringAttribute(Element node, String name, String defaultValue) {
		String value = defaultValue;
		String valueStr = node.getAttribute(name);
		if (valueStr != null && valueStr.length() > 0) {
			value = valueStr;
		}
		return value;
	}

	/**
	 * Returns the value of a namespaced attribute, or <code>defaultValue</code>
	 * if the attribute is missing or empty.
	 */
	public static String getNamespacedAttribute(Element node, String namespace, String lName, String defaultValue) {
		String value = defaultValue;
		String valueStr = node.getAttributeNS(namespace, lName);
		if (valueStr != null && valueStr.length() > 0) {
			value = valueStr;
		}
		return value;
	}
	/**
	 * Truncates a String to 80 characters, appending "..." if it was longer.
	 */
	static String truncate(String value) {
		// Keeps messages short: a 100-character value becomes its first 80 characters plus "...",
		// 83 in all.
		return value.length() > 80 ? value.substring(0, 80) + "..." : value;
	}
	
	/**
	 * Creates an absolute URL. Uses the systemId as a base if necessary.
	 */
	public static URL createAbsoluteURL(String url, String systemId) throws AttributeException {
		URI sourceUri = null;
		try {
			// The URI constructor rejects null, so url must not be null.
			sourceUri = new URI(url);
		} catch (URISyntaxException e) {
			throw new AttributeException("Domutil", "",
					Res.getCodedMessageWithArgs(
							34505, "util",
							"domutil.Domutil.createAbsoluteURL",
							"Failed to parse value \"{0}\" as URL (cause={1})",
							new Object[] { truncate(url), e.getMessage() }), e);
		}
		URI targetUri;
		if (sourceUri.isAbsolute()) {
			targetUri = sourceUri;
		} else {
			if (systemId == null) {
				throw new AttributeException("Domutil", "",
						Res.getCodedMessageWithArgs(
								34506, "util",
								"domutil.Domutil.createAbsoluteURL",
								"Cannot resolve relative URL {0}. Have no system id to absolutize against.",
								new Object[] {truncate(url) }));
			}
			URI systemUri = null;
			try {
				systemUri = new URI(systemId);
			} catch (URISyntaxException e) {
				throw new AttributeException(
						"Domutil", "", Res
								.getCodedMessageWithArgs(
										34507, "util",
										"domutil.Domutil.createAbsoluteURL",
										"Failed to parse \"systemId\" value \"{0}\" as URI (cause={1})",
										new Object[] { systemId,
												e.getMessage() }), e);
			}
				
			// Example: "b.xml" resolved against "file:/dir/a.xml" gives "file:/dir/b.xml". If
			// systemId is itself relative, the result stays relative and is rejected below.
			targetUri = systemUri.resolve(sourceUri);
			if (!targetUri.isAbsolute()) {
				throw new AttributeException("Domutil", "",
					Res.getCodedMessageWithArgs(
						34508, "util", 
						"domutil.Domutil.createAbsoluteURL",
						"Failed to create absolute URL from systemId=\"{0}\" and URL=\"{1}\"",
						new Object[] {systemId, truncate(url) }));
			}		
		}
		URL targetUrl = null;
		try {
			// toURL fails for an absolute URI whose scheme has no URL protocol handler.
			targetUrl = targetUri.toURL();
		} catch (MalformedURLException e) {
			throw new AttributeException("Domutil", "",
				Res.getCodedMessageWithArgs(
					34509, "util",
					"domutil.Domutil.createAbsoluteURL",
					"Internal error: failed to convert URI \"{0}\" to URL (cause={1})",
					new Object[] { targetUri.toString(), e.getMessage() }), e);
		}
		return targetUrl;
	}
	
	/**
	 * Utility class for accessing the source location of an element.
	 */
	public static class SourceLocator implements ContentHandler {
		public static final String copyright = "(c) Copyright Example Corp.";
		/** path that specifies the element location */
		int[] path;
		/** system id of source document */
		String systemId;
		/** public id of source document. May be null */
 		String publicId;
		/** Line number. Only valid after the element has been located. */
		int lineNumber = -1;
		/** Column number. Only valid after the element has been located. */
		int columnNumber = -1;
		/** locator that is provided by parser. Not <code>null</code> during parsing. */
		Locator locator;
		/** record current level of nesting (that is, number of open elements) */
		int depth = 0;
		/** record current index position within path array */
		int index = 0;
		/** record current position within sequence of child nodes */
		int position = 0;
		
		/**
		 * 
		 * @param path
		 *            child sequence indices. See
		 *            {@link SourceLocator#computePath(Element, Element)} for
		 *            details.
		 */
		public SourceLocator(int[] path, String systemId, String publicId) {
			this.path = path;
			this.systemId = systemId;
			this.publicId = publicId;
			//parse file until depth location has been found
			//NOTE: Errors are ignored.
			try {
				// The whole parse runs inside the constructor. Any failure ends it silently,
				// including an unreadable systemId and the LocationMatchException that signals a
				// match or a mismatch. Without a match, line and column stay -1.
				SAXParser p = Util.newSaxParserFactory().newSAXParser();
				XMLReader reader = p.getXMLReader();
				reader.setContentHandler(this);
				//May throw LocationMatchException here
				reader.parse(systemId);
			} catch (Exception ex) {
			}
		}
		
		/**
		 * @param pathVal The location path
		 * @param systemId The system id (file URL)
		 * @param publicId The public id of source document
		 */
		public SourceLocator(String pathVal, String systemId, String publicId) {
			this(parsePath(pathVal), systemId, publicId);
		}
		
		/**
		 * Creates a location from an <code>ancestor</code> and a <code>descendant</code> node. 
		 * The path arises from the number of children to skip previous to the child node leading towards
		 * the <code>descendant</code>, iff that node is a descendant of <code>ancestor</code>. 
		 * For child nodes prior to the node leading to the <code>descendant</code> node, only the
		 * number of sibling elements is taken into account. Nodes of other types are ignored. 
		 * @param ancestor Top of the subtree node path. Must be parent node, grand parent node,
		 *  or more generally distant ancestor of <code>descendant</code>. Must not be <code>null</code>.
		 * @param descendant Child node of <code>ancestor</code> node.
		 * @param systemId The document system id.
		 * @param publicId The document public id.
		 */
		public SourceLocator(Element ancestor, Element descendant,
				String systemId, String publicId) {
			this(computePath(ancestor, descendant), systemId, publicId);
		}

		/** Parses a '/'-separated location path into an array of child indices. */
		static int[] parsePath(String branch) {
			// StringTokenizer drops empty tokens, so the leading '/' written by setLocationPath
			// and any doubled slashes produce no entries. "/0/3" gives [0, 3], and an empty string
			// gives an empty array.
			StringTokenizer tokenizer = new StringTokenizer(branch, "/");
			int tokenCount = tokenizer.countTokens();
			int[] pathArray = new int[tokenCount];
			for (int i = 0; i < tokenCount; i++) {
				String nextToken = tokenizer.nextToken();
				try {
					//NOTE: nextToken is the child index for this element
					pathArray[i] = Integer.parseInt(nextToken);
				} catch (NumberFormatException e) {
					//NOTE: Errors are ignored, the element keeps the value 0.
					System.err.println(Res.getCodedMessageWithArgs(
							34510, "util",
							"domutil.Domutil.SourceLocator.createPath",
							"Internal error: location path contains unparsable value"
							+ " (path={0}).",
							new Object[] { branch }));
				}
			}
			return pathArray;
		}

		/**
		 * Sets the location path annotation on the <code>element</code>,
		 * its following siblings and their descendants. Children get annotated
		 * according to the order in which they appear in the document.
		 * The format consists of a '/' sequence of 0-based element indices
		 * of children, whereas each '/x' represents the x-th element of
		 * hierarchical level n (and x its child index), where n also denotes
		 * the number of '/' chars in the ID body.
		 * @param element Element to annotate.
		 * @param name Attribute name for the attribute containing
		 * the location value.
		 */
		public static void markLocations(Element element, String name) {
			setLocationPath(element, name, "");
		}
			
		/**
		 * Recursively annotates <code>element</code>, its following siblings
		 * and their descendants with location paths below <code>loc</code>.
		 */
		static void setLocationPath(Element element, String name, String loc) {
			int idx = 0;
			while (element != null) {
				// The value is the parent's path plus this element's 0-based element index. The
				// document element gets "/0" and its second child element "/0/1", which parsePath
				// turns back into [0, 1]. Non-element children do not advance idx.
				element.setAttributeNS(NamespaceURIs.domInfoNamespace, name, loc + "/" + idx);
				// Recursion depth equals the element nesting depth of the document.
				setLocationPath(firstChildElement(element), name, loc + "/" + idx);
				element = nextSiblingElement(element);
				idx++;
			}
		}
		
		static int countPreviousSiblings(Element node) {
			// Starts at -1 because the loop also counts node itself, so a first child element
			// yields 0.
			int siblings = -1;
			while(node != null) {
				node = previousSiblingElement(node);
				siblings++;				
			}
			return siblings;
		}

		/**
		 * Special exception thrown from location detecting parser.
		 * In case a certain event happens, terminates the parsing.
		 * Tus instead of being a real error condition, we signal
		 * that the parser has traversed down the path that 
		 * leads to the node of interest or that the path is not 
		 * consistent with the source.
		 */
		static class LocationMatchException extends SAXException {
			public static final String copyright = "(c) Copyright Example Corp.";
			private static final long serialVersionUID = 1L;
			boolean found;
			/**
			 * 
			 * @param found If <code>true</code>, the location of the 
			 * node of interest was successfully traversed. If <code>false</code>,
			 * the path does not seem to be consistent with the source.
			 */
			public LocationMatchException(boolean found) {
				// Extends SAXException so it can be thrown from startElement and pass out of
				// parse.
				super("");
				this.found = found;
			}
			/** Returns the found. */
			public boolean isFound() {
				return found;
			}
		}
		
		/** Returns the <code>publicId</code>. */
		public String getPublicId() {
			return publicId;
		}
		
		/** Returns the <code>systemId</code>. */
		public String getSystemId() {
			return systemId;
		}
		
		/** Returns the <code>lineNumber</code>. */
		public int getLineNumber() {
			return lineNumber;
		}
		
		/** Returns the <code>columnNumber</code>. */
		public int getColumnNumber() {
			return columnNumber;
		}

		// Element location path management
		
		/**
		 * Create an integer array that represents the path 
		 * from an ancestor to its descendant
		 * @param parentNode The parent node. May be <code>null</code>,
		 * in which case the path starts at the top of the document tree.
		 * @param elementNode The element node which must
		 * have <code>parentNode</code> as a parent.
		 */
		public static int[] computePath(Element parentNode, Element elementNode) {
			/* Go up the ancestors of elementNode, until ancestorNode
			 * has been reached. This gives the child depth. */
			Element curr = elementNode;
			// The first pass only counts levels so the array can be sized. If parentNode is null
			// or is not an ancestor, the walk climbs to the document element, which then becomes
			// index 0 of the path.
			int depth = 0;
			while (curr != null && curr != parentNode) {
				curr = parentElement(curr);
				depth++;
			}
			int result[] = new int[depth];
			/* Start with elementNode again and fill the
			 * result array so that the root of the subtree
			 * has index 0.
			 */
			curr = elementNode;
			// The second pass fills from the end so the topmost level lands at index 0. Example:
			// under R with child elements A and B, where C is the first child element of B,
			// computePath(R, C) gives [1, 0].
			int i = depth - 1;
			while (curr != null && curr != parentNode) {
				result[i] = countPreviousSiblings(curr);
				curr = parentElement(curr);
				i--;
			}
			return result;
		}
		
		//brief ContentHandler-interface methods
		@Override
		public void characters(char[] ch, int start, int length) { }
		@Override
		public void endDocument() { }
		@Override
		public void endElement(String uri, String localName, String qName) {
			depth--;
		}
		@Override
		public void endPrefixMapping(String prefix) { }
		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) { }
		@Override
		public void processingInstruction(String target, String data) { }
		@Override
		public void setDocumentLocator(Locator locator) {
			// The parser calls this before the first event only if it offers position information.
			this.locator = locator;
		}
		@Override
		public void skippedEntity(String name) { }
		@Override
		public void startDocument() { }
		/**
		 * Wait until the location path has been traversed into the locator.
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws LocationMatchException {
			// Only elements at the level currently being matched are counted. Descendants of
			// skipped siblings arrive with depth greater than index and pass straight to depth++.
			// Example: for path [0, 2] the root matches at depth 0, index becomes 1, and the third
			// element child of the root (position 2) is the target.
			if (depth == index) {
				// We need not worry about skipping children, since the parser
				// is always interested in the position'th child.
				if (position == path[depth]) {
					// We found the element's (or an ancestor's) node 
					// on the path. Signal this by throwing an exception
					// in order to terminate the parsing.
					if (index == path.length - 1) {
						// Line and column stay -1 when the parser supplied no locator.
						if (locator != null) {
							lineNumber = locator.getLineNumber();
							columnNumber = locator.getColumnNumber();
						}
						// This exception is the normal way out. It propagates out of reader.parse
						// and the constructor's catch block swallows it, leaving lineNumber and
						// columnNumber set.
						throw new LocationMatchException(true);
					} else {
						index++;
						position = 0;
					}
				} else if (position > path[depth]) {
					// The parser has descended a path inconsistent with the DOM
					// tree.
					throw new LocationMatchException(false);
				} else {
					//this is not the path
					position++;
				}
			}
			// This runs for every start tag, matched or not, so it mirrors endElement and stays
			// equal to the number of open elements.
			depth++;
		}
		@Override
		public void startPrefixMapping(String prefix, String uri) { }
		
		/**
		 * Describes an element in the traditional identifier formatting scheme
		 * describing a path through the document tree. 
		 */
		public static String describeElement(Element el) {
			return "element " + el.getTagName() + " at location " + describeLocation(el);
		}
		protected static String describeLocation(Element el) {
			// Get line number from enclosing element with attribute 'url'
			String url = getDocumentUrl(el);
			StringBuffer buf = new StringBuffer();
			if (url != null) {
				// "location" is the attribute written by markLocations in loadDocument. An element
				// without it yields an empty path, which never records a line.
				String loc = Domutil.getNamespacedAttribute(el, NamespaceURIs.domInfoNamespace,
						"location", "");
				// Every call parses the document at url again from its start.
				SourceLocator sloc = new SourceLocator(loc, url, null);
				// A locator may report -1 for an unknown line, and -1 is also what remains when
				// the element was not found. Only positive line numbers are reported; otherwise
				// the tag-name path is written.
				if (sloc.getLineNumber() > 0) {
					buf.append("systemId=");
					buf.append(sloc.getSystemId());
					buf.append(", lineNumber=");
					buf.append(sloc.getLineNumber());
					buf.append(", columnNumber=");
					buf.append(sloc.getColumnNumber());
				} else {
					buf.append("systemId=");
					buf.append(url);
					buf.append(", path=");
					appendPath(buf, el);
				}
			} else {
				appendPath(buf, el);
			}
			return buf.toString();
		}

		public static String getDocumentUrl(Element el) {
			/* Get url attribute of the nearest enclosing element that has one */
			Element current = el;
			// Stops at the nearest element carrying the "url" attribute. loadDocument sets it only
			// on the document element.
			while(current != null) {
				String url = getNamespacedAttribute(current, NamespaceURIs.domInfoNamespace,
						"url", null);
				if (url != null)
					return url;
				current = Domutil.parentElement(current);
			}
			log.warn(Res.formatMessage("util", "domutil.Domutil.SourceLocator.getDocUrl",
					"failed to retrieve url for element {0}", new Object[] { el.getTagName() }));
			return null;
		}

		/**
		 * Returns the nearest element that contains an <code>url</code>
		 * and is el itself or an ancestor of el.
		 */
		protected static Element findElementWithUrl(Element el) {
			Element current = el;
			while(current != null) {
				String url = getNamespacedAttribute(current, NamespaceURIs.domInfoNamespace,
						"url", null);
				if (url != null)
					return current;
				current = Domutil.parentElement(current);
			}
			return null;
		}
		
		/**
		 * Appends a description of the document tree path, made of the
		 * tag names of the element and its ancestors, to the parameter buffer.
		 */
		protected static void appendPath(StringBuffer buf, org.w3c.dom.Node currNode) {
			// Recursion ends at the Document node, which is not an Element, so the output starts
			// with the document element, e.g. "/root/a/b". Only tag names are written, so siblings
			// with the same name give the same path.
			if (currNode != null && currNode instanceof Element) {
				org.w3c.dom.Node parent = currNode.getParentNode();
				appendPath(buf, parent);
				buf.append("/" + ((Element) currNode).getTagName());
			}
		}
		/**
		 * Retrieves a document from URL <code>url</code>. Assigns source 
		 * location paths to elements in the document.
		 * @param url The document URL, resolved against <code>systemId</code> if relative.
		 * @param systemId The document system id. May be <code>null</code>.
		 * @return The document node.
		 * @throws AttributeException If the document could not be retrieved.
		 */
		public static Document loadDocument(String url, String systemId)
			throws AttributeException {
			URL docUrl = createAbsoluteURL(url, systemId);
	
				/* Load document and assign location paths. */
			DocumentBuilderFactory dbf = null;
			try {
				dbf = DocumentBuilderFactory.newInstance();
			} catch (javax.xml.parsers.FactoryConfigurationError fcex) {
				throw new AttributeException(
						url,
						"",
						Res.getCodedMessageWithArgs(
								34511, "util",
								"domutil.Domutil.SourceLocator.loadDocumentAndSetLocationInformation",
								"Cannot load document {0}. Have \"FactoryConfigurationError\" (cause={1})",
								new Object[] { url, fcex.getMessage() }));
			}
			dbf.setNamespaceAware(true);
			dbf.setXIncludeAware(false);
			DocumentBuilder db = null;
			try {
				// These features stop the parser from fetching external entities and external
				// DTDs. A parser that does not recognise a feature throws
				// ParserConfigurationException, which is reported as an AttributeException below.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				db = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException pcex) {
				throw new AttributeException(
						url,
						"",
						Res.getCodedMessageWithArgs(
								34512, "util",
								"domutil.Domutil.SourceLocator.loadDocumentAndSetLocationInformation",
								"Cannot load document {0}. Have \"ParserConfigurationError\" (cause={1})",
								new Object[] { url, pcex.getMessage() }),pcex);
			}
			
			Document doc = null;
			InputStream inputStream = openStream(docUrl);
			try {
				// systemId, not docUrl, is given to the parser as the base for relative references
				// inside the document.
				if (systemId != null) {
					doc = db.parse(inputStream, systemId);
				} else {
					doc = db.parse(inputStream);
				}
			} catch (org.xml.sax.SAXParseException spe) {
				throw new AttributeException(
						url,
						"",
						Res.getCodedMessageWithArgs(
								34513, "util",
								"domutil.Domutil.SourceLocator.loadDocumentAndSetLocationInformation",
								"Cannot load document {0}. Have \"SAXParseException\" (cause={1}) at line {2}",
								new Object[] { url, spe.getMessage(), new Integer(spe.getLineNumber()) }),spe);
			} catch (SAXException se) {
				throw new AttributeException(
						url,
						"",
						Res.getCodedMessageWithArgs(
								34514, "util",
								"domutil.Domutil.SourceLocator.loadDocumentAndSetLocationInformation",
								"Cannot load document {0}. Have \"SAXException\" (type={1}, cause={2})",
								new Object[] { url, se.getClass().getName(), se.getMessage() }),se);
			} catch (IOException ioex) {
				throw new AttributeException(
						url,
						"",
						Res.getCodedMessageWithArgs(
								34515, "util",
								"domutil.Domutil.SourceLocator.loadDocumentAndSetLocationInformation",
								"Cannot load document {0}. Have \"IOException\" (cause={1})",
								new Object[] { url, ioex.getMessage() }),ioex);
			}
			// The document URL is stored on the document element in the domInfo namespace, where
			// getDocumentUrl and findElementWithUrl look for it.
			Element parent = doc.getDocumentElement();
			if (parent != null) {
				parent.setAttributeNS(NamespaceURIs.domInfoNamespace,
					"url", docUrl.toString());
			}
			// Every element receives a "location" path that SourceLocator can later map to a line
			// and column in the file at the stored URL.
			SourceLocator.markLocations(parent, "location");
			return doc;		
		}
		
		/**
		 * Gets the input stream for a URL.
		 * @param url The URL to open.
		 * @return The stream found behind the URL.
		 * @throws AttributeException If the URL could not be retrieved
		 * for some reason.
		 */
		protected static InputStream openStream(URL url) throws AttributeException {
			try {
				return url.openStream();
			} catch (IOException ioex) {
				throw new AttributeException(
					"Domutil",
					"",
					Res.getCodedMessageWithArgs(
						34516, "util",
						"domutil.Domutil.SourceLocator.getInputStream",
						"Encountered \"IOException\" trying obtain input stream for URL \"{0}\" (cause={1})",
						new Object[] { url.toString(), ioex.getMessage() }),ioex);
			}		
		} // openStream
	} // SourceLocator

	// Output utilities
	/**
	 * Renders a human-readable version of the document. Unlike other functions
	 * in this utility collection, this is a rather silly method used just for
	 * diagnostics purposes. The result is not necessarily canonical, because
	 * there is no way to be sure about escaping rules.
	 */
	public static void writeDocument(Document doc, OutputStream output) {
		writeDocument(doc, output, true);
	}

	/**
	 * Renders a human-readable version of the document. Unlike other functions
	 * in this utility collection, this is a rather silly method used just for
	 * diagnostics purposes. The result is not necessarily canonical, because
	 * there is no way to be sure about escaping rules. There is no whitespace
	 * if <code>insertWhitespace</code> is not <code>true</code>.
	 */
	public static void writeDocument(Document doc, OutputStream stream, boolean insertWhitespace) {
		PrintStream output = new PrintStream(stream);
		output.println("<?xml version=\"1.0\"?>");
		// Only the document element and its subtree are written. Comments or processing
		// instructions outside it are not.
		writeElement(output, doc.getDocumentElement(), 0, insertWhitespace);
		output.flush();
		// Closing the PrintStream also closes the caller's stream.
		output.close();
	}

	protected static void writeElement(PrintStream output, Element thisNode, int depth, boolean insertWhitespace) {
		if (insertWhitespace) {
			for (int i = 0; i < depth; i++) {
				output.print("  ");
			}
		}
		output.print("<" + thisNode.getTagName());
		NamedNodeMap nnm = thisNode.getAttributes();
		for (int i = 0; i < nnm.getLength(); i++) {
			// getNodeName keeps any prefix, so prefixed attributes and namespace declarations are
			// written as they appear.
			String attrName = nnm.item(i).getNodeName();
			// Attributes named "ID" are left out, which hides the values written by assignIds.
			if (!attrName.equals("ID")) { 
				output.print(" " + attrName + "=\"");
				writeText(output, nnm.item(i).getNodeValue());
				output.print("\"");
			}
		}
		if (insertWhitespace) {
			// hasChildNodes is also true for text-only content, so such elements get an explicit
			// end tag.
			if (!thisNode.hasChildNodes()) {
				output.println("/>");
			} else {
				output.println(">");
			}
		} else {
			if (!thisNode.hasChildNodes()) {
				output.print("/>");
			} else {
				output.print(">");
			}
		}
		Node child = thisNode.getFirstChild();
		while (child != null) {
			if (child instanceof Element) {
				writeElement(output, (Element) child, depth + 1, insertWhitespace);
			} else if (child instanceof CDATASection) {
				// CDATA and comment data are written without escaping.
				output.print("<![CDATA[" + ((CDATASection) child).getData() + "]]>");
			} else if (child instanceof Comment) {
				output.print("<!--" + ((Comment) child).getData() + "-->");
			} else if (child instanceof Text) {
				writeText(output, ((Text) child).getWholeText());
			} else if (child instanceof ProcessingInstruction) {
				output.print("<?" + ((ProcessingInstruction) child).getTarget() + " " + ((ProcessingInstruction) child).getData() + "?>");
			}
			child = child.getNextSibling();
		}
		if (thisNode.hasChildNodes()) {
			if (insertWhitespace) {
				for (int i = 0; i < depth; i++) {
					output.print("  ");
				}
				output.println("</" + thisNode.getTagName() + ">");
			} else {
				output.print("</" + thisNode.getTagName() + ">");
			}
		}
	}

	protected static void writeText(PrintStream output, String charData) {
		writeEscapedText(output, charData.toCharArray(), 0, charData.length());
	}

	protected static void writeEscapedText(PrintStream output, char[] charData, int start, int length) {
		// xpos marks the start of the pending run of characters that need no escaping. The run is
		// flushed before each entity is written. Example: "a<b" is written as "a", "&lt;", "b".
		int xpos = start;
		int end = start + length;
		for (int i = start; i < end; i++) {
			switch (charData[i]) {
			case '<':
				if (i > xpos) {
					writeRawChars(output, charData, xpos, i - xpos);
				}
				xpos = i + 1;
				output.print("&lt;");
				break;
			case '>':
				if (i > xpos) {
					writeRawChars(output, charData, xpos, i - xpos);
				}
				xpos = i + 1;
				output.print("&gt;");
				break;
			case '"':
				if (i > xpos) {
					writeRawChars(output, charData, xpos, i - xpos);
				}
				xpos = i + 1;
				output.print("&quot;");
				break;
			case '&':
				if (i > xpos) {
					writeRawChars(output, charData, xpos, i - xpos);
				}
				xpos = i + 1;
				output.print("&amp;");
				break;
			// These stay in the pending run and are written with it.
			case '\r':
			case '\n':
			case '\t':
				// These whitespace characters are written unescaped.
				break;
			default:
				// Control characters other than CR, LF and TAB, and every char above 0x7f, become
				// decimal character references. For example 'é' (0xE9) becomes "&#233;". 0x7f
				// itself is written as is.
				if ((charData[i] < 0x20 || charData[i] > 0x7f)) {
					if (i > xpos) {
						writeRawChars(output, charData, xpos, i - xpos);
					}
					xpos = i + 1;
					output.print("&#");
					output.print(String.valueOf(((int) charData[i])));
					output.print(";");
				}
			}
		}
		// Flushes the run left after the last escaped character.
		if (xpos < end) {
			writeRawChars(output, charData, xpos, end - xpos);
		}
	}

	protected static void writeRawChars(PrintStream output, char[] charData, int start, int length) {
		for (int i = 0; i < length; i++) {
			output.print(charData[i + start]);
		}
	}

	/**
	 * An element iterator that visits the elements in a DOM
	 * tree in document order. The iteration can descend and 
	 * rise in an arbitrary order.
	 */
	public static class TagIterator {
		public static final String copyright = "(c) Copyright Example Corp.";
		/**
		 * Current position of the iterator.
		 */
		Element current;
		boolean descending;
		/**
		 * Initialize iterator with given start element.
		 * @param start The start element.
		 * @param descend If <code>true</code> , the iterator descends instead
		 * of trying to move to the (next) sibling.
		 */
		public TagIterator(Element start, boolean descend) {
			this.current = start;
			this.descending = descend;
		}
		/** Returns the current. */
		public Element getCurrent() {
			return current;
		}
		/** Returns the descending. */
		public boolean isDescending() {
			return descending;
		}
	
		/**
		 * Moves to the next element.
		 * @return <code>true</code>, if the iteration can go on.
		 * If an element has no children, it stays current once more
		 * while the iterator stops descending.
		 * If there are no further elements, <code>false</code> is returned.
		 */
		boolean moveNext() {
			// On the way down the iterator moves to the first child element. A leaf stays current
			// while the direction switches, so it is current for two steps in a row.
			if (descending) {
				Element child = Domutil.firstChildElement(current);
				if (child != null) {
					current = child;				
				} else {
					descending = false;
				}
				return true;
			} else {
				Element sibling = Domutil.nextSiblingElement(current);
				if (sibling != null) {
					current = sibling;
					descending = true;
					return true;
				} else {
					// With no next sibling the iterator rises to the parent, which becomes current
					// again. descending stays false, so the next step looks at the parent's next
					// sibling. The walk is not bounded by the start element and can climb to the
					// document element.
					Element parent = Domutil.parentElement(current);
					if (parent != null) {
						current = parent;
						return true;
					} else {
						// Search finished.
						return false;
					}
				}
			}				
		}
	
		/**
		 * Moves to the previous element.
		 * @return <code>true</code>, if the iteration can go on.
		 * If an element has no children, it stays current once more
		 * while the iterator starts descending.
		 * If there are no further elements, <code>false</code>
		 * is returned.
		 */
		boolean movePrevious() {
			// Mirror of moveNext: last child element, then previous sibling, then parent.
			if (!descending) {
				Element child = Domutil.lastChildElement(current);
				if (child != null) {
					current = child;
				} else {
					// Element current has no more children.
					// Start descending with (sibling) parent
					descending = true;
				}
				return true;
			} else {
				Element sibling = Domutil.previousSiblingElement(current);
				if (sibling != null) {
					current = sibling;
					descending = false;
					return true;
				} else {
					Element parent = Domutil.parentElement(current);
					if (parent != null) {
						current = parent;
						return true;
					} else {
						// Search finished.
						return false;
					}
				}
			}			
		}
	
	} // TagIterator

	/**
	 * An element searcher that searches for certain kinds of elements in
	 * a document tree.
	 */
	public static abstract class ElementSearcher {
		/**
		 * Decides whether a visited element is of interest.
		 */
		protected abstract boolean matches(Element candidate);
		
		/**
		 * Tree traversal iterator
		 */
		TagIterator iterator;
		/**
		 * Initialize the searcher with a start element.
		 * @param start The start element used in tree traversal.
		 * @param descend If <code>true</code>, the search starts with
		 * the first child element. Otherwise, the search descends
		 * from the parent and moves to a sibling. 
		 */
		public ElementSearcher(Element start, boolean descend) {
			iterator = new TagIterator(start, descend);
		}
		
		/**
		 * Indicates whether the search moves down the document tree or
		 * moves to a sibling depending on the current position of the iterator.
		 */
		public boolean isDescending() {
			return iterator.isDescending();
		}
	
		/** The element in the underlying tree data structure
		 * at which the iterator has currently stopped.
		 */
		public Element current() {
			return iterator.getCurrent();
		}
	
		/**
		 * Finds another element of interest in the document tree,
		 * visiting elements in tree order.
		 * @return The next element of interest, or <code>null</code>, if no such element exists.
		 */
		public Element nextMatch() {
			// The iterator steps before any test, so the start element is tested only when a step
			// leaves it current. nextMatch and previousMatch share one iterator, so each continues
			// from where the other stopped.
			while (iterator.moveNext()) {
				if (matches(iterator.getCurrent())) {
					return iterator.getCurrent(); 
				}	
			}
			return null;	
		}
		/**
		 * Finds another element of interest in the document tree,
		 * visiting elements in reverse tree order.
		 * @return The next element of interest, or <code>null</code>, if no such element exists.
		 */
		public Element previousMatch() {
			while (iterator.movePrevious()) {
				if (matches(iterator.getCurrent())) {
					return iterator.getCurrent(); 
				}	
			}
			return null;	
		}
	}
	

}
