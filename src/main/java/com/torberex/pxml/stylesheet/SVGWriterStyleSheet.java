/*
 * Renders each layouted page delivered through the page listener callbacks into its own Batik DOM,
 * then streams that DOM as SAX events to the next style sheet. onTreeStart opens the root and
 * pageSet elements, onNodeStart writes one page element for each page inside the configured range,
 * and onTreeEnd closes both; nothing is written when there is no next style sheet. init has to run
 * before the first page, since it sets the range, antialiasing, font embedding and the extra
 * characters to embed.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.LayoutNode;
import com.torberex.pxml.layoutnode.LayoutTreeRoot;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.NamespaceURIs;
import com.torberex.pxml.shared.PageListener;

import java.awt.Graphics;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.nio.charset.Charset;

import javax.xml.XMLConstants;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.CachedImageHandlerBase64Encoder;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGIDGenerator;
import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes the layouted pages as one SVG document to the next style sheet (SAX events):
 * &lt;svg&gt;&lt;pageSet&gt;&lt;page&gt;...&lt;/page&gt;...&lt;/pageSet&gt;&lt;/svg&gt;. Each page is painted on
 * an {@link LPxmlGraphics2D} (Batik's SVG generator); images go to "defs" and are referenced by
 * "use", as SVGSplitterStyleSheet expects.
 */
public class SVGWriterStyleSheet extends NSStyleSheet implements PageListener
{
    public static final String COPYRIGHT = "(c) Copyright Example Corp.";

    static Logger logger = Logger.getLogger(SVGWriterStyleSheet.class);

    /**
     * These are 1-based, inclusive page numbers; the large toPage default lets every page through
     * unless it is limited.
     */
    int fromPage = 1;
    int toPage = 268435455;
    boolean antialiasFonts = true;
    boolean antialiasShapes = true;
    boolean embedFonts = false;
    /** Characters embedded in addition to the used ones (from charsetToEmbed), or null */
    String charsToEmbed = null;

    /**
     * Counts every page seen, also those outside the range, so fromPage and toPage stay document
     * page numbers.
     */
    int pageCount = 0;
    /** Shared by all pages, so ids are unique in the document */
    SVGIDGenerator idGenerator = new SVGIDGenerator();

    public SVGWriterStyleSheet(StyleSheet prev)
    {
        super(prev);
    }

    @Override
    public void init(Attributes attributes) throws AttributeException
    {
        // Each attribute defaults to the field's current value, so an absent attribute keeps the
        // defaults above.
        fromPage = AttributeHelper.getIntAttribute(attributes, "fromPage", fromPage);
        toPage = AttributeHelper.getIntAttribute(attributes, "toPage", toPage);
        antialiasFonts = AttributeHelper.getBooleanAttribute(attributes, "antialiasFonts", antialiasFonts);
        antialiasShapes = AttributeHelper.getBooleanAttribute(attributes, "antialiasShapes", antialiasShapes);
        embedFonts = AttributeHelper.getBooleanAttribute(attributes, "embedFonts", embedFonts);
        String charset = AttributeHelper.getStringAttribute(attributes, "charsetToEmbed", null);
        if (charset != null && charset.length() > 0)
        {
            try
            {
                // the printable characters of the charset's single byte codes
                byte[] codes = new byte[224];
                // Fills the byte codes 32 to 255, e.g. i = 0 gives 32 and i = 223 gives 255; codes
                // above 127 wrap to negative bytes but are still decoded by their unsigned value,
                // and codes the charset cannot map decode to U+FFFD, which is then removed.
                for (int i = 0; i < codes.length; i++)
                    codes[i] = (byte) (i + 32);
                charsToEmbed = new String(codes, Charset.forName(charset)).replace("\uFFFD", "");
            }
            catch (IllegalArgumentException e)
            {
                // Charset.forName throws IllegalArgumentException subclasses for an illegal or
                // unsupported name, and these are reported as an AttributeException naming the
                // charsetToEmbed attribute.
                throw new AttributeException(getClass().getName(), "charsetToEmbed", Res.formatMessage("stylesheet",
                        "SVGWriterStyleSheet.init", "Unsupported charset \"{0}\"", new Object[] { charset }), e);
            }
        }
    }

