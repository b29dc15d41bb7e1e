/*
 * Turns a paginated layout tree into one RTF file, acting as a stage that receives tree and page
 * events. onTreeStart creates the RtfWriter and writes the document info group. Each onNodeStart
 * paints one page through a ShapeGraphics, whose createForNode callback writes selected layout
 * nodes into a body buffer as RTF shapes at absolute positions: text boxes, pictures, and filled
 * or bordered rectangles. That buffer is a TempWriter, which moves to a temporary file once it
 * outgrows memoryThreshold. Fonts and colours are numbered as they are first used, so their tables
 * can only be written in onTreeEnd, just before the buffered body is copied to outputFile. init
 * must run before onTreeStart, and onTreeStart before any page.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.AbstractTextBox;
import com.torberex.pxml.layoutnode.BarCodeBox;
import com.torberex.pxml.layoutnode.BorderBox;
import com.torberex.pxml.layoutnode.BufferedImagePxmlImage;
import com.torberex.pxml.layoutnode.BusinessGraph;
import com.torberex.pxml.layoutnode.HTMLBox;
import com.torberex.pxml.layoutnode.ImageBox;
import com.torberex.pxml.layoutnode.LayoutNode;
import com.torberex.pxml.layoutnode.LayoutTreeRoot;
import com.torberex.pxml.layoutnode.NumberFormatBox;
import com.torberex.pxml.layoutnode.PageNoBox;
import com.torberex.pxml.layoutnode.WordBox;
import com.torberex.pxml.layoutnode.WordWrapBox;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.DocGraphics2D;
import com.torberex.pxml.shared.PageListener;
import com.torberex.pxml.util.CantHappenException;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.text.AttributedCharacterIterator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * The callbacks used here run in the order init, onTreeStart, onNodeStart for each page box, then
 * onTreeEnd. The fields writer and root stay null until onTreeStart.
 */
public class RtfWriterStyleSheet extends StyleSheet implements PageListener
{
    public static final String COPYRIGHT = "(c) Copyright Sample Software Corp.";

    /**
     * onTreeEnd checks this logger for the info level before the pipe logs page statistics.
     */
    static Logger LOG = Logger.getLogger(RtfWriterStyleSheet.class);

    /**
     * Values of imagesFormat, chosen in init from the "png" and "jpg" options. PNG renders into an
     * ARGB image and JPEG into an RGB one.
     */
    static final int FORMAT_PNG = 0;
    static final int FORMAT_JPEG = 1;

    /**
     * Used whenever imagesResolution is zero or negative. At 300 dpi a shape 72 points wide
     * becomes 300 pixels wide.
     */
    static final int DEFAULT_RESOLUTION = 300;

    /**
     * RTF writer
     */
    private RtfWriter writer;

    /**
     * Current page number
     */
    private int pageNumber = 0;

    /**
     * Starting page. Pages before are processed but not exported.
     */
    private int fromPage = 1;

    /**
     * Ending page. Pages after are not exported.
     */
    private int toPage = 268435455;

    /**
     * Resolution to render children images, bar codes or graphs. If -1 then image are not converted (for ImageBox).
     */
    int imagesResolution = -1;

    /**
     * Format of children images, bar codes or graphs.
     */
    int imagesFormat = FORMAT_PNG;

    /**
     * Max. threshold (in chars) to store temporary data in memory (otherwise on disk).
     */
    long memoryThreshold = Runtime.getRuntime().totalMemory() / 10;

    /**
     * Path of the RTF file. init passes it to the required-attribute check, and onTreeEnd opens it
     * with a FileWriter, which replaces any file already there.
     */
    String outputFile;

    /**
     * Set by onTreeStart. It supplies the page size and margins to writeDocument, the coordinate
     * root for computeBounds, and the font render context.
     */
    LayoutTreeRoot root = null;

    /**
     * When true, every exported page, the first one included, is preceded by \page, and text box
     * text is trimmed before it is written.
     */
    private boolean openOfficeCompatible = false;

    /**
     * Hands pipe to the StyleSheet constructor; no RTF state exists until onTreeStart.
     */
    public RtfWriterStyleSheet(StyleSheet pipe)
    {
        super(pipe);
    }

    @Override
    public void init(Attributes attributes)
    {
        // Each attribute falls back to the field's current value, so an absent attribute keeps the
        // default declared above.
        fromPage = AttributeHelper.getIntAttribute(attributes, "fromPage", fromPage);
        // Pages are counted from 1, so a fromPage of 0 or -3 is raised to 1.
        fromPage = Math.max(fromPage, 1);
        toPage = AttributeHelper.getIntAttribute(attributes, "toPage", toPage);
        imagesResolution = AttributeHelper.getIntAttribute(attributes, "imagesResolution", imagesResolution);
        // Read as a double and truncated to a whole number of chars: 2.5E6 gives 2500000.
        memoryThreshold = (long) AttributeHelper.getDoubleAttribute(attributes, "memoryThreshold", memoryThreshold);
        // The strings "png" and "jpg" map to FORMAT_PNG and FORMAT_JPEG, with PNG as the fallback.
        imagesFormat = AttributeHelper.getIntOption(attributes, "imagesFormat", new String[] {"png",  "jpg"}, new int[] { FORMAT_PNG, FORMAT_JPEG }, FORMAT_PNG);

        outputFile = AttributeHelper.getStringAttribute(attributes, "writeToFile", null);
        AttributeHelper.throwRequiredAttributeIfMissing(getClass().getName(), "writeToFile", outputFile);

        openOfficeCompatible = AttributeHelper.getBooleanAttribute(attributes, "openOfficeCompatible", openOfficeCompatible);
    }

    @Override
    public void onTreeStart(LayoutTreeRoot root)
    {
        // Kept for writeDocument and computeBounds, which both run later.
        this.root = root;

        // A new writer per tree restarts the font and colour numbering and drops any body left
        // from an earlier tree.
        writer = new RtfWriter();

        // The info group goes into the body buffer. In the finished file it therefore follows the
        // font table, colour table and page setup that writeDocument writes first.
        writer.writeRaw("{\\info");
        writer.writeRaw("{\\title " + RtfTextWriter.escape(root.getTitle()) + "}");
        writer.writeRaw("{\\subject " + RtfTextWriter.escape(root.getSubject()) + "}");
        writer.writeRaw("{\\author " + RtfTextWriter.escape(root.getAuthor()) + "}");
        writer.writeRaw("{\\operator " + RtfTextWriter.escape(root.getCreator()) + "}");
        writer.writeRaw("{\\keywords " + RtfTextWriter.escape(root.getKeywords()) + "}");
        writer.writeRaw("}");
    }

    @Override
    public void onTreeComplete(LayoutTreeRoot root)
    {
    }

