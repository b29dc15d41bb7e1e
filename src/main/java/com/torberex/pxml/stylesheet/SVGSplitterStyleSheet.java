package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.DocumentStructureException;
import com.torberex.pxml.shared.NamespaceURIs;
import com.torberex.pxml.util.Base64Decoder;
import com.torberex.pxml.util.Util;
import com.torberex.pxml.util.truetype.FontCreator;
import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.data.WritableFontData;
import com.google.typography.font.tools.conversion.eot.EOTWriter;
import com.google.typography.font.tools.conversion.woff.WoffWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Splits an SVG document into files in writeDirectory: one "pageNNNNN.svg" per page, one
 * "<id>.svg" per group in "defs", one "<id>.png" per inline PNG in "defs", and one font file per
 * font id. It also writes VIEWABLE and PRINTABLE lines to index.txt.
 */
public class SVGSplitterStyleSheet extends NSStyleSheet {
    public static final String COPYRIGHT =
        "(c) Copyright Example Corp.";

    static Logger logger = Logger.getLogger(SVGSplitterStyleSheet.class);

    static final String pageSetTag = "pageSet".intern();
    static final String pageTag = "page".intern();
    static final String defsTag = "defs".intern();
    static final String svgTag = "svg".intern();
    static final String gTag = "g".intern();
    static final String imageTag = "image".intern();
    static final String tspanTag = "tspan".intern();
    static final String useTag = "use".intern();
    static final String fontTag = "font".intern();
    static final String glyphTag = "glyph".intern();
    static final String styleTag = "style".intern();

    static final int STATE_NONE = 0;
    static final int STATE_SVG = 1;
    static final int STATE_PAGE_SET = 2;
    static final int STATE_PAGE = 3;

    Hashtable pageById = new Hashtable();
    Vector pages = new Vector();

    Stack sheetStack = new Stack();

    AttributesImpl attributesBuffer = new AttributesImpl();

    String writeDirectory;
    String fontsDirectory;
    FontFormat fontFormat = FontFormat.woff;

    SaxNode rootNode = new SaxNode(NamespaceURIs.svgNamespace);
    SaxNode currentNode = rootNode;
    int state = STATE_NONE;

    Stack elementStack = new Stack();

    Hashtable imageSizes = new Hashtable();

// the index file
    PrintWriter indexWriter;

// data collected for a font 
    String currentFontId;
    TreeSet glyphCodes;
    HashSet fontIds = new HashSet();


// construct the style sheet

    public SVGSplitterStyleSheet(StyleSheet next) {
	super(next);
    }

// initialize the style sheet

