/*
 * Chains SAX content handlers into a pipe. Each sheet holds links to its previous and next sheet,
 * and the default handlers forward every event to the next sheet, so a subclass overrides the
 * *Event hooks to transform or consume events. A sheet with no successor treats an incoming
 * processing instruction as a request to load a sheet class by name, append it after itself, start
 * it and initialize it from the instruction's pseudo-attributes. Locator, instantiator and pipe
 * are fetched lazily from the previous sheet and cached, so only the head needs them set.
 * startElement counts elements and tracks depth and path before calling startElementEvent.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.LStr;
import com.torberex.pxml.util.Util;
import com.torberex.pxml.util.dvm.MyNumConv;
import com.torberex.pxml.util.expressionparser.DimensionResolver;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import lombok.SneakyThrows;

import org.apache.log4j.MDC;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class StyleSheet implements ContentHandler {
  public static final String legalCopyright = "(c) Copyright Example Vendor Inc.";

  /**
   * Filled by setDocumentLocator, or copied from the previous sheet the first time getLocator
   * runs.
   */
  private Locator locator = null;

  private StyleSheetInstantiator instantiator = null;
  private StyleSheetPipe         pipe         = null;

  /**
   * Doubly linked chain; the constructor and setPrevious set both directions, so a sheet's next
   * always points back to it through previous.
   */
  private StyleSheet   next     = null;
  private StyleSheet   previous = null;

  /**
   * One segment per open element: pushed in startElement and popped in endElement.
   */
  protected DocPath    path = new DocPath();

  /**
   * Current nesting depth: raised before startElementEvent and lowered after endElementEvent, so
   * it counts the current element inside both hooks.
   */
  public int           elementLevel = 0;

  /**
   * Total elements started; its zero value is what triggers startContent on the first element.
   */
  int                  elementCount = 0;

  /**
   * Appends this sheet after aPrevious; setNext overwrites any successor aPrevious already had.
   */
  public StyleSheet(StyleSheet aPrevious) {
    previous = aPrevious;

    if (previous != null)
      previous.setNext(this);
  }

  /**
   * Clears the old predecessor's next link before linking to the new one; passing null turns this
   * sheet into a head.
   */
  protected void setPrevious(StyleSheet aPrevious) {
    if (previous != null)
      previous.setNext(null);

    previous = aPrevious;

    if (previous != null)
      previous.setNext(this);
  }

  protected void setNext(StyleSheet aNext) {
    next = aNext;
  }

  public StyleSheet getNext() {
    return next;
  }

  protected StyleSheet getPrevious() {
    return previous;
  }

  @Override
  public void startDocument() {
  }

  /**
   * startDocument does not forward, because loadStyleSheet calls startDocument on each newly
   * appended sheet itself, but the end of the document is passed down the whole chain.
   */
  @Override
  public void endDocument() {
    if (getNext() != null) {
      getNext().endDocument();
    }
  }

  @Override
  public void setDocumentLocator(Locator l) {
    locator = l;
  }

  /**
   * The first call with no locator of its own copies the predecessor's and caches it, so later
   * changes up the chain are not seen here.
   */
  public Locator getLocator() {
    if (locator == null) {
      if (getPrevious() != null) {
        locator = getPrevious().getLocator();
      }
    }

    return locator;
  }

  public void setStyleSheetInstantiator(StyleSheetInstantiator anInstantiator) {
    instantiator = anInstantiator;
  }

  /**
   * Same lazy lookup and caching as getLocator: an unset instantiator is copied from the
   * predecessor chain; null when no earlier sheet has one.
   */
  public StyleSheetInstantiator getStyleSheetInstantiator() {
    if (instantiator != null) {
      return instantiator;
    }

    if (getPrevious() != null) {
      instantiator = getPrevious().getStyleSheetInstantiator();
    }

    return instantiator;
  }

  public void setStyleSheetPipe(StyleSheetPipe aPipe) {
    pipe = aPipe;
  }

  /**
   * StyleSheetPipe's constructor sets this on the head sheet, and every later sheet copies it from
   * there on first use.
   */
  public StyleSheetPipe getStyleSheetPipe() {
    if (pipe != null) {
      return pipe;
    }

    if (getPrevious() != null) {
      pipe = getPrevious().getStyleSheetPipe();
    }

    return pipe;
  }

  /**
   * Needs a pipe reachable up the chain; otherwise getStyleSheetPipe returns null and this call
   * throws NullPointerException.
   */
  public DimensionResolver getDimensionResolver () {
    return getStyleSheetPipe().getDimensionResolver();
  }

  public StyleSheet getPipeHead() {
    if (getPrevious() == null)
      return this;
    else
      return getPrevious().getPipeHead();
  }

  /**
   * Called once, just before the first element is handled; subclasses hook in through
   * startContentEvent.
   */
  public void startContent() {
    startContentEvent();
  }

  public void startContentEvent() {
  };

  @Override
  public void startElement(String uri, String name, String qName, Attributes attributes) {
    // Post-increment: the first element sees 0 (then the count becomes 1), so startContent runs
    // exactly once per sheet.
    if (elementCount++ == 0) {
      startContent();
    }

    ++elementLevel;

    // The path is pushed before the hook so getCurrentPath inside startElementEvent already
    // includes this element.
    pushPath(name, attributes);

    startElementEvent(uri, name, qName, attributes);
  }

  public void startElementEvent(String uri, String name, String qName, Attributes attributes) {
    if (getNext() != null) {
      getNext().startElement(uri, name, qName, attributes);
    }
  }

  @Override
  public void endElement(String uri, String name, String qName) {
    // The hook runs before the depth and path are reduced, so inside endElementEvent they still
    // describe the closing element.
    endElementEvent(uri, name, qName);
    --elementLevel;
    popPath();
  }

  public void endElementEvent(String uri, String name, String qName) {
    if (getNext() != null) {
      getNext().endElement(uri, name, qName);
    }
  }

  /**
   * Plain-string variant outside the SAX interface, forwarded like the char-array form.
   */
  public void characters(String aString) {
    if (getNext() != null) {
      getNext().characters(aString);
    }
  }

  /**
   * Only the tail loads a sheet; any other sheet forwards the instruction, so it travels to the
   * current tail. A first instruction naming A appends A after the head; a second naming B reaches
   * A, which has no next, and appends B after A, so the chain grows in instruction order.
   */
  @Override
  public void processingInstruction(String name, String data) throws AttributeException {
    if (getNext() == null) {
      loadAndInitStyleSheet(name, data);
    } else {
      forwardProcessingInstruction(name, data);
    }
  }

  /**
   * The name selects the class to append, and the data then initializes the newly appended sheet,
   * not this one.
   */
  public void loadAndInitStyleSheet(String name, String data) throws AttributeException {
    loadStyleSheet(name);

    if (getNext() != null) {
      getNext().init(data);
    }
  }

  /**
   * Parses the pseudo-attributes, puts the user name and style URL into the log4j MDC, stores the
   * system id and distributed settings on the shared pipe, builds translator and formatter, then
   * passes the attributes to the subclass hook. SneakyThrows lets the checked AttributeException
   * escape without being declared.
   */
  @SneakyThrows
  public void init(String data) {
    AttributesImpl piAttrs = getProcessingInstructionAttributes(data);
    String localization = null;

    String user = AttributeHelper.getStringAttribute(piAttrs, "distributedRequestingUserName", (String) null);

    if (user != null) {
      MDC.put("requestingUserName", user);
    }

    localization = AttributeHelper.getStringAttribute(piAttrs, "styleURL", (String) null);

    if (localization != null) {
      MDC.put("styleURL", localization);
    }

    localization = AttributeHelper.getStringAttribute(piAttrs, "systemId", (String) null);

    if (localization != null) {
      getStyleSheetPipe().setSystemId(localization);
    }

    // Stays null when localizationCharset is absent, and is passed on as null to the translator
    // factory.
    Charset charset = null;

    localization = AttributeHelper.getStringAttribute(piAttrs, "localizationCharset", (String) null);

    if (localization != null) {
      try {
        charset = Charset.forName(localization);
      } catch (IllegalCharsetNameException aException) {
        throw new AttributeException(getClass().getName(), "localizationCharset", 
                                     Res.getCodedMessageWithArgs(33155, "stylesheet",
                                                                 "StyleSheet.init", "Illegal character set name {0}",
                                                                 new Object[] { localization }));
      } catch (UnsupportedCharsetException aException) {
        throw new AttributeException(getClass().getName(), "localizationCharset", 
                                     Res.getCodedMessageWithArgs(33156, "stylesheet",
                                                                 "StyleSheet.init", "Unsupported character set name {0}",
                                                                 new Object[] { localization }));
      }
    }

    // These settings are stored before the translator and formatter are built, because those steps
    // read FGLDIR, FGLPROFILE, FGLRESOURCEPATH and DBFORMAT back through getSetting.
    localization = AttributeHelper.getStringAttribute(piAttrs, "distributedFGLDIR", (String) null);

    if (localization != null) {
      getStyleSheetPipe().setSetting("FGLDIR", localization);
    }

    localization = AttributeHelper.getStringAttribute(piAttrs, "distributedFGLPROFILE", (String) null);

    if (localization != null) {
      getStyleSheetPipe().setSetting("FGLPROFILE", localization);
    }

    localization = AttributeHelper.getStringAttribute(piAttrs, "distributedFGLRESOURCEPATH", (String) null);

    if (localization != null) {
      getStyleSheetPipe().setSetting("FGLRESOURCEPATH", localization);
    }

    localization = AttributeHelper.getStringAttribute(piAttrs, "distributedDBPATH", (String) null);

    if (localization != null) {
      getStyleSheetPipe().setSetting("DBPATH", localization);
    }

    localization = AttributeHelper.getStringAttribute(piAttrs, "distributedDBFORMAT", (String) null);

    if (localization != null) {
      getStyleSheetPipe().setSetting("DBFORMAT", localization);
    }

    String fourRpName = AttributeHelper.getStringAttribute(piAttrs, "localizationFourRpName", (String) null);
    String executableName = AttributeHelper.getStringAttribute(piAttrs, "localizationExecutableName", (String) null);
    String resourcePath = AttributeHelper.getStringAttribute(piAttrs, "localizationResourcePath", (String) null);

    // The pipe's translator is replaced only when at least one of the three localization
    // attributes is present; a missing resource path falls back to the FGLRESOURCEPATH setting,
    // which itself falls back to system properties or environment.
    if (resourcePath != null || fourRpName != null || executableName != null)
      getStyleSheetPipe().setTranslator(LStr.getTranslator(charset, 
                                                           resourcePath != null ? resourcePath : getStyleSheetPipe()
                                                                                                            .getSetting("FGLRESOURCEPATH"),
                                                           fourRpName, executableName, 
                                                           getStyleSheetPipe().getSetting("FGLDIR"), 
                                                           getStyleSheetPipe().getSetting("FGLPROFILE")));

    // An explicit number format wins over DBFORMAT; with neither, no formatter is set and the pipe
    // keeps its lazily created default.
    String format = AttributeHelper.getStringAttribute(piAttrs, "localizationNumberFormat", (String) null);

    if (format == null)
      format = getStyleSheetPipe().getSetting("DBFORMAT");

    if (format != null)
      getStyleSheetPipe().setFormatter(MyNumConv.getFormatter(format));

    init(piAttrs);
  }

  public void init(Attributes attributes) throws org.xml.sax.SAXException {
  }

  public void onError(Throwable e) {
    if (getNext() != null) {
      getNext().onError(e);
    }
  }

  /**
   * Uses an instantiator found up the chain, or else reflective loading; both construct the new
   * sheet with this as its predecessor, which links it as next. For an InvocationTargetException
   * the message comes from the wrapped cause when there is one. The new sheet is started only
   * after construction succeeds.
   */
  public void loadStyleSheet(String name) throws AttributeException {
    try {
      if (getStyleSheetInstantiator() == null) {
        StyleSheetFactory.instantiate(this, name);
      } else {
        getStyleSheetInstantiator().instantiate(this, name);
      }
    } catch (InvocationTargetException ex) {
      Throwable e = ex.getCause();

      throw new AttributeException(getClass().getName(), "next", 
                                   Res.getCodedMessageWithArgs(33127, "stylesheet",
                                                               "StyleSheet.loadStyleSheet",
                                                               "InvocationTargetException: failed to instantiate style sheet \"{0}\" (cause={1}).",
                                                               new Object[] {
                                                                     name,
                                                                     e == null ? ex.getMessage() : e.getMessage() }), ex);
    }

    catch (Exception ex) {
      throw new AttributeException(getClass().getName(), "next", 
                                   Res.getCodedMessageWithArgs(33128, "stylesheet",
                                                               "StyleSheet.loadStyleSheet",
                                                               "Exception: failed to instantiate style sheet \"{0}\" (cause={1}).",
                                                               new Object[] { name, ex.getMessage() }), ex);
    }

    if (getNext() != null) {
      getNext().startDocument();
    }
  }

  /**
   * Called only when a next sheet exists; processingInstruction makes that choice.
   */
  public void forwardProcessingInstruction(String name, String data) throws AttributeException {
    getNext().processingInstruction(name, data);
  }

  /**
   * Four-state scanner for name="value" pairs: 0 skips blanks, 1 reads the name up to '=', 2 finds
   * the opening quote, 3 reads to the matching quote. For x = "1": 'x' starts the name at 0, '='
   * moves to state 2, '"' at 4 sets valueStart 5, '"' at 6 stores x -> 1. Blanks inside a name are
   * kept but trailing ones are dropped, the other quote kind may appear in a value, and a value
   * with no closing quote is never stored.
   */
  public static AttributesImpl getProcessingInstructionAttributes(String data) {
    AttributesImpl attrs = new AttributesImpl();
    int state = 0;
    int length = data.length();
    char c;
    int nameStart = 0;
    int nameEnd = 0;
    int valueStart = 0;
    char quoteChar = '\0';

    for (int i = 0; i < length; i++) {

      c = data.charAt(i);

      switch (state) {
      // ----------------------------------------------
      // skipping spaces before the name
      // ----------------------------------------------
      case 0:
        switch (c) {
        case ' ':
        case '\t':
          break;
        default:
          nameStart = i;
          nameEnd = i;
          state = 1;
          break;
        }
        break;
      // ----------------------------------------------
      // reading the name
      // ----------------------------------------------
      case 1:
        switch (c) {
        case ' ':
        case '\t':
          break;
        case '=':
          state = 2;
          break;
        default:
          nameEnd = i;
          break;
        }
        ;
        break;
      // ----------------------------------------------
      // skipping spaces before the quote char (" or ')
      // ----------------------------------------------
      case 2:
        switch (c) {
        case ' ':
        case '\t':
          break;
        case '\'':
        case '"':
          quoteChar = c;
          valueStart = i + 1;
          state = 3;
          break;
        default:
          assert (false);
        }
        break;
      // ----------------------------------------------
      // reading the value
      // ----------------------------------------------
      case 3:
        if (c == quoteChar) {
          // The value is unescaped as XML text before it is stored.
          AttributeHelper.setAttribute(attrs, data.substring(nameStart, nameEnd + 1), 
                                       Util.unescapeXml(data.substring(valueStart, i)));
          state = 0;
        }
        break;
      }
    }

    assert (state == 0);

    return attrs;
  }

  /**
   * Tests the field directly, so it reports an unknown location until setDocumentLocator or an
   * earlier getLocator call has filled it.
   */
  public String currentLocation() {
    if (locator == null) {
      return "unknown location";
    }
    return "publicId: " + getLocator().getPublicId() + ", systemId: " + getLocator().getSystemId() + ", line: " +
           getLocator().getLineNumber() + " column:" + getLocator().getColumnNumber();
  }

  /**
   * Walks back to the head so the enumeration covers the whole chain, whichever sheet it is called
   * on.
   */
  public StyleSheetEnumeration getStyleSheetList() {
    StyleSheet head = this;

    while (head.getPrevious() != null)
      head = head.getPrevious();

    return new StyleSheetEnumeration(head);
  }

  public int getElementCount() {
    return elementCount;
  }

  public String getCurrentPath() {
    return path.toString();
  }

  /**
   * The attributes are ignored here and are available to overriding subclasses.
   */
  protected void pushPath(String name, Attributes attrs) {
    path.addSegment(name);
  }

  protected void popPath() {
    path.removeLast();
  }

  @Override
  public void characters(char[] arg0, int arg1, int arg2) throws SAXException {
    if (getNext() != null) {
      getNext().characters(arg0, arg1, arg2);
    }
  }

  @Override
  public void endPrefixMapping(String arg0) {
    if (getNext() != null) {
      getNext().endPrefixMapping(arg0);
    }
  }

  @Override
  public void ignorableWhitespace(char[] arg0, int arg1, int arg2) {
    if (getNext() != null) {
      getNext().ignorableWhitespace(arg0, arg1, arg2);
    }
  }

  @Override
  public void skippedEntity(String arg0) {
    if (getNext() != null) {
      getNext().skippedEntity(arg0);
    }
  }

  @Override
  public void startPrefixMapping(String arg0, String arg1) {
    if (getNext() != null) {
      getNext().startPrefixMapping(arg0, arg1);
    }
  }

}
