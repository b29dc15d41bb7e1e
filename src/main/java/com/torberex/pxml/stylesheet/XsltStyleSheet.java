package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;

import java.io.IOException;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
The {@code XsltStyleSheet} passes the content events of the stylesheet document to 
a SAX transformer configured with the XSLT from the "{@code styleURL}" attribute.
The output of the transformer then becomes the input of this object's successor
in the stylesheet chain.
*/
public class XsltStyleSheet extends StyleSheet {
	/**
	This is the copyright string for this class.
	*/
	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";

	static Logger LOGGER = Logger.getLogger(XsltStyleSheet.class);

    /**
     * The <pxml/> attributes stored by init. loadStyleSheet reads them, so init must run first.
     */
    Attributes attributes;
	/**
	 * Null until initStyle succeeds. Every event method checks it and drops events while it is
	 * null.
	 */
	TransformerHandler transformerHandler = null;
	
	/**
    Constructor.
    @param parent The {@code StyleSheet} passed on to the superclass constructor.
	*/
	public XsltStyleSheet( StyleSheet parent ) {
		super(parent);
	}
	
	/**
	Prepares the XSLT style sheet object by storing the attributes of the
	{@code <pxml/>} element. This should be called immediately after the constructor,
	and before any content events are handled.
	@param attributes The attributes from the {@code <pxml/>} element.
	*/
	@Override
	public void init( Attributes attributes ) {
	    // Only the reference is kept. The values are read later, in loadStyleSheet.
	    this.attributes = attributes;
	}
	
	@Override
	public void loadStyleSheet(String location) throws AttributeException{
	    super.loadStyleSheet(location);
        // "styleURL" is required. If it is missing, this throws before any XSLT is loaded.
        String styleUrl = AttributeHelper.getStringAttribute( attributes, "styleURL", null );
        AttributeHelper.throwRequiredAttributeIfMissing( getClass().getName(), "styleURL", styleUrl );
        initStyle( styleUrl );
        // Must follow initStyle, because parameters are set on the transformer handler that
        // initStyle creates.
        initParameters( attributes );
	}
	