    @Override
    public void init(Attributes attributes)
	throws AttributeException {

	writeDirectory =
	    AttributeHelper.getStringAttribute
	      (attributes, "writeToDirectory", writeDirectory);
	AttributeHelper.throwRequiredAttributeIfMissing
	  (this.getClass().getName(), "writeToDirectory", writeDirectory);

	fontFormat =
	    (FontFormat)
	      AttributeHelper.getEnumAttribute
	        (attributes, "fontFileFormat", FontFormat.class, fontFormat);

	// Defaults to writeDirectory. When both are equal, the checks below are skipped.
	fontsDirectory =
	    AttributeHelper.getStringAttribute
	      (attributes, "fontsWriteToDirectory", writeDirectory);

// check or create write directory
	File file = new File(writeDirectory);
	if (file.exists()) {
	    if (!file.isDirectory()) {
		throw new AttributeException
		  (this.getClass().getName(), "writeToDirectory",
		   Res.getCodedMessageWithArgs
		     (33158, "stylesheet",
		      "SVGSplitterStyleSheet.init",
		      "Path {0} is not a directory",
		      new Object[] { writeDirectory }));
	    }
	}

	// create missing directory
	else {
	    if (!file.mkdirs()) {
		throw new AttributeException
		  (this.getClass().getName(), "writeToDirectory",
		   Res.getCodedMessageWithArgs
		   (33159, "stylesheet",
		    "SVGSplitterStyleSheet.init",
		    "Failed to create directory {0}",
		    new Object[] { writeDirectory }));
	    }
	}

// check or create fonts write directory
// ignore if equal to write directory

	if (!writeDirectory.equals(fontsDirectory)) {
	    File fontFile = new File(fontsDirectory);
	    if (fontFile.exists()) {
		if (!fontFile.isDirectory()) {
		    throw new AttributeException
		    (this.getClass().getName(), "fontsWriteToDirectory",
		     Res.getCodedMessageWithArgs
		       (33158, "stylesheet",
		        "SVGSplitterStyleSheet.init",
		        "Path {0} is not a directory",
		        new Object[] { fontsDirectory }));
		}
	    }

	    // create missing directory
	    else {
		if (!fontFile.mkdirs()) {
		    throw new AttributeException
		    (this.getClass().getName(), "fontsWriteToDirectory",
		    Res.getCodedMessageWithArgs
		      (33159, "stylesheet",
		        "SVGSplitterStyleSheet.init",
		        "Failed to create directory {0}",
		        new Object[] { fontsDirectory }));
		}
	    }
	}

// create the index file
	try {
	    // Closed in endDocument. Every VIEWABLE and PRINTABLE line goes here.
	    indexWriter = new PrintWriter(new FileWriter(writeDirectory + "/index.txt"));
	}
	catch (IOException ex) {
	    throw new AttributeException
	      (this.getClass().getName(), "writeToDirectory",
		Res.getCodedMessageWithArgs
		  (33166, "stylesheet",
		   "SVGSplitterStyleSheet.init",
		   "Failed to create file \"index.txt\" in directory {0}",
		   new Object[] { writeDirectory }));
	}
    }


// return SVG namespace URI
    @Override
    protected String getNamespaceURI() {
	return(NamespaceURIs.svgNamespace);
    }

// return SVG namespace URI
    @Override
    protected String getOutputNamespaceURI() {
	return(NamespaceURIs.svgNamespace);
    }


// start element
// 
// We detect "pageSet", "page", "svg", "g", "font", "glyph",
// "image" and "use" elements.
// Everything else is forwarded.

    @Override
    public void handleStartElement(String localName, Attributes attributes) {
      try {
	elementStack.push(localName);

// check the document structure
	if (elementLevel == 1) {
	    if (!localName.equals(svgTag)) {
		throw new DocumentStructureException
		  (Res.getCodedMessageWithArgs
		     (33160, "stylesheet",
		      "SVGSplitterStyleSheet.startMyElementEvent",
		      "Unexpected element \"{0}\". "
		      + "Expected document root element to be "
		      + "a \"SVG\" element.",
		      new Object[] { localName }));
	    }
	}

// check tag name
	if (localName.equals(pageSetTag)) {
	    state = STATE_PAGE_SET;
	}
	else if (localName.equals(pageTag)) {
	    state = STATE_PAGE;
	    startPage(attributes);
	}
	else if (localName.equals(svgTag)) {
	    // Nested svg elements leave the state alone; only the first one moves it out of
	    // STATE_NONE.
	    if (state == STATE_NONE) {
		state = STATE_SVG;
	    }
	}
	else if (localName.equals(gTag)) {
	    startGroup(attributes);
	}
	else if (localName.equals(fontTag)) {
	    startFont(attributes);
	}
	else if (localName.equals(glyphTag)) {
	    recordGlyph(attributes);
	}
	else if (localName.equals(imageTag)) {
	    startImage(attributes);
	}
	else if (localName.equals(useTag)) {
	    startUse(attributes);
	}
	else {
	    startOtherElement(localName, attributes);
	}

// maintain SAX node tree
// all elements on document root level
// and all descendant elements of all root level
// elements should be put in a SAX node tree

	if (state == STATE_SVG) {
	    SaxNode child =
		new SaxNode(currentNode, NamespaceURIs.svgNamespace,
		  localName, attributes);
	    currentNode = currentNode.addChild(child);
	}
      }
      catch (Throwable ex) {
	// Checked exceptions from the helpers are rethrown unchanged.
	throw sneakyThrow(ex);
      }
    }

