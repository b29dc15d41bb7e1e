/*
 * Renders a laid-out page tree to PDF with iText: onTreeStart opens a Document sized from the
 * layout root and a PdfWriter over the configured output stream, onNodeStart paints each page node
 * that falls in the selected range through a PageGraphics wrapper around a PdfGraphics2D, and
 * onTreeEnd closes both. Page-number formatters that the output queue marked as pending have their
 * freshly drawn bytes cut out of the page stream and replaced by an empty PdfTemplate. A
 * PageNumberTemplate records the values seen while that page was painted, and
 * flushPageNumberUpdates replays them into the template once its group can flush, or
 * unconditionally at tree end with the total page count set. init must run before onTreeStart for
 * its output target, font mapper and image settings to take effect.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.LayoutNode;
import com.torberex.pxml.layoutnode.LayoutTreeRoot;
import com.torberex.pxml.layoutnode.PageNumberFormatter;
import com.torberex.pxml.layoutnode.PageNumberFunctionResolver;
import com.torberex.pxml.layoutnode.PageNumberManager;
import com.torberex.pxml.layoutnode.PropagatingBox;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.DocGraphics2D;
import com.torberex.pxml.shared.PageListener;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.Util;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGraphics2D;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.AttributedCharacterIterator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * A StyleSheet generating PDF documents.
 */
public class PdfWriterStyleSheet extends StyleSheet implements PageListener {
    public static final String COPYRIGHT = "(c) Copyright Example Corp.";
    static Logger logger = Logger.getLogger(PdfWriterStyleSheet.class);

    /**
     * The font mapper starts as the library default; init may replace it or add a font directory
     * to it.
     */
    public PdfWriterStyleSheet(StyleSheet ss) {
        super(ss);

        fontMapper = Util.createDefaultFontMapper();        
    }

    @Override
    public void onTreeStart(LayoutTreeRoot root) {
        // The queue installed here emits nodes at once and records which page-number managers must
        // be drawn into deferred templates.
        root.setOutputQueue(new PDFWriterOutputQueue(root));

        Rectangle pageSize = new Rectangle((float)root.pageWidth, (float)root.pageHeight);
        // The page rectangle comes from the layout root and all four margins are zero.
        document = new Document(pageSize, 0, 0, 0, 0);

        try {
            // A DocumentException is only logged here, not rethrown.
            writer = PdfWriter.getInstance(document, output);
        } catch (DocumentException docE) {
            logger.warn(Res.formatMessage("stylesheet", "PdfWriterStyleSheet.eventDocumentStart", "PdfWriter.getInstance() failed. Msg={0}", new Object[] {docE.getMessage()}), docE);
        }

        document.open();

        //set info
        document.addCreationDate();
        document.addTitle(root.getTitle());
        document.addAuthor(root.getAuthor());
        document.addCreator(root.getCreator());
        document.addSubject(root.getSubject());
        document.addKeywords(root.getKeywords());
    }
    
    @Override
    public synchronized void onNodeStart(LayoutNode node) {
        // Counts every page node, painted or not, so fromPage and toPage refer to positions in the
        // whole tree: with fromPage=3 and toPage=4, pages 1 and 2 are skipped, 3 and 4 are
        // painted, and 5 onward are skipped.
        physicalPageNumber++;
        
        if (physicalPageNumber >= fromPage && physicalPageNumber <= toPage) {
            logger.trace(Res.formatMessage("stylesheet", "PdfWriterStyleSheet.eventNewPage", "Creating page {0}", new Object[] {new Integer(physicalPageNumber)}));
    
            // Cleared per page so canFlush only sees the clone families whose boxes were disposed
            // while painting this page.
            visitedBoxIds.clear();
            PdfContentByte cb = writer.getDirectContent();
            LayoutTreeRoot root = (LayoutTreeRoot)node.getDocument();
            // The graphics writes into the writer's direct content, so everything the tree paints
            // lands in this page's content stream.
            Graphics2D g2D = cb.createGraphics((float)root.pageWidth, (float)root.pageHeight, fontMapper, encodeImagesAsJPEG, jpegQuality);
            PageGraphics g = new PageGraphics(node, g2D);
    
            // Hints, the default color and the root transform are applied to the wrapper before
            // any node paints.
            node.paintTree(applyRenderingHints(g, node));
            g.dispose();
    
            // The page is finished before pending page-number groups are flushed, so only
            // templates whose values are settled get written.
            document.newPage();
            logicalPageCount++;
            // Passing false keeps groups that need the total page count, or whose clone families
            // are still incomplete or seen on this page, for a later flush.
            flushPageNumberUpdates(false);
        }
                        
        // The previous page is released after this one is handled, and this happens for every page
        // node, whether or not it was in range.
        if (node.previousSibling != null) {
            ((LayoutTreeRoot)node.getDocument()).releasePage((LayoutNode)node.previousSibling);
        }
    }