    @Override
    public void onNodeStart(LayoutNode pageBox)
    {
        // Counts every page, exported or not, so fromPage and toPage are absolute page numbers.
        pageNumber++;

        // Example with fromPage 3 and toPage 4: pages 1, 2 and 5 onward are counted but not
        // painted. Page 3 gets no \page before it and page 4 does.
        if (pageNumber >= fromPage && pageNumber <= toPage)
        {
            // Only openOfficeCompatible writes \page before the first exported page; every later
            // exported page always gets one.
            if (openOfficeCompatible || pageNumber > fromPage)
                writer.writeRaw("\\page");


            // ShapeGraphics draws no pixels. While paintTree visits the page, its RTF output comes
            // from createForNode and, for page numbers, from drawString and drawGlyphVector.
            Graphics2D g2d = new ShapeGraphics();
            pageBox.paintTree(g2d);
            g2d.dispose();
        }

        // Release the previous page
        if (pageBox.previousSibling != null)
        {
            ((LayoutTreeRoot) pageBox.getParent()).releasePage((LayoutNode) pageBox.previousSibling);
        }
    }

    @Override
    public void onNodeEnd(LayoutNode node)
    {
    }

    @Override
    public void onTreeEnd(LayoutTreeRoot treeRoot)
    {
        try
        {
            try
            {
                // The file is opened only here, after every page has been rendered into the body
                // buffer.
                BufferedWriter outputWriter = new BufferedWriter(new FileWriter(outputFile));
                // Writes the header tables and then the body; see RtfWriter.writeDocument.
                writer.writeDocument(outputWriter);
                outputWriter.flush();
                outputWriter.close();
            }
            catch (IOException e)
            {
                // Wraps the IOException with coded message 33117, which names outputFile and the
                // cause's message, and keeps the exception as cause.
                throw new AttributeException(this.getClass().getName(), "", Res.getCodedMessageWithArgs(33117, "stylesheet",
                                "RtfWriterStyleSheet.eventNoMorePages", "IOException on writing RTF document to file \"{0}\" (cause={1})", new Object[]
                                {
                                outputFile,
                                e.getMessage() }), e);
            }

            // Statistics use treeRoot.size() and are skipped entirely unless info logging is on.
            if (LOG.isInfoEnabled())
            {
                getStyleSheetPipe().logStatistics(treeRoot.size(), "RTF");
            }
        }
        catch (Throwable t)
        {
            // Any Throwable, the AttributeException above included, leaves unchanged. sneakyThrow
            // never returns; the throw keyword only satisfies the compiler.
            throw sneakyThrow(t);
        }
    }

    // RTF writer

    class RtfWriter
    {
        public static final String COPYRIGHT = "(c) Copyright Sample Software Corp.";
        /**
         * Maps each Font to its \f index, numbered from 0 in order of first use. Font.equals
         * decides reuse, so fonts with equal name, style and size share one entry.
         */
        private Hashtable fonts = new Hashtable();
        /**
         * Maps each Color to its \cf index, numbered from 1 because colour table entry 0 is the
         * empty default written by writeDocument.
         */
        private Hashtable colors = new Hashtable();

        // Use a temp buffer to write content so that we can
        // write the font and colour tables when we know all used entries
        private TempWriter body = new TempWriter();
        /**
         * Every body write goes through this one RtfTextWriter. Its pendingSpace flag therefore
         * carries across calls from writeTextBox, writeImageShape and the bookmark code.
         */
        private RtfTextWriter out = new RtfTextWriter(body);

        /**
         * Next font index to hand out; after n distinct fonts it equals n.
         */
        private int nextFontIndex = 0;
        /**
         * Last colour index handed out, which is also the number of colour table entries besides
         * the default.
         */
        private int nextColorIndex = 0;

        RtfWriter()
        {
        }

        /**
         * Must run once, after the last page, because the tables can only list what fontRef and
         * colorRef have seen. The header goes through a separate RtfTextWriter straight to
         * resultWriter, and body.copyTo writes to that same writer in between, so the output order
         * follows the call order.
         */
        void writeDocument(Writer resultWriter) throws IOException
        {
            RtfTextWriter rtfWriter = new RtfTextWriter(resultWriter);
            // Opens the document group that the final writeRaw closes after the body.
            rtfWriter.writeRaw("{\\rtf1");

            // Charset
            rtfWriter.writeRaw("\\deff0");
            rtfWriter.writeRaw("\\uc0");

            // Latin font
            rtfWriter.writeRaw("\\stshfdbch31506");

            // Font table
            Font latinFont = new Font("Calibri", Font.PLAIN, 12);
            // Written into the table directly, after every page has been rendered, with the fixed
            // index used by \stshfdbch31506. Fonts from fontRef are numbered from 0, so \deff0 names
            // the first font used in the body.

            rtfWriter.writeRaw("{\\fonttbl");
            // Body fonts are numbered upward from 0, so this fixed index stays clear of them
            // unless 31506 or more distinct fonts are used.
            rtfWriter.writeRaw("{\\f31506\\fnil " + RtfTextWriter.escape(latinFont.getName()) + "}");
            // Hashtable order is arbitrary, but each entry carries its own \f index, so the order
            // of the table entries is not relied on.
            for (Iterator it = fonts.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry) it.next();
                rtfWriter.writeRaw("{\\f" + entry.getValue() + "\\fnil " + RtfTextWriter.escape(((Font) entry.getKey()).getName()) + "}");
            }
            rtfWriter.writeRaw("}");

            // Colour table
            Color[] colorArray = new Color[colors.size()];
            // Indices run from 1 to size without gaps, so every slot of colorArray gets filled.
            for (Iterator it = colors.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry) it.next();
                // Index 1, the first colour used, lands in colorArray[0] and becomes the second
                // table entry, after the empty default.
                colorArray[((Integer) entry.getValue()).intValue() - 1] = (Color) entry.getKey();
            }

            // The ';' right after \colortbl is entry 0, the empty default, so \cf1 names the first
            // real colour.
            rtfWriter.writeRaw("{\\colortbl;");
            // Entries are written in index order, so the nth entry after the default is the one
            // \cfn refers to.
            for (int i = 0; i < colorArray.length; i++)
            {
                Color color = colorArray[i];
                rtfWriter.writeRaw("\\red" + color.getRed() + "\\green" + color.getGreen() + "\\blue" + color.getBlue() + ";");
            }

            rtfWriter.writeRaw("}");

            // Page size
            // Page width and height are limited to 1584 points (22 inches)
            rtfWriter.writeRaw("\\paperw" + toTwips(Math.min(root.pageWidth, 22 * 72)));
            // Example: a 2000-point page is clamped to 1584 points and written as 31680 twips. The
            // margins below are not clamped.
            rtfWriter.writeRaw("\\paperh" + toTwips(Math.min(root.pageHeight, 22 * 72)));
            rtfWriter.writeRaw("\\margl" + toTwips(root.marginLeft));
            rtfWriter.writeRaw("\\margr" + toTwips(root.marginRight));
            rtfWriter.writeRaw("\\margt" + toTwips(root.marginTop));
            rtfWriter.writeRaw("\\margb" + toTwips(root.marginBottom));