    @Override
    void forwardStartElement(String namespaceURI, String localName,
	String qName, Attributes attributes) {

	// Forwarded elements are pushed too, so the pops stay paired and parent lookups at index n - 2
	// see them.
	elementStack.push(localName);

// maintain SAX node tree
// all elements on document root level
// and all descendant elements of all root level
// elements should be put in a SAX node tree

	if (state == STATE_SVG) {
	    SaxNode child =
		new SaxNode(currentNode, namespaceURI,
		    localName, attributes);
	    currentNode = currentNode.addChild(child);
	}
    }


// end element event
// 
// We detect "pageSet", "page", "svg", "g", "font", "glyph",
// "image" and "use" elements.
// Everything else is forwarded.

    @Override
    public void handleEndElement(String localName) {
	// The node tree is climbed before the state changes below. At the end of "pageSet" the state
	// is still STATE_PAGE_SET, so currentNode stays put, just as the start of "pageSet" changed
	// state before the node-adding check.
	if (state == STATE_SVG) {
	    currentNode = currentNode.parent;
	}
	if (localName.equals(pageSetTag)) {
	    state = STATE_SVG;
	}
	else if (localName.equals(pageTag)) {
	    finishPage();
	    state = STATE_PAGE_SET;
	}
	else if (localName.equals(svgTag)) {
	    if (state == STATE_SVG) {
		state = STATE_NONE;
	    }
	}
	else if (localName.equals(gTag)) {
	    endGroup();
	}
	else if (localName.equals(fontTag)) {
	    endFont();
	}
	else if (localName.equals(glyphTag)) {
	    endGlyph();
	}
	else if (localName.equals(imageTag)) {
	    endImage();
	}
	else if (localName.equals(useTag)) {
	    endUse();
	}
	else {
	    endOtherElement(localName);
	}

	elementStack.pop();
	closeFinishedSheet();
    }

    @Override
    void forwardEndElement(String namespaceURI, String localName,
	String qName) {

	if (state == STATE_SVG) {
	    currentNode = currentNode.parent;
	}

	elementStack.pop();
	closeFinishedSheet();
    }

// document end

    @Override
    public void endDocument() {
	if (indexWriter != null) {
	    indexWriter.close();
	}
    }

// characters collector
// add all characters to the top entry in the sheet stack

    @Override
    public void characters(String text) {
	// Text outside any open sheet is dropped.
	if (!sheetStack.isEmpty()) {
	    currentSheet().characters(text);
	}
    }


// start new page
// - open new viewable page file

    void startPage(Attributes attributes)
	throws AttributeException {

	attributesBuffer.clear(); 

	// Pages are numbered from 1 in document order.
	Page pageInfo = new Page(pages.size() + 1);
	pages.add(pageInfo);

	String pageName = pageInfo.getPageName();
	pushFileSheet(pageName);
	// FileEntry fills the shared attributesBuffer with the pretty printer settings, so it is
	// cleared again before the next reuse.
	attributesBuffer.clear();
	// Each page file opens with the start of the root element collected before "pageSet".
	// finishPage writes the matching svg end tag.
	assert(rootNode.getFirstChild() != null);
	rootNode
	    .getFirstChild()
	    .sendStartElement(currentSheet()); 
	// index.txt is flushed after each line, so it shows progress while the document is still being
	// processed.
	indexWriter.println("VIEWABLE " + pageName);
	indexWriter.flush();
    }

    /** Returns the top entry in the sheet stack */
    StackEntry currentEntry() {
	return ((StackEntry) sheetStack.peek());
    }

    /** Returns the top style sheet from the sheet stack */
    StyleSheet currentSheet() {
	return ((StackEntry) sheetStack.peek()).getSheet();
    }

    /** Push a style sheet that pretty prints to a named file
        onto the sheet stack */
    void pushFileSheet(String fileName) throws AttributeException {
	String path;
	try {
	    path = pathInDirectory(writeDirectory, fileName + ".svg");
	}
	catch (IOException ex) {
	    throw new AttributeException
	      (this.getClass().getName(), "writeToDirectory",
	       ex.getMessage(), ex);
	}
	sheetStack.push(new FileEntry(path));
    }