    /** The layouter's DVI element is swallowed */
    @Override
    protected String getNamespaceURI()
    {
        return NamespaceURIs.pxmlNamespace;
    }

    @Override
    protected String getOutputNamespaceURI()
    {
        return NamespaceURIs.svgNamespace;
    }

    /**
     * Input elements are ignored; all output comes from the PageListener callbacks.
     */
    @Override
    protected void handleStartElement(String tagName, Attributes attrs)
    {
    }

    @Override
    protected void handleEndElement(String tagName)
    {
    }

    @Override
    public void onTreeStart(LayoutTreeRoot root)
    {
        // Without a next style sheet nothing is written; onNodeStart and onTreeEnd make the same
        // check, so start and end tags stay balanced.
        if (getNext() == null)
            return;
        // The default SVG namespace and the xlink prefix are declared before the root element, so
        // writeNode can emit attributes in the xlink namespace.
        getNext().startPrefixMapping("", NamespaceURIs.svgNamespace);
        getNext().startPrefixMapping("xlink", NamespaceURIs.xlinkNamespace);
        AttributesImpl atts = new AttributesImpl();
        AttributeHelper.setAttribute(atts, "version", "1.2");
        AttributeHelper.setAttribute(atts, "width", "" + root.pageWidth);
        AttributeHelper.setAttribute(atts, "height", "" + root.pageHeight);
        // The viewBox spans the page size, so one user unit is one page unit, e.g. 595 by 842
        // gives "0 0 595 842".
        AttributeHelper.setAttribute(atts, "viewBox", "0 0 " + root.pageWidth + " " + root.pageHeight);
        writeStartElement("svg", atts);
        writeStartElement("pageSet", new AttributesImpl());
    }

    /**
     * Synchronized, so pageCount and idGenerator are updated by one page at a time.
     */
    @Override
    public synchronized void onNodeStart(LayoutNode page)
    {
        pageCount++;
        if (pageCount >= fromPage && pageCount <= toPage && getNext() != null)
        {
            // A fresh DOM document per page is dropped once the page is written; images are
            // base64-encoded into the output.
            Document doc = GenericDOMImplementation.getDOMImplementation().createDocument(NamespaceURIs.svgNamespace, "svg", null);
            SVGGeneratorContext ctx = SVGGeneratorContext.createDefault(doc);
            ctx.setIDGenerator(idGenerator);
            ctx.setEmbeddedFontsOn(embedFonts);
            ctx.setGenericImageHandler(new CachedImageHandlerBase64Encoder());
            LPxmlGraphics2D g = new LPxmlGraphics2D(ctx, charsToEmbed);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasShapes ? RenderingHints.VALUE_ANTIALIAS_ON
                    : RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialiasFonts ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
                    : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            ((LayoutTreeRoot) page.getParent()).transformGraphics(g);
            page.paintTree(g);

            // The page content is one group (the generator's root without its svg attributes)
            Element root = g.getRoot();
            Element group = doc.createElementNS(NamespaceURIs.svgNamespace, "g");
            // appendChild moves a node away from its old parent, so taking the first child each
            // time empties the root and keeps the order.
            while (root.getFirstChild() != null)
                group.appendChild(root.getFirstChild());
            g.dispose();

            writeStartElement("page", new AttributesImpl());
            writeNode(group);
            writeEndElement("page");
        }

        // Runs for every page, whether written or not: once a page starts, the page before it is
        // released; the final page is not released here.
        if (page.previousSibling != null)
            ((LayoutTreeRoot) page.getParent()).releasePage((LayoutNode) page.previousSibling);
    }