    /**
     * Debug helper that prints the transform and clip to standard error and, when the clip is a
     * GeneralPath, walks its segments in user space with an identity transform.
     */
    void dumpClipPath(Graphics2D g2D) {
        System.err.println("DEBUG (!) g2D.getTransform()=" + g2D.getTransform() + " g.getClip()=" + g2D.getClip());

        if (g2D.getClip() instanceof GeneralPath) {
            PathIterator iterator = ((GeneralPath)g2D.getClip()).getPathIterator(new AffineTransform());
            // Six slots hold the largest segment, a cubic with three control points; the other
            // segment types fill only the leading entries.
            double coordinates[] = new double[6];

            while (iterator.isDone() == false) {
                switch (iterator.currentSegment(coordinates)) {
                case PathIterator.SEG_MOVETO:
                    System.err.println("MOVETO " + coordinates[0] + " " + coordinates[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    System.err.println("LINETO " + coordinates[0] + " " + coordinates[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    System.err.println("QUADTO " + coordinates[0] + " " + coordinates[1] + " " + coordinates[2] + " " + coordinates[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    System.err.println("CUBICTO " + coordinates[0] + " " + coordinates[1] + " " + coordinates[2] + " " + coordinates[3] +
                        " " + coordinates[4] + " " + coordinates[5]);
                    break;
                case PathIterator.SEG_CLOSE:
                    System.err.println("CLOSE");
                    break;
                default:
                    System.err.println("HUH? ");
                }
                
                iterator.next();
            }
        }
    }

    /**
     * Graphics2D wrapper handed to the layout tree: almost every call is forwarded to a
     * PdfGraphics2D, while per-node copies add link hints and, for pending page-number formatters,
     * cut their drawing out of the page so a template can be put in its place.
     */
    class PageGraphics extends DocGraphics2D implements Cloneable {
        private LayoutNode node;
        private Graphics2D delegate;
        boolean recording;
        // Buffer size where a page-number formatter's drawing begins (iText 2.1.7 has no
        // ByteBuffer.mark()).
        int markedSize;
        /**
         * Captured when the instance is built; clones copy it, so dispose only acts on the thread
         * that created the original wrapper.
         */
        String threadName = Thread.currentThread().toString();
        
        public PageGraphics(LayoutNode n, Graphics2D delegate) {
            this.node = n;
            this.delegate = delegate;
        }

        /**
         * Shallow copy of node, delegate, markedSize and threadName; callers then replace the
         * delegate so the copies do not share graphics state.
         */
        @Override
        protected Object clone() {
            Object clone = null;

            try {
                clone = super.clone();
            } catch (CloneNotSupportedException cnse) {
                // Cannot occur because the class implements Cloneable.
                throw new CantHappenException(cnse);
            }

            return clone;
        }

        @Override
        public Graphics createForNode(LayoutNode n) {
            PageGraphics g2D = (PageGraphics)clone();

            g2D.delegate = (Graphics2D)delegate.create();
            g2D.node = n;
            g2D.applyLinkKeys();

            if (n instanceof PageNumberFormatter && pendingPageNumberKeys.contains(((PageNumberFormatter)n).getPageNumberManager())) {
                // Stores how many bytes the page content holds before the formatter draws; dispose
                // truncates back to this size so the formatter's output is removed from the page.
                g2D.markedSize = ((PdfGraphics2D)g2D.delegate).getContent().getInternalBuffer().size();
            }
            
            return g2D;
        }

        @Override
        public void drawShapeWithColor(Shape s, Color color) {
            delegate.fill(s); 
            delegate.setColor(color);
            delegate.draw(s);
        }

        @Override
        public void addRenderingHints(Map hints) {
            delegate.addRenderingHints(hints);
        }

        @Override
        public void clip(Shape s) {
            delegate.clip(s);
        }

        @Override
        public void draw(Shape s) {
            delegate.draw(s);
        }

        @Override
        public void drawGlyphVector(GlyphVector g, float x, float y) {
            delegate.drawGlyphVector(g, x, y);
        }

        @Override
        public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
            return delegate.drawImage(img, xform, obs);
        }

        @Override
        public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
            delegate.drawImage(img, op, x, y);
        }

        @Override
        public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
            delegate.drawRenderableImage(img, xform);
        }

        @Override
        public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
            delegate.drawRenderedImage(img, xform);
        }

        @Override
        public void drawString(String s, int x, int y) {
            delegate.drawString(s, x, y);
        }

        @Override
        public void drawString(String s, float x, float y) {
            delegate.drawString(s, x, y);
        }

        @Override
        public void drawString(AttributedCharacterIterator iterator, int x, int y) {
            delegate.drawString(iterator, x, y);
        }

        @Override
        public void drawString(AttributedCharacterIterator iterator, float x, float y) {
            delegate.drawString(iterator, x, y);
        }
        
        /**
         * The href becomes iText's hyperlink hint so shapes drawn by this node carry the link; the
         * id goes into IdKey.
         */
        private void applyLinkKeys() {
            if (node.getHref() != null) {
                delegate.setRenderingHint(PdfGraphics2D.HyperLinkKey.KEY_INSTANCE, node.getHref());
            }
            
            if (node.getId() != null) {
                delegate.setRenderingHint(IdKey.KEY_INSTANCE, node.getId());
            }
        }
        
        /**
         * Downscales an image only when imagesResolution is positive and the image is wider than
         * the target size in inches times that resolution, taking 72 units per inch: a 144-wide
         * target at 150 gives 2 inches times 150, so a 1200-pixel image is scaled to 300 pixels
         * wide, with its height scaled the same way.
         */
        private Image scaleImage(Image buf, int width, int height) {
            // An image whose width is not yet known reports a negative width and is passed through
            // unscaled.
            if (imagesResolution > 0 && buf.getWidth(null) > ((double)width / 72.0) * (double)imagesResolution) {
                return buf.getScaledInstance((int)(((double)width / 72.0) * (double)imagesResolution), (int)(((double)height / 72.0) * (double)imagesResolution), Image.SCALE_DEFAULT);
            } else {
                return buf;
            }
        }
        
        @Override
        public void fill(Shape s) {
            delegate.fill(s);
        }

        @Override
        public Color getBackground() {
            return delegate.getBackground();
        }

        @Override
        public Composite getComposite() {
            return delegate.getComposite();
        }

        @Override
        public GraphicsConfiguration getDeviceConfiguration() {
            return delegate.getDeviceConfiguration();
        }

        @Override
        public FontRenderContext getFontRenderContext() {
            return delegate.getFontRenderContext();
        }

        @Override
        public Paint getPaint() {
            return delegate.getPaint();
        }

        @Override
        public Object getRenderingHint(RenderingHints.Key hintKey) {
            return delegate.getRenderingHint(hintKey);
        }

        @Override
        public RenderingHints getRenderingHints() {
            return delegate.getRenderingHints();
        }

        @Override
        public Stroke getStroke() {
            return delegate.getStroke();
        }

        @Override
        public AffineTransform getTransform() {
            return delegate.getTransform();
        }

        @Override
        public boolean hit(java.awt.Rectangle rect, Shape s, boolean onStroke) {
            return delegate.hit(rect, s, onStroke);
        }

        @Override
        public void rotate(double theta) {
            delegate.rotate(theta);
        }

        @Override
        public void rotate(double theta, double x, double y) {
            delegate.rotate(theta, x, y);
        }

        @Override
        public void scale(double sx, double sy) {
            delegate.scale(sx, sy);
        }

        @Override
        public void setBackground(Color color) {
            delegate.setBackground(color);
        }

        @Override
        public void setComposite(Composite comp) {
            delegate.setComposite(comp);
        }

        @Override
        public void setPaint(Paint paint) {
            delegate.setPaint(paint);
        }

        @Override
        public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
            delegate.setRenderingHint(hintKey, hintValue);
        }

        @Override
        public void setRenderingHints(Map hints) {
            delegate.setRenderingHints(hints);
        }

        @Override
        public void setStroke(Stroke s) {
            delegate.setStroke(s);
        }

        @Override
        public void setTransform(AffineTransform Tx) {
            delegate.setTransform(Tx);
        }

        @Override
        public void shear(double shx, double shy) {
            delegate.shear(shx, shy);
        }

        @Override
        public void transform(AffineTransform Tx) {
            delegate.transform(Tx);
        }

        @Override
        public void translate(int x, int y) {
            delegate.translate(x, y);
        }

        @Override
        public void translate(double tx, double ty) {
            delegate.translate(tx, ty);
        }

        @Override
        public void clearRect(int x, int y, int width, int height) {
            delegate.clearRect(x, y, width, height);
        }

        @Override
        public void clipRect(int x, int y, int width, int height) {
            delegate.clipRect(x, y, width, height);
        }

        @Override
        public void copyArea(int x, int y, int width, int height, int dx, int dy) {
            delegate.copyArea(x, y, width, height, dx, dy);
        }

        @Override
        public Graphics create() {
            PageGraphics g2D = (PageGraphics)clone();
            
            g2D.delegate = (Graphics2D)delegate.create();
            return g2D;
        }

        @Override
        public void dispose() {
            if (threadName.equals(Thread.currentThread().toString())) {
                // A pending formatter's drawing is swapped for a template here; a propagating box
                // instead adds its clone family to the set canFlush consults for this page.
                if (node instanceof PageNumberFormatter && pendingPageNumberKeys.contains(((PageNumberFormatter)node).getPageNumberManager())) {
                    PageNumberFormatter n = (PageNumberFormatter)node;
                    PageNumberTemplateGroup group = (PageNumberTemplateGroup)pageNumberTemplates.get(n.getPageNumberManager());
        
                    // One group per page-number manager, created on the first formatter seen for
                    // it.
                    if (group == null) {
                        group = new PageNumberTemplateGroup();
                        pageNumberTemplates.put(n.getPageNumberManager(), group);
                    }
        
                    LayoutTreeRoot root = (LayoutTreeRoot)node.getDocument();
                    // The template spans the whole page so the formatter can be replayed at its
                    // own position under the stored transform.
                    PdfTemplate template = writer.getDirectContent().createTemplate((float)root.pageWidth, (float)root.pageHeight);
        
                    // replace the buffered content by a template that is filled in later
                    PdfContentByte surroundingContent = ((PdfGraphics2D)delegate).getContent();
                    // Drops every byte written since createForNode recorded markedSize, which
                    // removes the formatter's drawing from the page stream.
                    surroundingContent.getInternalBuffer().setSize(markedSize);
                    
                    // Places the still-empty template at the identity matrix; its contents are
                    // painted later by flushPageNumberUpdates.
                    surroundingContent.addTemplate(template, 1, 0, 0, 1, 0, 0);
        
                    // The delegate's current transform is stored so the replay draws at the same
                    // place the formatter was painted.
                    group.addTemplate(n, template, getTransform());
                } else  if (node instanceof PropagatingBox) {
                    visitedBoxIds.add(((PropagatingBox)node).getCloneFamily());
                }
    
                delegate.dispose();
            }
        }

        @Override
        public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
            delegate.drawArc(x, y, width, height, startAngle, arcAngle);
        }

        @Override
        public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
            return delegate.drawImage(img, x, y, observer);
        }