    /** Returns the path of the named file in the given directory,
        failing if the name leads out of that directory */
    private static String pathInDirectory(String directory, String name)
	throws IOException {

	// Both paths are made canonical before comparing, so "..", "." and symbolic links are
	// resolved. A name such as "../x.svg", or one that resolves to the directory itself, throws
	// IOException instead of returning a path.
	String path = directory + "/" + name;
	File base = new File(directory + "/").getCanonicalFile();
	File target = new File(path).getCanonicalFile();
	if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
	    throw new IOException
	      ("Path \"" + path + "\" is outside of directory \"" + directory + "\"");
	}
	return path;
    }

    /** Push a plain style sheet onto the sheet stack */
    void pushMemorySheet() {
	sheetStack.push(new MemoryEntry());
    }

    /** Pop the top style sheet of the sheet stack */
    void popSheet() {
	// The sheet's output is finished before the entry is dropped.
	currentSheet().endDocument();
	sheetStack.pop();
    }

    /** Pops the sheet on top of the the sheet stack if all elements of
        the stack entry on top of the sheet stack have been closed, i.e.
        the current level is no longer greater than the element level
        recorded when the top stack entry has been pushed onto the sheet
        stack. */
    void closeFinishedSheet() {
	// Pops at most one entry per end element, and only when the level recorded at its push is
	// reached again.
	if (!sheetStack.isEmpty() &&
	    elementLevel == currentEntry().getLevel()) {

	    popSheet();
	}
    }

    /** Forward start element to current sheet */
    @Override
    protected void writeStartElement( String name, Attributes attributes) {
	currentSheet().startElement( getOutputNamespaceURI(), name, "", attributes);
    }
    /** Forward complete element to current sheet */
    @Override
    protected void writeElement( String name, Attributes attributes) {
	currentSheet().startElement( getOutputNamespaceURI(), name, "", attributes);
	currentSheet().endElement( getOutputNamespaceURI(), name, "");
    }
    /** Forward end element to current sheet */
    @Override
    protected void writeEndElement( String name) {
	currentSheet().endElement( getOutputNamespaceURI(), name, "");
    }
    /** Forward characters to current sheet */
    protected void charactersInSheet( String text) {
	currentSheet().characters(text);
    }

// end page
// - close the svg element and mark the page printable
//   if all its references are resolved

    void finishPage() {
	writeEndElement(svgTag);

	Page page = (Page) pages.elementAt(pages.size() - 1);
	if (page.allReferencesResolved()) {
	    indexWriter.println("PRINTABLE " + page.getPageName());
	    indexWriter.flush();
	}
    }


// group start
// - a group inside "defs" is written to its own file
// - on missing id signal fault

    void startGroup(Attributes attributes) throws AttributeException, DocumentStructureException {
	int n = elementStack.size();
	// elementStack already holds this "g" (it is pushed first in handleStartElement), so index n -
	// 2 is its parent. endGroup relies on the same layout, because the pop happens only after it
	// returns.
	if (n > 1 && ((String) elementStack.get(n - 2)).equals(defsTag)) {
	    String gId = AttributeHelper.getStringAttribute(attributes, "id", null);
	    if (gId == null) {
		throw new DocumentStructureException
		  (Res.getCodedMessage
		     (33161, "stylesheet",
		      "SVGSplitterStyleSheet.startG",
		      "Encountered unreferenceable \"g\" element "
		      + "in \"defs\" element (\"id\" attribute missing)."));
	    }
	    pushFileSheet(gId);
	    attributesBuffer.clear(); 
	    writeStartElement(svgTag, attributesBuffer);
	    writeStartElement(defsTag, attributesBuffer);

	    // Seeing an id that is already mapped raises its count on the page that first recorded it,
	    // which can make that page printable.
	    Page page = (Page) pageById.get(gId);
	    if (page != null) {
		page.countReference(gId);
		// A page that is still open is reported by finishPage.
		if (page.allReferencesResolved()
		    && (state != STATE_PAGE || page != pages.lastElement())) {
		    indexWriter.println("PRINTABLE " + page.getPageName());
		    indexWriter.flush();
		}
	    }
	    else {
		// The first occurrence is charged to the most recent page, so at least one page must
		// already have started.
		Page lastPage = (Page) pages.elementAt(pages.size() - 1);
		lastPage.countReference(gId);
		pageById.put(gId, lastPage);
	    }
	}

// forward <g> element
	writeStartElement(gTag, attributes);
    }

