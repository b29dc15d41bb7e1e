/*
 * Converts each laid-out page into an XHTML table by turning the edges of painted items into grid
 * lines. onTreeStart writes the html head and opens body. For every page in the fromPage..toPage
 * range, onNodeStart paints the page through GridGraphics2D: its createForNode turns text and
 * image nodes into GridItems, and its fill calls record background shapes. registerItem, addItem
 * and removeItem keep items, xTabstops and yTabstops in step, and merge overlapping items into
 * rasterized ImageGridItems. onNodeStart then maps items onto the grid, optionally drops empty or
 * redundant rows and columns, merges equal cells into spans and emits table rows; onTreeEnd closes
 * body and html.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.AbstractTextBox;
import com.torberex.pxml.layoutnode.BarCodeBox;
import com.torberex.pxml.layoutnode.BusinessGraph;
import com.torberex.pxml.layoutnode.DecimalFormatBox;
import com.torberex.pxml.layoutnode.HTMLBox;
import com.torberex.pxml.layoutnode.ImageBox;
import com.torberex.pxml.layoutnode.LayoutContext;
import com.torberex.pxml.layoutnode.LayoutNode;
import com.torberex.pxml.layoutnode.LayoutTreeRoot;
import com.torberex.pxml.layoutnode.SVGPxmlImage;
import com.torberex.pxml.layoutnode.WordBox;
import com.torberex.pxml.layoutnode.WordWrapBox;
import com.torberex.pxml.locale.LocaleInfo;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.DocGraphics2D;
import com.torberex.pxml.shared.NamespaceURIs;
import com.torberex.pxml.shared.PageListener;
import com.torberex.pxml.util.Base64Encoder;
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
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.AttributedCharacterIterator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Outputs XHTML: finds boundaries between objects and transforms these
 * boundaries into tabstops. The tabstops then map to <td>.
 */
public class GridWriterStyleSheet extends NSStyleSheet implements PageListener {

	public static final String copyright = "(c) Copyright Sample Vendor Inc.";

	/**
	 * Used for the overlap warning in registerItem and to gate statistics logging in onTreeEnd.
	 */
	static Logger logger = Logger.getLogger(GridWriterStyleSheet.class);

	boolean preservePages = true;

	/**
	 * When true each image is inlined as a base64 PNG data URI; when false it is written as a
	 * numbered PNG file and referenced by file name.
	 */
	boolean embedImages = true;

	/**
	 * When true, text nodes whose text is empty after trim() produce no grid item, so they add no
	 * tabstops.
	 */
	boolean removeWhitespace = false;

	/**
	 * When true, rows whose items all continue into a neighbouring row are folded away after the
	 * grid is built, in the SpanCursor pass of onNodeStart.
	 */
	boolean ignoreRowAlignment = false;

	/**
	 * When true, columns whose items all continue into a neighbouring column are folded away, in
	 * the same way as rows.
	 */
	boolean ignoreColumnAlignment = false;

	/**
	 * When true, an ImageBox image item that overlaps a newly registered item is dropped instead
	 * of being merged with it into a new raster.
	 */
	boolean removeBackgroundImages = true;

	/**
	 * Directory for generated PNG files; null writes them under a bare relative file name, which
	 * java.io.File resolves against the working directory.
	 */
	String imageGenerationDirectory = null;

	/**
	 * Prepended to the generated file name to build the img src; for example, prefix "img/" and
	 * file "00007.png" give "img/00007.png".
	 */
	String imageUrlPrefix = "";

	/**
	 * Lower bound of the inclusive 1-based page range; pages outside the range are counted and
	 * released but not rendered.
	 */
	int fromPage = 1;

	/**
	 * Inclusive upper bound compared with pageNumber in onNodeStart; overridden by the toPage
	 * attribute.
	 */
	int toPage = 268435455;

	/**
	 * Counts every page seen by onNodeStart, in range or not, so the range test uses absolute page
	 * numbers.
	 */
	int pageNumber = 0;

	/**
	 * Page currently being processed; createImageItem repaints this whole page to rasterize image
	 * items.
	 */
	LayoutNode currentNode = null;

	/**
	 * Incremented once for each page that produced a table.
	 */
	int renderedPages = 0;

	/**
	 * Sequence number for generated image files, kept across pages so file names do not repeat
	 * within one instance.
	 */
	int imageCounter = 0;

	double tolerance = 2.0; // grid step in points; coordinates are snapped to multiples of it

	int maxAdjacentEmptyRows = Integer.MAX_VALUE; // do not remove rows

	int maxAdjacentEmptyCols = Integer.MAX_VALUE; // do not remove cols

	/**
	 * Scratch attribute list reused for every element written; each writer clears it first, so its
	 * contents are valid only until the next write.
	 */
	AttributesImpl attributes = new AttributesImpl();

	/**
	 * Being a TreeMap keyed by Double, it iterates in ascending position, which is the column
	 * order used when indices are assigned.
	 */
	TreeMap xTabstops = new TreeMap(); // X-position -> Tabstop

	TreeMap yTabstops = new TreeMap(); // Y-position -> Tabstop

	Vector items = new Vector(); // List of GridItems

	/**
	 * Shapes filled while painting, already mapped through the graphics transform; parallel to
	 * fillColors, so entry i was filled with fillColors entry i, and later entries lie on top.
	 */
	Vector fillPaths = new Vector();

	Vector fillColors = new Vector();

	/**
	 * Supplies the FontRenderContext that GridGraphics2D reports.
	 */
	LayoutContext layoutContext;

	/**
	 * Set when any node painted on the current page has a non-empty id; reset per page, and when
	 * false getNodeId skips the walk up the parents.
	 */
	boolean hasIds = false;

	/**
	 * Graphics2D used to map a vector image to a tabstop grid.
	 */
	public class GridGraphics2D extends DocGraphics2D implements Cloneable {

		public final static String copyright = "(c) Copyright Sample Vendor Inc.";

		Stroke stroke;

		Color color;

		Color background;

		Composite composite;

		Paint paint;

		/**
		 * Current user-to-page transform; every recorded shape and item corner passes through it,
		 * and create() gives each copy its own instance so translations made for a child node do
		 * not affect the parent.
		 */
		AffineTransform transform = new AffineTransform();

		Shape clip;

		Font font;

		/**
		 * Node this graphics was created for by createForNode; null on the graphics handed to
		 * paintTree for the page, so fill and drawImage record nothing until a node graphics is in
		 * use.
		 */
		LayoutNode currentNode;

		public FontRenderContext getFontRenderContext() {
			return layoutContext.getFontRenderContext();
		}

		/**
		 * Clipping is ignored: items and fills are recorded whole, whatever the clip.
		 */
		public void clip(Shape s) {
		}

		public void setStroke(Stroke s) {
			stroke = s;
		}

		public Stroke getStroke() {
			return stroke;
		}

		public void setBackground(Color c) {
			background = c;
		}

		public Color getBackground() {
			return background;
		}

		public void setComposite(Composite comp) {
			composite = comp;
		}

		public Composite getComposite() {
			return composite;
		}

		public void setPaint(Paint paint) {
			this.paint = paint;
		}

		public Paint getPaint() {
			return paint;
		}

		public void setTransform(AffineTransform Tx) {
			// Stored as a copy so later changes to the caller's transform do not move recorded
			// geometry.
			transform = (AffineTransform) Tx.clone();
		}

		public AffineTransform getTransform() {
			return (AffineTransform) transform.clone();
		}

		public void transform(AffineTransform Tx) {
			transform.concatenate(Tx);
		}

		public void shear(double shx, double shy) {
			transform.shear(shx, shy);
		}

		public void scale(double sx, double sy) {
			transform.scale(sx, sy);
		}

		public void rotate(double theta) {
			transform.rotate(theta);
		}

		public void rotate(double theta, double x, double y) {
			transform.rotate(theta, x, y);
		}

		public void translate(double tx, double ty) {
			transform.translate(tx, ty);
		}

		public void translate(int x, int y) {
			transform.translate(x, y);
		}

		public RenderingHints getRenderingHints() {
			return new RenderingHints(null);
		}

		public void addRenderingHints(Map hints) {
		}

		public void setRenderingHints(Map hints) {
		}

		public Object getRenderingHint(RenderingHints.Key hintKey) {
			return null;
		}

		public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		}