        @Override
        public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
            return delegate.drawImage(img, x, y, bgcolor, observer);
        }

        @Override
        public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
            return delegate.drawImage(scaleImage(img, width, height), x, y, width, height, observer);
        }

        @Override
        public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
            return delegate.drawImage(scaleImage(img, width, height), x, y, width, height, bgcolor, observer);
        }

        @Override
        public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
            // The source rectangle is remapped only when the image was actually downscaled and
            // both destination extents are positive.
            Image scaled = scaleImage(img, dx2 - dx1, dy2 - dy1);
            if (scaled != img && dx2 > dx1 && dy2 > dy1) {
                int w = img.getWidth(null), h = img.getHeight(null);
                sx1 = scaleSourceCoordinate(sx1, w, dx2 - dx1);
                sx2 = scaleSourceCoordinate(sx2, w, dx2 - dx1);
                sy1 = scaleSourceCoordinate(sy1, h, dy2 - dy1);
                sy2 = scaleSourceCoordinate(sy2, h, dy2 - dy1);
            }
            return delegate.drawImage(scaled, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
        }

        /**
         * Maps a source pixel coordinate onto the downscaled image: with a 1200-pixel source, a
         * 144 target and imagesResolution 150, the scaled size is 300, so coordinate 600 becomes
         * 150.
         */
        private int scaleSourceCoordinate(int s, int sourceSize, int targetSize) {
            int scaledSize = (int)(((double)targetSize / 72.0) * (double)imagesResolution);
            return (int)Math.round((double)s * scaledSize / sourceSize);
        }

        @Override
        public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
            Image scaled = scaleImage(img, dx2 - dx1, dy2 - dy1);
            if (scaled != img && dx2 > dx1 && dy2 > dy1) {
                int w = img.getWidth(null), h = img.getHeight(null);
                sx1 = scaleSourceCoordinate(sx1, w, dx2 - dx1);
                sx2 = scaleSourceCoordinate(sx2, w, dx2 - dx1);
                sy1 = scaleSourceCoordinate(sy1, h, dy2 - dy1);
                sy2 = scaleSourceCoordinate(sy2, h, dy2 - dy1);
            }
            return delegate.drawImage(scaled, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
        }

        @Override
        public void drawLine(int x1, int y1, int x2, int y2) {
            delegate.drawLine(x1, y1, x2, y2);
        }

        @Override
        public void drawOval(int x, int y, int width, int height) {
            delegate.drawOval(x, y, width, height);
        }

        @Override
        public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
            delegate.drawPolygon(xPoints, yPoints, nPoints);
        }
        
        @Override
        public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
            delegate.drawPolyline(xPoints, yPoints, nPoints);
        }
        
        @Override
        public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
            delegate.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
        
        @Override
        public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
            delegate.fillArc(x, y, width, height, startAngle, arcAngle);
        }
        
        @Override
        public void fillOval(int x, int y, int width, int height) {
            delegate.fillOval(x, y, width, height);
        }
        
        @Override
        public void fillPolygon(int[] yPoints, int[] xPoints, int nPoints) {
            delegate.fillPolygon(yPoints, xPoints, nPoints);
        }
        
        @Override
        public void fillRect(int x, int y, int width, int height) {
            delegate.fillRect(x, y, width, height);
        }
        
        @Override
        public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
            delegate.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
        
        @Override
        public Shape getClip() {
            return delegate.getClip();
        }
        
        @Override
        public java.awt.Rectangle getClipBounds() {
            return delegate.getClipBounds();
        }
        
        @Override
        public Color getColor() {
            return delegate.getColor();
        }
        
        @Override
        public Font getFont() {
            return delegate.getFont();
        }
        
        @Override
        public FontMetrics getFontMetrics(Font f) {
            return delegate.getFontMetrics(f);
        }
        
        @Override
        public void setClip(Shape clip) {
            delegate.setClip(clip);
        }
        
        @Override
        public void setClip(int x, int y, int width, int height) {
            delegate.setClip(x, y, width, height);
        }
        
        @Override
        public void setColor(Color c) {
            delegate.setColor(c);
        }
        
        @Override
        public void setFont(Font font) {
            delegate.setFont(font);
        }
        
        @Override
        public void setPaintMode() {
            delegate.setPaintMode();
        }
        
        @Override
        public void setXORMode(Color c1) {
            delegate.setXORMode(c1);
        }
    }
    
    @SneakyThrows
    void flushPageNumberUpdates(boolean finito) {
        Iterator groupIter = pageNumberTemplates.entrySet().iterator();
    
        while (groupIter.hasNext()) {
            Map.Entry entry = (Map.Entry)groupIter.next();
            PageNumberTemplateGroup group = (PageNumberTemplateGroup)entry.getValue();
            
            // Groups that are not ready stay in the table and their managers stay pending, so
            // later formatters for them keep being deferred.
            if (finito || group.canFlush(visitedBoxIds)) {
                for (int i = 0, size = group.size(); i < size; i++) {
                    // The group reuses one formatter clone, switching its manager to the i-th
                    // template before each paint.
                    PageNumberFormatter n = group.formatterAt(i);
                    
                    PageNumberTemplate manager = (PageNumberTemplate)n.getPageNumberManager();
                    
                    if (finito) {
                        // Only at tree end is the document size known, so totals are filled in
                        // just before the final replay.
                        manager.setTotalPhysicalPages(((LayoutTreeRoot)((LayoutNode)n).getDocument()).size());
                    }
                    
                    paintPageNumber(n, manager.createGraphics());
                    
                    try {
                        // Writes the finished template to the output so the writer need not keep
                        // it in memory.
                        writer.releaseTemplate(manager.getTemplate());
                    } catch (IOException ioe) {
                        // The IOException is wrapped in an AttributeException and rethrown through
                        // SneakyThrows.
                        throw new AttributeException(
                            getClass().getName(), "writeToFile", 
                            Res.getCodedMessageWithArgs(33157, "stylesheet", "PdfWriterStyleSheet.paintPageNumberUpdatesIfAny", "Failed to write page number template (cause={0}}", new Object[] {ioe.getMessage()}), ioe);
                    }
                }
    
                // Removing the group and its pending key ends deferral for that manager;
                // formatters using it are drawn directly from then on.
                groupIter.remove();
                pendingPageNumberKeys.remove(entry.getKey());
            }
        }
    }

    /**
     * Page-number manager bound to one deferred template: while recording it asks the normal
     * provider for values and memoizes them, and after stopRecording it answers from those memos
     * so a later replay shows the values from when the page was painted.
     */
    class PageNumberTemplate extends PageNumberManager {
        boolean recording = true;
        /**
         * Memoized page number per id, filled while recording and read during replay.
         */
        Hashtable physicalValues = new Hashtable();
        /**
         * Clone family per id, used for total counts during replay and by canFlush to decide
         * readiness.
         */
        Hashtable logicalValues = new Hashtable();
        int physicalPage;
        int totalPhysicalPages;
        PdfTemplate template;
        AffineTransform transform;
        boolean requiresTotalPages = false;
        PageNumberManager sourceManager;
        
        @Override
        public String toString() {
            return getClass().getName() + "(" + super.toString() + "): recordingState=" + recording +
                ", requiresTotalNumberOfPhysicalPages=" + requiresTotalPages + ", template=" + template +
                ", physicalPageNumber=" + physicalPage + ", totalNumberOfPhysicalPages=" + totalPhysicalPages +
                ", sourceManager=" + sourceManager +
                ", logicalPages=" + serializeLogicalPages() + ", memoizedGetPageNumberValues=" + serializeMemoizedValues();
        } 
        
        /**
         * Renders the logical-values table as a bracketed list of {id,value} pairs for toString.
         */
        String serializeLogicalPages() {
            StringBuffer buf = new StringBuffer("[");
            int i = 0;
            
            for (Iterator iter = logicalValues.entrySet().iterator(); iter.hasNext();) {
                if (i++ > 0) {
                    buf.append(",");
                }
                
                Map.Entry e = (Map.Entry)iter.next();
                
                buf.append("{");
                buf.append((String)e.getKey());
                buf.append(",");
                buf.append(e.getValue());
                buf.append("}");
            }
            
            buf.append("]");
            
            return buf.toString();
        }
        
        /**
         * Renders the memoized page numbers per id in the same bracketed form as
         * serializeLogicalPages.
         */
        String serializeMemoizedValues() {
            StringBuffer buf = new StringBuffer("[");
            int i = 0;
            
            for (Iterator iter = physicalValues.entrySet().iterator(); iter.hasNext();) {
                if (i++ > 0) {
                    buf.append(",");
                }
                Map.Entry e = (Map.Entry)iter.next();
                
                buf.append("{");
                buf.append((String)e.getKey());
                buf.append(",");
                buf.append(e.getValue());
                buf.append("}");
            }
            
            buf.append("]");
            
            return buf.toString();
        }
        
        
        PageNumberTemplate(PageNumberManager sourceManager, PdfTemplate template, AffineTransform transform) {
            super(sourceManager);
            this.template = template;
            this.transform = transform;
        }
        
        public PageNumberManager getSourceManager() {
            return sourceManager;
        }
        
        public boolean isRequiresTotalPages() {
            return requiresTotalPages;
        }
    
        public void stopRecording() {
            recording = false;
        }
        
        public void setTotalPhysicalPages(int totalNumberOfPhysicalPages) {
            this.totalPhysicalPages = totalNumberOfPhysicalPages;
        }
        
        @Override
        protected PageNumberFunctionResolver.PageNumberProvider createPageNumberProvider(PageNumberFormatter n) {
            return new TemplatePageNumberProvider(n);
        }

        Enumeration logicalValueElements() {
            return logicalValues.elements();
        }
        
        class TemplatePageNumberProvider extends DefaultPageNumberProvider {
            public TemplatePageNumberProvider(PageNumberFormatter n) {
                super(n);
            }
            
            @Override
            public int getPhysicalPageNumber() {
                if (recording) {
                    physicalPage = super.getPhysicalPageNumber();
                }
                
                return physicalPage;
            }
            
            @Override
            public int getTotalPhysicalPages() {
                // Set on every call, recording or not, so the group is held back until tree end
                // when totals are known.
                requiresTotalPages = true;
                
                if (recording) {
                    // During replay this returns the count recorded at paint time or the value set
                    // by setTotalPhysicalPages at tree end.
                    totalPhysicalPages = super.getTotalPhysicalPages();
                }
                
                return totalPhysicalPages;
            }
            
            @Override
            public int getPageNumber(String id) {
                int pageNumber;
                
                if (recording) {
                    pageNumber = super.getPageNumber(id);
                    physicalValues.put(id, new Integer(pageNumber));
                } else {
                    Integer v = (Integer)physicalValues.get(id);

                    // An id that was not asked for during recording has no memo and cannot be
                    // replayed.
                    if (v == null) {
                        throw new CantHappenException("Huh?");
                    }

                    pageNumber = v.intValue();
                }
                
                return pageNumber;
            }
            
            @Override
            public int getTotalPages(String id) {
                int totalPages;
                
                if (recording) {
                    totalPages = super.getTotalPages(id);
                } else {
                    PropagatingBox.CloneFamily f = (PropagatingBox.CloneFamily)logicalValues.get(id);
                    
                    if (f == null) {
                        throw new CantHappenException("Huh?");
                    } else {
                        // The total for an id comes from its clone family at replay time: if the
                        // last instance has clone count 2, the total is 3.
                        totalPages = f.getCloneCountOfLastInstance() + 1;
                    }
                }
                
                return totalPages;
            }
            
            @Override
            protected void onCloneFamily(String id, PropagatingBox.CloneFamily f) {
                logicalValues.put(id, f);
            }
        }
        
        /**
         * Draws into the template with the same font mapper and JPEG settings as the pages, after
         * applying the transform captured when the page was painted.
         */
        public Graphics2D createGraphics() {
            Graphics2D g2D = template.createGraphics(template.getWidth(), template.getHeight(), fontMapper, encodeImagesAsJPEG, jpegQuality);
            
            g2D.transform(transform);
            return g2D;
        }
        
        public PdfTemplate getTemplate() {
            return template;
        }
    }
    
    /**
     * Sets antialiasing for shapes and text from the init flags, resets the color to white and
     * applies the root's page transform.
     */
    protected Graphics2D applyRenderingHints(Graphics2D g, LayoutNode n) {
        LayoutTreeRoot root = (LayoutTreeRoot)n.getDocument();
        RenderingHints hints = g.getRenderingHints();

        if (antialiasShapes) {
            hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); // turns on shape and image anti-aliasing
        } else {
            hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        }
        
        if (antialiasFonts) {
            hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        } else {
            hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        }
        
        g.setRenderingHints(hints);
        g.setColor(Color.white);
        root.transformGraphics(g);
        
        return g;
    }
    
    @Override
    public void onTreeEnd(LayoutTreeRoot root) {
        flushPageNumberUpdates(true);
        logger.trace(Res.getLocalizedMessage("stylesheet", "PdfWriterStyleSheet.eventNoMorePages", "Done creating document"));
        document.close();
        
        // Standard output is left open; any other stream is closed and close errors are ignored.
        if (output != System.out) {
            try {
                output.close();
            } catch (Exception e) {
            }
        }
        
        if (logger.isInfoEnabled()) {
            getStyleSheetPipe().logStatistics(root.size(), "PDF");
        }
    }
    
    /**
     * Replays a formatter into a template graphics in the usual background, content, decoration
     * order, then disposes that graphics.
     */
    static void paintPageNumber(PageNumberFormatter n, Graphics2D g2D) {
        LayoutNode node = (LayoutNode)n;
        
        node.paintBackground(g2D);
        node.paintContent(g2D);
        node.paintDecorations(g2D);
        
        g2D.dispose();
    }    

    @Override
    public void onTreeComplete(LayoutTreeRoot root) {
    }

    @Override
    public void onNodeEnd(LayoutNode n) {
    }
    
    @Override
    public void init(String attsI) {
        PIDataListTokenizer tz = new PIDataListTokenizer(attsI);
        Attributes atts = tz.nextAttributesSet();
        
        while (atts != null) {
            init(atts);
            atts = tz.nextAttributesSet();
        }
    }
    
    @SneakyThrows
    @Override
    public void init(Attributes atts) {
        // Each attribute falls back to the current field value, so attributes left out keep their
        // earlier setting.
        fromPage = AttributeHelper.getIntAttribute(atts, "fromPage", fromPage);
        toPage = AttributeHelper.getIntAttribute(atts, "toPage", toPage);
        monochrome = AttributeHelper.getBooleanAttribute(atts, "monochrome", monochrome);
        resolution = AttributeHelper.getIntAttribute(atts, "resolution", resolution);
        imagesResolution = AttributeHelper.getIntAttribute(atts, "imagesResolution", imagesResolution);
        antialiasShapes = AttributeHelper.getBooleanAttribute(atts, "antialiasShapes", antialiasShapes);
        antialiasFonts = AttributeHelper.getBooleanAttribute(atts, "antialiasFonts", antialiasFonts);
        encodeImagesAsJPEG = AttributeHelper.getBooleanAttribute(atts, "encodeImagesAsJPEG", encodeImagesAsJPEG);
        jpegQuality = (float)AttributeHelper.getDoubleAttribute(atts, "jpegQuality", jpegQuality);

        // A quality outside 0 to 1, inclusive, is rejected after it has already been stored.
        if (jpegQuality < 0.0F || jpegQuality > 1.0F) {
            throw new AttributeException(
                getClass().getName(), "jpegQuality", Res.getCodedMessageWithArgs(33068, "stylesheet", "PdfWriterStyleSheet.init", "Invalid value {0} (Allowed values are between 0 and 1)", new Object[] {new Float(jpegQuality)}));
        }

        // Replacing the mapper happens before fontDirectory is read, so an added directory goes
        // into the new mapper.
        if (AttributeHelper.getBooleanAttribute(atts, "preferUnicodeEncoding", true) == false) {
            fontMapper = Util.createFontMapper(false);
        }
                
        String additionalFontsDir = AttributeHelper.getStringAttribute(atts, "fontDirectory", null);

        if (additionalFontsDir != null) {
            logger.trace(Res.formatMessage("stylesheet", "PdfWriterStyleSheet.init", "INFO: adding font directory \"{0}\"", new Object[]{additionalFontsDir}));        
            fontMapper.insertDirectory(additionalFontsDir);
        }

        // writeToFile wins over writeToHost; when neither is given, output stays as it was, which
        // starts as standard output.
        String fileName = AttributeHelper.getStringAttribute(atts, "writeToFile", null);

        if (fileName != null) {
            try {
                output = new FileOutputStream(fileName);
            } catch (FileNotFoundException fnfe) {
                throw new AttributeException(
                    getClass().getName(), "writeToFile", 
                    Res.getCodedMessageWithArgs(33069, "stylesheet", "PdfWriterStyleSheet.init", "Failed to save PDF document to file \"{0}\" (cause={1}}", new Object[] {fileName, fnfe.getMessage()}), fnfe);
            }
        } else {
            String host = AttributeHelper.getStringAttribute(atts, "writeToHost", null);

            if (host != null) {
                // Port 6001 is used when writeToPort is absent.
                int port = AttributeHelper.getIntAttribute(atts, "writeToPort", 6001);

                try {
                    this.output = new Socket(host, port).getOutputStream();
                } catch (Exception exc) {
                    throw new AttributeException(
                        getClass().getName(), "writeToHost", 
                        Res.getCodedMessageWithArgs(33070, "stylesheet", "PdfWriterStyleSheet.init", "Encountered exception of type \"{0}\" when attempting to write PDF document to host \"{1}\" at port {2} (cause={3})", new Object[] {exc.getClass().getName(), host, new Integer(port), exc.getMessage()}), exc);
                }
            }
        }
    }

    /**
     * Output queue that does no buffering: nodes go straight to emit, and both addBox and close
     * only mark the owner's manager as pending so its next drawing is deferred to a template.
     */
    public class PDFWriterOutputQueue extends LayoutTreeRoot.AbstractOutputQueue {
		public static final String COPYRIGHT = "(c) Copyright Example Corp.";
		LayoutTreeRoot root;
        
        public PDFWriterOutputQueue(LayoutTreeRoot root) {
            this.root = root;
        }

        @Override
        public void enqueue(LayoutNode n) {
            emit(n);
        }
        
        @Override
        public void addBox(PropagatingBox n, PageNumberFormatter owner) {
            pendingPageNumberKeys.add(owner.getPageNumberManager());
        }
        
        @Override
        public void close(PageNumberFormatter owner) {
            pendingPageNumberKeys.add(owner.getPageNumberManager());
        }
        
        @Override
        public void releaseBox(PropagatingBox n) {
        }

        @Override
        public void flush() {
        }
    }
    
    /**
     * Rendering hint carrying a node's id. iText 2.1.7 has no PdfGraphics2D.IdKey; it keeps the
     * hint but makes no named destination from it.
     */
    static class IdKey extends RenderingHints.Key {
        /**
         * Single instance, since RenderingHints.Key allows only one object per subclass and
         * integer key.
         */
        static final IdKey KEY_INSTANCE = new IdKey(9999);

        IdKey(int privateKey) {
            super(privateKey);
        }

        @Override
        public boolean isCompatibleValue(Object val) {
            // Accepts any value, so any node id can be stored as the hint.
            return true;
        }

        @Override
        public String toString() {
            return "IdKey";
        }
    }

    /**
     * Collects the deferred templates of one page-number manager together with one shared
     * formatter clone used to replay all of them.
     */
    class PageNumberTemplateGroup {
        PageNumberFormatter n;
        Vector v = new Vector();
        
        
        public void addTemplate(PageNumberFormatter n, PdfTemplate template, AffineTransform trans) {
            // The formatter is cloned once; its parent is set to the original's parent so the
            // clone keeps the same place in the tree.
            if (this.n == null) {
                LayoutNode clone = ((LayoutNode)n).cloneNode();
                                
                clone.parent = ((LayoutNode)n).getParent();
                this.n = (PageNumberFormatter)clone;
            }
            
            PageNumberTemplate mgr = new PageNumberTemplate(n.getPageNumberManager(), template, trans);
            
            // Formatting while recording memoizes every value the formatter asks for;
            // stopRecording then freezes them for the replay.
            mgr.formatPageNumber(n);
            mgr.stopRecording();
            v.add(mgr);
        }
        
        public boolean canFlush(HashSet visitedBoxIds) {
            // An empty group is always ready; a group whose first template asked for total pages
            // is never ready before tree end.
            if (v.size() == 0) {
                return true;
            } if (((PageNumberTemplate)v.get(0)).isRequiresTotalPages()) {
                return false;
            } else {
                for (Iterator iter = v.iterator(); iter.hasNext();) {
                    PageNumberTemplate m = (PageNumberTemplate)iter.next();
                    
                    for (Enumeration en = m.logicalValueElements(); en.hasMoreElements();) {
                        PropagatingBox.CloneFamily cf = (PropagatingBox.CloneFamily)en.nextElement();
                        
                        // Each clone family used by any template must be complete and must not
                        // appear among boxes disposed on the page just painted.
                        if (cf.isComplete() == false) {
                            return false;
                        } else if (visitedBoxIds.contains(cf)) {
                            return false;
                        }
                    }
                }
                
                return true;
            }
        }
        
        int size() {
            return v.size();
        }
        
        public PageNumberFormatter formatterAt(int index) {
            // Reuses the single clone and only swaps its manager, so callers must paint it before
            // asking for the next index.
            n.setPageNumberManager((PageNumberManager)v.get(index));
            
            return n;
        }
    }
    
    // init parameters
    
    int fromPage = 1;
    /**
     * Physical pages outside fromPage..toPage, inclusive, are counted but not painted.
     */
    int toPage = 268435455;
    boolean monochrome = false;
    int resolution = 96;
    boolean antialiasShapes = true;
    boolean antialiasFonts = true;
    boolean encodeImagesAsJPEG = false;
    float jpegQuality = 1.0f;
    /**
     * Any value of zero or below disables image downscaling in scaleImage.
     */
    int imagesResolution = -1;
    
    Document document;
    PdfWriter writer;
    DefaultFontMapper fontMapper;
    /**
     * Counts every page node seen, while logicalPageCount counts only the pages actually painted.
     */
    int physicalPageNumber = 0;
    int logicalPageCount = 0;
    OutputStream output = System.out;
    /**
     * Managers whose formatters are drawn into templates instead of directly; entries are added by
     * the output queue and removed when their group flushes.
     */
    HashSet pendingPageNumberKeys = new HashSet();
    /**
     * Maps each pending manager to its PageNumberTemplateGroup.
     */
    Hashtable pageNumberTemplates = new Hashtable();
    /**
     * Clone families of propagating boxes disposed on the current page; cleared at each painted
     * page.
     */
    HashSet visitedBoxIds = new HashSet();
}
