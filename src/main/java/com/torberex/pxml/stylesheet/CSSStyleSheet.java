package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.DocumentStructureException;
import com.torberex.pxml.stylesheet.css2parser.ASTdeclaration;
import com.torberex.pxml.stylesheet.css2parser.ASTdeclarations;
import com.torberex.pxml.stylesheet.css2parser.ASTexpr;
import com.torberex.pxml.stylesheet.css2parser.ASTprio;
import com.torberex.pxml.stylesheet.css2parser.ASTproperty;
import com.torberex.pxml.stylesheet.css2parser.CssParser;
import com.torberex.pxml.stylesheet.css2parser.ParseException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 *
 * Applies CSS styles to the attributes of elements.
 * 
 * The text content of style elements with type="text/css" is compiled into a stylesheet
 * which is used to modify attributes before invoking the next stylesheet in the chain.
 * Nested style elements are rejected.
 * 
 * Characters beyond 255 in the content of a style element are converted to CSS escapes
 * before the content is parsed.
 * 
 * If this stylesheet encounters a style attribute, the attribute's value will be interpreted
 * as a block of CSS declarations which are applied directly to the element's attributes.
 *
 */

public class CSSStyleSheet extends StyleSheet {
	
	public final static String copyright = "(c) Copyright Example Corp.";
	
	StringBuffer pendingStyle = null;
	CssStylesheetReader parser = null;
	ElementStack styleStack = new ElementStack();
	boolean inStyleElement;
	static final String styleElementName = "style".intern(); 
	
	public CSSStyleSheet(StyleSheet next) {
		super(next);
	}

	public void startElementEvent(String namespaceURI, String localName, String qName,
			Attributes attributes) {
		try {
			if(getNext() == null) return;

			// Only a style element whose type is exactly "text/css" starts collecting CSS. Any
			// other style element passes through as an ordinary element.
			if( localName.equals(styleElementName) && "text/css".equals(AttributeHelper.getStringAttribute(attributes, "type", null))) {
				if(inStyleElement)  
					throw new DocumentStructureException(
						Res.getCodedMessageWithArgs(
							33000, 
							"stylesheet", 
							"CSSStyleSheet.startElementEvent", 
							"{0}: not prepared to handle nested style declarations",
							new Object[]{getClass().getName()}
						)
					);
				inStyleElement = true;
				pendingStyle = new StringBuffer();
			}

			// The style element and everything inside it is swallowed. Nothing reaches the next
			// stylesheet, and styleStack is not pushed, so endElementEvent must not pop for it.
			if (inStyleElement) return;

			styleStack.startElement(localName, attributes);
			Attributes filteredAttributes = attributes; 
			
			// Rules from the compiled style element are applied first. The style attribute is then
			// applied on top, so its declarations win for the same attribute name.
			if(parser != null) 
				filteredAttributes = parser.getStylesheet().filter(styleStack, attributes);

			//
			// this is how we deal with a "style" attribute in this case
			//
			String localStyle = AttributeHelper.getStringAttribute(attributes, "style", null);
			if(localStyle != null)
				filteredAttributes = applyLocalStyle(filteredAttributes, localStyle);

			super.startElementEvent(namespaceURI, localName, qName, filteredAttributes);
		} catch(Throwable t) {
			// Checked exceptions leave this method unchanged even though it declares none.
			throw sneakyThrow(t);
		}
	}

	public void endElementEvent(String namespaceURI, String localName, String qName) {
		if(getNext() == null) return;
		
		// End events inside the style element are dropped. Only a style end closes collection and
		// compiles the buffered text.
		if(inStyleElement) {
			if(localName.equals(styleElementName)) {
				inStyleElement = false;
				parseStyle();
			}
			return;
		}
		
		if(parser != null)
			parser.getStylesheet().reset();
		
		styleStack.pop();
		super.endElementEvent(namespaceURI, localName, qName);
	}
	