    /** Sends a DOM node and its descendants as SAX events to the next style sheet */
    void writeNode(Node node)
    {
        // Recursion follows the DOM depth; node types other than elements, text and CDATA, such as
        // comments, are dropped.
        if (node instanceof Element)
        {
            Element e = (Element) node;
            AttributesImpl atts = new AttributesImpl();
            NamedNodeMap map = e.getAttributes();
            for (int i = 0; i < map.getLength(); i++)
            {
                Attr a = (Attr) map.item(i);
                String uri = a.getNamespaceURI();
                // Namespace declarations are not passed as attributes; the prefixes are announced
                // through startPrefixMapping in onTreeStart.
                if (a.getName().startsWith("xmlns"))
                    continue;
                // xml:space and the like are written with their fixed prefix
                if (uri == null || XMLConstants.XML_NS_URI.equals(uri))
                    atts.addAttribute("", a.getName(), a.getName(), "CDATA", a.getValue());
                else
                    atts.addAttribute(uri, a.getLocalName(), a.getName(), "CDATA", a.getValue());
            }
            // Elements created without a namespace default to SVG, and a missing local name (a DOM
            // Level 1 element) falls back to the tag name; the qualified name is passed empty.
            String uri = e.getNamespaceURI() == null ? NamespaceURIs.svgNamespace : e.getNamespaceURI();
            String name = e.getLocalName() == null ? e.getTagName() : e.getLocalName();
            getNext().startElement(uri, name, "", atts);
            for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling())
                writeNode(child);
            getNext().endElement(uri, name, "");
        }
        else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
        {
            getNext().characters(node.getNodeValue());
        }
    }

    @Override
    public void onTreeEnd(LayoutTreeRoot root)
    {
        if (getNext() != null)
        {
            // Closes the two elements opened in onTreeStart, in reverse order.
            writeEndElement("pageSet");
            writeEndElement("svg");
        }
        if (logger.isInfoEnabled())
            getStyleSheetPipe().logStatistics(root.size(), "SVG");
    }

    @Override
    public void onTreeComplete(LayoutTreeRoot root)
    {
    }

    @Override
    public void onNodeEnd(LayoutNode node)
    {
    }

    /**
     * Note: this is just for debug! This doesn't map Java glyph codes onto the standard unicode values,
     * and the result is not a Java Unicode string.
     */
    public static String glyphVectorToString(GlyphVector g)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < g.getNumGlyphs(); i++)
            sb.append((char) (g.getGlyphCode(i) + 'a' - 'D'));
        return sb.toString();
    }

    /**
     * The SVG generating graphics of a page. SVG images (SVGPxmlImage) add their SVG element as it is.
     */
    public static class LPxmlGraphics2D extends SVGGraphics2D
    {
        public static final String COPYRIGHT = "(c) Copyright Example Corp.";

        String charsToEmbed;

        public LPxmlGraphics2D(SVGGeneratorContext ctx, String charsToEmbed)
        {
            // false makes Batik write text as SVG text rather than converting it to shapes.
            super(ctx, false);
            this.charsToEmbed = charsToEmbed;
        }

        /**
         * Used by create(), so derived graphics keep this subclass and its charsToEmbed.
         */
        public LPxmlGraphics2D(LPxmlGraphics2D g)
        {
            super(g);
            this.charsToEmbed = g.charsToEmbed;
        }

        @Override
        public Graphics create()
        {
            return new LPxmlGraphics2D(this);
        }

        @Override
        public void drawString(String s, float x, float y)
        {
            // The extra characters are recorded against the current font before drawing, so the
            // embedded font covers them as well as the drawn string; nothing is recorded unless
            // font embedding is on.
            if (charsToEmbed != null && getGeneratorContext().isEmbeddedFontsOn())
                getDOMTreeManager().getGraphicContextConverter().getFontConverter().recordFontUsage(charsToEmbed, getFont());
            super.drawString(s, x, y);
        }

        /** Adds an SVG element (of any document) at the current position, with the current transform */
        public void addSvgElement(Element element)
        {
            // importNode makes a deep copy owned by this graphics' DOM, because an element of
            // another document cannot be added directly; the original stays unchanged.
            getDOMGroupManager().addElement((Element) getDOMFactory().importNode(element, true));
        }
    }
}