	/**
	 * Compiles the XSLT at ssloc through SAX and builds a transformer handler whose output feeds
	 * the next style sheet. It then opens the output document. Every failure is wrapped in an
	 * AttributeException naming "styleURL".
	 */
	protected void initStyle( String ssloc ) throws AttributeException {
		boolean debug = false;
		TransformerFactory tx = TransformerFactory.newInstance();
		// Compile style sheet
		if (tx.getFeature(SAXSource.FEATURE) && tx.getFeature(SAXResult.FEATURE)) {
			SAXTransformerFactory stx = (SAXTransformerFactory) tx;

			// Compile stylesheet
			TemplatesHandler th0 = null;
			try {
				th0 = stx.newTemplatesHandler();
			} catch (TransformerConfigurationException e) {
				// couldn't create handler
				throw new AttributeException( getClass().getName(), "styleURL",
				            Res.getCodedMessageWithArgs(33146, "stylesheet", "XsltStyleSheet.initStyle",
				                    "Encountered \"TransformerConfiguationException\" trying to initialize for loading " +
				                    "XSLT style from URL \"{0}\" (cause={1})",
				                    new Object[] {ssloc,e.getMessage()}),e);
			}
			// The system id lets relative URIs inside the XSLT resolve against the style URL.
			th0.setSystemId(ssloc);

			// Set up a SAX parser to read input and to drive the transform
			XMLReader xp = null;
			try {
				xp = XMLReaderFactory.createXMLReader();
				// External entities and external DTDs are not loaded while the XSLT is read. If a
				// feature is not recognized, that SAXException is wrapped below.
				xp.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xp.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xp.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException e) {
				throw new AttributeException( getClass().getName(), "styleURL",
				            Res.getCodedMessageWithArgs(33147, "stylesheet", "XsltStyleSheet.initStyle",
				                    "Encountered \"SAXException\" trying to initialize for loading " +
				                    "XSLT style from URL \"{0}\" (cause={1})",
				                    new Object[] {ssloc,e.getMessage()}),e);
			}
			// The parser feeds the templates handler, so parsing the URL is what compiles the
			// style sheet.
			xp.setContentHandler(th0);

			// Read in the style sheet
			try {
				xp.parse(ssloc);
			} catch (IOException e) {
				throw new AttributeException( getClass().getName(), "styleURL",
				            Res.getCodedMessageWithArgs(33148, "stylesheet", "XsltStyleSheet.initStyle",
				                    "Encountered \"IOException\" trying to load " +
				                    "XSLT style from URL \"{0}\" (cause={1})",
				                    new Object[] {ssloc,e.getMessage()}),e);
			} catch (SAXException e) {
				throw new AttributeException( getClass().getName(), "styleURL",
				            Res.getCodedMessageWithArgs(33149, "stylesheet", "XsltStyleSheet.initStyle",
				                    "Encountered \"IOException\" trying to load " +
				                    "XSLT style from URL \"{0}\" (cause={1})",
				                    new Object[] {ssloc,e.getMessage()}),e);
			}
			// Only valid after the parse above has completed without error.
			Templates ss = th0.getTemplates();

			// Set up the transform handler
			TransformerHandler th = null;
			try {
				th = stx.newTransformerHandler(ss);
			} catch (TransformerConfigurationException e) {
				throw new AttributeException( getClass().getName(), "styleURL",
				            Res.getCodedMessageWithArgs(33150, "stylesheet", "XsltStyleSheet.initStyle",
				                    "Encountered \"TransformerConfigurationException\" trying to load " +
				                    "XSLT style from URL \"{0}\" (cause={1})",
				                    new Object[] {ssloc,e.getMessage()}),e);
			}
			// Hook up the transform handler for the parse, when debugging is on,
			// we hook the input to the transform handler to a piece of our code
			// that perform certain actions when an event is passed on
			transformerHandler = th;
			if (debug) {
				xp.setContentHandler(new DebugContentHandler(th));
				try {
					xp.setProperty("http://xml.org/sax/properties/lexical-handler", th);
				} catch (SAXNotRecognizedException e) {
					throw new AttributeException( getClass().getName(), "styleURL",
					            Res.getCodedMessageWithArgs(33151, "stylesheet", "XsltStyleSheet.initStyle",
					                    "Encountered \"SAXNotRecognizedException\" trying to load " +
					                    "XSLT style from URL \"{0}\" (cause={1})",
					                    new Object[] {ssloc,e.getMessage()}),e);
				} catch (SAXNotSupportedException e) {
					throw new AttributeException( getClass().getName(), "styleURL",
					            Res.getCodedMessageWithArgs(33152, "stylesheet", "XsltStyleSheet.initStyle",
					                    "Encountered \"SAXNotSupportedException\" trying to load " +
					                    "XSLT style from URL \"{0}\" (cause={1})",
					                    new Object[] {ssloc,e.getMessage()}),e);
				}
			}
			// The transformer's output becomes SAX input for the next style sheet in the chain.
			th.setResult(new SAXResult(getNext()));

			// Perform the transform
			if (!debug) {
				// The output document opens here. Its elements arrive later through
				// startElementEvent and endElementEvent, and endDocument closes it.
				th.setDocumentLocator(getLocator());
				try {
					th.startDocument();
				} catch (SAXException e) {
					throw new AttributeException( getClass().getName(), "styleURL",
					            Res.getCodedMessageWithArgs(33153, "stylesheet", "XsltStyleSheet.initStyle",
					                    "Encountered \"SAXException\" on issuing \"startDocument\" " +
					                    "using XSLT style from URL \"{0}\" (cause={1})",
					                    new Object[] {ssloc,e.getMessage()}),e);
				}
			} else {
				try {
					xp.parse("invoiceTabular6.rep");
				} catch (IOException e) {
					throw new AttributeException(ssloc, "", e);
				} catch (SAXException e) {
					throw new AttributeException(ssloc, "", e);
				}
				transformerHandler = null;
			}
		} else {
			throw new AttributeException(getClass().getName(),
					"", Res.getCodedMessage(33145, "stylesheet", "XsltStyleSheet.initStyle", "The TransformerFactory does not support SAX input and SAX output"));
		}
	}

	/**
	Prepare the stylesheet with parameters given by the attributes of the
	{@code <pxml/>} element introducing the stylesheet document.
	@param attributes The attributes of the {@code pxml/} element in the stylesheet.
	*/
	protected void initParameters(Attributes attributes){
		// Every <pxml/> attribute, styleURL included, becomes an XSLT string parameter named by
		// its local name. A null handler only logs a warning.
		if(transformerHandler!=null){
			Transformer transformer = transformerHandler.getTransformer();
			//set all attributes as parameters of the xslt
			for(int i=0; i<attributes.getLength(); i++){
				String name = attributes.getLocalName(i);
				String value = attributes.getValue(i);
				transformer.setParameter(name, value);
			}
		}
		else{
			LOGGER.warn(Res.formatMessage("stylesheet", "XsltStyleSheet.initParameters",
					"handler is null in initParameters() in {0}.", new Object[]{getClass().getName()}));
		}
	}

