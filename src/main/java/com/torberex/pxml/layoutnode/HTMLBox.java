/*
 * Lays out an HTML fragment, given inline in the content attribute or through a url (data: URLs or
 * a location resolved against the context), as a box in the page layout. init reads the attributes
 * and then builds a Swing HTMLDocument and a ContentView over its root view, sized to the box; the
 * box's minimum size, overflow checks and painting all go through that view. When the text is
 * taller than the box, complete asks the view to break and puts the remainder into a cloned box
 * added to the same parent. Painting routes text through PrinterGraphics2D so glyphs are drawn
 * with the font render context used for measuring, and serialization swaps the transient view for
 * a recorded painting.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.LocaleInfo;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.Base64Decoder;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.Graphics2DProxy;
import com.torberex.pxml.util.Graphics2DRecorder;
import com.torberex.pxml.util.Util;
import com.torberex.pxml.util.domutil.Domutil;

import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.Enumeration;

import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

public class HTMLBox extends PropagatingBox {

    public final static String copyright8 = "(c) Copyright Example Corp.";

    static Logger logger = Logger.getLogger(HTMLBox.class);

    /**
     * Location of the HTML, used only when content is null; besides ordinary URLs, buildHtmlView
     * recognises four data: prefixes.
     */
    String url;
    /**
     * Inline HTML; when set it takes precedence over url in both buildHtmlView and loadHtmlSource.
     */
    String content;
    /**
     * Layout view built by buildHtmlView, or a broken-off remainder in a continuation box; it is
     * not serialized, so a deserialized box has only recorder to paint from.
     */
    transient View view;    

    /**
     * Painting recorded by writeObject; once non-null, paintContent replays it instead of painting
     * view.
     */
    Graphics2DRecorder recorder;

    public HTMLBox(int id) {
        super(id);
    }

    @Override
    public void init(Attributes atts) {
        super.init(atts);
        // Order matters: parseSource fills url and content before buildHtmlView reads them, and
        // the view must exist before getMinWidth, getMinLength, complete or paintContent run.
        parseSource(atts);
        buildHtmlView();      
    }

    @Override
    public void readLength(Attributes atts) {
        // Without a length attribute the expression "min" is used; any given value is passed on
        // unchanged.
        String l = AttributeHelper.getStringAttribute(atts, "length", null);
        if (l == null) setLengthExpression("min");
        else setLengthExpression(l);
    }

    public void parseSource(Attributes atts) {
        url = AttributeHelper.getStringAttribute(atts, "url", null);
        content = AttributeHelper.getStringAttribute(atts, "content", null);
        // At least one source is needed; when both are missing the check is made on "url", so the
        // error names that attribute. When both are present both are kept and content is the one
        // read.
        if(content == null && url == null) {
            AttributeHelper.requireAttribute(atts, "url");
        }
    }

    // wraps the root view of the HTML document; child is the part of it shown by this box
    class ContentView extends View implements Cloneable {
        public static final String copyright = "(c) Copyright Example Corp.";

        /**
         * Off-screen text area holding the same document; it is returned as the views' container
         * and supplies the font metrics used by paint.
         */
        JTextArea textArea = new JTextArea();
        /**
         * The single child: the root view made by the factory, or after a break, the broken
         * fragment; null until append is called.
         */
        View child = null;
        /**
         * Handed back to child views through getViewFactory, so views they create come from the
         * same kit.
         */
        ViewFactory viewFactory;

        public ContentView(HTMLDocument htmlDoc, Element elem, ViewFactory vf) {
            super(elem);
            viewFactory = vf;
            textArea.setDocument(htmlDoc);
        }

        /**
         * Breaks by delegating to the child. If the child comes back unchanged it cannot break,
         * and this same wrapper is returned, which complete treats as giving up. Otherwise a clone
         * of this wrapper gets the fragment as its child; the clone keeps the same textArea and
         * viewFactory references, so both fragments measure against the same document.
         */
        @Override
        public View breakView(int axis, int p0, float pos, float len) {
            View broken = child.breakView(axis, p0, pos, len);
            if (broken == child) return this;
            else {
                ContentView t;
                try {
                    t = (ContentView) clone();
                } catch (CloneNotSupportedException e) {
                    throw new CantHappenException("CloneNotSupportedException:" + e.getMessage());
                }
                t.child = broken;
                return t;
            }
        }

        /**
         * Keeps only the last appended view as the child, replacing any earlier one rather than
         * adding to it, and makes this wrapper its parent; this matches getViewCount always
         * returning 1.
         */
        @Override
        public void append(View view) {
            child = view;
            view.setParent(this);
        }

        /**
         * All three span queries answer from the child, so the wrapper adds no insets or margins
         * of its own.
         */
        @Override
        public float getMaximumSpan(int axis) {
            return child.getMaximumSpan(axis);
        }

        @Override
        public float getMinimumSpan(int axis) {
            return child.getMinimumSpan(axis);
        }

        @Override
        public float getPreferredSpan(int axis) {
            return child.getPreferredSpan(axis);
        }

        /**
         * Reports no parent, so upward walks from the child views end at this wrapper.
         */
        @Override
        public View getParent() {
            return null;
        }

        /**
         * Gives child views a component to take font metrics and the document from, even though
         * nothing is shown on screen.
         */
        @Override
        public Container getContainer() {
            return textArea;
        }

        @Override
        public AttributeSet getAttributes() {
            return super.getAttributes();
        }

        /**
         * Index 0 is the child; any other index yields null.
         */
        @Override
        public View getView(int n) {
            return n == 0 ? child : null;
        }

        @Override
        public int getViewCount() {
            return 1;
        }

        @Override
        public ViewFactory getViewFactory() {
            return viewFactory;
        }

        /**
         * @see javax.swing.text.View#changedUpdate(javax.swing.event.DocumentEvent,
         *      java.awt.Shape, javax.swing.text.ViewFactory)
         */
        @Override
        public void changedUpdate(DocumentEvent de, java.awt.Shape shape, ViewFactory vf) {
            super.changedUpdate(de, shape, vf);
        }

        /**
         * @see javax.swing.text.View#forwardUpdate(javax.swing.event.DocumentEvent.ElementChange,
         *      javax.swing.event.DocumentEvent, java.awt.Shape,
         *      javax.swing.text.ViewFactory)
         */
        @Override
        protected void forwardUpdate(DocumentEvent.ElementChange ec, DocumentEvent de, java.awt.Shape shape, ViewFactory vf) {
            super.forwardUpdate(ec, de, shape, vf);
        }

        /**
         * @see javax.swing.text.View#forwardUpdateToView(javax.swing.text.View,
         *      javax.swing.event.DocumentEvent, java.awt.Shape,
         *      javax.swing.text.ViewFactory)
         */
        @Override
        protected void forwardUpdateToView(View view, DocumentEvent de, java.awt.Shape shape, ViewFactory vf) {
            super.forwardUpdateToView(view, de, shape, vf);
        }

        @Override
        public float getAlignment(int axis) {
            return super.getAlignment(axis);
        }

        @Override
        public int getBreakWeight(int axis, float pos, float len) {
            return super.getBreakWeight(axis, pos, len);
        }

        @Override
        public java.awt.Shape getChildAllocation(int index, java.awt.Shape a) {
            return super.getChildAllocation(index, a);
        }

        @Override
        public javax.swing.text.Element getElement() {
            return super.getElement();
        }

        @Override
        public int getEndOffset() {
            return super.getEndOffset();
        }

        @Override
        public java.awt.Graphics getGraphics() {
            return super.getGraphics();
        }

        @Override
        public int getNextVisualPositionFrom(
            int pos,
            javax.swing.text.Position.Bias b,
            java.awt.Shape a,
            int direction,
            javax.swing.text.Position.Bias[] biasRet)
            throws BadLocationException {
            return super.getNextVisualPositionFrom(pos, b, a, direction, biasRet);
        }

        @Override
        public int getResizeWeight(int axis) {
            return super.getResizeWeight(axis);
        }

        @Override
        public int getStartOffset() {
            return super.getStartOffset();
        }

        @Override
        public int getViewIndex(int pos, javax.swing.text.Position.Bias b) {
            return super.getViewIndex(pos, b);
        }

        @Override
        public void insertUpdate(DocumentEvent de, java.awt.Shape shape, ViewFactory vf) {
            super.insertUpdate(de, shape, vf);
        }

        @Override
        public boolean isVisible() {
            return super.isVisible();
        }

        @Override
        public java.awt.Shape modelToView(int pos, Position.Bias b1, int pos2, Position.Bias b2, Shape a) throws BadLocationException {
            return super.modelToView(pos, b1, pos2, b2, a);
        }

        @Override
        public java.awt.Shape modelToView(int pos, Shape a, Position.Bias b) {
            return null;
        }

        /**
         * @see javax.swing.text.View#paint(java.awt.Graphics, java.awt.Shape)
         */
        @Override
        public void paint(java.awt.Graphics g, java.awt.Shape allocation) {
            Graphics2D g2 = (Graphics2D) g;
            // create proxy graphics : map font
            java.awt.font.FontRenderContext frc = textArea.getFontMetrics(HTMLBox.this.getFont()).getFontRenderContext();
            child.paint(new PrinterGraphics2D(g2, frc), allocation);
        }

        @Override
        public void preferenceChanged(View child, boolean width, boolean height) {
            super.preferenceChanged(child, width, height);
        }

        @Override
        public void remove(int index) {
            super.remove(index);
        }

        @Override
        public void removeAll() {
            super.removeAll();
        }

        @Override
        public void removeUpdate(DocumentEvent de, java.awt.Shape shape, ViewFactory vf) {
            super.removeUpdate(de, shape, vf);
        }

        @Override
        public void replace(int offset, int length, View[] views) {
            super.replace(offset, length, views);
        }

        @Override
        public void setParent(View parent) {
            super.setParent(parent);
        }

        @Override
        public void setSize(float width, float height) {
            // The text area is sized too so it agrees with the layout width; the null check lets
            // this run before a child has been appended.
            textArea.setSize((int) width, (int) height);
            if (child != null) child.setSize(width, height);
        }

        @Override
        protected boolean updateChildren(DocumentEvent.ElementChange ec, DocumentEvent de, ViewFactory vf) {
            return super.updateChildren(ec, de, vf);
        }

        @Override
        protected void updateLayout(DocumentEvent.ElementChange ec, DocumentEvent de, java.awt.Shape shape) {
            super.updateLayout(ec, de, shape);
        }

        @Override
        public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
            return 100;
        }
    }

    /**
     * The box minimum is the view's preferred span, laid out at the width set in buildHtmlView;
     * view must already be built.
     */
    @Override
    protected double getMinWidth() {
        return view.getPreferredSpan(View.X_AXIS);
    }

    /**
     * Height counterpart of getMinWidth, also read from the preferred span of the laid-out view.
     */
    @Override
    protected double getMinLength() {
        return view.getPreferredSpan(View.Y_AXIS);
    }

    /**
     * The view field is transient and is not written, so before default serialization the box
     * paints itself once into a Graphics2DRecorder. A deserialized box then paints by replaying
     * recorder in paintContent. The recording is made only once and is reused on later writes.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {        
        if(recorder==null) {
            Graphics2DRecorder graphics2DRecorder = new Graphics2DRecorder();
            Graphics2D graphics = graphics2DRecorder.createRecorder();
            paintContent(graphics);
            graphics.dispose();        
            recorder = graphics2DRecorder;
        }
        oos.defaultWriteObject();
    }

    /**
     * Builds the document and view in three steps: a kit whose view factory is HtmlViewFactory, a
     * body style rule taken from the box font and color, and reading the HTML from content or url.
     * Any exception along the way, including I/O and decoding failures, is rethrown as an
     * AttributeException on "content" carrying the exception's class name and message.
     */
    @SneakyThrows
    public void buildHtmlView() {
        try {
            // getViewFactory is overridden so every request, including the one below, returns a
            // new HtmlViewFactory bound to this kit instead of the default factory.
            HTMLEditorKit htmlKit = new HTMLEditorKit() {
                // ensure backend gets our ViewFactory
                @Override
                public ViewFactory getViewFactory() {
                    return new HtmlViewFactory(this);
                }
            };

            // The body rule passes the box font and color into the HTML. For a 10 pt plain Serif
            // font in opaque red, getRGB gives 0xFFFF0000 and toHexString gives "ffff0000";
            // dropping the first two digits removes the alpha and leaves "FF0000", so the rule
            // reads "body { font-size:10pt; font-family:Serif;color: #FF0000}". Italic and bold
            // append font-style and font-weight declarations.
            StyleSheet ss = htmlKit.getStyleSheet();
            assert ss != null;
            if (ss == null) {
                ss = new StyleSheet();
            }

            // set font
            ss.addRule(
                "body { font-size:"
                    + getFont().getSize()
                    + "pt; "
                    + "font-family:"
                    + getFont().getName()
                    + ";"
                    + "color: #"
                    // get hex #RRGGBB : getRGB returns 
                    // 0xAARRGGBB
                    + Integer.toHexString(getColor().getRGB()).substring(2).toUpperCase()
                    + (getFont().isItalic() ? ";font-style:italic" : "")
                    + (getFont().isBold() ? ";font-weight:bold" : "")
                    + "}");

            htmlKit.setStyleSheet(ss);

            // createDefaultDocument gives the new document the kit's style sheet, so the body rule
            // applies to the HTML read next.
            HTMLDocument htmlDoc = (HTMLDocument) htmlKit.createDefaultDocument();
            if (content != null) {
                htmlKit.read(new StringReader(content), htmlDoc, 0);
            } else {
                
                // Each data: prefix is matched by its exact text, and the substring offset equals
                // the prefix length (36, 15 or 31), so only the payload is read; the length checks
                // require at least one character after the prefix, and a bare prefix falls through
                // to the URL branch. Both base64 spellings are decoded and read as UTF-8;
                // "data:text/html," is percent-decoded as UTF-8, e.g. "data:text/html,%3Cb%3Ehi"
                // reads "<b>hi"; the ContextEncoding form is read as it stands.
                if ((url.startsWith("data:text/html;charset=utf-8;base64,")
                || url.startsWith("data:text/html;base64;charset=utf-8,"))
                && url.length()>36) {                    
                    htmlKit.read(new InputStreamReader(Base64Decoder.decodeString(url.substring(36)),"UTF-8"), htmlDoc, 0);
                    
                } else if(url.startsWith("data:text/html,")&&url.length()>15) {                    
                    htmlKit.read(new StringReader(Util.urlDecodeWithCharset(url.substring(15),"UTF-8")), htmlDoc, 0);
                } else if(url.startsWith("data:text/html;ContextEncoding,")&&url.length()>31) {
                    htmlKit.read(new StringReader(url.substring(31)), htmlDoc, 0);
                }
                else  {
                    // Any other value is resolved against the context's pipe name before it is
                    // opened.
                    URL url = Domutil.createAbsoluteURL(this.url, getContext().getPipeName());                
                    // uses the platform default encoding
                    htmlKit.read(new InputStreamReader(url.openStream()), htmlDoc, 0);
                }
            }

            // get the document element
            Element docRootElem = htmlDoc.getDefaultRootElement();
            // A fresh factory is fetched here and kept in the wrapper; the root element's view is
            // then made by that factory and placed inside ContentView, which becomes its parent.
            ViewFactory htmlViewFactory = htmlKit.getViewFactory();
            view = new ContentView(htmlDoc, docRootElem, htmlViewFactory);
            View docRoot = htmlViewFactory.create(docRootElem);
            view.append(docRoot);

            // Sizing to the box width makes the HTML wrap at that width; the preferred spans read
            // later by getMinWidth, getMinLength and complete depend on it.
            view.setSize((float) width, (float) length);

        } catch (Exception e) {
            throw new AttributeException(
            	getAttributes(),
                "content",
                Res.getCodedMessageWithArgs(
                    31310,
                    "layoutnode",
                    "HTMLBox.null",
                    "Failed to create HTML view (cause={0}:{1})",
                    new Object[] { e.getClass().getName(), e.getMessage()}),
                e);
        }
    }

    /**
     * Returns content when set; otherwise reads url line by line, removes opening and closing html
     * and body tags in any letter case, and rejoins lines with '\n' (no newline before the first
     * line or after the last). For example the lines "<HTML><Body>Hi" and "</body></html>" give
     * "Hi\n". Any failure, including an empty stream whose first readLine is null, becomes a
     * RuntimeException that keeps only the cause's message.
     */
    public String loadHtmlSource() {
        if (content != null) return content;
        try {
            URL url = new URL(this.url);
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));

            // strip tags
            String s = br.readLine().replaceAll("</?[Hh][Tt][Mm][Ll]>", "").replaceAll("</?[Bb][Oo][Dd][Yy]>", "");
            StringBuffer sb = new StringBuffer(s);
            while ((s = br.readLine()) != null) {
                s = s.replaceAll("</?[Hh][Tt][Mm][Ll]>", "").replaceAll("</?[Bb][Oo][Dd][Yy]>", "");
                sb.append('\n');
                sb.append(s);
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Handles overflow in two directions before the inherited completion runs. Vertically, content
     * taller than the box is broken; an unbreakable view marks the box overflowed, otherwise a
     * clone receives the remainder, is remembered in cloneRef, added to the same parent and
     * completed at once, so a long text becomes a chain of boxes. Horizontally, a minimum width
     * above the box width only marks overflow, which paintContent answers by scaling down.
     */
    @Override
    public void complete(Object oparent) {

        if (view.getPreferredSpan(View.Y_AXIS) > length) {
            View remainder = view.breakView(View.Y_AXIS, 100, 100, 100);
            // breakView returns the same view when nothing can be broken off.
            if (view == remainder) {
                // give up
                overflowed = true;
                logger.trace(
                    Res.formatMessage(
                        "layoutnode",
                        "HTMLBox.eventNoMoreChildren",
                        "HTML content of element \"{0}\" exceeds vertical space by {1}",
                        new Object[] { getTypeName(), LocaleInfo.formatLength(view.getPreferredSpan(View.Y_AXIS) - length)}));
            } else {
                // continue with the remainder in a new box
                HTMLBox nextBox;
                try {
                    // The clone's view is replaced before initClone and its own complete, so the
                    // recursive call measures only the remainder and may split again.
                    nextBox = (HTMLBox) clone();
                } catch (CloneNotSupportedException e) {
                    throw new CantHappenException("CloneNotSupportedException:" + e.getMessage());
                }
                nextBox.view = remainder;

                // The continuation box is held here only through a weak reference.
                cloneRef = new WeakReference<HTMLBox>(nextBox);

                nextBox.initClone(this);

                getParent().addChild(nextBox);
                nextBox.complete(this);

            }
        }

        // if minimum width is greater than assigned width
        if (view.getMinimumSpan(View.X_AXIS) > width) {
            overflowed = true;
            logger.trace(
                Res.formatMessage(
                    "layoutnode",
                    "HTMLBox.eventNoMoreChildren",
                    "HTML content of element \"{0}\" exceeds horizontal space by {1}",
                    new Object[] { getTypeName(), LocaleInfo.formatLength(view.getMinimumSpan(View.X_AXIS) - width)}));
        } 
        
        // The inherited completion runs last, once overflowed and any continuation box are
        // settled.
        super.complete(oparent);
    }

    /**
     * A box with a recording (made by writeObject, and present after deserialization) replays it
     * and never touches view, which is not restored.
     */
    @Override
    public void paintContent(Graphics2D g) {
        if(recorder != null){
            recorder.replay(g);
            return;
        }

        // Starting from the current hints and changing three keys keeps the others, since
        // setRenderingHints replaces the whole set: antialiasing and text antialiasing off,
        // fractional metrics on.
        RenderingHints defaultHints = g.getRenderingHints();
        assert defaultHints != null;
        if (defaultHints == null) defaultHints = new RenderingHints(null);
        defaultHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        defaultHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        defaultHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHints(defaultHints);

        // Without a clip, one is set that is 1.1 times the box width and the full box length.
        if (g.getClip() == null) {
            g.setClip(new java.awt.geom.Rectangle2D.Double(0, 0, width * 1.1, length));
            assert g.getClipBounds() != null;
        }

        if (overflowed) {
            // the content did not fit: scale the box down to fit
            double scale = Math.min(width / view.getMinimumSpan(View.X_AXIS), length / view.getPreferredSpan(View.Y_AXIS));
            g.scale(scale, scale);
        }

        // The allocation is the box size truncated to whole units, with its origin at the
        // graphics' current origin.
        view.paint(g, new Rectangle(0, 0, (int) width, (int) length));
    }


    // clamp O to the bounds of this box, moving its y to the bottom
    // of the last child view that ends at or above it.
    @Override
    void clampToSize(Point2D.Double O) {
        // Example with leaf children: width 100, length 80, O = (150, 55), child bottoms at 20, 40
        // and 60; the search stops at 60, returns 40, and O becomes (100, 40). When no child ends
        // at or above y, the result is 0 and y becomes 0.
        double parentMinY = findMaxChildBottom(view, O.getY(), new java.awt.geom.Rectangle2D.Double());
        O.setLocation(Math.min(width, O.getX()), Math.min(length, parentMinY)); 
    }

    // find the largest bottom of the child views that end at or above minY,
    // recursing into all children.
    static double findMaxChildBottom(View view, double minY, java.awt.geom.Rectangle2D allocStorage) {
        double maxChildBottom = 0;

        // gatecheck
        int count = view.getViewCount();
        if (count > 0) {

            // Walks the direct children in order and stops at the first whose bottom passes minY,
            // so only a leading run of children counts; children without an allocation are
            // skipped.
            for (int n = 0; n < count; n++) {
                // The same rectangle, empty at the origin, is passed as the allocation at every
                // level of the recursion.
                Shape childAlloc = view.getChildAllocation(n, allocStorage);
                if (childAlloc != null) {
                    java.awt.geom.Rectangle2D childBounds = childAlloc.getBounds2D();
                    if (childBounds.getMaxY() > minY) {
                        break;
                    } else if (childBounds.getMaxY() > maxChildBottom) {
                        maxChildBottom = childBounds.getMaxY();
                    }
                }
            }
            // then recurse into the children
            for (int n = 0; n < count; n++) {
                // Every child's subtree is searched, including children the loop above stopped
                // before; a view without children yields 0.
                double storedChildBottom = findMaxChildBottom(view.getView(n), minY, allocStorage);
                if (storedChildBottom > maxChildBottom) {
                    maxChildBottom = storedChildBottom;
                }
            }
        }
        return maxChildBottom;
    }

    /**
     * Wraps a Graphics2D so text drawn by the HTML views uses a fixed font render context: metrics
     * objects report it, and String and char drawing is turned into glyph vectors built with it.
     */
    static class PrinterGraphics2D extends Graphics2DProxy {
        
        /**
         * The context given at construction, taken from the text area's metrics in
         * ContentView.paint.
         */
        FontRenderContext fontRenderContext;        

        public PrinterGraphics2D(Graphics2D graphics, FontRenderContext frc) {
            super(graphics);
            this.fontRenderContext = frc;            
        }

        @Override
        public FontRenderContext getFontRenderContext() {
            return fontRenderContext;
        }

        @Override
        public FontMetrics getFontMetrics(Font font) {
            // Metrics are wrapped so that getFontRenderContext on them returns this graphics'
            // context too.
            return new FontMetricsProxy(super.getFontMetrics(font));
        }

        @Override
        public FontMetrics getFontMetrics() {
            return new FontMetricsProxy(super.getFontMetrics());
        }

        @Override
        public void drawChars(char[] chars, int offset, int len, int x, int y) {
            // Both the char-array and int-coordinate forms funnel into drawString(String, float,
            // float), so every plain text draw takes the glyph vector path.
            drawString(new String(chars, offset, len), (float) x, (float) y);
        }

        @Override
        public void drawString(String string, int x, int y) {
            drawString(string, (float) x, (float) y);
        }

        @Override
        public void drawString(String string, float x, float y) {
            // The glyph vector is built from the current font and the stored context, not the
            // wrapped graphics' own, and drawn with its baseline at (x, y).
            GlyphVector gv = getFont().createGlyphVector(fontRenderContext, string);
            drawGlyphVector(gv, x, y);
        }

        @Override
        public void drawString(AttributedCharacterIterator styledString, int x, int y) {
            drawString(styledString, (float) x, (float) y);
        }

        @Override
        public void drawString(java.text.AttributedCharacterIterator styledString, float x, float y) {
            // Styled text is not turned into glyph vectors; a trace message is logged and the call
            // goes to the wrapped graphics unchanged.
            logger.trace(
                Res.getLocalizedMessage(
                    "layoutnode",
                    "HTMLBox.Screen2PrinterGraphics2DMapper.drawString",
                    "internal warning: void drawString(AttributedCharacterIterator iterator, float x, float y) called"));
            super.drawString(styledString, x, y);
        }

        /**
         * Forwards all calls to the given FontMetrics, except getFontRenderContext(),
         * which returns the font render context of the enclosing graphics.
         */
        class FontMetricsProxy extends FontMetrics {
            FontMetrics delegate;

            public FontMetricsProxy(FontMetrics fm) {
                super(fm.getFont());
                this.delegate = fm;
            }


            @Override
            public FontRenderContext getFontRenderContext() {
                return fontRenderContext;
            }

            @Override
            public Font getFont() {
                return delegate.getFont();
            }

            @Override
            public int getLeading() {
                return delegate.getLeading();
            }

            @Override
            public int getAscent() {
                return delegate.getAscent();
            }

            @Override
            public int getDescent() {
                return delegate.getDescent();
            }

            @Override
            public int getHeight() {
                return delegate.getHeight();
            }

            @Override
            public int getMaxAscent() {
                return delegate.getMaxAscent();
            }

            @Override
            public int getMaxDescent() {
                return delegate.getMaxDescent();
            }

            @Override
            public int getMaxDecent() {
                return delegate.getMaxDecent();
            }

            @Override
            public int getMaxAdvance() {
                return delegate.getMaxAdvance();
            }

            @Override
            public int charWidth(int ch) {
                return delegate.charWidth(ch);
            }

            @Override
            public int charWidth(char ch) {
                return delegate.charWidth(ch);
            }

            @Override
            public int stringWidth(String str) {
                return delegate.stringWidth(str);
            }

            @Override
            public int charsWidth(char[] data, int off, int len) {
                return delegate.charsWidth(data, off, len);
            }

            public int charsWidthDirect(char[] data, int off, int len) {
                return delegate.charsWidth(data, off, len);
            }

            @Override
            public int bytesWidth(byte[] data, int off, int len) {
                return delegate.bytesWidth(data, off, len);
            }

            @Override
            public int[] getWidths() {
                return delegate.getWidths();
            }

            @Override
            public boolean hasUniformLineMetrics() {
                return delegate.hasUniformLineMetrics();
            }

            @Override
            public LineMetrics getLineMetrics(String str, java.awt.Graphics context) {
                return delegate.getLineMetrics(str, context);
            }

            @Override
            public LineMetrics getLineMetrics(String str, int beginIndex, int limit, java.awt.Graphics context) {
                return delegate.getLineMetrics(str, beginIndex, limit, context);
            }

            @Override
            public LineMetrics getLineMetrics(char[] chars, int beginIndex, int limit, java.awt.Graphics context) {
                return delegate.getLineMetrics(chars, beginIndex, limit, context);
            }

            @Override
            public LineMetrics getLineMetrics(CharacterIterator ci, int beginIndex, int limit, Graphics context) {
                return delegate.getLineMetrics(ci, beginIndex, limit, context);
            }

            @Override
            public Rectangle2D getStringBounds(String str, java.awt.Graphics context) {
                return delegate.getStringBounds(str, context);
            }

            @Override
            public Rectangle2D getStringBounds(String str, int beginIndex, int limit, Graphics context) {
                return delegate.getStringBounds(str, beginIndex, limit, context);
            }

            @Override
            public Rectangle2D getStringBounds(char[] chars, int beginIndex, int limit, Graphics context) {
                return delegate.getStringBounds(chars, beginIndex, limit, context);
            }

            @Override
            public Rectangle2D getStringBounds(CharacterIterator ci, int beginIndex, int limit, Graphics context) {
                return delegate.getStringBounds(ci, beginIndex, limit, context);
            }

            @Override
            public Rectangle2D getMaxCharBounds(Graphics context) {
                return delegate.getMaxCharBounds(context);
            }
        }
    }

    /**
     * Prints four spaces per level to System.err; a zero or negative count prints nothing.
     */
    public void printIndent(int indent) {
        while (indent-- > 0)
            System.err.print("    ");
    }

    /**
     * Debug dump to System.err of an element subtree: name, child count and every attribute, with
     * each level indented one step deeper than its parent.
     */
    public void dumpElement(Element e, int indent) {
        printIndent(indent);
        System.err.println("DEBUG ELEMENT name=" + e.getName() + " has " + e.getElementCount() + " children");
        AttributeSet attrs = e.getAttributes();
        printIndent(indent);
        System.err.println("Attributes has " + attrs.getAttributeCount() + " elements");
        Enumeration attrEnum = attrs.getAttributeNames();
        while (attrEnum.hasMoreElements()) {
            printIndent(indent + 1);
            Object name = attrEnum.nextElement();
            System.err.println("Attribute name=" + name + " value=" + attrs.getAttribute(name));
        }
        for (int n = 0; n < e.getElementCount(); n++) {
            Element child = e.getElement(n);
            dumpElement(child, indent + 1);
        }
    }

    /**
     * Same dump for a view tree, naming each view's class and, for a GlyphView covering at least
     * one character, the text between its start and end offsets.
     */
    public void dumpView(View view, int indent) {
        printIndent(indent);
        System.err.print("DEBUG VIEW name=" + view.getClass().getName() + " has " + view.getViewCount() + " children");
        if (view instanceof GlyphView && view.getEndOffset() > view.getStartOffset()) {
            System.err.print(", text=\"" + ((GlyphView) view).getText(view.getStartOffset(), view.getEndOffset()) + "\"");
        }
        System.err.println();
        AttributeSet attrs = view.getAttributes();
        printIndent(indent);
        System.err.println("Attributes has " + attrs.getAttributeCount() + " elements");
        Enumeration attrEnum = attrs.getAttributeNames();
        while (attrEnum.hasMoreElements()) {
            printIndent(indent + 1);
            Object name = attrEnum.nextElement();
            System.err.println("Attribute name=" + name + " value=" + attrs.getAttribute(name));
        }
        for (int n = 0; n < view.getViewCount(); n++) {
            View child = view.getView(n);
            dumpView(child, indent + 1);
        }
    }
}