		public GraphicsConfiguration getDeviceConfiguration() {
			return null;
		}

		public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
			return false;
		}

		public void fill(Shape s) {
			if (currentNode == null) {
				return;
			}
			// Only the color set by setColor is recorded; a fill done with a Paint while no color
			// is set leaves no background.
			if (color == null) {
				return;
			}
			// The shape is stored in page coordinates; colorAt later tests cell and item centres
			// against these paths to find backgrounds.
			GeneralPath gps = new GeneralPath(s);
			gps.transform(transform);
			fillPaths.add(gps);
			fillColors.add(color);
		}

		public void drawGlyphVector(GlyphVector g, float x, float y) {
			drawString(SVGWriterStyleSheet.glyphVectorToString(g), x, y);
		}

		public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		}

		public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		}

		public void drawString(String s, float x, float y) {
		}

		public void drawString(String s, int x, int y) {
		}

		public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		}

		public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		}

		public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		}

		public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
			return true;
		}

		public void draw(Shape s) {
		}

		public void dispose() {
		}

		public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
				Color bgcolor, ImageObserver observer) {
			return true;
		}

		public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
				ImageObserver observer) {
			return true;
		}

		public boolean drawImage(Image img, int dx, int dy, int width, int height, Color bgcolor,
				ImageObserver observer) {
			return true;
		}

		public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
			return true;
		}

		/**
		 * The only drawImage overload that records anything: the target rectangle is mapped to
		 * page coordinates and becomes an image item whose alt is the current node's name.
		 */
		public boolean drawImage(Image image, int dx, int dy, int width, int height, ImageObserver observer) {
			if (currentNode != null) {
				Point2D p1 = transform.transform(new Point2D.Double(dx, dy), null);
				Point2D p2 = transform.transform(new Point2D.Double(dx + width, dy + height), null);
				ImageGridItem item = createImageItem(currentNode, p1, p2, currentNode.getName());
				registerItem(item);
			}
			return true;
		}

		public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
			return true;
		}

		public void fillPolygon(int[] x, int[] y, int n) {
		}

		public void drawPolygon(int[] x, int[] y, int n) {
		}

		public void drawPolyline(int[] x, int[] y, int n) {
		}

		public void fillArc(int x, int y, int width, int height, int startangle, int arcangle) {
		}

		public void drawArc(int x, int y, int width, int height, int statangle, int arcangle) {
		}

		public void fillOval(int x, int y, int width, int height) {
		}

		public void drawOval(int x, int y, int width, int height) {
		}

		public void fillRoundRect(int x, int y, int width, int height, int arcwidth, int archeight) {
		}

		public void drawRoundRect(int x, int y, int width, int height, int arcwidth, int archeight) {
		}

		public void clearRect(int x, int y, int width, int height) {
		}

		public void drawRect(int x, int y, int width, int height) {
		}

		public void fillRect(int x, int y, int width, int height) {
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
		}

		public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		}

		public void setClip(Shape clip) {
			this.clip = clip;
		}

		public Shape getClip() {
			return clip;
		}

		public void setClip(int x, int y, int width, int height) {
			setClip(new Rectangle2D.Double(x, y, width, height));
		}

		public void clipRect(int x, int y, int width, int height) {
		}

		public Rectangle getClipBounds() {
			return (clip == null) ? null : clip.getBounds();
		}

		public FontMetrics getFontMetrics(Font f) {
			return Toolkit.getDefaultToolkit().getFontMetrics(f);
		}

		public void setFont(Font font) {
			this.font = font;
		}

		public Font getFont() {
			return font;
		}

		public void setXORMode(Color c1) {
		}

		public void setPaintMode() {
		}

		public void setColor(Color c) {
			this.color = c;
		}

		public Color getColor() {
			return color;
		}

		public Graphics create() {
			try {
				GridGraphics2D copy = (GridGraphics2D) this.clone();
				// Object.clone copies fields shallowly, so the transform is cloned separately;
				// other state such as clip, stroke and font is shared by reference with the copy.
				if (transform != null) {
					copy.transform = (AffineTransform) this.transform.clone();
				}
				return copy;
			} catch (CloneNotSupportedException cns) {
				throw new CantHappenException("Huh?");
			}
		}

		@Override
		public void drawShapeWithColor(Shape s, Color c) {
		}

		boolean isImageNode(LayoutNode node) {
			// && binds tighter than ||, so an ImageBox counts only when its image is an
			// SVGPxmlImage, while BarCodeBox, BusinessGraph and HTMLBox count regardless of
			// content.
			return node instanceof BarCodeBox || node instanceof BusinessGraph || node instanceof HTMLBox
					|| node instanceof ImageBox && (((ImageBox) node).getImage() instanceof SVGPxmlImage);
		}

		/**
		 * Decides whether a node becomes a plain GridItem; returns false for whitespace-only text
		 * when removeWhitespace is set, for a WordBox inside a BarCodeBox, and for every node that
		 * is neither a WordWrapBox nor an AbstractTextBox.
		 */
		boolean isTextNode(LayoutNode node) {
			if (node instanceof WordWrapBox) {
				if (removeWhitespace && ((WordWrapBox) node).getText().trim().length() == 0) {
					return false;
				}
				return true;
			}
			if (node instanceof AbstractTextBox) {
				if (node instanceof WordBox && node.getParent() instanceof BarCodeBox) {
					return false; // barcode text is part of the barcode image
				}
				if (removeWhitespace && ((AbstractTextBox) node).getText().trim().length() == 0) {
					return false;
				}
				return true;
			}
			return false;
		}

		@Override
		public Graphics createForNode(LayoutNode node) {
			// Called for each node as the layout tree paints. The node's box, from its position
			// and its size relative to its parent, is mapped through this graphics' transform to
			// page coordinates; image-like nodes are rasterized and text nodes recorded, then
			// registered so overlaps are resolved.
			if (isImageNode(node)) {
				Point2D p1 = transform.transform(new Point2D.Double(node.getX(), node.getY()), null);
				Point2D p2 = transform.transform(new Point2D.Double(node.getX() + node.getRelativeWidth(node.getParent()),
						node.getY() + node.getRelativeHeight(node.getParent())), null);
				ImageGridItem item = createImageItem(node, p1, p2, node.getName());
				registerItem(item);
			} else if (isTextNode(node)) {
				Point2D p1 = transform.transform(new Point2D.Double(node.getX(), node.getY()), null);
				Point2D p2 = transform.transform(new Point2D.Double(node.getX() + node.getRelativeWidth(node.getParent()),
						node.getY() + node.getRelativeHeight(node.getParent())), null);
				registerItem(new GridItem(node, p1, p2));
			}
			// Any id on the page turns on the ancestor lookup in GridItem.getNodeId.
			if (node.getId() != null && !node.getId().isEmpty()) {
				hasIds = true;
			}
			// The returned copy carries this node as its currentNode and an independent transform,
			// so fills and images drawn while painting this node are attributed to it.
			GridGraphics2D g2 = (GridGraphics2D) create();
			g2.setCurrentNode(node);
			return g2;
		}

		void setCurrentNode(LayoutNode node) {
			currentNode = node;
		}
	}

	/**
	 * Axis-aligned rectangle on the page, with edges snapped to the tolerance grid, for one node's
	 * output; its four edges are the keys under which it is filed in xTabstops and yTabstops.
	 */
	public class GridItem {

		public final static String copyright = "(c) Copyright Sample Vendor Inc.";

		public double xLeft, xRight, yTop, yBottom;

		public LayoutNode node;

		public Color background;

		public GridItem(LayoutNode node, Point2D p1, Point2D p2) {

			this.node = node;
			// Corners are ordered so that xLeft <= xRight and yTop <= yBottom even when the
			// transform flips an axis and p1 ends up right of or below p2.
			if (p1.getX() < p2.getX()) {
				xLeft = snap(p1.getX());
				xRight = snap(p2.getX());
			} else {
				xLeft = snap(p2.getX());
				xRight = snap(p1.getX());
			}
			if (p1.getY() < p2.getY()) {
				yTop = snap(p1.getY());
				yBottom = snap(p2.getY());
			} else {
				yTop = snap(p2.getY());
				yBottom = snap(p1.getY());
			}

			// The background is looked up from fills recorded so far, so only shapes filled before
			// this item was created count; the test uses the centre of the snapped box.
			background = colorAt(xLeft, yTop, getWidth(), getHeight());
		}

		/**
		 * Rounds to the nearest multiple of tolerance: with 2.0, 13.1 gives 14.0 and 12.9 gives
		 * 12.0, so two edges less than one step apart can still land on different tabstops.
		 */
		double snap(double pv) {
			return Math.round(pv / tolerance) * tolerance;
		}

		public double getWidth() {
			return xRight - xLeft;
		}

		public double getHeight() {
			return yBottom - yTop;
		}

		/**
		 * Returns the id of this node or of its nearest ancestor with a non-empty id; onNodeStart
		 * wraps the cell content in an anchor carrying that id.
		 */
		public String getNodeId() {
			if (!hasIds) {
				return null;
			}
			LayoutNode currentNode = node;
			while (currentNode != null) {
				if (currentNode.getId() != null && !currentNode.getId().isEmpty()) {
					return currentNode.getId();
				}
				currentNode = currentNode.getParent();
			}
			return null;
		}

		public String toString() {
			return getClass().getName() + ": [xLeft=" + xLeft + ", yTop=" + yTop + ", width=" + getWidth() + ", height="
					+ getHeight() + "], node=" + node;
		}
	}

	/**
	 * Grid item whose cell content is a raster image, produced by createImageItem for image-like
	 * nodes, for drawImage calls and for merged overlaps; alt becomes the img alt attribute.
	 */
	public class ImageGridItem extends GridItem {

		public final static String copyright = "(c) Copyright Sample Vendor Inc.";

		public BufferedImage image;

		String alt;

		public ImageGridItem(LayoutNode node, Point2D p1, Point2D p2, BufferedImage image, String alt) {
			super(node, p1, p2);
			this.image = image;
			this.alt = alt;
		}

		public void setImage(BufferedImage image) {
			this.image = image;
		}

		public BufferedImage getImage() {
			return image;
		}

		public String getAlt() {
			return alt;
		}
	}

	/**
	 * One grid line at a snapped position, with the items that have an edge on it. Its index is
	 * assigned in onNodeStart before items are mapped to cells, and row or column i lies between
	 * tabstops i and i+1.
	 */
	public static class Tabstop {

		public final static String copyright = "(c) Copyright Sample Vendor Inc.";

		double position;

		int index; // index of tabstop in position order, starting at 0

		Vector items = new Vector();

		public Tabstop(double position) {
			this.position = position;
		}

		public double getPosition() {
			return position;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		Iterator itemIterator() {
			return items.iterator();
		}

		void addItem(GridItem item) {
			items.add(item);
		}

		void removeItem(GridItem item) {
			items.remove(item);
		}

		public int getItemCount() {
			return items.size();
		}

		/**
		 * Counts items whose left edge lies on this line; every other item is taken to end here,
		 * which is how countRightAligned derives its count. The top and bottom variants do the
		 * same for horizontal lines.
		 */
		public int countLeftAligned() {
			int result = 0;
			int count = items.size();
			for (int idx = 0; idx < count; idx++) {
				if (((GridItem) items.elementAt(idx)).xLeft == position) {
					result++;
				}
			}
			return result;
		}

		public int countRightAligned() {
			return items.size() - countLeftAligned();
		}

		public int countTopAligned() {
			int result = 0;
			int count = items.size();
			for (int idx = 0; idx < count; idx++) {
				if (((GridItem) items.elementAt(idx)).yTop == position) {
					result++;
				}
			}
			return result;
		}

		public int countBottomAligned() {
			return items.size() - countTopAligned();
		}
	}

	/**
	 * Used when removing rows or columns while ignoring alignments.
	 */
	static class SpanCursor implements Cloneable {

		public final static String copyright = "(c) Copyright Sample Vendor Inc.";

		/**
		 * occupied[i] becomes true once index i has been claimed; every move of the cursor skips
		 * claimed indices.
		 */
		boolean occupied[];

		/**
		 * The nearest unclaimed indices at, before and after the cursor; previous -1 means none
		 * before, and next equal to the length means none after.
		 */
		int current = 0, previous = -1, next = 1;

		/**
		 * Number of claim calls that marked an index; the caller subtracts it from the row or
		 * column count to size the compacted grid.
		 */
		int claimedCount = 0;

		public SpanCursor(int count) {
			occupied = new boolean[count];
		}

		/**
		 * Object.clone copies fields shallowly, so a copy shares the occupied array with the
		 * original.
		 */
		public SpanCursor copy() {
			try {
				return (SpanCursor) super.clone();
			} catch (CloneNotSupportedException cns) {
				throw new CantHappenException("Huh?");
			}
		}

		public int getClaimedCount() {
			return claimedCount;
		}

		public boolean hasPrevious() {
			return previous >= 0;
		}

		public boolean hasCurrent() {
			return (current >= 0) && (current < occupied.length);
		}

		public boolean hasNext() {
			return next < occupied.length;
		}

		public int getPrevious() {
			assert hasPrevious();
			return previous;
		}

		public int getCurrent() {
			assert hasCurrent();
			return current;
		}

		public int getNext() {
			assert hasNext();
			return next;
		}

		public void claim(boolean forward) {
			assert hasCurrent();
			if (!hasCurrent()) {
				return;
			}
			// Marks current as removed and moves toward the given direction, leaving the other
			// neighbour unchanged. Example with 4 entries after resetForward (previous -1, current
			// 0, next 1): claim(true) sets occupied[0], current 1 and next 2, while previous stays
			// -1.
			claimedCount++;
			occupied[current] = true;
			if (forward) {
				current = next;
				next++;
				while (next < occupied.length && occupied[next]) {
					next++;
				}
			} else {
				current = previous;
				previous--;
				while (previous >= 0 && occupied[previous]) {
					previous--;
				}
			}
		}

		/**
		 * Puts the cursor on the first unclaimed index, with next on the following unclaimed one;
		 * if every index is claimed, current equals the length and hasCurrent is false.
		 */
		public void resetForward() {
			previous = -1;
			current = 0;
			while (current < occupied.length && occupied[current]) {
				current++;
			}
			next = current + 1;
			while (next < occupied.length && occupied[next]) {
				next++;
			}
		}

		/**
		 * Called while iterating forward. Maybe current is past last one.
		 */
		public void advance() {
			if (!hasCurrent()) {
				return;
			}
			// Example with index 2 claimed out of 4: from current 1, next is already 3, so advance
			// gives previous 1, current 3 and next 4, past the end.
			previous = current;
			current = next;
			next++;
			while (next < occupied.length && occupied[next]) {
				next++;
			}
		}

		/**
		 * Mirror of resetForward: current is the last unclaimed index and previous the unclaimed
		 * one before it; next is set to the length, so hasNext is false at the start of a backward
		 * pass.
		 */
		public void resetBackward() {
			next = occupied.length;
			current = occupied.length - 1;
			while (current >= 0 && occupied[current]) {
				current--;
			}
			previous = current - 1;
			while (previous >= 0 && occupied[previous]) {
				previous--;
			}
		}

		/**
		 * Called while iterating backwards. Maybe current is before first one.
		 */
		public void retreat() {
			if (!hasCurrent()) {
				return;
			}
			next = current;
			current = previous;
			previous--;
			while (previous >= 0 && occupied[previous]) {
				previous--;
			}
		}

		public Object clone() {
			return copy();
		}
	}

	final static String htmlTag = "html".intern(), bodyTag = "body".intern(), headTag = "head".intern(),
			titleTag = "title".intern(), authorTag = "author".intern(), metaTag = "meta".intern(),
			linkTag = "link".intern(), tableTag = "table".intern(), coldefsTag = "coldefs".intern(),
			coldefTag = "coldef".intern(), trTag = "tr".intern(), tdTag = "td".intern(), imgTag = "img".intern(),
			anchorTag = "a".intern();

	/**
	 * Creates the LayoutContext around this style sheet; the grid graphics asks it for the
	 * FontRenderContext.
	 */
	public GridWriterStyleSheet(StyleSheet next) {
		super(next);
		layoutContext = new LayoutContext(this);
	}

	// The layouter's DVI element (PXML namespace) is swallowed
	@Override
	protected String getNamespaceURI() {
		return NamespaceURIs.pxmlNamespace;
	}

	@Override
	protected String getOutputNamespaceURI() {
		// Elements written through writeStartElement go out in the XHTML namespace, which
		// onTreeStart binds to the default prefix.
		return NamespaceURIs.XHTML;
	}

	/**
	 * Text goes straight to the next handler; with no next stage it is discarded, like every other
	 * write in this class.
	 */
	protected void writeText(String s) {
		if (getNext() != null) {
			getNext().characters(s);
		}
	}

	@Override
	public void onTreeStart(LayoutTreeRoot root) {
		if (getNext() == null) {
			return;
		}
		// Opens html and head, writes the title, a Dublin Core schema link and one meta element
		// per non-empty document property, then closes head and leaves body open; the page tables
		// from onNodeStart go inside it and onTreeEnd closes it.
		attributes.clear();
		getNext().startPrefixMapping("", NamespaceURIs.XHTML);
		writeStartElement(htmlTag, attributes);
		attributes.clear();
		AttributeHelper.setAttribute(attributes, "profile", "http://dublincore.org/documents/dcq-html/");
		writeStartElement(headTag, attributes);
		attributes.clear();
		writeStartElement(titleTag, attributes);
		if (getNext() != null) {
			getNext().characters(root.getTitle());
		}
		writeEndElement(titleTag);
		attributes.clear();
		AttributeHelper.setAttribute(attributes, "rel", "schema.DC");
		AttributeHelper.setAttribute(attributes, "href", NamespaceURIs.DUBLIN_CORE);
		writeStartElement(linkTag, attributes);
		writeEndElement(linkTag);

		if (root.getTitle().length() > 0) {
			attributes.clear();
			AttributeHelper.setAttribute(attributes, "name", "DC.title");
			AttributeHelper.setAttribute(attributes, "content", root.getTitle());
			writeStartElement(metaTag, attributes);
			writeEndElement(metaTag);
		}
		if (root.getAuthor().length() > 0) {
			attributes.clear();
			AttributeHelper.setAttribute(attributes, "name", "author");
			AttributeHelper.setAttribute(attributes, "content", root.getAuthor());
			writeStartElement(metaTag, attributes);
			writeEndElement(metaTag);
		}
		if (root.getCreator().length() > 0) {
			attributes.clear();
			AttributeHelper.setAttribute(attributes, "name", "DC.creator");
			AttributeHelper.setAttribute(attributes, "content", root.getCreator());
			writeStartElement(metaTag, attributes);
			writeEndElement(metaTag);
		}
		if (root.getSubject().length() > 0) {
			attributes.clear();
			AttributeHelper.setAttribute(attributes, "name", "DC.subject");
			AttributeHelper.setAttribute(attributes, "content", root.getSubject());
			writeStartElement(metaTag, attributes);
			writeEndElement(metaTag);
		}
		if (root.getKeywords().length() > 0) {
			attributes.clear();
			AttributeHelper.setAttribute(attributes, "name", "keywords");
			AttributeHelper.setAttribute(attributes, "content", root.getKeywords());
			writeStartElement(metaTag, attributes);
			writeEndElement(metaTag);
		}
		attributes.clear();
		writeEndElement(headTag);
		writeStartElement(bodyTag, attributes);
	}

	@Override
	public void onTreeEnd(LayoutTreeRoot root) {
		if (getNext() == null) {
			return;
		}
		// Closes the elements in reverse order of onTreeStart and ends the default prefix mapping
		// that onTreeStart began.
		writeEndElement(bodyTag);
		writeEndElement(htmlTag);
		getNext().endPrefixMapping("");
		if (logger.isInfoEnabled()) {
			getStyleSheetPipe().logStatistics(root.size(), "HTML");
		}
	}

	/**
	 * Incoming PXML elements produce no output; the content comes from the painted layout tree
	 * through the PageListener callbacks.
	 */
	@Override
	protected void handleStartElement(String uri, Attributes atts) {
		// Empty.
	}

	@Override
	protected void handleEndElement(String uri) {
		// Empty.
	}

	protected void beginTable(LayoutNode pageRoot, int pageNo, int rows, int cols) {
		if (getNext() == null) {
			return;
		}
		// The page, page number and size are not used here; the table gets only cellspacing 0, so
		// adjacent cells touch.
		attributes.clear();
		AttributeHelper.setAttribute(attributes, "cellspacing", "0");
		writeStartElement(tableTag, attributes);
	}

	protected void beginRow(int row) {
		if (getNext() == null) {
			return;
		}
		attributes.clear();
		writeStartElement(trTag, attributes);
	}

	/**
	 * Alignment code: 1: right; 4: center; 2 for nodes that are not text
	 * boxes.
	 */
	static int getAlignment(LayoutNode node) {
		if (node instanceof AbstractTextBox) {
			return ((AbstractTextBox) node).getAlignment();
		}
		if (node instanceof WordWrapBox) {
			return ((WordWrapBox) node).getAlignment();
		}
		return 2;
	}

	protected void beginCell(int row, int col, int vspan, int hspan, GridItem item) {
		if (getNext() == null) {
			return;
		}
		// vspan and hspan count the extra rows and columns beyond the first, so 0 writes no
		// attribute and 2 writes rowspan or colspan 3.
		attributes.clear();
		if (vspan > 0) {
			AttributeHelper.setAttribute(attributes, "rowspan", "" + (vspan + 1));
		}
		if (hspan > 0) {
			AttributeHelper.setAttribute(attributes, "colspan", "" + (hspan + 1));
		}
		if (item != null) {
			if (item.node != null) {
				// An item cell's style carries the node's font, its decorations and a non-black
				// color. Non-image items also get a background, taken from the node or, failing
				// that, from the fill under the item; image cells get none.
				StringBuffer style = new StringBuffer();
				Font font = item.node.getFont();
				style.append("font-family:" + font.getName());
				style.append(";font-size:" + font.getSize() + "pt");
				if (font.isItalic()) {
					style.append(";font-style:italic");
				}
				if (font.isBold()) {
					style.append(";font-weight:bold");
				}
				if (item.node instanceof AbstractTextBox && (((AbstractTextBox) item.node).isUnderline()
						|| ((AbstractTextBox) item.node).isStrikethrough())) {
					style.append(";text-decoration:");
					if (((AbstractTextBox) item.node).isUnderline()) {
						style.append(" underline");
					}
					if (((AbstractTextBox) item.node).isStrikethrough()) {
						style.append(" line-through");
					}
				}
				if (item.node.getColor() != null && !item.node.getColor().equals(Color.black)) {
					style.append(";color:" + toHtmlColor(item.node.getColor()));
				}
				if (!(item instanceof ImageGridItem)) {
					Color background = item.node.getBgColor();
					if (background == null) {
						background = item.background;
					}
					if (background != null) {
						style.append(";background-color:" + toHtmlColor(background));
					}
				}
				AttributeHelper.setAttribute(attributes, "style", style.toString());
				switch (getAlignment(item.node)) {
				case 1:
					AttributeHelper.setAttribute(attributes, "align", "right");
					break;
				case 4:
					AttributeHelper.setAttribute(attributes, "align", "center");
					break;
				default:
					break;
				}
			} else if (item.background != null) {
				AttributeHelper.setAttribute(attributes, "style", "background-color:" + toHtmlColor(item.background));
			}
		} else {
			// An empty cell takes the color of the topmost fill at the centre of its grid
			// rectangle, if there is one.
			Color c = cellBackground(row, col);
			if (c != null) {
				AttributeHelper.setAttribute(attributes, "style", "background-color:" + toHtmlColor(c));
			}
		}
		writeStartElement(tdTag, attributes);
	}

	String toHtmlColor(Color c) {
		// Drops the alpha byte of getRGB and pads to six hex digits: Color(255,128,0) gives
		// "#ff8000" and Color(0,0,255) gives "#0000ff".
		return "#" + String.format("%06x", c.getRGB() & 0xFFFFFF);
	}

	protected void endCell(int row, int col, GridItem item) {
		if (getNext() == null) {
			return;
		}
		writeEndElement(tdTag);
	}

	protected void endRow(int row) {
		if (getNext() == null) {
			return;
		}
		writeEndElement(trTag);
	}

	protected void endTable(LayoutNode pageRoot, int pageNo, int rows, int cols) {
		if (getNext() == null) {
			return;
		}
		writeEndElement(tableTag);
	}

	@Override
	public synchronized void onNodeStart(LayoutNode node) throws AttributeException {
		// Called once per page node; the counter advances before the range test, so fromPage 3
		// skips the first two pages.
		pageNumber++;
		currentNode = node;
		if (pageNumber >= fromPage && pageNumber <= toPage) {
			hasIds = false;
			// Painting through GridGraphics2D fills items, the tabstop maps and the fill lists;
			// these hold per-page state and are cleared again on both exit paths below.
			node.paintTree(prepareGraphics(new GridGraphics2D(), node));
			// n tabstops bound n-1 rows or columns, so fewer than two on either axis means no cell
			// can exist.
			int rowCount = yTabstops.size() - 1, colCount = xTabstops.size() - 1;
			if (rowCount <= 0 || colCount <= 0) { // empty page?
				xTabstops.clear();
				yTabstops.clear();
				items.clear();
				fillPaths.clear();
				fillColors.clear();
				// The previous page is released even for an empty page, before returning without a
				// table.
				if (node.previousSibling != null) {
					((LayoutTreeRoot) node.getParent()).releasePage((LayoutNode) node.previousSibling);
				}
				return;
			}
			// Opened before any compaction, so the counts passed are those of the uncompacted
			// grid.
			beginTable(node, pageNumber, rowCount, colCount);
			// Each cell holds the item covering it or null; an item spans from its left or top
			// tabstop index up to, but not including, its right or bottom one.
			GridItem[][] itemsOnGrid = new GridItem[rowCount][colCount];
			int row, col;
			int idx = 0;
			// Indices follow ascending position because the TreeMap iterates in key order.
			Iterator iterator = xTabstops.values().iterator();
			while (iterator.hasNext()) {
				Tabstop tabstop = (Tabstop) iterator.next();
				tabstop.setIndex(idx++);
			}
			idx = 0;
			iterator = yTabstops.values().iterator();
			while (iterator.hasNext()) {
				Tabstop tabstop = (Tabstop) iterator.next();
				tabstop.setIndex(idx++);
			}
			int itemCount = items.size();
			for (idx = 0; idx < itemCount; idx++) {
				GridItem item = (GridItem) items.get(idx);
				// addItem files every registered item under the tabstops of its four snapped
				// edges, using the same Double values as keys, so these lookups are expected to
				// succeed.
				Tabstop tabstop = (Tabstop) xTabstops.get(new Double(item.xLeft));
				if (tabstop == null) {
					throw new CantHappenException("Huh?");
				}
				int left = tabstop.getIndex();
				tabstop = (Tabstop) xTabstops.get(new Double(item.xRight));
				if (tabstop == null) {
					throw new CantHappenException("Huh?");
				}
				int right = tabstop.getIndex();
				tabstop = (Tabstop) yTabstops.get(new Double(item.yTop));
				if (tabstop == null) {
					throw new CantHappenException("Huh?");
				}
				int top = tabstop.getIndex();
				tabstop = (Tabstop) yTabstops.get(new Double(item.yBottom));
				if (tabstop == null) {
					throw new CantHappenException("Huh?");
				}
				int bottom = tabstop.getIndex();
				// Example: left 1, right 3, top 0, bottom 2 fills cells [0][1], [0][2], [1][1] and
				// [1][2].
				for (row = top; row < bottom; row++) {
					for (col = left; col < right; col++) {
						itemsOnGrid[row][col] = item;
					}
				}
			}
			// Remove rows and columns that are empty for a certain maximum
			// length.
			boolean[] rowsMapped = new boolean[rowCount], colsMapped = new boolean[colCount];
			// The pass runs only when a limit has been configured; with the defaults every row and
			// column is kept.
			if (maxAdjacentEmptyRows < Integer.MAX_VALUE || maxAdjacentEmptyCols < Integer.MAX_VALUE) {
				int[] adjacentRows = new int[rowCount], adjacentCols = new int[colCount];
				int skipRows = 0, skipCols = 0, removedRows, removedCols;
				// Count rows
				for (row = 0; row < rowCount; row++) {
					// adjacentRows[r] is the length of the run of empty rows ending at r, and 0
					// for a row holding an item. With a maximum of 2, an item row followed by four
					// empty rows gives 0,1,2,3,4, so the last two empty rows are dropped and two
					// remain.
					adjacentRows[row] = (row > 0) ? adjacentRows[row - 1] + 1 : 1;
					for (col = 0; col < colCount; col++) {
						if (itemsOnGrid[row][col] != null) {
							adjacentRows[row] = 0;
							break;
						}
					}
					if (adjacentRows[row] > maxAdjacentEmptyRows) {
						skipRows++;
					}
				}
				// Count cols
				for (col = 0; col < colCount; col++) {
					// The same run counting, for columns.
					adjacentCols[col] = (col > 0) ? adjacentCols[col - 1] + 1 : 1;
					for (row = 0; row < rowCount; row++) {
						if (itemsOnGrid[row][col] != null) {
							adjacentCols[col] = 0;
							break;
						}
					}
					if (adjacentCols[col] > maxAdjacentEmptyCols) {
						skipCols++;
					}
				} // for cols
					// Skip-overs and mark rows and columns to be removed in the
					// rendering
				if (skipRows > 0 || skipCols > 0) {

					removedRows = skipRows;
					removedCols = skipCols;

					// Create the new item grid.
					int newRowCount = rowCount - removedRows;
					int newColCount = colCount - removedCols;
					GridItem[][] newItemsOnGrid = new GridItem[newRowCount][newColCount];
					int newRow = 0;
					for (row = 0; row < rowCount; row++) {
						int newCol = 0;
						for (col = 0; col < colCount; col++) {
							// A cell is copied only where both its row and its column survive;
							// rowsMapped and colsMapped record which original rows and columns
							// were kept.
							if (!(adjacentCols[col] > maxAdjacentEmptyCols)) {
								if (!(adjacentRows[row] > maxAdjacentEmptyRows)) {
									newItemsOnGrid[newRow][newCol] = itemsOnGrid[row][col];
								}
								colsMapped[col] = true;
								newCol++;
							} // if not too long to be skipped
						}
						if (!(adjacentRows[row] > maxAdjacentEmptyRows)) {
							rowsMapped[row] = true;
							newRow++;
						}
					}

					// set the new variables
					itemsOnGrid = newItemsOnGrid;
					colCount = newColCount;
					rowCount = newRowCount;

					// Do the removal in the TreeMaps.
					removeEmptyTabstops(rowsMapped, colsMapped);
					// Fresh arrays sized to the compacted grid, for the alignment pass below,
					// which marks rows and columns by their new numbers.
					rowsMapped = new boolean[rowCount];
					colsMapped = new boolean[colCount];
				}
			} // rows and columns that are empty for a certain maximum length
				// removed

			if (ignoreColumnAlignment || ignoreRowAlignment) {
				// A row is claimed when no item in it starts or ends there, that is, each item in
				// the row also covers the same column in the unclaimed row above or below. Each
				// pass repeats until it claims nothing, and columns are then handled the same way.
				SpanCursor rowIterator = new SpanCursor(rowCount), colIterator = new SpanCursor(colCount);
				GridItem item;
				boolean newAlignment, different;

				if (ignoreRowAlignment) {
					newAlignment = true;
					while (newAlignment) {
						newAlignment = false;
						rowIterator.resetForward();
						while (rowIterator.hasCurrent()) { // each row
							different = false;
							colIterator.resetForward();
							while (colIterator.hasCurrent()) {
								item = itemsOnGrid[rowIterator.getCurrent()][colIterator.getCurrent()];
								// This item is absent from both neighbouring unclaimed rows, so it
								// begins or ends in this row and the row must be kept.
								if (item != null
										&& (!rowIterator.hasPrevious() || itemsOnGrid[rowIterator
												.getPrevious()][colIterator.getCurrent()] != item)
										&& (!rowIterator.hasNext() || itemsOnGrid[rowIterator
												.getNext()][colIterator.getCurrent()] != item)) {
									different = true;
									break;
								}
								colIterator.advance();
							}
							if (!different) {
								// Example: a single item covering rows 0 to 2 in one column lets
								// rows 0 and 1 be claimed, leaving row 2 to hold it.
								rowIterator.claim(true);
								newAlignment = true;
							} else {
								rowIterator.advance();
							}
						} // each row
					}
				}
				if (ignoreColumnAlignment) {
					newAlignment = true;
					while (newAlignment) {
						newAlignment = false;
						colIterator.resetForward();
						while (colIterator.hasCurrent()) { // each column
							different = false;
							rowIterator.resetForward();
							while (rowIterator.hasCurrent()) {
								item = itemsOnGrid[rowIterator.getCurrent()][colIterator.getCurrent()];
								if (item != null
										&& (!colIterator.hasPrevious() || itemsOnGrid[rowIterator
												.getCurrent()][colIterator.getPrevious()] != item)
										&& (!colIterator.hasNext() || itemsOnGrid[rowIterator
												.getCurrent()][colIterator.getNext()] != item)) {
									different = true;
									break;
								}
								rowIterator.advance();
							}
							if (!different) {
								colIterator.claim(true);
								newAlignment = true;
							} else {
								colIterator.advance();
							}
						} // each col
					}
				}
				// remove claimed cells
				int newRowCount = rowCount - rowIterator.getClaimedCount();
				int newColCount = colCount - colIterator.getClaimedCount();
				assert newRowCount > 0;
				assert newColCount > 0;
				// The compacted grid is rebuilt only when at least one row or column was claimed.
				if ((newRowCount > 0 && newRowCount < rowCount) || (newColCount > 0 && newColCount < colCount)) {
					GridItem[][] newItemsOnGrid = new GridItem[newRowCount][newColCount];
					// Both cursors skip claimed indices, so row and col here are the new, dense
					// indices, while getCurrent gives the original ones.
					for (rowIterator.resetForward(), row = 0; rowIterator.hasCurrent(); rowIterator.advance(), row++) {
						for (colIterator.resetForward(), col = 0; colIterator.hasCurrent(); colIterator
								.advance(), col++) {
							newItemsOnGrid[row][col] = itemsOnGrid[rowIterator.getCurrent()][colIterator.getCurrent()];
							rowsMapped[rowIterator.getCurrent()] = true;
							colsMapped[colIterator.getCurrent()] = true;
						}
					}
					// set the new variables
					itemsOnGrid = newItemsOnGrid;
					colCount = newColCount;
					rowCount = newRowCount;
					removeEmptyTabstops(rowsMapped, colsMapped);
				}
			}
			// Now find cells to be merged
			boolean[][] cellsMapped = new boolean[rowCount][colCount];
			for (row = 0; row < rowCount; row++) {
				beginRow(row);
				for (col = 0; col < colCount; col++) {
					boolean available;
					GridItem item = itemsOnGrid[row][col];
					if (!cellsMapped[row][col]) {
						// cell not yet covered by a span
						cellsMapped[row][col] = true;
						// The span grows right while the next cell matches by sameCell, then grows
						// down while every cell of the next row under the span matches too.
						// Example: an item on rows 0-1 and columns 0-2 gives colSpan 2 and rowSpan
						// 1 at cell [0][0], which becomes rowspan 2 and colspan 3.
						int rowSpan = 0;
						int colSpan = 0;
						// merge horizontally
						for (colSpan = 0; col + colSpan + 1 < itemsOnGrid[0].length && !cellsMapped[row][col + colSpan
								+ 1] && sameCell(itemsOnGrid, row, col + colSpan + 1, row, col); colSpan++) {
							cellsMapped[row][col + colSpan + 1] = true;
						}

						// merge vertically
						for (rowSpan = 0; row + rowSpan + 1 < rowCount; rowSpan++) {
							available = true; // available for merge

							for (int curCol = 0; curCol <= colSpan; curCol++) {
								if (!sameCell(itemsOnGrid, row + rowSpan + 1, (col + curCol), row, col)) {
									available = false;
									break;
								}
							}

							if (!available)
								break;

							for (int curCol = 0; curCol <= colSpan; curCol++) {
								cellsMapped[row + rowSpan + 1][col + curCol] = true;
							} // for curCol

						} // for rowSpan

						beginCell(row, col, rowSpan, colSpan, item);
						if (item != null && getNext() != null) {
							// An href wraps the content in one anchor and an id in a second anchor
							// nested inside it; both are closed after the content in reverse
							// order.
							if (item.node.getHref() != null) {
								attributes.clear();
								AttributeHelper.setAttribute(attributes, "href", item.node.getHref());
								writeStartElement(anchorTag, attributes);
							}
							String nodeId = item.getNodeId();
							if (nodeId != null) {
								attributes.clear();
								AttributeHelper.setAttribute(attributes, "id", nodeId);
								writeStartElement(anchorTag, attributes);
							}
							if (item instanceof ImageGridItem) {
								ImageGridItem imageItem = (ImageGridItem) item;
								BufferedImage bufferedImage = imageItem.getImage();
								String src = null;
								if (embedImages) {
									StringWriter stringWriter = new StringWriter();
									try {
										// The PNG bytes are base64-encoded straight into the
										// string writer to form the data URI.
										OutputStream outputStream = new Base64Encoder(stringWriter);
										ImageIO.write(bufferedImage, "png", outputStream);
										outputStream.flush();
										outputStream.close();
									} catch (IOException ioe) {
										throw new CantHappenException(ioe);
									}
									src = "data:image/png;base64," + stringWriter.toString();
								} else {
									// Five-digit zero-padded counter, so imageCounter 7 gives
									// "00007.png"; the counter advances even when the write then
									// fails.
									String filename = String.format("%05d", Integer.valueOf(imageCounter++))
											+ ".png";
									String fullname = (imageGenerationDirectory == null) ? filename
											: (imageGenerationDirectory + "/" + filename);
									try {
										ImageIO.write(bufferedImage, "png", new File(fullname));
									} catch (java.io.IOException ioe) {
										// A write failure is reported against the
										// imageGenerationDirectory attribute, with the full path
										// and the cause in the message.
										throw new AttributeException(getClass().getName(), "imageGenerationDirectory",
												Res.getCodedMessageWithArgs(33012, "stylesheet",
														"GridWriterStyleSheet.eventNewPage",
														"IOException writing to file \"{0}\" (cause=\"{1}\")",
														new Object[] { fullname, ioe.getMessage() }),
												ioe);
									}
									src = imageUrlPrefix + filename;
								}
								attributes.clear();
								AttributeHelper.setAttribute(attributes, "src", src);
								AttributeHelper.setAttribute(attributes, "alt", imageItem.getAlt());
								writeStartElement(imgTag, attributes);
								writeEndElement(imgTag);
							} else if (item.node instanceof WordBox) {
								writeText(((WordBox) item.node).getText());
							} else if (item.node instanceof WordWrapBox) {
								writeText(((WordWrapBox) item.node).getText());
							} else if (item.node instanceof DecimalFormatBox) {
								writeText(((DecimalFormatBox) item.node).getText());
							} else if (item.node instanceof ImageBox) {
								// Nothing to do.
							}
							if (item.node.getHref() != null) {
								writeEndElement(anchorTag);
							}
							if (nodeId != null) {
								writeEndElement(anchorTag);
							}
						}
						endCell(row, col, item);
						// Skips the columns merged into this cell; rows merged downward are
						// skipped through cellsMapped.
						col += colSpan;
					}
				}
				endRow(row);
			}
			endTable(node, pageNumber, rowCount, colCount);
			// Clean up.
			xTabstops.clear();
			yTabstops.clear();
			items.clear();
			fillPaths.clear();
			fillColors.clear();
			renderedPages++;
		}
		// Only the preceding page is released; the page just rendered stays in the tree until the
		// next call.
		if (node.previousSibling != null) {
			((LayoutTreeRoot) node.getParent()).releasePage((LayoutNode) node.previousSibling);
		}
	}

	/**
	 * Two cells merge when they hold the same item object, or when both are empty with equal
	 * backgrounds, including both having none; a filled cell never merges with an empty one.
	 */
	boolean sameCell(GridItem[][] items, int row1, int col1, int row2, int col2) {
		GridItem item1 = items[row1][col1], item2 = items[row2][col2];
		if (item1 != null) {
			return item1 == item2;
		}
		if (item2 != null) {
			return false;
		}
		Color color1 = cellBackground(row1, col1);
		Color color2 = cellBackground(row2, col2);
		return color1 == null && color2 == null || (color1 != null && color1.equals(color2));
	}

	protected void removeEmptyTabstops(boolean rowsMapped[], boolean colsMapped[]) {

		int count;

		// remove empty columns
		assert colsMapped.length == xTabstops.size() - 1;
		// The first tabstop is the left edge of column 0 and is always kept. Tabstop i+1 is the
		// right edge of column i and is removed when that column was not kept, which widens the
		// following column; rows are handled the same way below.
		count = 0;
		Iterator iterator = xTabstops.values().iterator();

		// iterator.remove on a values() view removes the mapping from the TreeMap itself.
		for (iterator.next(); iterator.hasNext(); count++) {
			iterator.next();
			if (!colsMapped[count]) {
				iterator.remove();
			}
		}
		// remove empty rows
		assert rowsMapped.length == yTabstops.size() - 1;
		count = 0;
		iterator = yTabstops.values().iterator();

		for (iterator.next(); iterator.hasNext(); count++) {
			iterator.next();
			if (!rowsMapped[count]) {
				iterator.remove();
			}
		}
	}

	protected Graphics2D prepareGraphics(Graphics2D g1, LayoutNode node) {
		((LayoutTreeRoot) node.getParent()).transformGraphics(g1);
		return g1;
	}

	/**
	 * Find topmost color (last color drawn).
	 */
	Color colorAt(double xLeft, double yTop, double width, double height) {
		int idx, numFillPaths = fillPaths.size();
		assert fillColors.size() == numFillPaths;
		// Searches from newest to oldest, so the last fill covering the point wins; only the
		// centre point is tested. Example: xLeft 10, width 20, yTop 0, height 8 tests the point
		// (20, 4).
		for (idx = numFillPaths - 1; idx >= 0; idx--) {
			Shape shape = (Shape) fillPaths.get(idx);
			if (shape.contains(xLeft + width / 2.0, yTop + height / 2.0)) {
				return (Color) fillColors.get(idx);
			}
		}
		return null; // no background color found
	}

	Color cellBackground(int row, int col) {
		assert col < xTabstops.size() - 1;
		// Walks to the col-th x tabstop (0-based) and takes the next one as the right edge, does
		// the same for rows, then asks colorAt. Example: col 1 stops after reading tabstops 0 and
		// 1, so the left edge is tabstop 1 and the right edge tabstop 2.
		int count = 0;
		Iterator tabstopIterator = xTabstops.values().iterator();
		Tabstop tabstop = null;
		while (tabstopIterator.hasNext()) {
			if (count > col) {
				break;
			}
			tabstop = (Tabstop) tabstopIterator.next();
			count++;
		}
		assert count == col + 1;
		assert tabstop != null;
		final double xLeft = tabstop.getPosition();
		assert tabstopIterator.hasNext();
		final double xRight = ((Tabstop) tabstopIterator.next()).getPosition();
		assert row < yTabstops.size() - 1;
		count = 0;
		tabstopIterator = yTabstops.values().iterator();
		tabstop = null;
		while (tabstopIterator.hasNext()) {
			if (count > row) {
				break;
			}
			tabstop = (Tabstop) tabstopIterator.next();
			count++;
		}
		assert count == row + 1;
		assert tabstop != null;
		double yTop = tabstop.getPosition();
		assert tabstopIterator.hasNext();
		final double yBottom = ((Tabstop) tabstopIterator.next()).getPosition();
		Color color = colorAt(xLeft, yTop, xRight - xLeft, yBottom - yTop);
		return color;
	}

	@Override
	public void onNodeEnd(LayoutNode dataNode) {
		// Empty.
	}

	@Override
	public void onTreeComplete(LayoutTreeRoot root) {
		// Empty.
	}

	public void init(String pidata) {
		// Each attribute set parsed from the processing-instruction data is applied in order, so a
		// later set overrides an earlier one for the same key.
		PIDataListTokenizer pidataListTokenizer = new PIDataListTokenizer(pidata);
		Attributes attributes = pidataListTokenizer.nextAttributesSet();
		while (attributes != null) {
			init(attributes);
			attributes = pidataListTokenizer.nextAttributesSet();
		}
	}

	public void init(Attributes attributes) {
		// Every setting falls back to its current value, so keys absent from this set keep what
		// earlier calls or the field defaults gave them; the attribute names toleranceInPoint and
		// imageURLPrefix differ from the field names.
		preservePages = AttributeHelper.getBooleanAttribute(attributes, "preservePages", preservePages);
		embedImages = AttributeHelper.getBooleanAttribute(attributes, "embedImages", embedImages);
		fromPage = AttributeHelper.getIntAttribute(attributes, "fromPage", fromPage);
		toPage = AttributeHelper.getIntAttribute(attributes, "toPage", toPage);
		tolerance = AttributeHelper.getDoubleAttribute(attributes, "toleranceInPoint", tolerance);
		maxAdjacentEmptyRows = AttributeHelper.getIntAttribute(attributes, "maxAdjacentEmptyRows",
				getMaxAdjacentEmptyRows());
		maxAdjacentEmptyCols = AttributeHelper.getIntAttribute(attributes, "maxAdjacentEmptyCols",
				getMaxAdjacentEmptyCols());
		removeWhitespace = AttributeHelper.getBooleanAttribute(attributes, "removeWhitespace", isRemoveWhitespace());
		ignoreRowAlignment = AttributeHelper.getBooleanAttribute(attributes, "ignoreRowAlignment",
				isIgnoreRowAlignment());
		ignoreColumnAlignment = AttributeHelper.getBooleanAttribute(attributes, "ignoreColumnAlignment",
				isIgnoreColumnAlignment());
		removeBackgroundImages = AttributeHelper.getBooleanAttribute(attributes, "removeBackgroundImages",
				removeBackgroundImages);
		imageGenerationDirectory = AttributeHelper.getStringAttribute(attributes, "imageGenerationDirectory",
				imageGenerationDirectory);
		imageUrlPrefix = AttributeHelper.getStringAttribute(attributes, "imageURLPrefix", imageUrlPrefix);
	}

	// GridWriterStyleSheet

	int getMaxAdjacentEmptyRows() {
		return maxAdjacentEmptyRows;
	}

	int getMaxAdjacentEmptyCols() {
		return maxAdjacentEmptyCols;
	}

	boolean isRemoveWhitespace() {
		return removeWhitespace;
	}

	boolean isIgnoreRowAlignment() {
		return ignoreRowAlignment;
	}

	boolean isIgnoreColumnAlignment() {
		return ignoreColumnAlignment;
	}

	Vector itemsIntersecting(double xLeft, double yTop, double xRight, double yBottom) {
		// Collects items whose rectangle overlaps the given one with positive area; items that
		// only share an edge are excluded. Returns null, not an empty Vector, when nothing
		// overlaps.
		Vector result = null;
		int count = items.size();
		for (int idx = 0; idx < count; idx++) {
			GridItem itemOnGrid = (GridItem) items.get(idx);
			if (!(xRight <= itemOnGrid.xLeft)) { // grid item not right of position
				if (!(xLeft >= itemOnGrid.xRight)) { // grid item not left of position
					if (!(yBottom <= itemOnGrid.yTop)) { // grid item not below
						// position
						if (!(yTop >= itemOnGrid.yBottom)) { // grid item not
							// above position
							if (result == null) {
								result = new Vector();
							}
							result.add(itemOnGrid);
						}
					}
				}
			}
		}
		return result;
	}

	static String describeOverlap(GridItem item1, GridItem item2) {
		// Area of the intersection rectangle: 0..10 by 0..10 and 5..15 by 5..20 overlap in a 5 by
		// 5 square, giving 25, which is formatted for the warning.
		double xLeft = Math.max(item1.xLeft, item2.xLeft);
		double xRight = Math.min(item1.xRight, item2.xRight);
		double yTop = Math.max(item1.yTop, item2.yTop);
		double yBottom = Math.min(item1.yBottom, item2.yBottom);
		return LocaleInfo.formatLengthOrArea((xRight - xLeft) * (yBottom - yTop), true);
	}

	static String getNodeText(LayoutNode node) {
		if (node instanceof WordWrapBox) {
			return ((WordWrapBox) node).getText();
		}
		if (node instanceof AbstractTextBox) {
			return ((AbstractTextBox) node).getText();
		}
		return null;
	}

	static String describeNode(LayoutNode node) {
		// Prefers the node name; otherwise gives the class name, followed by the text in
		// parentheses for text nodes.
		String nodeName = node.getName();
		if (nodeName.length() > 0) {
			return nodeName;
		}
		String nodeText = getNodeText(node);
		return (nodeText == null) ? node.getClass().getName()
				: node.getClass().getName() + "(" + nodeText + ")";
	}

	// Overlap and Tabstop handling
	void registerItem(GridItem item) {
		// Keeps registered items from overlapping. With no overlap the item is simply added.
		// Otherwise the first overlap that is not an enclosing image is resolved, either by
		// dropping a background ImageBox item or by replacing both items with one image over their
		// union, and the call recurses so the remaining overlaps are checked again.
		Vector found = itemsIntersecting(item.xLeft, item.yTop, item.xRight, item.yBottom);
		if (found == null) {
			addItem(item);
		} else {
			// Check if new item is inside an already-defined image.
			int idx = 0, count = found.size();
			while (idx < count) {
				GridItem overlappingItem = (GridItem) found.get(idx);
				// An item lying wholly inside an image item is left to that image, whose raster
				// already shows that region of the page; if every overlap is of this kind, the
				// loop ends and the item is never added.
				if (overlappingItem instanceof ImageGridItem && item.xLeft >= overlappingItem.xLeft
						&& item.xRight <= overlappingItem.xRight && item.yTop >= overlappingItem.yTop
						&& item.yBottom <= overlappingItem.yBottom) {
					idx++;
					continue;
				}
				if (removeBackgroundImages && overlappingItem instanceof ImageGridItem
						&& overlappingItem.node instanceof ImageBox) {
					// remove the found item, and call this function again
					// recursively
					removeItem(overlappingItem);
					// Each recursive call first removes one registered item, so the recursion
					// depth is bounded by the number of items.
					registerItem(item); // recursive call!
				} else { // remove the found item and register a new image item
					logger.warn(
							Res.formatMessage("stylesheet", "GridWriterStyleSheet.registerItem",
									"document contains intersecting items. "
											+ "Object {0} overpaints object {1} by {2}",
									new Object[] { describeNode(item.node), describeNode(overlappingItem.node),
											describeOverlap(overlappingItem, item) }));
					// Union box: for example, items spanning x 0..10 and 6..20 give an image
					// spanning 0..20.
					Point2D p1 = new Point2D.Double(Math.min(overlappingItem.xLeft, item.xLeft),
							Math.min(overlappingItem.yTop, item.yTop));
					Point2D p2 = new Point2D.Double(Math.max(overlappingItem.xRight, item.xRight),
							Math.max(overlappingItem.yBottom, item.yBottom));
					// The merged image keeps the older item's node, so its href, id lookup and
					// styling in beginCell come from that node.
					ImageGridItem newItem = createImageItem(overlappingItem.node, p1, p2,
							Res.formatMessage("stylesheet",
									"GridWriterStyleSheet.registerItem",
									"Image created for the intersecting items \"{0}\" and \"{1}\"",
									new Object[] { item.node.getName(), overlappingItem.node.getName() }));

					removeItem(overlappingItem);
					registerItem(newItem); // recursive call!
				}
				// Stops after the first resolved overlap, since the recursive call has rechecked
				// the rest.
				break;
			}
		}
	}

	/**
	 * Rasterizes the page area covered by the item. The whole page is painted, shifted so the
	 * item's top-left corner lands at pixel (0,0), and drawing outside the buffer is clipped away.
	 * The node is stored on the item but is not what gets painted. Width and height are truncated
	 * to whole pixels and raised to at least 1, since BufferedImage rejects a zero size.
	 */
	ImageGridItem createImageItem(LayoutNode node, Point2D p1, Point2D p2, String alt) {
		ImageGridItem item = new ImageGridItem(node, p1, p2, null, alt);
		// An item whose edges snap to the same multiple of tolerance has zero width and still gets
		// a raster one pixel wide.
		int width = Math.max(1, (int) item.getWidth()), height = Math.max(1, (int) item.getHeight());
		BufferedImage buffImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = buffImage.createGraphics();
		// currentNode, the page set in onNodeStart, must be assigned before any image item is
		// created.
		Graphics2D g3 = prepareGraphics(g2, currentNode);
		g3.translate(-item.xLeft, -item.yTop);
		currentNode.paintTree(g3);
		g2.dispose();
		g3.dispose();
		item.setImage(buffImage);
		return item;
	}

	/**
	 * Undoes addItem: the item leaves each of its four tabstops, and a tabstop left without items
	 * is removed so it no longer splits the grid.
	 */
	void removeItem(GridItem item) {
		items.remove(item);

		Double key = new Double(item.xLeft);
		Tabstop tabstop = (Tabstop) xTabstops.get(key);
		if (tabstop != null) {

			tabstop.removeItem(item);
			if (tabstop.getItemCount() == 0) {
				xTabstops.remove(key);
			}
		}
		key = new Double(item.xRight);
		tabstop = (Tabstop) xTabstops.get(key);
		if (tabstop != null) {
			tabstop.removeItem(item);
			if (tabstop.getItemCount() == 0) {
				xTabstops.remove(key);
			}
		}
		key = new Double(item.yTop);
		tabstop = (Tabstop) yTabstops.get(key);
		if (tabstop != null) {
			tabstop.removeItem(item);
			if (tabstop.getItemCount() == 0) {
				yTabstops.remove(key);
			}
		}
		key = new Double(item.yBottom);
		tabstop = (Tabstop) yTabstops.get(key);
		if (tabstop != null) {
			tabstop.removeItem(item);
			if (tabstop.getItemCount() == 0) {
				yTabstops.remove(key);
			}
		}
	}

	void addItem(GridItem item) {
		// Files the item under the tabstops of its four snapped edges, creating them on first use;
		// edges of different items that snap to the same value share one tabstop.
		items.add(item);

		Double key = new Double(item.xLeft);
		Tabstop tabstop = (Tabstop) xTabstops.get(key);
		if (tabstop == null) {
			tabstop = new Tabstop(item.xLeft);
			xTabstops.put(key, tabstop);
		}
		tabstop.addItem(item);

		key = new Double(item.xRight);
		tabstop = (Tabstop) xTabstops.get(key);
		if (tabstop == null) {
			tabstop = new Tabstop(item.xRight);
			xTabstops.put(key, tabstop);
		}
		tabstop.addItem(item);

		key = new Double(item.yTop);
		tabstop = (Tabstop) yTabstops.get(key);
		if (tabstop == null) {
			tabstop = new Tabstop(item.yTop);
			yTabstops.put(key, tabstop);
		}
		tabstop.addItem(item);
		key = new Double(item.yBottom);
		tabstop = (Tabstop) yTabstops.get(key);
		if (tabstop == null) {
			tabstop = new Tabstop(item.yBottom);
			yTabstops.put(key, tabstop);
		}
		tabstop.addItem(item);
	}

	/**
	 * Prints the tabstops of the current page and their items to standard error for debugging.
	 */
	void dumpTabstops() {
		GridItem item;
		Iterator itemIterator;
		Tabstop tabstop;
		System.err.println("DEBUG page=" + pageNumber);
		System.err.println("DEBUG have " + xTabstops.size() + " horizontal tabstops");
		int idx = 1;
		Iterator tabstopIterator = xTabstops.values().iterator();
		while (tabstopIterator.hasNext()) {
			tabstop = (Tabstop) tabstopIterator.next();
			System.err.println("DEBUG tabstop " + (idx++) + " at x-position " + tabstop.getPosition()
					+ " rightAlignedItems=" + tabstop.countRightAligned() + " leftAlignedItems="
					+ tabstop.countLeftAligned());
			itemIterator = tabstop.itemIterator();
			while (itemIterator.hasNext()) {
				item = (GridItem) itemIterator.next();
				System.err.println("    DEBUG item=" + item.node);
			}
		}
		System.err.println("DEBUG have " + yTabstops.size() + " vertical tabstops");
		idx = 1;
		tabstopIterator = yTabstops.values().iterator();
		while (tabstopIterator.hasNext()) {
			tabstop = (Tabstop) tabstopIterator.next();
			System.err.println("DEBUG tabstop " + (idx++) + " at y-position " + tabstop.getPosition()
					+ " topAlignedItems=" + tabstop.countTopAligned() + " bottomAlignedItems="
					+ tabstop.countBottomAligned());
			itemIterator = tabstop.itemIterator();
			while (itemIterator.hasNext()) {
				item = (GridItem) itemIterator.next();
				System.err.println("    DEBUG item=" + item.node);
			}
		}
	}
}