	/**
	 * Each declaration "name: value" becomes an attribute with the property name and the
	 * expression text. A later declaration overwrites an earlier one. An AttributesImpl argument
	 * is modified in place rather than copied. A parse error raises AttributeException.
	 */
	protected Attributes applyLocalStyle(Attributes attributes, String localStyle) throws AttributeException {
		
		//
		// make sure we have a AttributesImpl to use
		AttributesImpl attributesImpl = attributes instanceof AttributesImpl ? 
			(AttributesImpl) attributes 
			: new AttributesImpl(attributes);
		
			CssParser styleParser = new CssParser(new java.io.StringReader(localStyle));
			ASTdeclarations decls = null;
			try {
				decls = styleParser.parseDeclarations();
			} catch (ParseException e) {
				throw new AttributeException(
						getClass().getName(), 
						"style", 
						Res.getCodedMessageWithArgs(
								33001, 
								"stylesheet", 
								"CSSStyleSheet.applyLocalStyle", 
								"Failed to parse style attribute \"{0}\". Parse error={1}",
								new Object[]{localStyle, e.getMessage()}
						),
						e
					);
			}
			
			for(int di=0; di < decls.getChildCount(); di++) {
			    ASTdeclaration decl = (ASTdeclaration) decls.getChild(di);
			    // A declaration's children come as property, expression, and an optional prio. The
			    // prio is skipped and ignored, so the index advances two or three per pair.
			    for(int cidx = 0; cidx < decl.getChildCount(); ) {
			    	ASTproperty prop = (ASTproperty) decl.getChild(cidx++);
			    	ASTexpr value = (ASTexpr) decl.getChild(cidx++);
			    	AttributeHelper.setAttribute(
			    		attributesImpl,
			    		CssStylesheetReader.getIdValue(prop),
			    		CssStylesheetReader.getExprText(value)
			    	);
			    	if(cidx < decl.getChildCount() && decl.getChild(cidx) instanceof ASTprio)
			    		cidx++;
			    }
			}
			
		return attributesImpl;
	}
	
	protected void parseStyle() {
		try {
			int byteSequenceLength = pendingStyle.length();
			// Empty style content returns early and leaves the previously compiled stylesheet in
			// effect.
			if(byteSequenceLength == 0) return;
			byte[] byteSequence = new byte[byteSequenceLength];

			//
			// Here we simply scan the style content. All code points beyond 255 
			// are written as CSS escapes, every other character is copied
			// as a single byte.
			//
			int byteSequenceIndex = 0;
			for(int styleIndex=0; styleIndex < byteSequenceLength; styleIndex++) {
				char c = pendingStyle.charAt(styleIndex); 
				// A char above 0xff becomes a CSS hex escape. For example, U+20AC is written as
				// the six bytes "\20ac ". The trailing space ends the escape so a following hex
				// digit is not read as part of it.
				if(c > 0xff) {
					//
					// escape the character as a UNICODE code point
					// conforming to the CSS specification
					String hexCode = "\\" + Integer.toHexString(c) + " ";
					//
					// make sure there's enough room for escaping our character
					// w/o requiring a bounds check during escaping
					//
					while((byteSequenceIndex+hexCode.length() >= byteSequence.length))
						byteSequence = growBuffer(byteSequence);
					for(int hex=0; hex < hexCode.length(); hex++)
						byteSequence[byteSequenceIndex++] = (byte) hexCode.charAt(hex);
				} else {
					//
					// deal with standard single byte characters.
					// if the byteSequence array bounds are exceeded, 
					// grow the buffer to twice it's size
					//
					if(byteSequenceIndex >= byteSequence.length) 
						byteSequence = growBuffer(byteSequence);

					// Chars up to 0xff are stored as a single byte with the same value.
					byteSequence[byteSequenceIndex++] = (byte)c;
				}
			}

			try {
				// A new style element replaces the rules of any earlier one.
				parser = new CssStylesheetReader(new ByteArrayInputStream(byteSequence, 0, byteSequenceIndex), null);
			} catch(Exception e) {
				throw new DocumentStructureException(
						Res.getCodedMessageWithArgs(
								33002, 
								"stylesheet", 
								"CSSStyleSheet.parseStyle",
								"Error parsing CSS stylesheet: {0}",
								new Object[]{e.getMessage()}
						)
				);
			}
			
			styleStack.setPattern(parser);
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Enlarges byteSequence size to twice it's original size.
	 */
	protected byte[] growBuffer(byte[] byteSequence) {
	    // Doubling keeps all bytes written so far at the same indices.
	    byte[] newBuffer = new byte[2 * byteSequence.length];
	    for(int i=0; i < byteSequence.length; i++) {
	        newBuffer[i] = byteSequence[i];
	    }
	    return newBuffer;
	}
	
	public void characters(String s) {
		if(inStyleElement) {
			// Text inside a style element is buffered for parseStyle and not forwarded.
			pendingStyle.append(s);
		} else super.characters(s);
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast rethrows the original Throwable as is. The RuntimeException return
		// type only lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}

	class StyleTextStream extends InputStream {
		public final static String copyright = "(c) Copyright Example Corp.";
		String source;
		int position;
		
		public StyleTextStream(String source) {
			this.source = source;
		}
		
		@Override
		public int read() {
			// Returns each char's UTF-16 value rather than an encoded byte, and -1 once the string
			// is consumed.
			return (position < source.length() ? source.charAt(position++) : -1);
		}
	}
}