	/**
	Catches event corresponding to plain text in the XSLT, and passes them onto
	the SAX transformer.
	@param ch Array of characters.
	@param start Start index of the text to extract within the array {@code ch}.
	@param length Length of text (after the start index) to extract from {@code ch}.
	@throws SAXException implements the {@code DefaultHandler} interface. */
	@Override
	public void characters( char ch[], int start, int length ) throws SAXException {
		// Text arriving while no handler exists is dropped.
		if(transformerHandler!=null){
			transformerHandler.characters(ch, start, length);
		}
	}

	@Override
	public void endDocument() {
		try {
			if(transformerHandler!=null){
				transformerHandler.endDocument();
			}
		} catch (Throwable thrown) {
			// The transformer's checked SAXException propagates unchanged, though this method
			// declares none.
			throw sneakyThrow(thrown);
		}
	}

    /**
    This allows us to process and pass on the pxml tags start-element events.
    The namespace information is maintained.
*/
    @Override
    public void startElementEvent( String namespaceURI, String localName, String qName, 
                Attributes attributes ) {
		try {
			if(transformerHandler!=null){
				transformerHandler.startElement(namespaceURI, localName, qName, attributes);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
    }

    /**
    This allows us to process and pass on the pxml tags end-element events.
    The namespace information is maintained.
*/
    @Override
    public void endElementEvent( String namespaceURI, String localName, String qName ) {
		try {
			if(transformerHandler!=null){
				transformerHandler.endElement(namespaceURI, localName, qName);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
    }

	// rethrows checked exceptions from the transformer without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	// inner class that serves as a filter sitting between two content handlers.
	// It allows us to log all activity for debugging purposes.
	class DebugContentHandler implements ContentHandler {
		/**
		This is the copyright string for this class.
		*/
		public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";

		ContentHandler delegate;

		/**
		 * Each callback prints to System.err and then forwards its arguments unchanged to the
		 * delegate.
		 */
		public DebugContentHandler(ContentHandler delegate) {
			this.delegate = delegate;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			System.err.println("DEBUG DebugContentHandler::characters(\"" + new String(ch, start, length) + "\")");
			delegate.characters(ch, start, length);
		}

		@Override
		public void endDocument() throws SAXException {
			System.err.println("DEBUG DebugContentHandler::endDocument()");
			delegate.endDocument();
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName)
				throws SAXException {
			System.err.println("DEBUG DebugContentHandler::endElement("+namespaceURI+","+localName+","+qName+")");
			delegate.endElement(namespaceURI, localName, qName);
		}

		@Override
		public void endPrefixMapping(String prefix) throws SAXException {
			System.err.println("DEBUG DebugContentHandler::endPrefixMapping("+prefix+")");
			delegate.endPrefixMapping(prefix);
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length)
				throws SAXException {
			System.err.println("DEBUG DebugContentHandler::ignorableWhitespace(\"" + new String(ch, start, length) + "\")");
			delegate.ignorableWhitespace(ch, start, length);
		}

		@Override
		public void processingInstruction(String target, String data)
				throws SAXException {
			System.err.println("DEBUG DebugContentHandler::processingInstruction("+target+",\""+data+"\")");
			delegate.processingInstruction(target, data);
		}

		@Override
		public void setDocumentLocator(Locator locator) {
			System.err.println("DEBUG DebugContentHandler::setDocumentLocator("+locator+")");
			delegate.setDocumentLocator(locator);
		}

		@Override
		public void skippedEntity(String name) throws SAXException {
			System.err.println("DEBUG DebugContentHandler::skippedEntity("+name+")");
			delegate.skippedEntity(name);
		}

		@Override
		public void startDocument() throws SAXException {
			System.err.println("DEBUG DebugContentHandler::startDocument()");
			delegate.startDocument();
		}

		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
			System.err.println("DEBUG DebugContentHandler::startElement("+namespaceURI+","+localName+","+qName+")");
			delegate.startElement(namespaceURI, localName, qName, atts);
		}

		@Override
		public void startPrefixMapping(String prefix, String namespaceURI)
				throws SAXException {
			System.err.println("DEBUG DebugContentHandler::startPrefixMapping("+prefix+","+namespaceURI+")");
			delegate.startPrefixMapping(prefix, namespaceURI);
		}

	}
}