// group end
// - close the wrapping elements of a group inside "defs"
// - add the font faces to a group directly inside a page

    void endGroup() {
	writeEndElement(gTag);

	int n = elementStack.size();
	if (n > 1 && ((String) elementStack.get(n - 2)).equals(defsTag)) {
	    writeEndElement(defsTag);
	    writeEndElement(svgTag);
	}
	else if (n > 1 && ((String) elementStack.get(n - 2)).equals(pageTag)) {

	    // Adds one @font-face rule for every font id collected so far in the document, each id
	    // once. For example, id "Arial0", a relative fonts path "fonts" and woff give
	    // src:url("fonts/Arial0.woff").
	    if (fontIds.size() > 0) {
		attributesBuffer.clear(); 
		writeStartElement(styleTag, attributesBuffer);

		String relativeFontsDir = Util.relativePath(fontsDirectory, writeDirectory);

		Iterator iter = fontIds.iterator();
		if (iter.hasNext()) {
		    String id = (String) iter.next();
		    charactersInSheet("\n        @font-face { " +
			"font-family:\"" + id + "\";" +
			"src:url(\"" + relativeFontsDir + "/" + id + "." +
			fontFormat + "\"); }\n");

		    while (iter.hasNext()) {
			id = (String) iter.next();
			charactersInSheet("        @font-face { " +
			    "font-family:\"" + id + "\";" +
			    "src:url(\"" + relativeFontsDir + "/" + id + "." +
			    fontFormat + "\"); }\n");
		    }
		}

		writeEndElement(styleTag);
	    }
	}
    }


// FONT start

    void startFont(Attributes attributes)
	throws DocumentStructureException {

	int n = elementStack.size();
	if (n > 1 && ((String) elementStack.get(n - 2)).equals(defsTag)) {
	    currentFontId = AttributeHelper.getStringAttribute(attributes, "id", null);
	    if (currentFontId == null) {
		throw new DocumentStructureException
		  (Res.getCodedMessage
		     (33162, "stylesheet",
		      "SVGSplitterStyleSheet.startFONT",
		      "Encountered unreferenceable \"font\" element "
		      + "in \"defs\" element (\"id\" attribute missing)."));
	    }
	// strip surrounding double quotes
	    if (currentFontId.length() > 2 &&
		currentFontId.charAt(0) == '"' &&
		currentFontId.charAt(currentFontId.length() - 1) == '"') {

		currentFontId = currentFontId.substring(1, currentFontId.length() - 1);
	    }

	    // Each font starts a fresh glyph set. fontIds is a set, so a repeated id adds nothing.
	    glyphCodes = new TreeSet();
	    fontIds.add(currentFontId);

	    // Font markup goes to a plain in-memory sheet, not to a page file. Only the glyph codes
	    // are used afterwards.
	    pushMemorySheet();
	    attributesBuffer.clear(); 
	    writeStartElement(svgTag, attributesBuffer);
	    writeStartElement(defsTag, attributesBuffer);

	}
// forward <font> element
	writeStartElement(fontTag, attributes);
    }

// FONT end
// - write the collected glyphs to a font file

    void endFont() {
	// Written before the font end tag. Glyphs are children of the font, so the set is complete by
	// then.
	writeCurrentFont();

	writeEndElement(fontTag);

	int n = elementStack.size();
	if (n > 1 && ((String) elementStack.get(n - 2)).equals(defsTag)) {
	    writeEndElement(defsTag);
	    writeEndElement(svgTag);
	}
    }

// GLYPH record glyph

    void recordGlyph(Attributes attributes) {
	String code = AttributeHelper.getStringAttribute(attributes, "unicode", null);
	// Only single-character unicode values are collected. Multi-character values, including
	// characters needing two UTF-16 units, are skipped.
	if (code != null && code.length() == 1) {
	    glyphCodes.add(new Integer(code.charAt(0)));
	}
    }

// GLYPH end
    void endGlyph() {
    }