            // Body (from temp writer)
            body.copyTo(resultWriter);

            // End
            rtfWriter.writeRaw("}");
        }

        /**
         * Text is escaped. When the previous raw chunk may have left a control word open, a space
         * is written before the text.
         */
        public void writeText(String s)
        {
            try
            {
                out.writeEscaped(s);
            }
            catch (IOException e)
            {
                // Checked IOExceptions become RuntimeExceptions because the Graphics2D callbacks
                // that reach these methods cannot declare them.
                throw new RuntimeException(e);
            }
        }

        public void writeRaw(String s)
        {
            try
            {
                out.writeRaw(s);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        /**
         * Writes a font reference and assigns the next index on first use. The first font gives
         * \f0, a second distinct font \f1, and the first font again \f0.
         */
        public void fontRef(Font font)
        {
            Integer index = (Integer) fonts.get(font);
            if (index == null)
            {
                index = nextFontIndex++;
                fonts.put(font, index);
            }

            writeRaw("\\f" + index);
        }

        /**
         * Same scheme as fontRef, but starting at 1: the first colour gives \cf1. Color.equals
         * also compares alpha, so two colours that differ only in alpha get two entries with the
         * same RGB in the table.
         */
        public void colorRef(Color color)
        {
            Integer index = (Integer) colors.get(color);
            if (index == null)
            {
                index = ++nextColorIndex;
                colors.put(color, index);
            }

            writeRaw("\\cf" + index);
        }
    }

    // RTF text writer (writes a space delimiter before text that follows a control word)
    static class RtfTextWriter
    {
        public static final String COPYRIGHT = "(c) Copyright Sample Software Corp.";
        /**
         * Set when a raw chunk ends in a character other than a space or a brace, meaning a
         * control word may still be open. Only writeEscaped clears it.
         */
        private boolean pendingSpace;
        Writer out;

        RtfTextWriter(Writer writer)
        {
            this.out = writer;
        }

        /**
         * Writes s unchanged. s must not be empty, because its last character is read. A chunk
         * ending in a space or a brace leaves pendingSpace as it was.
         */
        void writeRaw(String s) throws IOException
        {
            out.write(s);

            char lastChar = s.charAt(s.length() - 1);
            if (lastChar != ' ' && lastChar != '}' && lastChar != '{')
                pendingSpace = true;
        }

        /**
         * The space ends a preceding control word so the text is not read as part of it. After
         * "\b", the text "old" becomes "\b old" instead of "\bold".
         */
        void writeEscaped(String s) throws IOException
        {
            if (pendingSpace)
                out.write(' ');

            out.write(escape(s));

            pendingSpace = false;
        }

        static String escape(String s)
        {
            StringBuffer out = null;

            final int len = s.length();

            // First check all chars to avoid buffer creation in the "standard" case
            int i;
            // The first pass looks for the first char that needs an escape. If there is none, the
            // same String is returned and no buffer is built.
            for (i = 0; i < len; i++)
            {
                char c = s.charAt(i);
                if (c > 127)
                {
                    // Copies the untouched prefix that comes before the first escaped char, then
                    // stops the scan; the second loop continues after that char.
                    out = new StringBuffer();
                    if (i > 0)
                        out.append(s.substring(0, i));

                    // Unicode char.
                    out.append("\\u" + (int) c + " ");

                    break;
                }
                else if (c == '\\' || c == '{' || c == '}')
                {
                    out = new StringBuffer();
                    if (i > 0)
                        out.append(s.substring(0, i));

                    out.append("\\" + c);

                    break;
                }
            }

            if (out == null)
                return s;

            // Check remaining chars
            for (i++; i < len; i++)
            {
                // Applies the same rules as the first loop to every remaining char.
                char c = s.charAt(i);
                if (c > 127)
                {
                    out.append("\\u" + (int) c + " ");
                }
                else if (c != '\\' && c != '{' && c != '}')
                {
                    out.append(s.charAt(i));
                }
                else
                {
                    out.append("\\" + c);
                }
            }

            return out.toString();
        }
    }

    // Buffer for writing.
    // Use memory if its size is under the given threshold, else use a temporary file.
    class TempWriter extends Writer
    {
        public static final String COPYRIGHT = "(c) Copyright Sample Software Corp.";
        /**
         * Starts in memory. Once the threshold is crossed it is replaced, a single time, by a
         * buffered writer on tempFile, and from then on all writes go to the file.
         */
        Writer buffer = new CharArrayWriter();
        /**
         * Null until the buffer spills to disk.
         */
        File tempFile;

        @Override
        public void close() throws IOException
        {
            buffer.close();
        }

        @Override
        public void flush() throws IOException
        {
            buffer.flush();
        }

        /**
         * Writer's other write methods, such as write(String) and write(int), funnel into this
         * one, so the threshold check sees every write. The check runs before the write. With a
         * threshold of 100, 90 chars held and 20 arriving, 110 exceeds 100, so the 90 chars are
         * copied to the file and the 20 follow there.
         */
        @Override
        public void write(char[] cbuf, int off, int len) throws IOException
        {
            // Memory threshold triggered ?
            if (buffer instanceof CharArrayWriter && ((CharArrayWriter) buffer).size() + len > memoryThreshold)
            {
                // Save already written chars to file (and future chars as well)
                tempFile = File.createTempFile("reportRtf", ".tmp");
                // Removes the file when the JVM exits, in case copyTo has not already deleted it.
                tempFile.deleteOnExit();

                Writer temp = new BufferedWriter(new FileWriter(tempFile));
                temp.write(((CharArrayWriter) buffer).toCharArray());
                // Once buffer is replaced, the instanceof test fails from then on, so the spill
                // happens at most once.
                buffer = temp;
            }

            buffer.write(cbuf, off, len);
        }

        /**
         * Deletes the spill file; tempFile is set only after write has moved the buffer to disk.
         */
        public void delete()
        {
            tempFile.delete();
        }

        /**
         * Copies the whole body into other. In the file case it also closes the buffer and deletes
         * the file, so it is meant to be called once, at the end.
         */
        public void copyTo(Writer other) throws IOException
        {
            if (buffer instanceof CharArrayWriter)
            {
                other.write(((CharArrayWriter) buffer).toCharArray());
            }
            else
            {
                // Read back temp file
                buffer.flush();
                // Flushing and closing first puts every buffered char on disk before the file is
                // read back.
                buffer.close();

                Reader in = new FileReader(tempFile);

                // Copies in chunks of up to 8191 chars until read returns -1.
                char[] c = new char[8191];
                int len = 0;
                while (-1 != (len = in.read(c)))
                    other.write(c, 0, len);

                in.close();
                tempFile.delete();
            }
        }
    }

    /**
     * A Graphics2D that records no drawing. It tracks transform, clip, font and hints so that
     * painting code runs as usual, and it turns nodes into RTF shapes as they are visited.
     */
    class ShapeGraphics extends DocGraphics2D implements Cloneable
    {
        public static final String COPYRIGHT = "(c) Copyright Sample Software Corp.";

        /**
         * The node this instance was made for by createForNode; drawString and drawGlyphVector
         * check it for page numbers. It is null on the page-level instance made in onNodeStart.
         */
        LayoutNode node;

        /**
         * Accumulates translate, rotate, scale, shear and transform calls. It affects only clip,
         * getClip and getTransform, because shape positions come from computeBounds.
         */
        AffineTransform transform = new AffineTransform();
        Font font;
        /**
         * Held in transformed (device) space; getClip maps it back through the inverse transform.
         */
        Shape clip = null;

        /**
         * Shared with every clone made by createForNode, since clone copies the reference.
         * setRenderingHints replaces it only on the instance it is called on.
         */
        RenderingHints hints = new RenderingHints(null);

        /**
         * A shallow copy: clip, font, hints and node are shared with the copy. createForNode gives
         * the copy its own transform.
         */
        @Override
        protected Object clone()
        {
            Object o = null;

            try
            {
                o = super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                // Should not occur
                throw new CantHappenException(e);
            }

            return o;
        }

        @Override
        public Graphics createForNode(LayoutNode node)
        {
            // A node with an id gets an empty bookmark, with start and end together, at the
            // current body position. A "#id" link in writeImageShape can point at it.
            if (node.getId() != null)
            {
                System.out.println(node.getId());
                writer.writeRaw("{\\*\\bkmkstart " + RtfTextWriter.escape(node.getId()) + "}");
                writer.writeRaw("{\\*\\bkmkend " + RtfTextWriter.escape(node.getId()) + "}");
            }

            // The shape is written before the child Graphics is returned, so shapes appear in the
            // body in the order in which createForNode is called.
            if (needsShape(node))
            {
                writeShape(node);
            }

            ShapeGraphics n = (ShapeGraphics) clone();
            // The child gets its own transform, so its translations do not move the parent's.
            if (transform != null)
                n.transform = (AffineTransform) transform.clone();
            n.node = node;

            return n;
        }

        /**
         * Decides which nodes become shapes, and the order of the checks matters. A PageNoBox, or
         * a WordBox whose name starts with GeNeRaTeD, returns false here even if it has a
         * background colour or a BorderBox parent. writeImageShape paints GeNeRaTeD children of a
         * BarCodeBox into the barcode picture instead.
         */
        private boolean needsShape(LayoutNode node)
        {
            // Replace all kind of number box with a RTF shape
            if (node instanceof NumberFormatBox)
                return true;

            // Replace all text but page number, which is written when drawn
            if (node instanceof WordBox)
                return !(node instanceof PageNoBox) && !node.getName().startsWith("GeNeRaTeD");

            // WordWrappedBox
            if (node instanceof WordWrapBox)
                return true;

            // Images
            if (node instanceof ImageBox)
                return true;

            // Barcode
            if (node instanceof BarCodeBox)
                return true;

            // Business graphics
            if (node instanceof BusinessGraph)
                return true;

            // HTML pages
            if (node instanceof HTMLBox)
                return true;

            // Handle all borders
            if (node.getParent() instanceof BorderBox)
                return true;

            // Rectangle with a fill colour
            if (node.getBgColor() != null)
                return true;

            // Any other node produces no shape of its own.
            return false;
        }

        /**
         * Writes one \shp group: first position and anchoring, then the type-specific properties
         * from writeTextBox, writeImageShape or a plain rectangle, and last the fill and border
         * properties.
         */
        private void writeShape(LayoutNode node)
        {
            // Bounds are in points on the page, margins included. They are already widened by half
            // the border widths when the parent is a BorderBox.
            Rectangle2D.Double r = computeBounds(node);

            writer.writeRaw("{\\shp{\\*\\shpinst");

            // Corners are truncated to whole twips: x = 72.5 points gives \shpleft1450.
            writer.writeRaw("\\shpleft" + toTwips(r.x));
            writer.writeRaw("\\shptop" + toTwips(r.y));
            writer.writeRaw("\\shpright" + toTwips(r.getMaxX()));
            writer.writeRaw("\\shpbottom" + toTwips(r.getMaxY()));

            writer.writeRaw("\\shpfhdr0");
            writer.writeRaw("\\shpbxpage");
            writer.writeRaw("\\shpbypage");

            writer.writeRaw("\\shpwr3\\shpwrk0\\shpfblwtxt0\\shpz0");

            // No outline
            writer.writeRaw("{\\sp{\\sn fLine}{\\sv 0}}");

            if (node instanceof AbstractTextBox || node instanceof WordWrapBox)
            {
                writeTextBox(node);
            }
            else if (node instanceof ImageBox || node instanceof BarCodeBox || node instanceof BusinessGraph || node instanceof HTMLBox)
            {
                writeImageShape(node, r);
            }
            else
            {
                // Nodes that are neither text nor picture, such as children of a border or
                // coloured backgrounds, get shapeType 1.
                writer.writeRaw("{\\sp{\\sn shapeType}{\\sv 1}}");
            }

            // Fill ?
            if (node.getBgColor() != null)
            {
                writer.writeRaw("{\\sp{\\sn fFilled}{\\sv 1}}");
                writer.writeRaw("{\\sp{\\sn fillColor}{\\sv " + toRgb(node.getBgColor()) + "}}");
                // Opacity scales alpha by 256: alpha 255 gives 65280 and alpha 128 gives 32768.
                writer.writeRaw("{\\sp{\\sn fillOpacity}{\\sv " + (node.getBgColor().getAlpha() << 8) + "}}");
            }
            else
            {
                writer.writeRaw("{\\sp{\\sn fFilled}{\\sv 0}}");
            }

            // Borders ?
            if (node.getParent() instanceof BorderBox)
            {
                // Border lines are written as properties of the child's own shape; computeBounds
                // has already widened that shape by half of each border width.
                writeBorder((BorderBox) node.getParent());
            }

            // Closes the \shpinst group and the \shp group opened at the start.
            writer.writeRaw("}}");
        }

        /**
         * Writes a text box shape for an AbstractTextBox or a WordWrapBox.
         * Writes all shape properties first and the text at end.
         */
        private void writeTextBox(LayoutNode node)
        {
            // TextBox
            writer.writeRaw("{\\sp{\\sn shapeType}{\\sv 202}}");

            // No margin
            writer.writeRaw("{\\sp{\\sn dxTextLeft}{\\sv 0}}");
            writer.writeRaw("{\\sp{\\sn dxTextRight}{\\sv 0}}");
            writer.writeRaw("{\\sp{\\sn dyTextTop}{\\sv 0}}");
            writer.writeRaw("{\\sp{\\sn dyTextBottom}{\\sv 0}}");

            // Alignment
            int alignment;
            if (node instanceof AbstractTextBox)
            {
                AbstractTextBox txt = (AbstractTextBox) node;
                alignment = txt.getAlignment();
            }
            else
            {
                WordWrapBox txt = (WordWrapBox) node;
                alignment = txt.getAlignment();
            }

            // Stretching
            if (node instanceof AbstractTextBox && alignment == 2 && !node.hasWidthExpression() && !node.hasLengthExpression())
            {
                // Only left-aligned AbstractTextBoxes (value 2, written as \ql below) without
                // width or length expressions get these two properties.
                writer.writeRaw("{\\sp{\\sn WrapText}{\\sv 2}}");
                writer.writeRaw("{\\sp{\\sn fFitShapeToText}{\\sv 1}}");
            }

            // Word wrap must be resized
            if (node instanceof WordWrapBox && !node.hasLengthExpression())
            {
                // A WordWrapBox gets this property unless it has a length expression.
                writer.writeRaw("{\\sp{\\sn fFitShapeToText}{\\sv 1}}");
            }

            // Text flow of rotated text
            if (node.isRotated() && isClockwise(node))
            {
                // Rotated text takes flow 2 when isClockwise holds and 3 otherwise; unrotated text
                // writes no flow property.
                writer.writeRaw("{\\sp{\\sn txflTextFlow}{\\sv 2}}");
            }
            // isClockwise is evaluated again here, so exactly one of the two flow values is
            // written for rotated text.
            if (node.isRotated() && !isClockwise(node))
            {
                writer.writeRaw("{\\sp{\\sn txflTextFlow}{\\sv 3}}");
            }

            // Write text
            writer.writeRaw("{\\shptxt");

            // Alignment
            switch (alignment)
            {
            // Alignment codes 4, 8, 2 and 1 map to centred, justified, left and right; any other
            // value writes no paragraph alignment.
            case 4:
                writer.writeRaw("\\qc");
                break;

            case 8:
                writer.writeRaw("\\qj");
                break;

            case 2:
                writer.writeRaw("\\ql");
                break;

            case 1:
                writer.writeRaw("\\qr");
                break;
            }

            // Font
            writer.fontRef(node.getFont());

            // Font size & color
            writer.writeRaw("\\fs" + (node.getFontSize() * 2));
            writer.colorRef(node.getColor());

            // Bold and italic
            if ((node.getFontStyle() & 2) > 0)
                writer.writeRaw("\\i");

            // The style bits follow java.awt.Font, where ITALIC is 2 and BOLD is 1, so style 3
            // writes both \i and \b.
            if ((node.getFontStyle() & 1) > 0)
                writer.writeRaw("\\b");

            // Underline & strikethrough
            if (node instanceof AbstractTextBox && ((AbstractTextBox) node).isUnderline())
                writer.writeRaw("\\ul");
            if (node instanceof AbstractTextBox && ((AbstractTextBox) node).isStrikethrough())
                writer.writeRaw("\\strike");

            // Link
            if (node.getHref() != null)
            {
                // The href is escaped and quoted as the field instruction. The text written below
                // becomes the field result, which ends when the groups after it are closed.
                writer.writeRaw("{\\field{\\*\\fldinst HYPERLINK");
                writer.writeRaw("\"" + RtfTextWriter.escape(node.getHref()) + "\"");
                writer.writeRaw("}{\\fldrslt ");
            }

            // Text
            String txt = (node instanceof AbstractTextBox) ? ((AbstractTextBox) node).getText() : ((WordWrapBox) node).getText();
            // Page numbers are always trimmed; other text only in openOfficeCompatible mode.
            if (openOfficeCompatible || (node instanceof PageNoBox))
            {
                // Trim surrounding spaces
                txt = txt.trim();
            }
            // writeText escapes the text and puts a space before it if the last raw chunk may have
            // left a control word open.
            writer.writeText(txt);

            // Link
            if (node.getHref() != null)
                writer.writeRaw("}}");

            // End text
            writer.writeRaw("}");
        }

        /**
         * Writes an image shape.
         * Writes all shape properties first and the image at end.
         */
        private void writeImageShape(LayoutNode node, Rectangle2D.Double r)
        {
            // Picture shape
            writer.writeRaw("{\\sp{\\sn shapeType}{\\sv 75}}");

            // Link
            if (node.getHref() != null)
            {
                // Set target as bookmark ID if starts with bookmark symbol
                String l = node.getHref();
                // A '#' prefix marks a bookmark: "#total" becomes \hlloc total, which matches the
                // bookmark createForNode writes for a node with id total. Any other href goes to
                // \hlsrc after escaping.
                if (l.startsWith("#"))
                {
                    String bookmarkId = RtfTextWriter.escape(l.substring(1));
                    writer.writeRaw("{\\sp{\\sn pihlShape}{\\sv {\\*\\hl{\\hlfr " + bookmarkId + " }");
                    writer.writeRaw("{\\hlloc " + bookmarkId + " }}}}");
                }
                else
                {
                    String target = RtfTextWriter.escape(l);
                    writer.writeRaw("{\\sp{\\sn pihlShape}{\\sv {\\*\\hl{\\hlfr " + target + " }");
                    writer.writeRaw("{\\hlsrc " + target + " }}}}");
                }
            }

            // Image
            final double imageSizeX = r.width / 72 * (imagesResolution > 0 ? imagesResolution : DEFAULT_RESOLUTION);
            // The target pixel size follows from points and resolution: 144 points wide at the
            // default 300 dpi gives 600 pixels. The original image is kept when it holds a
            // BufferedImage and either no resolution was set (the default -1) or its pixel width
            // is below this target. In that case its orientation is written as rotation and flip
            // properties.
            final double imageSizeY = r.height / 72 * (imagesResolution > 0 ? imagesResolution : DEFAULT_RESOLUTION);
            BufferedImage img;

            // Reuse image resolution
            if (node instanceof ImageBox && ((ImageBox) node).getImage() instanceof BufferedImagePxmlImage
                && (imagesResolution < 0 || ((BufferedImagePxmlImage) ((ImageBox) node).getImage()).getPixelWidth() < imageSizeX))
            {
                // Shape rotation and flip properties
                int rotation = 0;
                int fFlipH = 0;
                int fFlipV = 0;

                // f packs three flags: 1 for rotated, 2 for not clockwise and 4 for mirrored. An
                // upright, unmirrored image gives f = 0, which writes rotation 0 and fFlipH. The
                // same image mirrored gives f = 4 and writes no flip.
                int f = 0;
                if (node.isRotated())
                    f |= 1;
                if (!isClockwise(node))
                    f |= 2;
                if (node.isMirrored())
                    f |= 4;

                // Each mirrored case (4 to 7) uses the same rotation as its unmirrored counterpart
                // (0 to 3) but drops the flip.
                switch (f)
                {
                case 0:
                    rotation = 0;
                    fFlipH = 1;
                    break;

                case 1:
                    rotation = 17694450;
                    fFlipV = 1;
                    break;

                case 2:
                    rotation = 11796300;
                    fFlipH = 1;
                    break;

                case 3:
                    rotation = 5898150;
                    fFlipV = 1;
                    break;

                case 4:
                    rotation = 0;
                    break;

                case 5:
                    rotation = 17694450;
                    break;

                case 6:
                    rotation = 11796300;
                    break;

                case 7:
                    rotation = 5898150;
                    break;
                }

                writer.writeRaw("{\\sp{\\sn rotation}{\\sv " + rotation + "}}");
                if (fFlipV != 0)
                    writer.writeRaw("{\\sp{\\sn fFlipV}{\\sv 1}}");
                if (fFlipH != 0)
                    writer.writeRaw("{\\sp{\\sn fFlipH}{\\sv 1}}");

                // The image is embedded at its own pixel size; \picwgoal and \pichgoal below still
                // give the shape's size in twips.
                img = ((BufferedImagePxmlImage) ((ImageBox) node).getImage()).getImage();
            }
            // Render to given resolution
            else
            {
                // At least one pixel each way, because BufferedImage rejects a width or height of
                // 0.
                img = new BufferedImage(Math.max(1, (int) imageSizeX),
                    Math.max(1, (int) imageSizeY),
                    (imagesFormat == FORMAT_PNG) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = img.createGraphics();
                // One point becomes resolution/72 pixels, about 4.17 at the default 300.
                g2d.scale((imagesResolution > 0 ? imagesResolution : DEFAULT_RESOLUTION) / 72., (imagesResolution > 0 ? imagesResolution : DEFAULT_RESOLUTION) / 72.);

                // Applies the transforms of every ancestor, outermost first, and then the node's
                // own.
                renderNode(g2d, node);

                // Fill non-PNG image
                if (imagesFormat != FORMAT_PNG)
                {
                    // Fill background with white
                    g2d.setColor(Color.white);
                    // A TYPE_INT_RGB image starts black, so JPEG output is filled white before
                    // painting. The fill is given in points, after the scale.
                    g2d.fill(new Rectangle2D.Double(0, 0, r.width, r.height));
                }

                // Paint node
                node.paintBackground(g2d);
                // Only the node's own background and content are drawn, not its children; for
                // barcodes the GeNeRaTeD children are added below.
                node.paintContent(g2d);

                // Render generated children of the barcode
                if (node instanceof BarCodeBox)
                {
                    for (LayoutNode n = (LayoutNode) node.firstChild; n != null; n = (LayoutNode) n.nextSibling)
                    {
                        if (n.getName().startsWith("GeNeRaTeD"))
                            n.paintTree(g2d);
                    }
                }
                g2d.dispose();
            }

            // The picture data is the value of the pib property, nested as {\sp{\sn pib}{\sv{\pict
            // ...}}}.
            writer.writeRaw("{\\sp{\\sn pib}{\\sv");
            writer.writeRaw("{\\pict");

            // Image format
            switch (imagesFormat)
            {
            case FORMAT_PNG:
                writer.writeRaw("\\pngblip");
                break;

            case FORMAT_JPEG:
                writer.writeRaw("\\jpegblip");
                break;
            }

            // \picw and \pich give the pixel size and \picwgoal and \pichgoal the displayed size
            // in twips. The trailing space ends the last control word before the hex data.
            writer.writeRaw("\\picw" + img.getWidth());
            writer.writeRaw("\\pich" + img.getHeight());
            writer.writeRaw("\\picwgoal" + toTwips(r.width));
            writer.writeRaw("\\pichgoal" + toTwips(r.height) + " ");

            // Dump image data
            class HexOutputStream extends OutputStream
            {
                public final static String COPYRIGHT = "(c) Copyright Sample Software Corp.";

                char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

                /**
                 * Each byte goes into the body as two lowercase hex digits, high nibble first: 60
                 * becomes "3c".
                 */
                @Override
                public void write(int b)
                {
                    writer.writeRaw("" + HEX_DIGITS[(b >> 4) & 0x0f] + HEX_DIGITS[b & 0x0f]);
                }
            }

            HexOutputStream out = new HexOutputStream();
            try
            {
                switch (imagesFormat)
                {
                case FORMAT_PNG:
                    ImageIO.write(img, "png", out);
                    break;

                case FORMAT_JPEG:
                    // JPEG has no alpha channel, so an image that has one, such as a reused ARGB
                    // image, is first drawn over white onto an RGB copy.
                    if (img.getColorModel().hasAlpha())
                    {
                        BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
                        Graphics2D g = rgb.createGraphics();
                        g.drawImage(img, 0, 0, Color.white, null);
                        g.dispose();
                        img = rgb;
                    }
                    ImageIO.write(img, "jpg", out);
                    break;
                }
                out.close();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            // Closes the \pict, \sv and \sp groups.
            writer.writeRaw("}}}");
        }

        /**
         * Writes a border.
         */
        private void writeBorder(BorderBox border)
        {
            // Visibility
            boolean needSameStyle = false;

            // Side 0's style is the reference. If any other side differs, each side with a style
            // above 0 is written by name; otherwise a single shape-wide line is written when that
            // style is above 0.
            int style = border.getBorderStyle(0);

            for (int i = 1; i < 4; i++)
            {
                if (border.getBorderStyle(i) != style)
                {
                    needSameStyle = true;
                    break;
                }
            }

            if (needSameStyle)
            {
                for (int i = 0; i < 4; i++)
                {
                    if (border.getBorderStyle(i) > 0)
                    {
                        writeBorderSide(border, (BorderBox.SIDE_NAMES)[i], border.getBorderStyle(i));
                    }
                }
            }
            else
            {
                if (style > 0)
                    writeBorderSide(border, "", style);
            }

            // Width
            boolean needSameWidth = false;

            // Widths are compared the same way and converted to EMU, so 1.5 points gives 19050.
            // Per-side widths are written only for sides whose style is above 0.
            double width = border.getBorderWidth(0);

            for (int i = 1; i < 4; i++)
            {
                if (border.getBorderWidth(i) != width)
                {
                    needSameWidth = true;
                    break;
                }
            }

            if (needSameWidth)
            {
                for (int i = 0; i < 4; i++)
                {
                    if (border.getBorderStyle(i) > 0)
                    {
                        width = border.getBorderWidth(i);
                        writer.writeRaw("{\\sp{\\sn line" + (BorderBox.SIDE_NAMES)[i] + "Width}{\\sv " + toEmu(width) + "}}");
                    }
                }
            }
            else
            {
                if (style > 0)
                    writer.writeRaw("{\\sp{\\sn lineWidth}{\\sv " + toEmu(width) + "}}");
            }

            // Color
            boolean needSameColor = false;

            // Colours are compared with !=, that is by reference, so equal colours held in
            // different Color objects take the per-side path.
            Color color = border.getBorderColor(0);

            for (int i = 1; i < 4; i++)
            {
                if (border.getBorderColor(i) != color)
                {
                    needSameColor = true;
                    break;
                }
            }

            if (needSameColor)
            {
                for (int i = 0; i < 4; i++)
                {
                    if (border.getBorderStyle(i) > 0)
                    {
                        color = border.getBorderColor(i);
                        writer.writeRaw("{\\sp{\\sn line" + (BorderBox.SIDE_NAMES)[i] + "Color}{\\sv " + toRgb(color) + "}}");
                    }
                }
            }
            else
            {
                if (style > 0)
                    writer.writeRaw("{\\sp{\\sn lineColor}{\\sv " + toRgb(color) + "}}");
            }
        }

        /**
         * Writes the given border side.
         *
         * @param border
         *            the border to be used.
         * @param sideName
         *            the side name (top, bottom, etc.).
         * @param style
         *            the style to be used (as BorderBox constants).
         */
        private void writeBorderSide(BorderBox border, String sideName, int style)
        {
            // sideName is empty for a uniform border, which gives fLine, lineDashing and so on, or
            // a name from SIDE_NAMES for one side.
            writer.writeRaw("{\\sp{\\sn f" + sideName + "Line}{\\sv 1}}");

            // Styles other than dotted, dashed and double get only the visibility flag.
            switch (style)
            {
            case BorderBox.STYLE_DOTTED:
                writer.writeRaw("{\\sp{\\sn line" + sideName + "Dashing}{\\sv 2}}");
                writer.writeRaw("{\\sp{\\sn line" + sideName + "EndCapStyle}{\\sv 0}}");
                break;
            case BorderBox.STYLE_DASHED:
                writer.writeRaw("{\\sp{\\sn line" + sideName + "Dashing}{\\sv 1}}");
                break;
            case BorderBox.STYLE_DOUBLE:
                writer.writeRaw("{\\sp{\\sn line" + sideName + "Style}{\\sv 1}}");
                break;
            }
        }

        /**
         * Recurses to the top ancestor first, so transforms are concatenated outermost first. For
         * root, page and node, g2d ends up with its scale followed by the root, page and node
         * transforms.
         */
        private void renderNode(Graphics2D g2d, LayoutNode node)
        {
            if (node.getParent() != null)
            {
                renderNode(g2d, node.getParent());
            }

            g2d.transform(node.getTransform());
        }

        private Rectangle2D.Double computeBounds(LayoutNode node)
        {
            // Border widths are split, and half of each one is added outside the node's box.
            BorderBox border = (node.getParent() instanceof BorderBox) ? (BorderBox) node.getParent() : null;

            // Border widths by side: 0 top, 1 right, 2 bottom, 3 left
            double x1 = node.getX();
            if (border != null)
                x1 -= border.getBorderWidth(3) / 2;
            double y1 = node.getY();
            if (border != null)
                y1 -= border.getBorderWidth(0) / 2;
            Point2D.Double p1 = new Point2D.Double(x1, y1);

            // Example: x = 10, width 100, left border 2 and right border 4 give x1 = 9 and w =
            // 103, so the box spans 9 to 112.
            double w = node.getRelativeWidth(node.getParent());
            if (border != null)
                w += (border.getBorderWidth(3) + border.getBorderWidth(1)) / 2;
            double h = node.getRelativeHeight(node.getParent());
            if (border != null)
                h += (border.getBorderWidth(0) + border.getBorderWidth(2)) / 2;
            Point2D.Double p2 = new Point2D.Double(x1 + w, y1 + h);

            // Global transform
            node.getParent().convertPointToAncestor(root, p1);
            // Both corners are converted from parent coordinates to the root's and then into the
            // root's parent space, so the node must have a parent.
            root.toParentCoords(p1);
            node.getParent().convertPointToAncestor(root, p2);
            root.toParentCoords(p2);

            Rectangle2D.Double r = new Rectangle2D.Double();
            // abs and min rebuild an upright rectangle whatever the orientation, so a rotated or
            // mirrored box still has a positive width and height.
            r.width = Math.abs(p1.x - p2.x);
            r.height = Math.abs(p1.y - p2.y);
            // Adding the page margins measures the position from the page edge, which \shpbxpage
            // and \shpbypage use as origin.
            r.x = Math.min(p1.x, p2.x) + root.marginLeft;
            r.y = Math.min(p1.y, p2.y) + root.marginTop;

            return r;
        }

        @Override
        public void addRenderingHints(Map<?, ?> map)
        {
            hints.putAll(map);
        }

        @Override
        public void clip(Shape s)
        {
            // The new shape is mapped to device space first. A later clip is intersected with the
            // stored one through Area, so the clip can only shrink.
            if (s != null && transform != null)
                s = transform.createTransformedShape(s);

            if (clip != null)
            {
                Area area = new Area(clip);
                area.intersect(new Area(s));
                clip = new GeneralPath(area);
            }
            else
            {
                clip = s;
            }
        }

        /**
         * Plain drawing is discarded; shapes come from createForNode, not from drawing calls.
         */
        @Override
        public void draw(Shape shape)
        {
        }

        @Override
        public void drawGlyphVector(GlyphVector vector, float x, float y)
        {
            // needsShape skips page numbers, so they are written here instead, when the node
            // paints its glyphs. The glyphs of other nodes are ignored.
            if (node instanceof PageNoBox)
                writeShape(node);
        }

        @Override
        public boolean drawImage(Image image, AffineTransform xform, ImageObserver observer)
        {
            return false;
        }

        @Override
        public void drawImage(BufferedImage image, BufferedImageOp op, int x, int y)
        {
        }

        @Override
        public void drawRenderableImage(RenderableImage image, AffineTransform xform)
        {
        }

        @Override
        public void drawRenderedImage(RenderedImage image, AffineTransform xform)
        {
        }

        @Override
        public void drawString(String s, int x, int y)
        {
        }

        @Override
        public void drawString(String s, float x, float y)
        {
            // Same page-number hook as drawGlyphVector; the int overload above writes nothing.
            if (node instanceof PageNoBox)
                writeShape(node);
        }

        @Override
        public void drawString(AttributedCharacterIterator iterator, int x, int y)
        {
        }

        @Override
        public void drawString(AttributedCharacterIterator iterator, float x, float y)
        {
        }

        @Override
        public void fill(Shape shape)
        {
        }

        @Override
        public Color getBackground()
        {
            return null;
        }

        @Override
        public Composite getComposite()
        {
            return null;
        }

        @Override
        public GraphicsConfiguration getDeviceConfiguration()
        {
            return null;
        }

        @Override
        public FontRenderContext getFontRenderContext()
        {
            // Returns the render context of the layout tree's context rather than one of its own.
            return root.getContext().getFontRenderContext();
        }

        @Override
        public Paint getPaint()
        {
            return null;
        }

        @Override
        public Object getRenderingHint(RenderingHints.Key key)
        {
            return hints.get(key);
        }

        @Override
        public RenderingHints getRenderingHints()
        {
            return hints;
        }

        @Override
        public Stroke getStroke()
        {
            return null;
        }

        @Override
        public AffineTransform getTransform()
        {
            // Returns a copy, so callers cannot change this Graphics' transform through it.
            return (AffineTransform) transform.clone();
        }

        @Override
        public boolean hit(Rectangle rect, Shape shape, boolean onStroke)
        {
            return false;
        }

        @Override
        public void rotate(double theta)
        {
            transform.rotate(theta);
        }

        @Override
        public void rotate(double theta, double x, double y)
        {
            transform.rotate(theta, x, y);
        }

        @Override
        public void scale(double sx, double sy)
        {
            transform.scale(sx, sy);
        }

        @Override
        public void setBackground(Color color)
        {
        }

        @Override
        public void setComposite(Composite composite)
        {
        }

        @Override
        public void setPaint(Paint paint)
        {
        }

        @Override
        public void setRenderingHint(RenderingHints.Key key, Object value)
        {
            hints.put(key, value);
        }

        @Override
        public void setRenderingHints(Map<?, ?> map)
        {
            hints = new RenderingHints(null);
            hints.putAll(map);
        }

        @Override
        public void setStroke(Stroke stroke)
        {
        }

        @Override
        public void setTransform(AffineTransform t)
        {
            // Stores a copy; later translate, rotate or scale calls change only the copy.
            transform = (t == null) ? null : (AffineTransform) t.clone();
        }

        @Override
        public void shear(double shx, double shy)
        {
            transform.shear(shx, shy);
        }

        @Override
        public void transform(AffineTransform t)
        {
            // Concatenates on the right, as Graphics2D.transform does, so t applies before the
            // existing transform.
            transform.concatenate(t);
        }

        @Override
        public void translate(int x, int y)
        {
            transform.translate(x, y);
        }

        @Override
        public void translate(double tx, double ty)
        {
            transform.translate(tx, ty);
        }

        @Override
        public void clearRect(int x, int y, int width, int height)
        {
        }

        @Override
        public void clipRect(int x, int y, int width, int height)
        {
            clip(new Rectangle2D.Double(x, y, width, height));
        }

        @Override
        public void copyArea(int x, int y, int width, int height, int dx, int dy)
        {
        }

        @Override
        public Graphics create()
        {
            // Returns a Graphics on a throwaway 1×1 grey image, so anything painted through it
            // reaches neither this object's state nor the RTF.
            return new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY).getGraphics();
        }

        @Override
        public void dispose()
        {
        }

        @Override
        public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
        {
        }

        @Override
        public boolean drawImage(Image image, int x, int y, ImageObserver observer)
        {
            return false;
        }

        @Override
        public boolean drawImage(Image image, int x, int y, Color bgcolor, ImageObserver observer)
        {
            return false;
        }

        @Override
        public boolean drawImage(Image image, int x, int y, int width, int height, ImageObserver observer)
        {
            return false;
        }

        @Override
        public boolean drawImage(Image image, int x, int y, int width, int height, Color bgcolor, ImageObserver observer)
        {
            return false;
        }

        @Override
        public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            ImageObserver observer)
        {
            return false;
        }

        @Override
        public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            Color bgcolor, ImageObserver observer)
        {
            return false;
        }

        @Override
        public void drawLine(int x1, int y1, int x2, int y2)
        {
        }

        @Override
        public void drawOval(int x, int y, int width, int height)
        {
        }

        @Override
        public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
        {
        }

        @Override
        public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints)
        {
        }

        @Override
        public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
        {
        }

        @Override
        public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
        {
        }

        @Override
        public void fillOval(int x, int y, int width, int height)
        {
        }

        @Override
        public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints)
        {
        }

        @Override
        public void fillRect(int x, int y, int width, int height)
        {
        }

        @Override
        public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
        {
        }

        @Override
        public Shape getClip()
        {
            try
            {
                // Maps the device-space clip back into the current user space. A transform that
                // cannot be inverted yields null, and so does a null clip.
                return transform.createInverse().createTransformedShape(clip);
            }
            catch (NoninvertibleTransformException e)
            {
                return null;
            }
        }

        @Override
        public Rectangle getClipBounds()
        {
            // Bounds of getClip, or null when there is no clip or the transform cannot be
            // inverted.
            Shape s = getClip();
            return s == null ? null : s.getBounds();
        }

        @Override
        public Color getColor()
        {
            return null;
        }

        @Override
        public Font getFont()
        {
            return font;
        }

        @Override
        public FontMetrics getFontMetrics(Font f)
        {
            // Metrics come from the default Toolkit, not from getFontRenderContext.
            return Toolkit.getDefaultToolkit().getFontMetrics(f);
        }

        @Override
        public void setClip(Shape s)
        {
            // Replaces the clip rather than intersecting with it: the shape is mapped to device
            // space and stored as is, and null clears the clip.
            if (s != null && transform != null)
                s = transform.createTransformedShape(s);

            clip = s;
        }

        @Override
        public void setClip(int x, int y, int width, int height)
        {
            setClip(new Rectangle2D.Double(x, y, width, height));
        }

        @Override
        public void setColor(Color color)
        {
        }

        @Override
        public void setFont(Font f)
        {
            // Stored only for getFont; text boxes take their font from the node in writeTextBox.
            font = f;
        }

        @Override
        public void setPaintMode()
        {
        }

        @Override
        public void setXORMode(Color color)
        {
        }

        @Override
        public void drawShapeWithColor(Shape shape, Color color)
        {
        }

    } // ShapeGraphics

    /**
     * True when the node is turned clockwise against its parent (its x axis points down), or, when
     * not turned, stands upright (its y axis points down).
     */
    static boolean isClockwise(LayoutNode node)
    {
        AffineTransform t = node.getTransform();
        // Example: a 90° turn has shearY +1 and counts as clockwise, while an unturned node
        // flipped vertically has scaleY -1 and does not.
        return node.isRotated() ? t.getShearY() > 0 : t.getScaleY() > 0;
    }

    /**
     * Converts a value in points to RTF twips (1 point = 20 twips).
     */
    static int toTwips(double x)
    {
        // Truncates toward zero: 10.04 points gives 200 twips and -0.03 points gives 0.
        return (int) (x * 20);
    }

    /**
     * Converts a value in RTF twips to points (1 point = 20 twips).
     */
    static double fromTwips(double x)
    {
        return x / 20;
    }

    /**
     * Converts a value in points to English Metric Units (1 point = 12700 EMU).
     */
    static int toEmu(double x)
    {
        // Truncates like toTwips: 0.75 points gives 9525 EMU.
        return (int) (x * 12700);
    }

    /**
     * Converts a value in English Metric Units (1 point = 12700 EMU) to points.
     */
    static double fromEmu(double x)
    {
        return x / 12700;
    }

    /**
     * Converts an AWT colour to the integer used by RTF shape colour properties (red in the low byte).
     */
    private static int toRgb(Color c)
    {
        // Red goes to the low byte and blue to the high one, so pure red gives 255 and pure blue
        // 16711680.
        return ((c.getBlue() & 0xff) << 16) | ((c.getGreen() & 0xff) << 8) | (c.getRed() & 0xff);
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is unchecked and erased, so the throwable is thrown as it is, while T is
        // inferred as an unchecked type at the call site.
        throw (T) thrown;
    }

}