// image start

    void startImage(Attributes attributes) {
      try {
	// An image outside "defs" writes nothing.
	int n = elementStack.size();
	if (n > 1 && ((String) elementStack.get(n - 2)).equals(defsTag)) {
	    String id = AttributeHelper.getStringAttribute(attributes, "id", null);
	    if (id == null) {
		throw new DocumentStructureException
		  (Res.getCodedMessage
		     (33163, "stylesheet",
		      "SVGSplitterStyleSheet.startIMAGE",
		      "Encountered unreferenceable \"image\" element "
		      + "in \"defs\" element (\"id\" attribute missing)."));
	    }
	    String href = attributes.getValue(NamespaceURIs.xlinkNamespace, "href");
	    if (href == null) {
		throw new DocumentStructureException
		  (Res.getCodedMessage
		     (33164, "stylesheet",
		      "SVGSplitterStyleSheet.startIMAGE",
		      "Encountered faulty \"image\" element "
		      + "in \"defs\" element (\"href\" attribute missing)."));
	    }

	    // The prefix is 22 characters; requiring more ensures a payload is present. The decoded
	    // bytes go to "<id>.png".
	    if (href.startsWith("data:image/png;base64,") &&
		href.length() > 22) {

		try {
		    BufferedOutputStream out =
			new BufferedOutputStream
			(new FileOutputStream(pathInDirectory(writeDirectory, id + ".png")));

		    byte[] buffer = new byte[4096];
		    InputStream in =
			Base64Decoder.decodeString(href.substring(22));
		    int bytesRead;
		    while ((bytesRead = in.read(buffer)) != -1) {
			out.write(buffer, 0, bytesRead);
		    }
		    out.close();

		    // A missing width or height is recorded as 0. startUse copies these sizes onto the
		    // image it emits.
		    imageSizes.put(id, new ImageSize
			(AttributeHelper.getIntAttribute(attributes, "width", 0),
			 AttributeHelper.getIntAttribute(attributes, "height", 0)
			));
		}
		catch ( IOException ex) {
		    throw new AttributeException
		      (this.getClass().getName(), "writeToDirectory",
		        Res.getCodedMessageWithArgs
			  (33165, "stylesheet",
			   "SVGSplitterStyleSheet.startIMAGE",
			   "Failed to create image file in directory {0}",
			   new Object[] { writeDirectory }), ex);
		}
	    }
	    else {
		// The logged reference is cut to 30 characters plus "...".
		String usedHref =
		    (href.length() > 30
		    ? href.substring(0, 30) + "..."
		    : href);

		logger.warn(Res.formatMessage
		  ("stylesheet", "SVGSplitterStyleSheet.startIMAGE",
		   "encountered unsupported image reference \"{0}\"",
		   new Object[] { usedHref }));
		// Unsupported references are copied through unchanged.
		writeElement(imageTag, attributes);
	    }
	}
      }
      catch (Throwable ex) {
	throw sneakyThrow(ex);
      }
    }

// image end

    void endImage() {
    }


    /** Start of <use> element code */
    void startUse( Attributes attributes) {
	String href = attributes.getValue(NamespaceURIs.xlinkNamespace, "href");
	if (href != null) {
	    attributesBuffer.clear();
	    attributesBuffer.setAttributes(attributes);
	    // "#g1" becomes "g1". Ids starting with "i" become an image pointing to "<id>.png" with
	    // the stored size. Others become "g1.svg#g1", the file startGroup writes for that group.
	    if (href.startsWith("#")) {
		href = href.substring(1);
	    }
	    if (href.startsWith("i")) {
		attributesBuffer.setValue
		    (attributesBuffer.getIndex
		       (NamespaceURIs.xlinkNamespace, "href"), href + ".png");
		ImageSize size = (ImageSize) imageSizes.get(href);
		if (size != null) {
		    AttributeHelper.setAttribute(attributesBuffer, "width", "" + size.width);
		    AttributeHelper.setAttribute(attributesBuffer, "height", "" + size.height);
		}
		writeElement(imageTag, attributesBuffer);
		return;
	    }
	    else {
		attributesBuffer.setValue
		    (attributesBuffer.getIndex
		       (NamespaceURIs.xlinkNamespace, "href"), href + ".svg#" + href);
		attributes = attributesBuffer;
		// The use and the group's definition each count once; the page is printable when
		// both have been met, whichever comes first.
		Page page = (Page) pageById.get(href);
		if (page == null) {
		    page = (Page) pages.elementAt(pages.size() - 1);
		    pageById.put(href, page);
		}
		page.countReference(href);
	    }
	}
	// A use without an href is written unchanged. writeElement emits both tags, so endUse has
	// nothing to close.
	writeElement(useTag, attributes);
    }

    /** End of <use> element code */
    void endUse() {
    }


    /** Start of other elements code */
    void startOtherElement( String name, Attributes attributes) {
	// Elements met while no sheet is open go nowhere.
	if (!sheetStack.isEmpty()) {
	    writeStartElement( name, attributes);
	}
    }

    /** End of other elements code */
    void endOtherElement( String localName) {
	if (!sheetStack.isEmpty()) {
	    writeEndElement(localName);
	}
    }

// helper to write font

    void writeCurrentFont() {
      try {
	// The last character is taken as the java.awt.Font style. For example, "Arial3" gives family
	// "Arial" and style 3, which is BOLD | ITALIC. An id with no trailing digit throws.
	if (currentFontId.length() < 1 ||
	    !Character.isDigit(currentFontId.charAt(currentFontId.length() - 1))) {

	    throw new DocumentStructureException
	      (Res.getCodedMessageWithArgs
		(33167, "stylesheet",
		 "SVGSplitterStyleSheet.writeCurrentFontToFile",
		 "font id \"{0}\" does not end with a style digit.",
	         new Object[] { currentFontId }));
	}

	String fontName = currentFontId.substring(0, currentFontId.length() - 1);
	int fontStyle = currentFontId.charAt(currentFontId.length() - 1) - '0';

	File file = new File(pathInDirectory(fontsDirectory, currentFontId + "." + fontFormat));

	// An existing file is kept. A later font with the same id and more glyphs does not extend it.
	if (!file.exists()) {
	    java.awt.Font awtFont = new java.awt.Font(fontName, fontStyle, 12);
	    Font font = FontCreator.createFont(awtFont, glyphCodes);
	    FontFactory fontFactory = FontFactory.getInstance();

	    switch (fontFormat) {
	      case woff:
		WritableFontData woffData = new WoffWriter().convert(font);
		try {
		    // The font is written to a temporary file and then renamed to its final name.
		    File tempFile = File.createTempFile(currentFontId, null, file.getParentFile());
		    FileOutputStream out = new FileOutputStream(tempFile);
		    try {
			woffData.copyTo(out);
		    }
		    finally {
			out.close();
		    }
		    if (!tempFile.renameTo(file)) {
			tempFile.delete();
			throw new IOException("Failed to rename \"" + tempFile + "\" to \"" + file + "\"");
		    }
		}
		catch ( IOException ex) {
		    throw new AttributeException
		      (this.getClass().getName(), "writeToDirectory",
			Res.getCodedMessageWithArgs
			  (33168, "stylesheet",
			   "SVGSplitterStyleSheet.writeCurrentFontToFile",
			   "Failed to create WOFF font file \"{0}\"",
			   new Object[] { file }));
		}
		break;

	      case ttf:
		try {
		    File tempFile = File.createTempFile(currentFontId, null, file.getParentFile());
		    FileOutputStream out = new FileOutputStream(tempFile);
		    try {
			fontFactory.serializeFont(font, out);
		    }
		    finally {
			out.close();
		    }
		    if (!tempFile.renameTo(file)) {
			tempFile.delete();
			throw new IOException("Failed to rename \"" + tempFile + "\" to \"" + file + "\"");
		    }
		}
		catch ( IOException ex) {
		    throw new AttributeException
		      (this.getClass().getName(), "writeToDirectory",
			Res.getCodedMessageWithArgs
			  (33169, "stylesheet",
			   "SVGSplitterStyleSheet.writeCurrentFontToFile",
			   "Failed to create TTF font file \"{0}\"",
			   new Object[] { file }));
		}
		break;

	      case eot:
		WritableFontData eotData = new EOTWriter(true).convert(font);
		try {
		    File tempFile = File.createTempFile(currentFontId, null, file.getParentFile());
		    FileOutputStream out = new FileOutputStream(tempFile);
		    try {
			eotData.copyTo(out);
		    }
		    finally {
			out.close();
		    }
		    if (!tempFile.renameTo(file)) {
			tempFile.delete();
			throw new IOException("Failed to rename \"" + tempFile + "\" to \"" + file + "\"");
		    }
		}
		catch ( IOException ex) {
		    throw new AttributeException
		      (this.getClass().getName(), "writeToDirectory",
			Res.getCodedMessageWithArgs
			  (33170, "stylesheet",
			   "SVGSplitterStyleSheet.writeCurrentFontToFile",
			   "Failed to create EOT font file \"{0}\"",
			   new Object[] { file }));
		}
		break;

	    }
	}
      }
      catch (Throwable ex) {
	throw sneakyThrow(ex);
      }
    }

    /** Rethrows a checked exception without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	// The cast to T is unchecked and erased, so checked exceptions pass through overrides that
	// cannot declare them. This method never returns; callers write "throw sneakyThrow(ex)" so the
	// compiler treats the branch as ended.
	throw (T) thrown;
    }


// inner class for page closing

    static class Page {
	int number;
	Hashtable referenceCounts;

	public Page(int number) {
	    this.number = number;
	}

	public void countReference(String id) {
	    if (referenceCounts == null) {
		referenceCounts = new Hashtable();
	    }
	    Integer count = (Integer) referenceCounts.get(id);
	    // The first reference to an id stores 0 and each later one adds 1. An id seen once stays
	    // at 0 and keeps the page unresolved until the same id is met again.
	    referenceCounts.put
	      (id, new Integer((count == null
		? 0 : count.intValue() + 1)));
	}

	public boolean allReferencesResolved() {
	    if (referenceCounts == null) {
		return(true);
	    }
	    else {
		Iterator iter = referenceCounts.values().iterator();
		while (iter.hasNext()) {
		    Integer count = (Integer) iter.next();
		    // A zero count marks an id recorded once but not met a second time. A page with no
		    // recorded ids counts as resolved.
		    if (count.intValue() == 0) {
			return(false);
		    }
		}
		return(true);
	    }
	}

	public String getPageName() {
	    String digits = "" + number;
	    // Pads to five digits: 7 gives page00007, 123 gives page00123.
	    return("page" + "00000".substring(digits.length()) + digits);
	}
    }

// helper class to hold image size

    static class ImageSize {
	public ImageSize(int width, int height) {
	    this.width = width;
	    this.height = height;
	}

	public int width;
	public int height;
    }

// sheet stack entries

    class StackEntry {
	StyleSheet sheet;
	int level;

	/** Initialized to current element level. Does not change. */
	public StackEntry() {
	    // The entry is popped by closeFinishedSheet once elementLevel comes back to this value.
	    this.level = elementLevel;
	}

	public StyleSheet getSheet() {
	    return(sheet);
	}

	public int getLevel() {
	    return(level);
	}
    }

    /** A style sheet stack entry that pretty prints to a file */
    class FileEntry extends StackEntry {

        public FileEntry(String fileName)
	    throws AttributeException {

	    // The successor read here is set back after the pretty printer is built, so this style
	    // sheet's next is the same afterwards.
	    StyleSheet next = getNext();
	    PrettyPrinterStyleSheet sheet =
		new PrettyPrinterStyleSheet
		  (SVGSplitterStyleSheet.this);
	    this.sheet = sheet;

	    SVGSplitterStyleSheet.this.setNext(next);

	    AttributeHelper.setAttribute(attributesBuffer, "writeToFile", fileName);
	    AttributeHelper.setAttribute(attributesBuffer, "writeFileAsAWhole", "true");
	    AttributeHelper.setAttribute(attributesBuffer, "tee", "false");

	    sheet.init(attributesBuffer);
	    sheet.startPrefixMapping("", getOutputNamespaceURI());
	    sheet.startPrefixMapping("xlink", NamespaceURIs.xlinkNamespace);
	    sheet.startPrefixMapping("rdf", NamespaceURIs.rdfSyntaxNamespace);
	    sheet.startPrefixMapping("dc", NamespaceURIs.dcElementsNamespace);
	}
    }

    /** A style sheet stack entry holding a plain style sheet */
    class MemoryEntry extends StackEntry {

        public MemoryEntry() {

	    // The successor is saved and set back around building the sheet, as in FileEntry.
	    StyleSheet next = getNext();
	    sheet = new StyleSheet(SVGSplitterStyleSheet.this);
	    SVGSplitterStyleSheet.this.setNext(next);
	}
    }

    enum FontFormat {
       ttf, woff, eot
    }
}
