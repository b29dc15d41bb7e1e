package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.LocaleInfo;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.main.Version;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.DocGraphics2D;
import com.torberex.pxml.shared.NamespaceURIs;
import com.torberex.pxml.shared.WidthLengthFunctionResolver;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.TreeNode;
import com.torberex.pxml.util.Util;
import com.torberex.pxml.util.expressionparser.DefaultVariableResolver;
import com.torberex.pxml.util.expressionparser.ExpressionException;
import com.torberex.pxml.util.expressionparser.ExpressionParser;
import com.torberex.pxml.util.expressionparser.UnknownUnitException;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The Basic Layout Manager Node.
 * 
 * Contains sizes, positions and font information. Can calculate other
 * dimensions - number of pixels and point positions.
 */
public class LayoutNode extends TreeNode implements
		WidthLengthFunctionResolver.FontAndFontRenderContextProvider,
		Cloneable {

	public static final String COPYRIGHT = "(c) Copyright Example Corp.";

	static Logger log = Logger.getLogger(LayoutNode.class);

	/**
	 * Implementation type of this node.
	 */
	int nodeType;

	/**
	 * Name
	 */
	protected String name = "";

	/**
	 * Value of the transformSourceId attribute.
	 */
	protected String transformSourceId = null;

	/** Position X (pixels) */
	protected double x = 0;

	/** Position Y (pixels) */
	protected double y = 0;

	/** If non-null: X value expression (overrides x) */
	protected String xExpression = null;

	/** If non-null: Y value expression (overrides y) */
	protected String yExpression = null;

	/**
	 * If non-null: Width value expression (overrides width)
	 */
	protected String widthExpression = null;

	/**
	 * If non-null: Length value expression (overrides length)
	 */
	protected String lengthExpression = null;

	/** Size - Width (pixels) */
	protected double width = 0;

	/** Size - Length (pixels) */
	protected double length = 0;

	/**
	 * This is an additional scale transform.
	 */
	protected double scaleX = 1;

	/**
	 * This is an additional scale transform
	 */
	protected double scaleY = 1;

	/**
	 * Normalised anchor position (between <code>0</code> and <code>1</code>)
	 * along the parent's width; the resulting offset is subtracted from the
	 * evaluated {@link StyleSheet#X} expression.
	 */
	protected double anchorX = 0;

	/**
	 * Normalised anchor position (between <code>0</code> and <code>1</code>)
	 * along the parent's length; the resulting offset is subtracted from the
	 * evaluated {@link StyleSheet#Y} expression.
	 */
	protected double anchorY = 0;

	/**
	 * Filling direction:
	 * 
	 * <code>horizontal</code>: element is filled from left-to-right
	 * (left-to-right is reversed if <code>mirrored</code> is set)
	 * <code>!horizontal</code>: element is filled from top-to-bottom (top-to-btm
	 * is reversed if <code>mirrored</code> is set).
	 * 
	 * @see StyleSheet#FILLING_HORIZONTAL
	 * @see StyleSheet#FILLING_VERTICAL
	 */
	protected boolean horizontal;

	/**
	 * Filling direction:
	 * 
	 * <code>fillForward</code>: in "natural" direction (left-to-right for
	 * <code>horizontal</code> or top-to-bottom for <code>!horizontal</code>).
	 * <code>!fillFoward</code>: in "unnatural" direction (right-to-left for
	 * <code>horizontal</code> or bottom-to-top for <code>!horizontal</code>).
	 * 
	 * @see StyleSheet#FILLING_TOWARDS
	 * @see StyleSheet#FILLING_AWAY
	 */
	protected boolean fillForward;

	/**
	 * If <code>true</code> flip direction
	 */
	protected boolean mirrored;

	/**
	 * One of the eight <code>ORIENTATION_</code> values.
	 */
	protected int layoutDirection;
	/**
	 * If <code>true</code>, the {@link #mirrored} flag derived from
	 * {@link #layoutDirection} is swapped.
	 */
	protected boolean swapX;
	/**
	 * If <code>true</code> the element places itself vertically and is not
	 * stacked by its parent.
	 */
	protected boolean selfPlacing = false;
	/**
	 * If <code>true</code> the element places itself horizontally and is not
	 * aligned by its parent.
	 */
	protected boolean selfAdjusting = false;

	/**
	 * Alignment flags (<code>ALIGN_</code> and <code>BASELINE_</code>
	 * constants).
	 * 
	 * @see StyleSheet#ALIGNMENT
	 */
	protected int alignment = 0;

	/**
	 * Resize element to fit content.
	 * 
	 * @see StyleSheet#SHRINK_WIDTH
	 */
	protected boolean shrinkWidth = false;

	/**
	 * Resize element to fit content.
	 * 
	 * @see StyleSheet#SHRINK_LENGTH
	 */
	protected boolean shrinkLength = false;

	/**
	 * Expand the width to the parent's width.
	 * 
	 * @see StyleSheet#EXPAND_WIDTH
	 */
	protected boolean expandWidth = false;

	/**
	 * Expand the length to the parent's length.
	 * 
	 * @see StyleSheet#EXPAND_LENGTH
	 */
	protected boolean expandLength = false;

	/**
	 * If <code>true</code> the element is enclosed by its parent's size even
	 * when it places itself.
	 * 
	 * @see StyleSheet#FLOATING_BEHAVIOR
	 */
	protected boolean floatingBehavior = false;

	/** If true then the element is visible. */
	protected boolean visible = true;

	/**
	 * Controls transformations that affect the content of this {@link LayoutNode}
	 * .
	 */
	StateSnapshotProvider transformManager = null;
	/**
	 * The node handles the given port, else <code>null</code> for the main port.
	 */
	String port = null;

	/**
	 * The font name. If <code>null</code>, resolved against parent font name or
	 * <code>SansSerif</code> if failed.
	 */
	protected String fontName = null;

	/**
	 * The font style. One of {@link Font#BOLD}, {@link Font#ITALIC},
	 * {@link Font#PLAIN}
	 */
	protected int fontStyle = -1;

	/**
	 * The font size. If <code>-1</code>, resolved against parent font
	 * size or <code>12</code> if failed.
	 */
	protected int fontSize = -1;

	/**
	 * The element is selectable, etc.
	 */
	protected boolean selectable;

	/**
	 * The "main" hyper-link.
	 */
	protected String href;

	/** For hyperlinks. */
	protected String id;

	/** The Font. */
	protected Font font = null;

	/**
	 * The text color. Child nodes use the parent node text color by default.
	 */
	public Color color = null;

	/** The background color. <code>null</code> for no background. */
	public Color bgColor = null;

	/**
	 * XOR paint color. The text is drawn by XORing with this color.
	 */
	public Color xorColor = null;

	/**
	 * debug paints bounds and axes, and needPaintRect keeps the transformed bounds. laidOut is set
	 * when doLayout starts. overfull is set by the parent's checkOverfull.
	 */
	boolean debug = false;
	boolean needPaintRect = false;
	boolean laidOut = false;
	boolean overfull = false;

	/**
	 * Offset from top-left of parent of next free position when stacking elements
	 * which are not self-placing.
	 */
	double stackOffset = 0;

	/**
	 * If <code>true</code> then overflow of this {@link LayoutNode} will be
	 * outlined and clipped when drawing it.
	 */
	boolean overflowMarked = false;

	/**
	 * If <code>true</code> then a child overflows this node.
	 */
	boolean overflowed = false;

	/** If <code>true</code> then graphics are clipped to the bounds. */
	boolean clip = false;

	/**
	 * bounds stays null until checkOverfull runs. transformedBounds is filled only while painting.
	 */
	public Bounds bounds = null;
	public Bounds transformedBounds = null;

	/**
	 * If <code>true</code> then the orientation flags of this element are taken
	 * from its parent.
	 */
	boolean transformTransparently = false;

	/**
	 * These are the values of layoutDirection. readLayoutDirection maps each one to horizontal,
	 * fillForward and mirrored.
	 */
	public static final int ORIENTATION_TOP_TO_BOTTOM = 0;
	public static final int ORIENTATION_LEFT_TO_RIGHT = 1;
	public static final int ORIENTATION_RIGHT_TO_LEFT = 2;
	public static final int ORIENTATION_BOTTOM_TO_TOP = 3;
	public static final int ORIENTATION_UNTURNED = 4;
	public static final int ORIENTATION_TURN_RIGHT = 5;
	public static final int ORIENTATION_UPSIDE_DOWN = 6;
	public static final int ORIENTATION_TURN_LEFT = 7;

	/**
	 * Align to far side in other direction.
	 * 
	 * @see StyleSheet#ALIGN_FAR
	 * @see StyleSheet#ALIGN_RIGHT
	 */
	public static final int ALIGN_FAR = 0x01;
	/**
	 * Align to near side in other direction.
	 * 
	 * @see StyleSheet#ALIGN_NEAR
	 * @see StyleSheet#ALIGN_LEFT
	 */
	public static final int ALIGN_NEAR = 0x02;
	/**
	 * Align to center in other direction.
	 * 
	 * @see StyleSheet#ALIGN_CENTER
	 */
	public static final int ALIGN_CENTER = 0x04;
	/**
	 * Line-up to baseline.
	 * 
	 * @see StyleSheet#ALIGN_BASELINE
	 */
	public static final int ALIGN_BASELINE = 0x08;
	/**
	 * Move baseline towards the left-hand edge.
	 * 
	 * @see StyleSheet#BASELINE_LEFT
	 */
	public static final int BASELINE_LEFT = 0x10;
	/** Baseline flag set by the "rightleft" and "rightright" baseline types. */
	public static final int BASELINE_RIGHT = 0x20;
	/**
	 * Move left-hand end of text to using left edge of text in preference to its
	 * pen-position.
	 * 
	 * @see StyleSheet#BASELINE_LEFT_EDGE
	 */
	public static final int BASELINE_LEFT_EDGE = 0x40;
	/** Baseline flag set by the "leftright" and "rightright" baseline types. */
	public static final int BASELINE_RIGHT_EDGE = 0x80;

	/**
	 * No alignment bit is set, so alignChildren leaves x as it is.
	 */
	public static final int ALIGN_NONE = 0;

	/**
	 * Regular expression matching percent (e.g. percentages) that we can
	 * translate to a percentage of some other value.
	 */
	public static final Pattern PERCENT_PATTERN = Pattern
			.compile("(([0-9]+))%");

	// Some helpful colors to look at:
	public static final Color BOX_COLOR = new Color(142, 199, 255);
	public static final Color OVERFULL_COLOR = new Color(254, 130, 112);
	public static final Color AXIS_COLOR = Color.black;
	public static final Color GRID_COLOR = Color.gray;
	public static final Color GUIDE_COLOR = new Color(179, 179, 0);
	public static final Color GUIDE_COLOR_2 = GUIDE_COLOR;
	public static final Stroke OVERFULL_STROKE = new BasicStroke(2);

	/**
	 * Compose lookup table, indexed by parent flags and own flags. Need to use
	 * lookup table rather than instantiating transforms for timing reasons.
	 */
	static final int[][] TRANSFORM_OPS = { { 0, 1, 2, 3, 4, 5, 6, 7 },
			{ 3, 0, 1, 2, 7, 4, 5, 6 }, { 2, 3, 0, 1, 6, 7, 4, 5 },
			{ 1, 2, 3, 0, 5, 6, 7, 4 }, { 4, 7, 6, 5, 0, 3, 2, 1 },
			{ 5, 4, 7, 6, 1, 0, 3, 2 }, { 6, 5, 4, 7, 2, 1, 0, 3 },
			{ 7, 6, 5, 4, 3, 2, 1, 0 } };

	// Shared transforms, never modified, so copies may reference them
	// without cloning.
	static final AffineTransform IDENTITY_TRANSFORM = new AffineTransform(1, 0,
			0, 1, 0, 0);
	static final AffineTransform FLIP_X_TRANSFORM = new AffineTransform(-1, 0,
			0, 1, 0, 0);
	static final AffineTransform FLIP_Y_TRANSFORM = new AffineTransform(1, 0,
			0, -1, 0, 0);
	static final AffineTransform ROTATE_90 = new AffineTransform(0, -1, 1, 0,
			0, 0);
	static final AffineTransform ROTATE_180 = new AffineTransform(-1, 0, 0, -1,
			0, 0);
	static final AffineTransform ROTATE_270 = new AffineTransform(0, 1, -1, 0,
			0, 0);

	/**
	 * The resolver is created for this node; cloneNode replaces it for a copy.
	 */
	WidthLengthFunctionResolver functionResolver = new WidthLengthFunctionResolver(
			this);

	/**
	 * Construct a {@link LayoutNode}.
	 */
	public LayoutNode(int nodeType) {
		this.nodeType = nodeType;
	}

	/**
	 * Initialize instance.
	 */
	public void init(Attributes attrs) {
		// Several readers take inherited values and the parent's size from getParent(), so the
		// node must already be linked to its parent when init runs.
		this.readName(attrs);
		this.readPort(attrs);
		this.readTransformTransparently(attrs);
		this.readTransformSourceId(attrs);
		// The orientation fields must be set before any transform manager exists, because its
		// constructor fixes the op code from them. Compatibility level 1 reads the three separate
		// attributes; otherwise a single layoutDirection attribute sets all of them.
		if (StyleSheetMain.compatLevel1) {
			this.readOrientation(attrs);
			this.readFillingDirection(attrs);
			this.readMirrored(attrs);
		} else {
			this.readLayoutDirection(attrs);
		}

		// rebuild transformManager as required
		readScale(attrs);
		// This second build is required. readScale may already have built a manager with unit
		// scale, and a manager keeps the first scale it sees, so only a fresh one applies the
		// evaluated scaleX and scaleY.
		initTransform(attrs);

		this.readAlignment(attrs);
		this.readBaselineType(attrs);
		this.readFontName(attrs);
		this.readFontStyle(attrs);
		this.readFontBoldItalic(attrs);
		this.readFontSize(attrs);
		this.resetFont();

		// Width and length come after the transform manager, because "max" and "rest" measure the
		// parent through it. They also come after the font, because length expressions may use
		// "fontsize".
		this.readWidth(attrs);
		this.readLength(attrs);
		this.readColor(attrs);
		this.readBgColor(attrs);
		this.readXorColor(attrs);
		this.readHrefAndId(attrs);

		this.readSelfPlacing(attrs);
		this.readSelfAdjusting(attrs);
		this.readVisible(attrs);
		this.readExpandWidth(attrs);
		this.readExpandLength(attrs);
		this.readShrinkWidth(attrs);
		this.readShrinkLength(attrs);
		// The adjustment readers run after readWidth and readLength so they can tell whether an
		// explicit width or length attribute was given.
		this.readLengthAdjustment(attrs);
		this.readWidthAdjustment(attrs);
		// x and y are only stored as expressions here. They are evaluated at the end of doLayout,
		// once the sizes are final.
		this.readX(attrs);
		this.readY(attrs);
		this.readAnchorX(attrs);
		this.readAnchorY(attrs);

		this.readClip(attrs);

		this.readFloatingBehavior(attrs);
		this.readDebug(attrs);
		this.readSelectable(attrs);

	}

	/**
	 * Return the coordinates in the {@link LayoutNode}'s parent coordinate system
	 * of the given point clamped to this node's size and to the boundary points
	 * of its children.
	 */
	Point2D.Double boundaryPoint(double x, double y) {
		Point2D.Double p = new Point2D.Double(x, y);
		// send point to local coordinate system
		toLocalCoords(p);
		clampToSize(p);
		clampToChildren(p);
		// return point in parents coordinate system
		toParentCoords(p);
		return p;
	}

	/**
	 * Clamp the point to within the width and length of the LayoutNode in its own
	 * coordinate system
	 */
	void clampToSize(Point2D.Double p) {
		// This only caps from above; negative coordinates pass through unchanged.
		p.setLocation(Math.min(width, p.getX()), Math.min(length, p.getY()));
	}

	/**
	 * Clamp the point to within children of this node in its own coordinate
	 * system.
	 */
	void clampToChildren(Point2D.Double p) {
		// Starting below any real value means a coordinate is only replaced by a child boundary
		// that lies strictly below it and above zero. Boundaries at or left of the origin leave
		// the point alone.
		double x = -Double.MAX_VALUE;
		double y = -Double.MAX_VALUE;
		for (LayoutNode child = (LayoutNode) firstChild; child != null; child = (LayoutNode) child.nextSibling) {
			Point2D.Double cp = child.boundaryPoint(p.getX(), p.getY());
			if (cp.getX() > x && cp.getX() < p.getX()) {
				x = cp.getX();
			}
			if (cp.getY() > y && cp.getY() < p.getY()) {
				y = cp.getY();
			}
		}
		// The far end of the last child also counts, since that is where the next stacked child
		// would start.
		LayoutNode last = (LayoutNode) lastChild;
		if (last != null) {
			double cy = last.getY() + last.getRelativeHeight(this);
			if (cy > y && cy < p.getY()) {
				y = cy;
			}
		}
		assert x <= p.getX();
		assert y <= p.getY();
		if (x > 0 && y > 0) {
			p.setLocation(x, y);
		} else if (x > 0) {
			p.setLocation(x, p.getY());
		} else if (y > 0) {
			p.setLocation(p.getX(), y);
		}
	}

	/**
	 * Return the {@link LayoutContext} for the surrounding document.
	 */
	LayoutContext getContext() {
		return getDocument().getContext();
	}

	/**
	 * Return <code>true</code> if this {@link LayoutNode} is self-placing (not
	 * stacked by its parent).
	 * 
	 * @return <code>true</code> if this {@link LayoutNode} is self-placing
	 */
	public boolean isSelfPlacing() {
		return selfPlacing;
	}

	/**
	 * Return <code>true</code> if this {@link LayoutNode} is self-adjusting.
	 * 
	 * @return <code>true</code> if this {@link LayoutNode} is self-adjusting.
	 */
	public boolean isSelfAdjusting() {
		return selfAdjusting;
	}

	public boolean isLaidOut() {
		return laidOut;
	}

	/**
	 * Lay out the box: expand to and align the children, shrink to content if
	 * requested, check for overflow and apply position expressions.
	 */
	public void doLayout() {
		laidOut = true;

		// The order matters. The size is grown to enclosed floating children before children are
		// aligned against it. Shrinking then uses the aligned positions. The overfull check
		// compares against the final size and creates the bounds. The position expressions see the
		// finished sizes.
		expandToChildren();

		alignChildren();

		if (shrinkWidth || shrinkLength) {
			shrinkToContent();
		}

		checkOverfull();

		applyPositionExpressions();
	}

	/**
	 * Get the offset in this {@link LayoutNode}'s <code>x</code> axis of its
	 * parent's origin by taking account of {@link StyleSheet#ANCHOR_X}.
	 * 
	 * @return the offset in this {@link LayoutNode}'s <code>x</code> axis of its
	 *         parent's origin by taking account of {@link StyleSheet#ANCHOR_X}.
	 */
	public double getAnchorOffsetX() {
		// The offset is anchorX times this node's own width measured in the parent's axes, since
		// the parent is passed as the argument. For example, 0.5 of a 120-wide node gives 60, so x
		// then names the node's centre.
		return anchorX * getRelativeWidth(getParent());
	}

	/**
	 * Get the offset in this {@link LayoutNode}'s <code>y</code> axis of its
	 * parent's origin by taking account of {@link StyleSheet#ANCHOR_Y}
	 * 
	 * @return the offset in this {@link LayoutNode}'s <code>y</code> axis of its
	 *         parent's origin by taking account of {@link StyleSheet#ANCHOR_Y}
	 */
	public double getAnchorOffsetY() {
		return anchorY * getRelativeHeight(getParent());
	}

	/**
	 * If {@link StyleSheet#X x} or {@link StyleSheet#Y y} are defined then
	 * compute and assign those values now.
	 */
	protected void applyPositionExpressions() {
		if (xExpression != null) {
			// Setting selfAdjusting keeps the parent from aligning this node afterwards. Setting
			// selfPlacing below likewise keeps it from being stacked.
			x = evalX("x", xExpression) - getAnchorOffsetX();
			selfAdjusting = true;
		}
		if (yExpression != null) {
			y = evalY("y", yExpression) - getAnchorOffsetY();
			selfPlacing = true;
		}
	}

	/** Mark elements if their size exceeds this one. */
	protected void checkOverfull() {
		// Overflow is only checked at compatibility level 4 or in an editable document. The bounds
		// are created in either case and are needed later for clipping, hit testing and painting.
		if (StyleSheetMain.compatLevel4 || getDocument().isEditable()) {
			for (LayoutNode child = (LayoutNode) firstChild; child != null; child = (LayoutNode) child.nextSibling) {
				if (!child.isSelfPlacing()) {
					// For example, a width of 100 and a child 80 wide at x 30 give d = -10, so an
					// overflow of 10 is reported. The 0.001 tolerance absorbs rounding, and only
					// stacked children are checked.
					double d = width - child.getRelativeWidth(this)
							- Math.abs(child.x);
					if (d < -0.001) {
						reportOverfull(0 - d, false, child);
						child.overfull = true;
						if (StyleSheetMain.compatLevel4) {
							overflowMarked = true;
						}
						overflowed = true;
					}
					d = length - child.getRelativeHeight(this)
							- Math.abs(child.y);
					if (d < -0.001) {
						reportOverfull(0 - d, true, child);
						child.overfull = true;
						if (StyleSheetMain.compatLevel4) {
							overflowMarked = true;
						}
						overflowed = true;
					}
				}
			}
		}
		bounds = createBounds();
	}

	/** Create shape to use in debug mode when drawing this node. */
	protected Bounds createBounds() {
		return new Bounds(0, 0, width, length);
	}

	protected void updateTransformedBounds(Graphics2D g) {
		if (transformedBounds == null) {
			transformedBounds = new Bounds();
		}
		// MinPoint and MaxPoint are live views, so transform writes straight into
		// transformedBounds. The min corner must be written first, because MaxPoint.setLocation
		// computes width and height from the current x and y.
		g.getTransform().transform(bounds.getMinPoint(),
				transformedBounds.getMinPoint());
		g.getTransform().transform(bounds.getMaxPoint(),
				transformedBounds.getMaxPoint());

	}

	public Rectangle2D.Double getTransformedBounds() {
		return this.transformedBounds;
	}

	public void paintBounds(Graphics2D g) {
		Color saveColor = g.getColor();
		g.setColor(overfull ? OVERFULL_COLOR : BOX_COLOR);
		g.fill(bounds);
		if (overflowMarked || overflowed) {
			Stroke oldStroke = g.getStroke();
			g.setStroke(OVERFULL_STROKE);
			g.setColor(OVERFULL_COLOR);
			g.draw(bounds);
			g.setStroke(oldStroke);
		}
		g.setColor(saveColor);
	}

	public void paintDebugAxes(Graphics2D g) {
		//
		// Draw horizontal and vertical axes and orientation arrows.
		//
		Color saveColor = g.getColor();
		// Draw x axis along top of box.
		g.setColor(AXIS_COLOR);
		int lineWidth = (int) (width * 0.8);
		int vertexSize1 = (int) (width * 0.2);
		int vertexSize2 = 6; // good size for arrow-heads
		int vertexSize3 = vertexSize2 * 2;
		int verticalOffset = 10;
		int verticalOfset2 = vertexSize3 - vertexSize2;
		int x[] = { verticalOffset, verticalOffset + lineWidth - vertexSize1,
				verticalOffset + lineWidth - vertexSize1,
				verticalOffset + lineWidth,
				verticalOffset + lineWidth - vertexSize1,
				verticalOffset + lineWidth - vertexSize1, verticalOffset };
		int y[] = { verticalOfset2, verticalOfset2, verticalOfset2
				- (vertexSize3 - vertexSize2) / 2, verticalOfset2
				+ vertexSize2 / 2,
				verticalOfset2 + vertexSize2 + (vertexSize3 - vertexSize2) / 2,
				verticalOfset2 + vertexSize2, verticalOfset2 + vertexSize2 };
		g.draw(new Polygon(x, y, x.length));
		// now draw y axis down left of box
		g.setColor(GRID_COLOR);
		lineWidth = (int) (length * 0.8);
		vertexSize1 = (int) (length * 0.2);
		vertexSize2 = 6;
		vertexSize3 = vertexSize2 * 2;
		vertexSize2 = vertexSize3 - vertexSize2;
		verticalOffset = 10;
		int x2[] = { vertexSize2 + vertexSize2, vertexSize2 + vertexSize2,
				vertexSize2 + vertexSize2 + (vertexSize3 - vertexSize2) / 2,
				vertexSize2 + vertexSize2 / 2,
				vertexSize2 - (vertexSize3 - vertexSize2) / 2, vertexSize2,
				vertexSize2 };
		int y2[] = { verticalOffset,
				verticalOffset + lineWidth - vertexSize1,
				verticalOffset + lineWidth - vertexSize1,
				verticalOffset + lineWidth,
				verticalOffset + lineWidth - vertexSize1,
				verticalOffset + lineWidth - vertexSize1, verticalOffset };
		g.draw(new Polygon(x2, y2, x2.length));
		//
		// Draw crossing horizontal and vertical guide lines at the corners of
		// the bounding-box of the children.
		//
		Point2D.Double minCorner = new Point2D.Double();
		computeMinCorner(minCorner);
		Point2D.Double maxCorner = new Point2D.Double();
		computeMaxCorner(maxCorner);

		// Draw horizontal guides;
		g.setColor(GUIDE_COLOR);
		g.fill(new Rectangle2D.Double(0, minCorner.y, width, 1));
		g.setColor(GUIDE_COLOR);
		g.fill(new Rectangle2D.Double(0, maxCorner.y, width, 1));

		// Draw vertical guides;
		g.setColor(GUIDE_COLOR_2);
		g.fill(new Rectangle2D.Double(minCorner.x, 0, 1, length));
		g.setColor(GUIDE_COLOR_2);
		g.fill(new Rectangle2D.Double(maxCorner.x, 0, 1, length));
		g.setColor(saveColor);
	}

	public void paintDiagonal(Graphics2D g) {
		g.setColor(Color.lightGray);
		g.setStroke(new BasicStroke());
		g
				.draw(new Line2D.Double(0, 0, width, length));
	}

	/**
	 * Actually draw the node.
	 * 
	 * @param g
	 *            DocGraphics2D specific for this node
	 */
	public void paintContent(Graphics2D g) {
		// Override in sub-classes
	}

	public void paintNode(Graphics2D g) {

		// transformedBounds is only kept up to date while debugging or when needPaintRect is set.
		if (debug || needPaintRect) {
			updateTransformedBounds(g);
		}

		if (debug) {
			paintBounds(g);
		}

		paintBackground(g);
		paintContent(g);

		if (debug) {
			paintDebugAxes(g);
		}

	}

	/**
	 * Paint the background, if bgColor is set.
	 * <p>
	 * This paints a filled Rectangle the same size as the node.
	 */
	public void paintBackground(Graphics2D g) {
		if (bgColor != null) {
			Color saveColor = g.getColor();
			g.setColor(bgColor);
			Rectangle2D.Double r = new Rectangle2D.Double(0, 0, width, length);
			g.fill(r);
			g.setColor(saveColor);
		}
	}

	/**
	 * Do any transforms on the superclass's graphics so it sees coords relative
	 * to the origin as 0,0 rather than it's parent's 0. Call this before drawing
	 * the node. This also does any clipping requested by the clip field.
	 */
	public void applyNodeTransform(Graphics2D g) {
		// Translation comes first and then the node transform, the same order as toParentCoords,
		// so drawing and point conversion agree. Clipping uses bounds, which checkOverfull sets.
		g.translate(x, y);
		g.transform(transformManager.getTransform());
		applyClip(g);
	}

	/**
	 * Clip the graphics to the bounds if clipping was requested or overflow is marked.
	 */
	public void applyClip(Graphics2D g) {
		if (clip || overflowMarked) {
			g.clip(bounds);
		}
	}

	/**
	 * Set color, font, etc.
	 * 
	 * @param g
	 *            Graphics2D
	 */
	public void setupColorsAndFont(Graphics2D g) {
		g.setColor(getColor());
		// XOR mode is set only when a color is given. The per-node graphics keeps it from
		// affecting other nodes.
		if (xorColor != null) {
			g.setXORMode(xorColor);
		}

		g.setFont(getFont());
	}

	public void paintChildren(Graphics2D g) {
		for (LayoutNode child = (LayoutNode) firstChild; child != null; child = (LayoutNode) child.nextSibling) {
			child.paintTree(g);
		}
	}

	/**
	 * Prepare graphics.
	 * 
	 * @param g
	 *            DocGraphics2D specific for this node
	 */
	public void prepareGraphics(Graphics2D g) {
		applyNodeTransform(g);
		setupColorsAndFont(g);
	}

	/**
	 * Draw the entire tree.
	 */
	public void paintTree(Graphics2D g) {
		if (!visible) {
			return;
		}
		// A per-node Graphics copy keeps this node's transform, clip, colors and XOR mode from
		// leaking to its siblings; it is disposed at the end.
		Graphics2D dg = (g instanceof DocGraphics2D) ? (Graphics2D) ((DocGraphics2D) g)
				.createForNode(this)
				: (Graphics2D) g.create();

		prepareGraphics(dg);
		paintNode(dg);

		paintChildren(dg);

		// show "overfull" pattern
		if (overflowed && getDocument().isEditable()) {
			// In an editable document, an overflowing node is covered with the overfull color at
			// half opacity, on top of its children.
			dg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					0.5f));
			dg.setColor(OVERFULL_COLOR);
			dg.fill(bounds);
		}

		if (Version.isDemo()) {
			// The diagonal is drawn only on the direct children of the tree root.
			if (parent instanceof LayoutTreeRoot) {
				paintDiagonal(dg);
			}
		}

		dg.dispose();

	}

	/** Climb parents to Document (root). */
	public Document getDocument() {
		LayoutNode node = this;
		// The result is null when there is no Document ancestor.
		while (node != null && !(node instanceof Document)) {
			node = node.getParent();
		}
		return (Document) node;
	}

	/**
	 * Hit test, returns the smallest element under the mouse.
	 * 
	 * @param g
	 *            Graphics2D
	 * @param r
	 *            hit test rectangle
	 * @return the deepest descendent hit, or highest ancestor.
	 */
	public LayoutNode hitTest(Graphics2D g, Rectangle r) {
		if (!visible) {
			return null;
		}
		LayoutNode foundChild = null;

		boolean hitBox = false;

		g = (Graphics2D) g.create();
		applyNodeTransform(g);
		// Only this node's own box depends on selectable; children are hit-tested regardless.
		if (selectable && g.hit(r, bounds, false /* onStroke */)) {
			hitBox = true;
		}

		LayoutNode last = (LayoutNode) lastChild;
		// Children are tested last to first, since later children are painted on top. The first,
		// deepest hit wins over this node.
		while (last != null) {
			foundChild = last.hitTest(g, r);
			if (foundChild != null) {
				return foundChild;
			}
			last = (LayoutNode) last.previousSibling;
		}
		g.dispose();

		return hitBox ? this : null;

	}

	public void writeTree() {
		LayoutNode child = (LayoutNode) firstChild;

		// Children are written between the start and end elements, so the output nests like the
		// layout tree.
		writeStartElement();

		while (child != null) {
			child.writeTree();
			child = (LayoutNode) child.nextSibling;
		}

		writeEndElement();
	}

	/**
	 * Write start element.
	 */
	protected void writeStartElement() {
		AttributesImpl a = new AttributesImpl();
		AttributeHelper.addAttribute(a, "name", getFullName());
		AttributeHelper.addAttribute(a, "x", String.valueOf(x));
		AttributeHelper.addAttribute(a, "y", String.valueOf(y));
		AttributeHelper.addAttribute(a, "width", String.valueOf(width));
		AttributeHelper.addAttribute(a, "length", String
				.valueOf(length));
		getContext().getNextStyleSheet().startElement(NamespaceURIs.LAYOUT_TREE,
				getTypeName(), "", a);
	}

	/**
	 * Write end element.
	 */
	protected void writeEndElement() {
		getContext().getNextStyleSheet().endElement(NamespaceURIs.LAYOUT_TREE,
				getTypeName(), "");
	}

	/**
	 * Get the node's font name. If the font name is <code>null</code>, resolve
	 * against parent; falls back to <code>SansSerif</code>.
	 * 
	 * @return the font name
	 */
	public String getFontName() {
		if (fontName != null) {
			return fontName;
		}
		if (getParent() != null) {
			// The resolved name is cached in fontName, so it is read from the parent only once,
			// and later changes to the parent are not seen here.
			fontName = getParent().getFontName();
		}
		if (fontName == null) {
			fontName = "SansSerif";
		}
		return fontName;
	}

	/**
	 * Get the node's font style. If the font style is <code>-1</code>, use
	 * parents' else use <code>0</code>.
	 * 
	 * @return the font style
	 */
	public int getFontStyle() {
		if (fontStyle >= 0) {
			return fontStyle;
		}
		if (getParent() != null) {
			fontStyle = getParent().getFontStyle();
		}
		// -1 means "not set"; the root default 0 equals Font.PLAIN.
		if (fontStyle < 0) { // root node does not have font style...uses default
			fontStyle = 0;
		}
		return fontStyle;
	}

	/**
	 * Get the node's font size. If the font size is <code>-1</code>, use parents'
	 * else use <code>12</code>.
	 * 
	 * @return the font size
	 */
	public int getFontSize() {
		if (fontSize >= 0) {
			return fontSize;
		}
		if (getParent() != null) {
			fontSize = getParent().getFontSize();
		}
		if (fontSize < 0) { // root node does not have font size...uses default
			fontSize = 12;
		}
		return fontSize;
	}

	/**
	 * Do we need a new font {@link #font}.
	 * 
	 * @return <code>true</code> if and only if <code>fontName</code>,
	 *         <code>fontStyle</code>, or <code>fontSize</code> changed from those
	 *         used by the {@link #parent}
	 */
	public boolean hasFontChange() {
		if (getParent() == null) {
			return true;
		}
		// Names are compared by reference. A name inherited through getFontName is the very object
		// the parent returned, so inheritance alone never counts as a change.
		if (getParent().getFontName() != getFontName()) {
			return true;
		}
		if (getParent().getFontStyle() != getFontStyle()) {
			return true;
		}
		if (getParent().getFontSize() != getFontSize()) {
			return true;
		}
		return false;
	}

	@Override
	public FontRenderContext getFontRenderContext() {
		return getContext().getFontRenderContext();
	}

	/** Get the node's font. */
	@Override
	public Font getFont() {
		if (font != null) {
			return font;
		}
		if (hasFontChange()) {
			// A new Font is made only where name, style or size differ from the parent; otherwise
			// the parent's instance is reused.
			font = new Font(this.getFontName(), getFontStyle(), getFontSize());

			// The family check and the scan of installed fonts run only when logging is enabled.
			// The result is info when the exact name is installed and a warning when a fallback
			// family is used.
			if (StyleSheetMain.getLogLevel() > 0
					&& !getFontName().startsWith(font.getFamily())) {
				if (isInstalledFont(getFontName())) {
					log.info(Res.formatMessage("layoutnode",
							"LayoutNode.getFont",
							"font family name \"{0}\" differs from requested font name \"{1}\".",
							new Object[] { font.getFamily(), getFontName() }));
				} else {
					log.warn(Res
							.formatMessage(
									"layoutnode",
									"LayoutNode.getFont",
									"using font family \"{0}\" as fallback for font \"{1}\". Run \"fontinfo\" to see what fonts are available.",
									new Object[] { font.getFamily(),
											getFontName() }));
				}
			}

		} else {
			font = getParent().getFont();
		}
		return font;
	}

	/**
	 * Detect whether a font has an exact installed font name or does not.
	 * 
	 * @param fontName
	 *            the font name to test
	 * @return <code>true</code> if and only if an installed font has the exact
	 *         font name.
	 */
	static boolean isInstalledFont(String fontName) {
		GraphicsEnvironment env = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		Font[] fonts = env.getAllFonts();
		for (int i = 0; i < fonts.length; i++) {
			if (fontName.equals(fonts[i].getFontName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Set the width of the Element.
	 * 
	 * @param width
	 *            the width of the Element.
	 */
	public void setWidth(double width) {
		this.width = width;
	}

	/**
	 * Set the Length of the Element.
	 * 
	 * @param length
	 *            the length of the Element.
	 */
	public void setLength(double length) {
		this.length = length;
	}

	/**
	 * Set the horizontal position of the Element within its parent.
	 * 
	 * @param x
	 *            horizontal position.
	 */
	public void setX(double x) {
		this.x = x;
	}

	/**
	 * Set the vertical position of the Element within its parent.
	 * 
	 * @param y
	 *            vertical position.
	 */
	public void setY(double y) {
		this.y = y;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Set the flag to compute the transformed bounds of a node when painting.
	 * 
	 * @param needPaintRect
	 *            the needPaint flag
	 */
	public void setNeedPaintRect(boolean needPaintRect) {
		this.needPaintRect = needPaintRect;
	}

	public boolean isDebug() {
		return debug;
	}

	/**
	 * Fill-in the corner locations using the corners of the bounding-box of all
	 * selfPlacing==<code>false</code> children of this {@link LayoutNode}
	 * transformed into the parent coordinate system.
	 * 
	 * @param minCorner
	 *            Min corner (or <code>null</code> if you don't want this)
	 * @param maxCorner
	 *            Max corner (or <code>null</code> if you don't want this)
	 */
	protected void computeCorners(Point2D.Double minCorner,
			Point2D.Double maxCorner) {
		if (minCorner != null) {
			computeMinCorner(minCorner);
			toParentCoords(minCorner);
		}
		if (maxCorner != null) {
			computeMaxCorner(maxCorner);
			toParentCoords(maxCorner);
		}
		if (minCorner != null && maxCorner != null) {
			// Ensure corners are not swapped if transform is a flip.
			if (minCorner.x > maxCorner.x) {
				double temp = minCorner.x;
				minCorner.x = maxCorner.x;
				maxCorner.x = temp;
			}
			if (minCorner.y > maxCorner.y) {
				double temp = minCorner.y;
				minCorner.y = maxCorner.y;
				maxCorner.y = temp;
			}
		}
	}

	/**
	 * Get the minimum corner of the first selfPlacing==<code>false</code> child
	 * of this {@link LayoutNode} transformed into this {@link LayoutNode}'s own
	 * coordinate system.
	 * 
	 * @param minCorner
	 *            container for minCorner
	 */
	protected void computeMinCorner(Point2D.Double minCorner) {
		for (LayoutNode child = (LayoutNode) firstChild; child != null; child = (LayoutNode) child.nextSibling) {
			if (!child.isSelfPlacing()) {
				// The corners recurse into the first stacked child, and then into its first
				// stacked child, down to a leaf. With no stacked child the corner is this node's
				// origin.
				child.computeCorners(minCorner, null);
				return;
			}
		}

		resetCorner(minCorner);
	}

	/**
	 * Set corner to zero.
	 * 
	 * @param corner
	 *            corner
	 */
	protected void resetCorner(Point2D.Double corner) {
		corner.x = 0;
		corner.y = 0;
	}

	/**
	 * Get the maximum corner of the last selfPlacing==<code>false</code> child
	 * of this {@link LayoutNode} transformed into this {@link LayoutNode}'s own
	 * coordinate system.
	 * 
	 * @param maxCorner
	 *            container for maxCorner
	 */
	protected void computeMaxCorner(Point2D.Double maxCorner) {
		for (LayoutNode child = (LayoutNode) lastChild; child != null; child = (LayoutNode) child.previousSibling) {
			if (!child.isSelfPlacing()) {
				// The max corner recurses through the last stacked child in the same way. A leaf
				// contributes its full size, (width, length).
				child.computeCorners((Point2D.Double) null, maxCorner);
				return;
			}
		}

		setSizeCorner(maxCorner);
	}

	/**
	 * Set corner to full size.
	 * 
	 * @param corner
	 *            corner
	 */
	protected void setSizeCorner(Point2D.Double corner) {
		corner.x = width;
		corner.y = length;

	}

	/**
	 * Returns the parent of this node, or null for no parent.
	 */
	public LayoutNode getParent() {
		return (LayoutNode) parent;
	}

	/**
	 * Verify that the node supports a known port.
	 * 
	 * @param port
	 *            the port
	 * @return <code>true</code> if the port is valid for this node
	 */
	public boolean isValidPort(String port) {
		return true;
	}

	/**
	 * Return the node's width.
	 * 
	 * @return the node's width.
	 */
	public double getWidth() {
		return width;
	}

	/**
	 * Get the node's length.
	 * 
	 * @return the node's length.
	 */
	public double getLength() {
		return length;
	}

	/**
	 * Get the node's inner width.
	 * 
	 * @return the node's inner width, {@link #width} in this class
	 */
	public double getInnerWidth() {
		return width;
	}

	/**
	 * Get the node's inner length available to the given child.
	 * 
	 * @param child
	 *            child/descendant of the node to use for measurement
	 * @return {@link #length} in this class
	 */
	public double getInnerLength(LayoutNode child) {
		return length;
	}

	/**
	 * Convert a point from this {@link LayoutNode}'s parent's coordinate system
	 * to this {@link LayoutNode}'s coordinate system.
	 * 
	 * @param p
	 *            point in parent coordinate system
	 */
	public void toLocalCoords(Point2D.Double p) {
		// The translation is removed before the inverse transform, mirroring toParentCoords, which
		// transforms first and then adds x and y. Swapping either order gives wrong points for any
		// rotated or flipped node.
		p.x -= x;
		p.y -= y;
		transformManager.getInverseTransform().transform(p, p);
	}

	/**
	 * Convert point from ancestor's coordinate system to this elements coordinate
	 * system.
	 */
	public void convertPointToLocal(LayoutNode ancestor, Point2D.Double p) {
		if (getParent() != null && getParent() != ancestor) {
			// The chain is walked outermost first, so each level converts the coordinates produced
			// by the level above it. The ancestor's own transform is not applied, since p starts
			// in its coordinates. If ancestor is not above this node, p is taken to be in the
			// root's parent coordinates.
			getParent().convertPointToLocal(ancestor, p);
		}
		toLocalCoords(p);
	}

	/**
	 * Convert point from local coordinate system to parent's coordinate system.
	 * 
	 * @param p
	 *            point in this {@link LayoutNode}'s coordinate system.
	 */
	public void toParentCoords(Point2D.Double p) {
		transformManager.getTransform().transform(p, p);
		p.x += x;
		p.y += y;
	}

	/**
	 * Convert point from this elements coordinate system to ancestor's coordinate
	 * system
	 */
	public void convertPointToAncestor(LayoutNode ancestor, Point2D.Double p) {
		toParentCoords(p);
		// This mirrors convertPointToLocal: the innermost level goes first, and the walk stops
		// once the ancestor's coordinates are reached.
		if (getParent() != null && getParent() != ancestor) {
			getParent().convertPointToAncestor(ancestor, p);
		} else {
			return;
		}
	}

	/**
	 * Transform <code>x,y</code> into local coordinate system using the linear
	 * component of the transform.
	 */
	public void toLocalDelta(Point2D.Double p) {
		transformManager.getInverseTransform().deltaTransform(p, p);
	}

	/**
	 * Transform vector coordinates from ancestor's coordinate system to this
	 * elements coordinate system.
	 */
	public void convertVectorToLocal(LayoutNode ancestor, Point2D.Double p) {
		if (getParent() != null && getParent() != ancestor) {
			getParent().convertVectorToLocal(ancestor, p);
		}
		toLocalDelta(p);
	}

	/**
	 * Transform <code>x,y</code> into parent coordinate system using the linear
	 * component of the transform.
	 */
	public void toParentDelta(Point2D.Double p) {
		transformManager.getTransform().deltaTransform(p, p);
	}

	/**
	 * Transform vector coordinates from this elements coordinate system to
	 * ancestor's coordinate system
	 */
	public void convertVectorToAncestor(LayoutNode ancestor, Point2D.Double p) {
		toParentDelta(p);
		if (getParent() != null && getParent() != ancestor) {
			getParent().convertVectorToAncestor(ancestor, p);
		} else {
			return;
		}
	}

	/**
	 * Get child's extent in the parent's coordinate system.
	 */
	public void getChildSize(LayoutNode child, Point2D.Double p) {
		assert child != null && child.getParent() == this : "child==null||child.getParent()!=this this="
				+ getFullName()
				+ " child="
				+ (child != null ? child.getFullName()
						+ " child.getParent()=" + child.getParent() : "null");
		p.x = child.getWidth();
		p.y = child.getLength();
		// Only the linear part is used, so the result is an extent, not a position. Under a
		// quarter turn, a child 100 wide and 40 long yields (40, -100).
		child.toParentDelta(p);
	}

	/**
	 * Get parent's extent in our coordinate system.
	 */
	public void getParentExtent(Point2D.Double p) {
		assert getParent() != null : "getParent()==null";
		p.x = getParent().getInnerWidth();
		p.y = getParent().getInnerLength(this);
		// The inverse linear part gives the parent's inner size as seen along this node's own
		// axes.
		toLocalDelta(p);
	}

	/**
	 * Return the x position in parent coordinates.
	 * 
	 * @return x position
	 */
	public double getX() {
		return x;
	}

	/**
	 * Return the y position in parent coordinates.
	 * 
	 * @return y position
	 */
	public double getY() {
		return y;
	}

	/**
	 * Return the layout width.
	 * 
	 * @return the layout width.
	 */
	public double getLayoutWidth() {
		return width;
	}

	/**
	 * Return the layout length.
	 * 
	 * @return the layout length.
	 */
	public double getLayoutLength() {
		return length;
	}

	/**
	 * Return the width of the given node measured in the other node's
	 * coordinate system (the parent's extent if <code>child</code> is a child
	 * of this node, else this node's size in <code>child</code>'s system).
	 * 
	 * @param child
	 *            the related node.
	 * @return the relative width.
	 */
	public double getRelativeWidth(LayoutNode child) {
		Point2D.Double p = new Point2D.Double();
		if (child.parent == this) {
			child.getParentExtent(p);
		} else {
			child.getChildSize(this, p);
		}
		return Math.abs(p.x);
	}

	/**
	 * Return the length of the given node measured in the other node's
	 * coordinate system (the parent's extent if <code>child</code> is a child
	 * of this node, else this node's size in <code>child</code>'s system).
	 * 
	 * @param child
	 *            the related node.
	 * @return the relative length.
	 */
	public double getRelativeHeight(LayoutNode child) {
		Point2D.Double p = new Point2D.Double();
		if (child.parent == this) {
			child.getParentExtent(p);
		} else {
			child.getChildSize(this, p);
		}
		return Math.abs(p.y);
	}

	/**
	 * Get the remaining width available to the last child.
	 * 
	 * @return the remaining width.
	 */
	public double getSiblingWidth(LayoutNode child) {
		// This restricts "rest" to the node that is currently the parent's last child.
		assert child == this.lastChild;
		Point2D.Double p = new Point2D.Double();
		p.x = 0;
		p.y = getAdjustedLength();
		// The parent's unallocated length is a vector along its y axis. Converting it into the
		// child's axes and taking x lets a turned child use it as width. For example, a length of
		// 500 with 200 already stacked leaves 300.
		child.toLocalDelta(p);
		return Math.abs(p.x);
	}

	/**
	 * Get the remaining length available to the last child.
	 * 
	 * @return the remaining length.
	 */
	public double getSiblingHeight(LayoutNode child) {
		assert child == this.lastChild;
		assert getParent() != null : "getParent()==null";
		Point2D.Double p = new Point2D.Double();
		p.x = 0;
		p.y = getAdjustedLength();
		child.toLocalDelta(p);
		return Math.abs(p.y);
	}

	public String getPort() {
		return port;
	}

	/** Get the link target (if any). */
	public String getHref() {
		return href;
	}

	/** Get the identifier (if any). */
	public String getId() {
		return id;
	}

	/**
	 * Length available for laying out children.
	 * 
	 * @return remaining length
	 */
	public double getAdjustedLength() {
		return getAvailableLength();
	}

	/**
	 * Amount of unallocated length available to layout children.
	 * 
	 * @return <code>length-stackOffset</code>
	 */
	protected double getAvailableLength() {
		return length - stackOffset;
	}

	/**
	 * Get the amount by which the child exceeds the allowed area.
	 * 
	 * @param child
	 *            the child
	 * @return positive when the box exceeds the limit.
	 */
	protected double getOverflowAmount(LayoutNode child) {
		// A positive result means the child is longer than what is left. For example, a length of
		// 100, a stackOffset of 70 and a child 40 long give 10.
		return child.getRelativeHeight(this) - getAvailableLength();
	}

	/**
	 * Determine whether the child fits.
	 * 
	 * @param child
	 *            the child
	 * @return <code>true</code> unless the box overflows.
	 */
	protected boolean fitsWithin(LayoutNode child) {
		return getOverflowAmount(child) < 0.001;
	}

	/**
	 * Called when the object tree is completed for this node. Lays out the node
	 * and stacks it in its parent.
	 * 
	 * @param initData
	 *            associated data from implementation
	 */
	public void complete(Object initData) {
		// Layout runs before stacking because applyPositionExpressions may set selfPlacing, and
		// stackChild skips self-placing children. As a result, a node with a y expression is never
		// stacked.
		doLayout();

		if (getParent() != null) {
			getParent().stackChild(this);
		}
	}

	/** After complete is called for each node, the prepare phase begins. */
	public void prepareLayout() {
		// Parent sizes are applied before the children are prepared, so a child that expands sees
		// this node's final size.
		applyParentSizes();
		prepareChildren();
		onPrepared();
	}

	/** Cause each child to steps through the prepare actions. */
	public void prepareChildren() {
		for (LayoutNode child = (LayoutNode) firstChild; child != null; child = (LayoutNode) child.nextSibling) {
			child.prepareLayout();
		}
	}

	public boolean isExpandLength() {
		return expandLength;
	}

	public boolean isExpandWidth() {
		return expandWidth;
	}

	/** When defined, apply parent's sizes to this element. */
	public void applyParentSizes() {
		// Allow this element to expand to fit the parent
		if (isExpandLength()) {
			// This takes the parent's inner length seen along this node's axes, so a parent is
			// required.
			length = getParent().getRelativeHeight(this);
		}
		if (isExpandWidth()) {
			width = getParent().getRelativeWidth(this);
		}
	}

	/** After sizes are fixed, complete any additional actions. */
	public void onPrepared() {
		// Override for subclass-specific actions
	}

	/** Append the child to this node. */
	public void addChild(LayoutNode child) {
		appendChild(child);
	}

	/**
	 * Log a warning that a child exceeds this element.
	 * 
	 * @param amount
	 *            is the amount by which the child exceeds this element.
	 * @param vertical
	 *            is <code>true</code> for vertically oriented overlap.
	 * @param node
	 *            is the child that exceeds this element
	 */
	public void reportOverfull(double amount, boolean vertical, LayoutNode node) {
		final String dimension = vertical ? "length"
				: "width";
		final String dimensionAxis = vertical ? "Y" : "X";
		String selfSize = LocaleInfo
				.formatLength(vertical ? length : width);
		String neighbour = node.getFullName();
		String node1Size = LocaleInfo.formatLength(vertical ? node
				.getRelativeHeight(this) : node.getRelativeWidth(this));
		String node1Position = LocaleInfo.formatLength(vertical ? node.getY()
				: node.getX());
		String overlap = LocaleInfo.formatLength(amount);
		log.warn(Res
				.formatMessage(
						"layoutnode",
						"LayoutNode.complainOverfullBox",
						"Overfull Box - The element {0} with a {1} of {2}, is exceeded by the element {3} that has a {4} of {5} and an {6} co-ordinate of {7} by {8}.",
						new Object[] { getFullName(), dimension, selfSize,
								neighbour, dimension, node1Size, dimensionAxis,
								node1Position, overlap }));
	}

	/**
	 * Adjust the childs Y location, then increment stackOffset.
	 * <p>
	 * We don't check for overlap here.
	 * 
	 * @param child
	 */
	public void stackChild(LayoutNode child) {
		if (child.isSelfPlacing()) {
			return;
		}
		// Children are stacked in completion order along this node's y axis. For example, children
		// 30 and 50 long get y 0 and 30 and leave stackOffset at 80.
		child.setY(stackOffset);
		stackOffset += child.getRelativeHeight(this);
	}

	/**
	 * Get the minimum width when shrinking to the children.
	 * 
	 * @return the minimum acceptable width
	 */
	protected double getMinWidth() {
		return 0;
	}

	/**
	 * Compute the extent of the children that are positioned by this node or
	 * enclosed by it.
	 * 
	 * @param size
	 *            pass in reference to container for result.
	 */
	public void computeContentSize(Point2D.Double size) {
		double x = 0;
		double y = 0;
		for (LayoutNode child = (LayoutNode) firstChild; child != null; child = (LayoutNode) child.nextSibling) {
			// Stacked and aligned children always count. Self-placing or self-adjusting children
			// count only with enclosed floating behaviour.
			if (!child.isSelfAdjusting() || child.floatingBehavior) {
				// Get the child's maximum extent in x
				// e.g. x == 20 and width == 40 => right == 60
				double right = child.x + child.getRelativeWidth(this);
				if (right > x) {
					x = right;
				}
			}
			if (!child.isSelfPlacing() || child.floatingBehavior) {
				// Get the child's maximum extent in y
				// e.g. y == 20 and length == 40 => bottom == 60
				double bottom = child.y + child.getRelativeHeight(this);
				if (bottom > y) {
					y = bottom;
				}
			}
		}
		size.setLocation(x, y);
	}

	/**
	 * Shrink box to content. Children must be already laid out.
	 * <p>
	 * The size only shrinks, never grows, and never below
	 * {@link #getMinWidth()}/{@link #getMinLength()}.
	 */
	public void shrinkToContent() {
		Point2D.Double s = new Point2D.Double();
		computeContentSize(s);
		// Shrinking never enlarges the box. With a width of 300 and content of 120 the width
		// becomes 120, but with content of 400 it stays 300.
		if (shrinkWidth && width > s.getX()) {
			width = Math.max(getMinWidth(), s.getX());
		}
		if (shrinkLength && length > s.getY()) {
			length = Math.max(getMinLength(), s.getY());
		}
	}

	/**
	 * Get the min length when shrinking to the children.
	 * 
	 * @return the minimum acceptible length
	 */
	protected double getMinLength() {
		return 0;
	}

	/**
	 * Grow the width and length (unless defined by expression) to enclose all
	 * self-placing children with enclosed floating behavior.
	 */
	public void expandToChildren() {
		// When both sizes come from expressions, nothing can grow.
		if (hasWidthExpression() && hasLengthExpression()) {
			return;
		}
		for (LayoutNode child = (LayoutNode) firstChild; child != null; child = (LayoutNode) child.nextSibling) {
			// This only grows, up to the far edge of each enclosed floating child. For example, a
			// child at x 250 that is 100 wide grows a 300-wide box to 350.
			if (!hasWidthExpression() && child.isSelfAdjusting()) {
				if (child.floatingBehavior) {
					// Get the child's maximum extent in x
					double right = child.x + child.getRelativeWidth(this);
					if (right > width) {
						width = right;
					}
				}
			}
			if (!hasLengthExpression() && child.isSelfPlacing()) {
				if (child.floatingBehavior) {
					// Get the child's maximum extent in y
					double bottom = child.y + child.getRelativeHeight(this);
					if (bottom > length) {
						length = bottom;
					}
				}
			}
		}
	}

	public boolean hasLengthExpression() {
		return lengthExpression != null;
	}

	public boolean hasWidthExpression() {
		return widthExpression != null;
	}

	/**
	 * Update the x values of selfAdjusting==<code>false</code> children to take
	 * into account their alignment setting. Baseline-aligned children are lined
	 * up after each other; others are placed near, far or centered.
	 */
	public void alignChildren() {
		LayoutNode child = (LayoutNode) firstChild;
		double prev = 0; // reference location
		double prev1 = 0; // for ALIGN_BASELINE
		double prev2 = 0; // for ALIGN_BASELINE
		double rightX = -Double.MAX_VALUE; // right-hand end (x+extent) for
		// ALIGN_BASELINE
		double leftX = Double.MAX_VALUE; // left-hand end (x) for
		// ALIGN_BASELINE
		double maxExtent = -Double.MAX_VALUE; // max extent for
		// non-ALIGN_BASELINE
		Point2D.Double child1 = new Point2D.Double();
		Point2D.Double child2 = new Point2D.Double();
		while (child != null) {
			if (!child.isSelfAdjusting()) {

				// Get the child's original extent
				double extent = child.getRelativeWidth(this);

				if ((child.alignment & ALIGN_BASELINE) != 0) {
					// Align the child's baseline
					double offset = (child.alignment & LayoutNode.BASELINE_LEFT) != 0 ? prev1
							: prev2;
					// x is zeroed first so that computeCorners measures the child's edges from its
					// own origin rather than from an earlier position.
					child.setX(0);
					child.computeCorners(child1, child2);
					double edge1 = child1.x; // assume horizontal
					double edge2 = child2.x; // assume horizontal
					// The chosen edge of this child is moved onto the previous child's chosen
					// edge. For example, a first child with left edge 5 gets x -5. A second
					// left/left child with left edge 3 gets -5 + 5 - 3 = -3, so both left edges
					// fall at 0.
					child.setX(prev + offset - (
							(child.alignment & LayoutNode.BASELINE_LEFT_EDGE) != 0 ? edge1
									: edge2));
					prev1 = edge1;
					prev2 = edge2;
					prev = child.x;
					if (child.x < leftX) {
						leftX = child.x;
					}
					if (child.x+extent > rightX) {
						rightX = child.x+extent;
					}
				} else { // any other alignment
					// Values are compared exactly, so an alignment with extra bits set matches no
					// case, and ALIGN_NONE leaves x unchanged. Both still count towards maxExtent.
					switch (child.alignment) {
					case ALIGN_FAR:

						if (shrinkWidth) {
							child.setX(0);
						} else {
							// For example, a width of 200 and a child 80 wide give x 120 for far
							// and 60 for center when scaleX is 1. Under shrinking, x is set to 0
							// here, and the child is placed at the end against the shrunk width.
							double hiddenSpace = width
									- (child.getRelativeWidth(this));

							child.setX(hiddenSpace / scaleX);

						}
						break;

					case ALIGN_NEAR:
						child.setX(0);
						break;

					case ALIGN_CENTER:
						if (shrinkWidth) {
							child.setX(0);
						} else {
							// Get the space left over after the child has been placed
							double hiddenSpace = width
									- (child.getRelativeWidth(this));

							child.setX(hiddenSpace / 2 / scaleX);
						}
					}
					if (extent > maxExtent) {
						maxExtent = extent;
					}
				}
			}
			child = (LayoutNode) child.nextSibling;
		}

		// If any baseline child ended left of the origin, every baseline child is moved right by
		// the same amount. In the example above, a leftX of -5 moves them all by 5.
		if (leftX < 0) {
			child = (LayoutNode) firstChild;
			while (child != null) {
				if (!child.isSelfAdjusting()
						&& (child.alignment & LayoutNode.ALIGN_BASELINE) != 0) {
					child.setX(child.x - leftX);
				}
				child = (LayoutNode) child.nextSibling;
			}
		}

		// When shrinking, place far and centered elements within the shrunk width.
		if (shrinkWidth) {
			// The content width is the widest non-baseline child or the span of the baseline row.
			// With no baseline children, rightX - leftX overflows to -Infinity and drops out. With
			// no aligned children at all, the outer max gives 0.
			double shrinkWidth = Math.max(0, Math.max(maxExtent, -leftX+rightX));
			child = (LayoutNode) firstChild;
			while (child != null) {
				if (!child.isSelfAdjusting()
						&& (child.alignment & ALIGN_BASELINE) == 0) {
					if (child.alignment == LayoutNode.ALIGN_FAR) {
						child.setX((shrinkWidth - child.getRelativeWidth(this)) / scaleX);
					} else if (child.alignment == LayoutNode.ALIGN_CENTER) {
						child.setX((shrinkWidth - child.getRelativeWidth(this)) / 2 / scaleX);
					}
				}
				child = (LayoutNode) child.nextSibling;
			}
		}

	}

	// The following methods are used to read the attribute of
	// the layout element implied by the name of each function.

	/**
	 * Read the element name.
	 */
	public void readName(Attributes attrs) {
		this.name = AttributeHelper.getStringAttribute(attrs, "name",
				"");
	}

	/**
	 * Read the transformTransparently flag from <code>attrs</code> and set
	 * {@link #transformTransparently}.
	 */
	public void readTransformTransparently(Attributes attrs) {
		this.transformTransparently = AttributeHelper.getBooleanAttribute(
				attrs, "transformTransparently",
				this.transformTransparently);
	}

	/**
	 * Read the transformSourceId from <code>attrs</code> and set
	 * {@link #transformSourceId}.
	 */
	public void readTransformSourceId(Attributes attrs) {
		this.transformSourceId = AttributeHelper.getStringAttribute(attrs,
				"transformSourceId", null);
	}

	/**
	 * Read attribute "orientation" and complete {@link #horizontal}.
	 */
	public void readOrientation(Attributes attrs) {
		boolean defaultValue = getParent() != null ? getParent().isHorizontal()
				: true;
		// With no attribute, the result is the parent's orientation swapped. A child of a
		// horizontal parent, or of no parent, therefore starts vertical; "inherit" copies the
		// parent instead.
		horizontal = AttributeHelper
				.getBooleanOption(
						attrs,
						"orientation",
						new String[] { "swapped",
								"inherit",
								"vertical",
								"horizontal" },
						new boolean[] { !defaultValue, defaultValue, false,
								true }, !defaultValue);
	}

	/**
	 * Read attribute {@link StyleSheet#FILLING_DIRECTION} and complete
	 * {@link #fillForward}.
	 * <p>
	 * This code should be called after {@link #readOrientation(Attributes)} which
	 * must set {@link #horizontal}.
	 */
	public void readFillingDirection(Attributes attrs) {
		boolean defaultOption = LocaleInfo.isFillDirectionForward(horizontal);
		boolean inheritedforward = getParent() != null ? getParent()
				.isFillForward() : defaultOption;
		fillForward = AttributeHelper.getBooleanOption(
				attrs,
				"fillingDirection",
				new String[] { "natural",
						"unnatural",
						"lrtb",
						"rlbt",
						"inherit" },
				new boolean[] { defaultOption, !defaultOption, true, false,
						inheritedforward }, defaultOption);
	}

	/**
	 * Read attribute {@link StyleSheet#MIRRORED} and complete {@link #mirrored}.
	 */
	public void readMirrored(Attributes attrs) {
		boolean defaultValue = getParent() != null ? getParent().isMirrored()
				: false;
		// An absent attribute gives false even under a mirrored parent; inheriting requires
		// "inherit".
		mirrored = AttributeHelper.getBooleanOption(attrs,
				"mirrored", new String[] {
						"true",
						"1",
						"false",
						"0",
						"inherit" }, new boolean[] {
						true, true, false, false, defaultValue }, false);
	}

	/**
	 * Default value for {@link #swapX} in this element.
	 * 
	 * @return <code>false</code> meaning that the element is not swapped
	 *         horizontally.
	 */
	protected boolean defaultSwapX() {
		return false;
	}

	/**
	 * Default value for {@link #layoutDirection} if the parent is
	 * <code>null</code>.
	 */
	protected int defaultLayoutDirection() {
		return ORIENTATION_TOP_TO_BOTTOM;
	}

	/**
	 * Read attributes {@link StyleSheet#LAYOUT_DIRECTION} and
	 * {@link StyleSheet#SWAP_X} and complete {@link #horizontal},
	 * {@link #fillForward}, {@link #mirrored}, and {@link #swapX}.
	 */
	public void readLayoutDirection(Attributes attrs) {
		final boolean inheritSwapX = getParent() == null ? defaultSwapX()
				: getParent().isSwapX();
		final int inheritLayoutDirection = getParent() == null ? defaultLayoutDirection()
				: getParent().getLayoutDirection();
		final int swappedDirection;
		// The "swapped" option maps the inherited direction to a partner: 0 goes to 1, 1 and 2 go
		// to 0, 3 goes to 2, 4 goes to 7, 5 and 7 go to 4, and 6 goes to 5.
		switch (inheritLayoutDirection) {
		case ORIENTATION_TOP_TO_BOTTOM:
			swappedDirection = ORIENTATION_LEFT_TO_RIGHT;
			break;
		case ORIENTATION_LEFT_TO_RIGHT:
			// fall-through
		case ORIENTATION_RIGHT_TO_LEFT:
			swappedDirection = ORIENTATION_TOP_TO_BOTTOM;
			break;
		case ORIENTATION_BOTTOM_TO_TOP:
			swappedDirection = ORIENTATION_RIGHT_TO_LEFT;
			break;
		case ORIENTATION_UNTURNED:
			swappedDirection = ORIENTATION_TURN_LEFT;
			break;
		case ORIENTATION_TURN_RIGHT:
			swappedDirection = ORIENTATION_UNTURNED;
			break;
		case ORIENTATION_UPSIDE_DOWN:
			swappedDirection = ORIENTATION_TURN_RIGHT;
			break;
		case ORIENTATION_TURN_LEFT:
			swappedDirection = ORIENTATION_UNTURNED;
			break;
		default:
			// This is only reached if an inherited direction lies outside 0 to 7.
			throw new CantHappenException("Huh?");
		}
		// An absent swapX gives defaultSwapX(), not the parent's value. "swapped" inverts the
		// inherited value.
		swapX = AttributeHelper.getBooleanOption(attrs, "swapX",
				new String[] { "true",
						"false",
						"1",
						"0",
						"inherit",
						"swapped" }, new boolean[] {
						true, false, true, false, inheritSwapX,
						!inheritSwapX }, defaultSwapX());
		// An absent attribute gives defaultLayoutDirection(), not the parent's direction;
		// inheriting requires "inherit". The "natural" and "unnatural" entries depend on the
		// locale's fill direction.
		layoutDirection = AttributeHelper.getIntOption(attrs,
				"layoutDirection", new String[] {
						"topToBottom",
						"verticalNatural",
						"verticalNaturalGRF",
						"leftToRight",
						"horizontalNatural",
						"horizontalNaturalGRF",
						"rightToLeft",
						"horizontalUnnatural",
						"horizontalUnnaturalGRF",
						"bottomToTop",
						"verticalUnnatural",
						"verticalUnnaturalGRF",
						"unturned",
						"turnRight",
						"upsideDown",
						"turnLeft",
						"inherit",
						"swapped", }, new int[] {
						// 0
						ORIENTATION_TOP_TO_BOTTOM,
						// 1
						LocaleInfo.isFillDirectionForward(false) ? ORIENTATION_TOP_TO_BOTTOM
								: ORIENTATION_BOTTOM_TO_TOP,
						// 2
						LocaleInfo.isFillDirectionForward(false) ? ORIENTATION_UNTURNED
								: ORIENTATION_UPSIDE_DOWN,
						// 3
						ORIENTATION_LEFT_TO_RIGHT,
						// 4
						LocaleInfo.isFillDirectionForward(true) ? ORIENTATION_LEFT_TO_RIGHT
								: ORIENTATION_RIGHT_TO_LEFT,
						// 5
						LocaleInfo.isFillDirectionForward(true) ? ORIENTATION_TURN_LEFT
								: ORIENTATION_TURN_RIGHT,
						// 6
						ORIENTATION_RIGHT_TO_LEFT,
						// 7
						!LocaleInfo.isFillDirectionForward(true) ? ORIENTATION_LEFT_TO_RIGHT
								: ORIENTATION_RIGHT_TO_LEFT,
						// 8
						!LocaleInfo.isFillDirectionForward(true) ? ORIENTATION_TURN_LEFT
								: ORIENTATION_TURN_RIGHT,
						// 9
						ORIENTATION_BOTTOM_TO_TOP,
						// 10
						!LocaleInfo.isFillDirectionForward(false) ? ORIENTATION_TOP_TO_BOTTOM
								: ORIENTATION_BOTTOM_TO_TOP,
						// 11
						!LocaleInfo.isFillDirectionForward(false) ? ORIENTATION_UNTURNED
								: ORIENTATION_UPSIDE_DOWN,
						// 12
						ORIENTATION_UNTURNED,
						// 13
						ORIENTATION_TURN_RIGHT,
						// 14
						ORIENTATION_UPSIDE_DOWN,
						// 15
						ORIENTATION_TURN_LEFT,
						// 16
						inheritLayoutDirection,
						// 17
						swappedDirection, }, defaultLayoutDirection());
		// Each direction fixes the three flags, with mirrored derived from swapX. For example,
		// ORIENTATION_LEFT_TO_RIGHT with swapX false is horizontal, forward and unmirrored, which is 0 in
		// computeFlags.
		switch (layoutDirection) {
		case ORIENTATION_TOP_TO_BOTTOM:
			horizontal = false;
			fillForward = true;
			mirrored = !swapX;
			break;
		case ORIENTATION_LEFT_TO_RIGHT:
			horizontal = true;
			fillForward = true;
			mirrored = swapX;
			break;
		case ORIENTATION_RIGHT_TO_LEFT:
			horizontal = true;
			fillForward = false;
			mirrored = !swapX;
			break;
		case ORIENTATION_BOTTOM_TO_TOP:
			horizontal = false;
			fillForward = false;
			mirrored = swapX;
			break;
		case ORIENTATION_UNTURNED:
			horizontal = false;
			fillForward = true;
			mirrored = !swapX;
			break;
		case ORIENTATION_TURN_RIGHT:
			horizontal = true;
			fillForward = false;
			mirrored = !swapX;
			break;
		case ORIENTATION_UPSIDE_DOWN:
			horizontal = false;
			fillForward = false;
			mirrored = !swapX;
			break;
		case ORIENTATION_TURN_LEFT:
			horizontal = true;
			fillForward = true;
			mirrored = !swapX;
			break;
		default:
			throw new CantHappenException("Huh?");
		}
	}

	/**
	 * Read attribute {@link StyleSheet#ALIGNMENT} and complete
	 * {@link #alignment}.
	 */
	public void readAlignment(Attributes attrs) {
		// An absent attribute gives ALIGN_NEAR, not ALIGN_NONE. "baseline" sets the same bits as
		// the "leftleft" baseline type.
		alignment = AttributeHelper.getIntOption(attrs, "alignment",
				new String[] { "none",
						"left", "near",
						"right", "far",
						"center",
						"baseline" }, new int[] {
						ALIGN_NONE, ALIGN_NEAR, ALIGN_NEAR, ALIGN_FAR,
						ALIGN_FAR, ALIGN_CENTER,
						ALIGN_BASELINE | BASELINE_LEFT | BASELINE_LEFT_EDGE },
				ALIGN_NEAR);
	}

	/**
	 * Read attribute {@link StyleSheet#BASELINE_TYPE} and complete
	 * {@link #alignment}.
	 */
	public void readBaselineType(Attributes attrs) {
		String t = AttributeHelper.getStringAttribute(attrs,
				"baselineType", null);
		// The baseline type applies only when the alignment already includes baseline, and it
		// replaces all the alignment bits. An unlisted value throws.
		if (t != null && (alignment & ALIGN_BASELINE) != 0) {
			// overwrite all baseline alignments with the full-specified value.
			alignment = AttributeHelper.getMandatoryIntOption(attrs,
					"baselineType", new String[] {
							"leftleft",
							"leftright",
							"rightleft",
							"rightright" },
					new int[] {
							ALIGN_BASELINE | BASELINE_LEFT | BASELINE_LEFT_EDGE,
							ALIGN_BASELINE | BASELINE_LEFT | BASELINE_RIGHT_EDGE,
							ALIGN_BASELINE | BASELINE_RIGHT | BASELINE_LEFT_EDGE,
							ALIGN_BASELINE | BASELINE_RIGHT | BASELINE_RIGHT_EDGE });
		}
	}

	/**
	 * Evaluate the value of a {@link #width}/{@link StyleSheet#WIDTH} expression. 
	 * 
	 * @param attributeName name of the attribute, for error messages
	 * @param expression expression to evaluate
	 * @return the evaluated expression in pixels.
	 */
	@SneakyThrows
	protected double evalWidth(String attributeName, String expression) {
		double width = 0.0; 
		final DefaultVariableResolver variableResolver = new DefaultVariableResolver()
		{
			@Override
			public double getNumericValue(String var) throws ExpressionException
			{
				// Using max return the entire width of the parent.
				if (var.equals("max"))
				{
					// "max" is the parent's inner width seen along this node's axes. "rest"
					// requires this node to be the parent's last child.
					return getParent().getRelativeWidth(LayoutNode.this);
				}
				// Using rest return the remaining width of the parent.
				else if (var.equals("rest"))
				{
					return getParent().getSiblingWidth(LayoutNode.this);
				}
				else if ( isKnownVariable(var) ) {
					return super.getNumericValue(var);
				}
				else
				{
					// Unknown names go to widthVariable, which subclasses may override.
					return widthVariable( var );
				} 
			}
		};
		try
		{
			width = ExpressionParser.evalNumeric( expression, getContext().getDimensionResolver(), variableResolver, functionResolver);
		}
		catch (ExpressionException e)
		{
			// Parser errors are rethrown with the element name and attribute name for the message.
			throw new AttributeException(getName(), attributeName, e.getMessage(), e);
		}
		return width;
	}

	/**
	 * Evaluate the {@link StyleSheet#X} PXML expression. The baseline variables
	 * yield the position of the first or last child's corner relative to this
	 * node's extent, both transformed into the parent coordinate system.
	 * 
	 * @param attributeName
	 *            name of the attribute, for error messages
	 * @param expression
	 *            expression to evaluate that returns pixels
	 * @return the evaluated expression
	 * @throws AttributeException
	 *             if the expression could not be evaluated.
	 */
	@SneakyThrows
	protected double evalX(String attributeName, String expression) {
		double x = 0.0; 
		DefaultVariableResolver variableResolver = new DefaultVariableResolver()
		{
			@Override
			public double getNumericValue(String var) throws ExpressionException {
				if (var.equals("max"))
				{
					// "max" here is the parent's raw width field, not converted into this node's
					// axes as it is in evalWidth.
					return getParent().width;
				}
				else if (var.equals("baseline")
						|| var.equals("nearbaseline")
						|| var.equals("farbaseline"))
				{
					// Lookup the corner of the first or last child...
					Point2D.Double origin = new Point2D.Double(0.0, 0.0);
					Point2D.Double corner = new Point2D.Double();
					if (var.startsWith("far")) {
						computeMaxCorner( corner );
					} else {
						computeMinCorner( corner );
					}
					// Get the size of the box
					Point2D.Double boxSize = new Point2D.Double(width, length);
					// Transform into parent's coordinate system
					toParentCoords( origin );
					toParentCoords( corner );
					toParentCoords( boxSize );
					if ( boxSize.x > origin.x ) {
						corner.x -= origin.x;
						origin.x = boxSize.x-origin.x;
					} else {
						origin.x -= boxSize.x;
						corner.x -= boxSize.x;
					}
					// The result is where the child's corner lies along this node's extent in the
					// parent's x axis, as a fraction measured from the box's low edge whichever
					// way the transform points. For example, an extent of 0 to 200 with a corner
					// at 50 gives 0.25. A zero extent yields 0 instead of dividing by zero.
					return origin.x==0. ? 0 : corner.x/origin.x;
				} else if ( isKnownVariable(var ) ) {
					return super.getNumericValue(var);
				} else
				{
					return widthVariable(var);
				}
			}
		};
		try
		{
			x = ExpressionParser.evalNumeric( expression, getContext().getDimensionResolver(), variableResolver, functionResolver);
		}
		catch (ExpressionException e)
		{
			throw new AttributeException(getName(), attributeName, e.getMessage(),e);
		}
		return x;
	}

	/**
	 * If an unrecognized variable is used, then give a subclass an opportunity to
	 * compute something. This implementation asks the context's dimension
	 * resolver.
	 * 
	 * @param var
	 *            the variable to attempt to fix.
	 * @return the numeric value of var.
	 * @throws UnknownUnitException
	 *             when the variable cannot be resolved.
	 */
	protected double widthVariable(String var) throws UnknownUnitException {
		return getContext().getDimensionResolver().unitToPoints(var);
	}

	/**
	 * Read attribute {@link StyleSheet#WIDTH} and complete {@link #width} and
	 * {@link #expandWidth}.
	 */
	public void readWidth(Attributes attrs) {
		setWidthExpression(AttributeHelper.getStringAttribute(attrs,
				"width", null));
	}

	/**
	 * Define this element's width using the given expression.
	 * <p>
	 * If <code>null</code> or <code>min</code>, use the parent's width and
	 * set {@link #shrinkWidth}.
	 * <p>
	 * If <code>expand</code> then unset width and set expandWidth.
	 * 
	 * @param expression
	 *            the expression to use or <code>null</code>.
	 */
	public void setWidthExpression(String expression) {
		// The raw expression is stored even when it is replaced below. A missing width therefore
		// leaves widthExpression null, so expandToChildren may still grow it. An "expand" width
		// stays 0 until applyParentSizes runs in the prepare phase.
		widthExpression = expression;
		if ("expand".equals( expression )) {
			expandWidth = true;
			width = 0;
		} else {
			// An attribute is evaluated as if MIN were MAX, and which size is
			// actually used is determined later during layout.
			if (expression == null || expression.equals("min")) {
				// With no width, the node starts as wide as the parent's inner width, and doLayout
				// later shrinks it to its content.
				expression = "max";
				shrinkWidth = true;
			}
			width = evalWidth("width",expression);
		}
	}
	
	/**
	 * Evaluate the value of a {@link #length}/{@link StyleSheet#LENGTH} expression. 
	 * 
	 * @param attributeName name of the attribute, for error messages
	 * @param expression expression to evaluate
	 * @return the evaluated expression in pixels.
	 */
	@SneakyThrows
	protected double evalLength(String attributeName, String expression) {
		double length = 0.0; 
		final DefaultVariableResolver variableResolver = new DefaultVariableResolver() {
			@Override
			public double getNumericValue(String var) throws ExpressionException
			{
				// Using "max" return the entire height of the parent.
				if (var.equals("max"))
				{
					return getParent().getRelativeHeight(LayoutNode.this);
				}
				// Using "rest" return the remaining height of the parent.
				else if (var.equals("rest"))
				{
					return getParent().getSiblingHeight(LayoutNode.this);
				}
				// make font size available in all "length"-ish expressions
				else if (var.equals("fontsize"))
				{
					// This resolves through getFontSize, which init has already fixed by the time
					// lengths are read.
					return getFontSize();
				}
				else if ( isKnownVariable(var) ) {
					return super.getNumericValue(var);
				}
				else
				{
					return lengthVariable( var );
				} 
			}
		};
		try
		{
			length = ExpressionParser.evalNumeric( expression, getContext().getDimensionResolver(), variableResolver, functionResolver);
		}
		catch (ExpressionException e)
		{
			throw new AttributeException(getName(), attributeName, e.getMessage(), e);
		}
		return length;
	}

	/**
	 * Evaluate the {@link StyleSheet#Y} PXML expression. The baseline variables
	 * yield the position of the first or last child's corner relative to this
	 * node's extent, both transformed into the parent coordinate system.
	 * 
	 * @param attributeName
	 *            name of the attribute, for error messages
	 * @param expression
	 *            expression to evaluate that returns pixels
	 * @return the evaluated expression
	 * @throws AttributeException
	 *             if the expression could not be evaluated.
	 */
	@SneakyThrows
	protected double evalY(String attributeName, String expression) {
		double y = 0.0; 
		DefaultVariableResolver variableResolver = new DefaultVariableResolver()
		{
			@Override
			public double getNumericValue(String var) throws ExpressionException {
				// alternate height specifications
				if (var.equals("max"))
				{
					// As in evalX, "max" is the parent's raw length field without any axis
					// conversion.
					return getParent().length;
				}
				else if (var.equals("baseline")
						|| var.equals("nearbaseline")
						|| var.equals("farbaseline"))
				{
					// Lookup the corner of the first or last child...
					Point2D.Double origin = new Point2D.Double(0.0, 0.0);
					Point2D.Double corner = new Point2D.Double();
					if (var.startsWith("far")) {
						computeMaxCorner( corner );
					} else {
						computeMinCorner( corner );
					}
					// Get the size of the box
					Point2D.Double boxSize = new Point2D.Double(width, length);
					// Transform into parent's coordinate system
					toParentCoords( origin );
					toParentCoords( corner );
					toParentCoords( boxSize );
					if ( boxSize.y > origin.y ) {
						corner.y -= origin.y;
						origin.y = boxSize.y-origin.y;
					} else {
						origin.y -= boxSize.y;
						corner.y -= boxSize.y;
					}
					return origin.y==0. ? 0 : corner.y/origin.y;				
				} else if ( isKnownVariable(var ) ) {
					return super.getNumericValue(var);
				}	else										
				{
					return lengthVariable(var);
				}
			}
		};
		try
		{
			y = ExpressionParser.evalNumeric( expression, getContext().getDimensionResolver(), variableResolver, functionResolver);
		}
		catch (ExpressionException e)
		{
			throw new AttributeException(getName(), attributeName, e.getMessage(),e);
		}
		return y;
	}

	/**
	 * If an unrecognized variable is used, then give a subclass an opportunity to
	 * compute something. This implementation asks the context's dimension
	 * resolver.
	 * 
	 * @param var
	 *            the variable to attempt to fix.
	 * @return the numeric value of var.
	 * @throws UnknownUnitException
	 *             when the variable cannot be resolved.
	 */
	protected double lengthVariable(String var) throws UnknownUnitException {
		return getContext().getDimensionResolver().unitToPoints(var);
	}

	/**
	 * Read attribute {@link StyleSheet#LENGTH} and complete {@link #length} and
	 * {@link #expandLength}.
	 */
	public void readLength(Attributes attrs) {
		setLengthExpression(AttributeHelper.getStringAttribute(attrs,
				"length", null));
	}

	/**
	 * Define this element's length using the given expression.
	 * <p>
	 * If <code>null</code>, use parent size.
	 * <p>
	 * If <code>expand</code> then unset length and set expandLength.
	 * 
	 * @param expression
	 *            the expression to use
	 */
	public void setLengthExpression(String expression) {
		lengthExpression = expression;
		if (expression == null) {
			// Without a length attribute the node takes the parent's inner length directly and,
			// unlike the width, does not shrink. This needs a parent.
			length = getParent().getRelativeHeight(this);
		} else if ("expand".equals( expression )) {
			expandLength = true;
			length = 0;
		} else {
			if (expression.equals( "min" )) {
				// An attribute is evaluated using as if MIN were MAX, and then
				// we redefine length at end of layout.
				expression = "max";
				shrinkLength = true;
			}   
			length = evalLength("length", expression);
		}
	}

	/** Read attribute {@link StyleSheet#X} and complete {@link #xExpression}. */
	public void readX(Attributes attrs) {
		xExpression = AttributeHelper.getStringAttribute(attrs, "x",
				null);
	}

	/** Read attribute {@link StyleSheet#Y} and complete {@link #yExpression}. */
	public void readY(Attributes attrs) {
		yExpression = AttributeHelper.getStringAttribute(attrs, "y",
				null);
	}

	/**
	 * Read attribute {@link StyleSheet#ANCHOR_X} and complete {@link #anchorX}.
	 */
	@SneakyThrows
	public void readAnchorX(Attributes attrs) {
		String anchorXExpression = AttributeHelper.getStringAttribute(attrs,
				"anchorX", null);
		if (anchorXExpression != null) {
			// The anchor follows the x-expression rules, so "baseline" yields a fraction. Any
			// value outside 0 to 1 is rejected with an AttributeException.
			anchorX = evalX("anchorX", anchorXExpression );
			if (anchorX < 0 || anchorX > 1) {
				throw new AttributeException(attrs, "anchorX", Res
						.getCodedMessageWithArgs(
								31329,
								"layoutnode",
								"LayoutNode.initAnchorX",
								"Invalid \"anchorX\" PXML expression value {0} computed from expression \"{0}\" (must yield a value between 0 and 1))",
								new Object[] {anchorXExpression, Double.valueOf(anchorX)}));
			}
        }
	}

	/**
	 * Read attribute {@link StyleSheet#ANCHOR_Y} and complete {@link #anchorY}.
	 */
	@SneakyThrows
	public void readAnchorY(Attributes attrs) {
		String anchorYExpression = AttributeHelper.getStringAttribute(attrs,
				"anchorY", null);
		if (anchorYExpression != null) {
			anchorY = evalY("anchorY", anchorYExpression );
			if (anchorY < 0 || anchorY > 1) {
				throw new AttributeException(attrs, "anchorY", Res
						.getCodedMessageWithArgs(
								31330,
								"layoutnode",
								"LayoutNode.initAnchorY",
								"Invalid \"anchorY\" PXML expression value {0} computed from expression \"{0}\" (must yield a value between 0 and 1))",
								new Object[] {anchorYExpression, Double.valueOf(anchorY)}));
			}
	   }
	}

   /**
	 * Read attributes {@link StyleSheet#SCALE_X} and {@link StyleSheet#SCALE_Y}
	 * and complete {@link #scaleX} or {@link #scaleY}.
	 */
	public void readScale(Attributes attrs) {
		String scaleXExpression = AttributeHelper.getStringAttribute(attrs,
				"scaleX", null);
		String scaleYExpression = AttributeHelper.getStringAttribute(attrs,
				"scaleY", null);
		// Evaluate the scale expressions with a unity-scale transform manager.
		if (scaleXExpression != null || scaleYExpression != null) {
			// A manager with unit scale must exist before the scale expressions are evaluated.
			// "max" measures the parent through this node's inverse transform, and a leftover
			// scale would distort it.
			scaleX = 1.0;
			scaleY = 1.0;
			initTransform(attrs);
		}
		if (scaleXExpression != null) {
			// scaleX is evaluated like a width and scaleY like a length, so each gets the
			// variables of its axis. A plain "2" doubles that axis.
			scaleX = evalWidth("scaleX", scaleXExpression);
		} else {
			scaleX = 1.0;
		}
		if (scaleYExpression != null) {
			scaleY = evalLength("scaleY", scaleYExpression);
		} else {
			scaleY = 1.0;
		}
	}

	/** Read attribute {@link StyleSheet#FONT_NAME} and complete {@link #fontName}. */
	public void  readFontName(Attributes attrs) {
		// Passing getFontName() as the default resolves and caches the inherited name at this
		// point.
		this.fontName = AttributeHelper.getStringAttribute(attrs,
				"fontName", getFontName());
	}

	/**
	 * Read attribute {@link StyleSheet#FONT_STYLE} and complete
	 * {@link #fontStyle}.
	 */
	@SneakyThrows
	public void readFontStyle(Attributes attrs) {
		String fontStyleText = AttributeHelper.getStringAttribute(attrs,
				"fontStyle", null);
		if (fontStyleText != null) {
			fontStyle = Font.PLAIN;
			// Tokens may be separated by commas, spaces or semicolons, so "bold italic" gives BOLD
			// + ITALIC = 3. Any other word raises an AttributeException.
			StringTokenizer st = new StringTokenizer(fontStyleText, ", ;");
			int count = st.countTokens();
			for (int i = 0; i < count; i++) {
				String next = st.nextToken();
				if (next.equalsIgnoreCase( "plain" )) {
					fontStyle += Font.PLAIN;
				} else if (next.equalsIgnoreCase( "italic" )) {
					fontStyle += Font.ITALIC;
				} else if (next.equalsIgnoreCase( "bold" )) {
					fontStyle += Font.BOLD;
				} else {
					throw new AttributeException(attrs, "fontStyle",
							Res.getCodedMessageWithArgs(
									31331,
									"layoutnode",
									"LayoutNode.initFontStyle",
									"Invalid font style value \"{0}\" in list \"{1}\" (must be one of: \"plain\", \"italic\" or \"bold\"",
									new Object[] { next, fontStyleText }));
				}
			}
		} else {
			// -1 acts as a trigger to copy from the parent node
			fontStyle = -1;
		}
	}

	/**
	 * Read attributes {@link StyleSheet#FONT_BOLD} or
	 * {@link StyleSheet#FONT_ITALIC} which set the matching bit of
	 * {@link #fontStyle}, unless {@link StyleSheet#FONT_STYLE} is given.
	 */
	public void readFontBoldItalic(Attributes attrs) {
		if (AttributeHelper.getStringAttribute(attrs, "fontStyle",
				null) == null) {
			// fontBold and fontItalic are ignored whenever fontStyle is given. Otherwise the style
			// goes back to -1 (inherit) unless one of them is present.
			fontStyle = -1;

			// check the presence of the font bold / italic attributes
			if (AttributeHelper.getStringAttribute(attrs, "fontBold",
					null) != null
					|| AttributeHelper.getStringAttribute(attrs,
							"fontItalic", null) != null) {
				// start from the parent's style
				fontStyle = getParent() == null ? Font.PLAIN : getParent()
						.getFontStyle();
				if (AttributeHelper.getStringAttribute(attrs,
						"fontBold", null) != null) {
					if (AttributeHelper.getBooleanAttribute(attrs,
							"fontBold", false)) {
						fontStyle = (fontStyle | Font.BOLD);
					} else {
						fontStyle = (fontStyle & (~Font.BOLD));
					}
				}
				if (AttributeHelper.getStringAttribute(attrs,
						"fontItalic", null) != null) {
					if (AttributeHelper.getBooleanAttribute(attrs,
							"fontItalic", false)) {
						fontStyle = (fontStyle | Font.ITALIC);
					} else {
						fontStyle = (fontStyle & (~Font.ITALIC));
					}
				}
			}
		}
	}

	/**
	 * Read attribute {@link StyleSheet#FONT_SIZE} and complete
	 * {@link #fontSize}.
	 */
	@SneakyThrows
	public void readFontSize(Attributes attrs) {
		String fontSizeText = AttributeHelper.getStringAttribute(attrs,
				"fontSize", null);
		if (fontSizeText != null) {
			Matcher m = PERCENT_PATTERN.matcher(fontSizeText);
			if (m.matches()) {
				// it's a percent expression, base on inherited size
				String percent = m.group(1);
				try {
					// Integer arithmetic on the inherited size truncates: 150% of 12 is 18, and
					// 33% of 10 is 3.
					fontSize = Integer.parseInt(percent) * getFontSize() / 100;
				} catch (NumberFormatException e) {
					throw new AttributeException(
							attrs,
							"fontSize",
							Res.getCodedMessageWithArgs(
									31332,
									"layoutnode",
									"LayoutNode.initFontSize",
									"Failed to parse font size percent expression {0} (cause={1})",
									new Object[] { fontSizeText, e.getMessage() }), e);
				}
			} else {
				// it's a font specific expression
				fontSize = (int) evalLength("fontSize", fontSizeText);
				// The int cast drops the fraction, so 11.7 becomes 11, and any value under 1
				// becomes 0 or less and is rejected here.
				if (fontSize <= 0) {
					throw new AttributeException(
							attrs,
							"fontSize",
							Res.getCodedMessageWithArgs(
									31393,
									"layoutnode",
									"LayoutNode.initFontSize",
									"Invalid font size value {0} (value needs to be to be greater than 0)",
									new Object[] { Integer.valueOf(fontSize) }));
			
				}
			}
		} else {
			// resolve the inherited font size
			fontSize = getFontSize();
		}
	}

	/**
	 * Resolve the element's {@link #font}.
	 */
	public void resetFont() {
		// getFont returns the cached font when one is set, so this only resolves a missing font
		// and never rebuilds an existing one.
		getFont();
	}

	/** Read attribute {@link StyleSheet#COLOR} and complete {@link #color}. */
	public void readColor(Attributes attrs) {
		// Text color inherits the parent's color and is black at the root. Background and XOR
		// colors never inherit.
		color = this.readColorAttribute(attrs, "color",
				getParent() == null ? Color.black : getParent().getColor());
	}

	/**
	 * Get the background color.
	 */
	public Color getBgColor() {
		return bgColor;
	}

	/**
	 * Get the text color.
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Read attribute {@link StyleSheet#BG_COLOR} and complete {@link #bgColor}.
	 */
	public void readBgColor(Attributes attrs) {
		bgColor = readColorAttribute(attrs, "bgColor", null);
	}

	/**
	 * Read attribute {@link StyleSheet#XOR_COLOR} and complete
	 * {@link #xorColor}.
	 */
	public void readXorColor(Attributes attrs) {
		xorColor = readColorAttribute(attrs, "xorColor", null);
	}

	/**
	 * Get a color from an attribute.
	 * 
	 * @param attrs
	 *            attribute set
	 * @param attributeName
	 *            the attribute name, must not be <code>null</code>
	 * @param defaultColor
	 *            default result <code>null</code> or a {@link Color} when the
	 *            attribute is not defined.
	 * @return the color defined by <code>attrs</code> or if there is no
	 *         <code>attributeName</code> attribute in attrs, then
	 *         <code>defaultColor</code> is returned.
	 */
	public Color readColorAttribute(Attributes attrs, String attributeName,
			Color defaultColor) {
		return parseColor(getName(), AttributeHelper.getStringAttribute(
				attrs, attributeName, null), attributeName, defaultColor);
	}

	/**
	 * Static version of the above which takes the attribute value directly; the
	 * element name for error messages is taken from <code>attrs</code>.
	 * 
	 * @param attrs
	 *            attribute set used for the element name
	 * @param attributeValue
	 *            value to be parsed and may be null.
	 * @param attributeName
	 *            the attribute name, must not be <code>null</code>
	 * @param defaultColor
	 *            default result if <code>attributeValue</code> is
	 *            <code>null</code>.
	 * @return the parsed color.
	 */
	public static Color parseColorAttribute(Attributes attrs,
			String attributeValue, String attributeName, Color defaultColor) {
		return parseColor(AttributeException.getNameAttribute(attrs),
				attributeValue, attributeName, defaultColor);
	}

	/**
	 * Parse a color encoded as <code>#</code> followed by six hex digits (an
	 * un-signed 24-bit integer in <em>RGB</em> form with each 8-bit group
	 * encoding a single color component) or &ndash; optionally &mdash; two extra
	 * hex digits for alpha ({@link java.awt.Color#Color(int rgb, boolean hasAlpha) Color(
	 * rgb, hasAlpha)} is used to parse this), or a predefined PXML color name.
	 * 
	 * @param elementName
	 *            element name for error message.
	 * @param colorStr
	 *            the color expression. Ignored if <code>null</code> and
	 *            <code>defaultColor</code> returned.
	 * @param attributeName
	 *            the name of the attribute that is the source of the
	 *            <code>colorStr</code> for error message.
	 * @param defaultColor
	 *            default result for if the <code>colorStr</code> is
	 *            <code>null</code>
	 * @return if <code>colorStr</code> is <code>null</code> then
	 *         <code>defaultColor</code> else <code>colorStr</code> is parsed and
	 *         the corresponding color returned.
	 * @throws AttributeException
	 *             If the color string cannot be parsed.
	 */
	@SneakyThrows
	public static Color parseColor(String elementName,
			String colorStr, String attributeName, Color defaultColor) {
		if (colorStr == null) {
			return (defaultColor);
		} else if (colorStr.length() == 0) {
			throw new AttributeException(elementName, attributeName, Res
					.getCodedMessage(
							31333,
							"layoutnode",
							"LayoutNode.parseColor",
							"The empty string is not allowed as PXML color expression"));
		} else if (colorStr.charAt(0) == '#') {
			try {
				// More than seven characters selects the alpha form. The value goes to Color(int,
				// boolean), which reads alpha from bits 24 to 31, so the alpha digits come first:
				// "#80FF0000" is red at about half opacity. Six digits give an opaque color.
				return new Color(Util.parseUnsignedHex((CharSequence)colorStr.substring(1)),
						colorStr.length()>7);
			} catch (NumberFormatException e) {
				throw new AttributeException(elementName, attributeName, Res
						.getCodedMessageWithArgs(
								31334,
								"layoutnode",
								"LayoutNode.parseColor",
								"Failed to parse PXML color expression \"{0}\" (must be a ''#'' followed by an integer in hex notation) (cause={1})",
								new Object[] { colorStr, e.getMessage() }), e);
			}
		} else {
			// Any other text must be one of the listed names, or an exception is raised.
			return ((Color) AttributeHelper.getMandatoryObjectOptionValue(
					elementName,
					colorStr,
					attributeName,
					new String[] { "black", "blue", "cyan", "darkgray",
							"gray", "green", "lightgray", "magenta", "orange",
							"pink", "red", "white", "yellow", },
					new Color[] { Color.black, Color.blue, Color.cyan,
							Color.darkGray, Color.gray, Color.green,
							Color.lightGray, Color.magenta, Color.orange,
							Color.pink, Color.red, Color.white, Color.yellow }));
		}
	}

	/**
	 * Read attribute {@link StyleSheet#SELF_PLACING} and complete
	 * {@link #selfPlacing}.
	 */
	public void readSelfPlacing(Attributes attrs) {
		selfPlacing = AttributeHelper.getBooleanAttribute(attrs,
				"selfPlacing", selfPlacing);
	}

	/**
	 * Read attribute {@link StyleSheet#SELF_ADJUSTING} and complete
	 * {@link #selfAdjusting}.
	 */
	public void readSelfAdjusting(Attributes attrs) {
		selfAdjusting = AttributeHelper.getBooleanAttribute(attrs,
				"selfAdjusting", selfAdjusting);
	}

	/**
	 * Read attribute {@link StyleSheet#VISIBLE} and complete {@link #visible}.
	 */
	public void readVisible(Attributes attrs) {
		visible = AttributeHelper.getBooleanAttribute(attrs, "visible",
				true);
	}

	/**
	 * Read attribute {@link StyleSheet#DEBUG} and complete {@link #debug}.
	 */
	public void readDebug(Attributes attrs) {
		debug = AttributeHelper.getBooleanAttribute(attrs, "debug",
				false);
	}

	/**
	 * Read attribute {@link StyleSheet#SELECTABLE} and complete
	 * {@link #selectable}.
	 */
	public void readSelectable(Attributes attrs) {
		selectable = AttributeHelper.getBooleanAttribute(attrs,
				"selectable", true);
	}

	/**
	 * Read attribute {@link StyleSheet#NEED_PAINT_RECT} and complete
	 * {@link #needPaintRect}.
	 */
	public void readNeedPaintRect(Attributes attrs) {
		needPaintRect = AttributeHelper.getBooleanAttribute(attrs,
				"needPaintRect", false);
	}

	/**
	 * Read attribute {@link StyleSheet#EXPAND_LENGTH} and complete
	 * {@link #expandLength}.
	 */
	public void readExpandLength(Attributes attrs) {
		expandLength = AttributeHelper.getBooleanAttribute(attrs,
				"expandLength", expandLength);
	}

	/**
	 * Read attribute {@link StyleSheet#EXPAND_WIDTH} and complete
	 * {@link #expandWidth}.
	 */
	public void readExpandWidth(Attributes attrs) {
		expandWidth = AttributeHelper.getBooleanAttribute(attrs,
				"expandWidth", expandWidth);
	}

	/**
	 * Read attribute {@link StyleSheet#SHRINK_LENGTH} and complete
	 * {@link #shrinkLength}.
	 */
	public void readShrinkLength(Attributes attrs) {
		shrinkLength = AttributeHelper.getBooleanAttribute(attrs,
				"shrinkLength", shrinkLength);
	}

	/**
	 * Read attribute {@link StyleSheet#SHRINK_WIDTH} and complete
	 * {@link #shrinkWidth}.
	 */
	public void readShrinkWidth(Attributes attrs) {
		shrinkWidth = AttributeHelper.getBooleanAttribute(attrs,
				"shrinkWidth", shrinkWidth);
	}

	/**
	 * Process attribute {@link StyleSheet#LENGTH_ADJUSTMENT} and complete
	 * {@link #shrinkLength} (setting the length to "max" if no length is given)
	 * or {@link #expandLength}.
	 */
	public void readLengthAdjustment(Attributes attrs) {
		int adjustment = AttributeHelper.getIntOption(
				attrs,
				"lengthAdjustment",
				new String[] { "shrink", "shrinkToChildren",
						"expand", "expandToParent" },
				new int[] { 1, 1, 2, 2 }, 0);
		switch (adjustment) {
		case 1:
			shrinkLength = true;
			// Setting "max" here also stores it as lengthExpression, so expandToChildren no longer
			// grows this length.
			if ( AttributeHelper.getStringAttribute(attrs,"length", null) == null )
				setLengthExpression("max");
			break;
		case 2:
			expandLength = true;
			break;
		case 0:
			// do nothing
			break;
		}
	}

	/**
	 * Process attribute {@link StyleSheet#WIDTH_ADJUSTMENT} and complete
	 * {@link #shrinkWidth} (setting the width to "max" if no width is given)
	 * or {@link #expandWidth}.
	 */
	public void readWidthAdjustment(Attributes attrs) {
		int adjustment = AttributeHelper.getIntOption(
				attrs,
				"widthAdjustment",
				new String[] { "shrink", "shrinkToChildren",
						"expand", "expandToParent" },
				new int[] { 1, 1, 2, 2 }, 0);
		switch (adjustment) {
		case 1:
			shrinkWidth = true;
			// Setting "max" here also stores it as widthExpression, so expandToChildren no longer
			// grows this width.
			if ( AttributeHelper.getStringAttribute(attrs,"width", null) == null )
				setWidthExpression("max");
			break;
		case 2:
			expandWidth = true;
			break;
		case 0:
			// do nothing
			break;
		}
	}

	/**
	 * Read attribute {@link StyleSheet#CLIP} and complete {@link #clip}.
	 */
	public void readClip(Attributes attrs) {
		clip = AttributeHelper.getBooleanAttribute(attrs, "clip", false);
	}

	/**
	 * Read attribute {@link StyleSheet#FLOATING_BEHAVIOR} and complete
	 * {@link #floatingBehavior}.
	 */
	public void readFloatingBehavior(Attributes attrs) {
		floatingBehavior = AttributeHelper.getBooleanOption(attrs,
				"floatingBehavior", new String[] {
						"free",
						"enclosed" },
				new boolean[] { false, true }, false);
	}

	/**
	 * Read attribute {@link StyleSheet#PORT} and complete {@link #port}.
	 */
	@SneakyThrows
	public void readPort(Attributes attrs) {
		this.port = AttributeHelper.getStringAttribute(attrs, "port",
				null);
		if (this.port != null
				&& this.port.equalsIgnoreCase("primary")) {
			this.port = null;
		}  else if (this.port!=null&&parent!=null && !getParent().isValidPort(this.port)) {
			throw new AttributeException(attrs,
					"port", Res.getCodedMessageWithArgs(
							31335, "layoutnode",
							"LayoutNode.initPort",
							"Invalid port \"{0}\" value",
							new Object[]{this.port}));
		}
	}

	/**
	 * Read attribute {@link StyleSheet#HREF} and complete {@link #href} and read
	 * attribute {@link StyleSheet#ID} and complete {@link #id}.
	 */
	public void readHrefAndId(Attributes attrs) {
		// the href may contain whitespace...
		this.href = AttributeHelper.getStringAttribute(attrs, "href",null);
		if(href!=null) {
			this.href = this.href.trim();
		}
		this.id = AttributeHelper.getStringAttribute(attrs, "id",null);
		if(id!=null) {
			this.id = this.id.trim();
		}
	}

	/**
	 * Make a copy of the node <code>this</code> and its descendants.
	 * @return the copy
	 * @see #cloneNode()
	 */
	public LayoutNode copyTree() {
		// Children are copied recursively and appended in order, so the copy has the same shape
		// while the root of the copy stays detached.
		LayoutNode copy = cloneNode();
		for (LayoutNode child = (LayoutNode) firstChild; child != null; child = (LayoutNode) child.nextSibling) {
			copy.appendChild(child.copyTree());
		}
		return copy;
	}

	/**
	 * Make a simple copy of a the node.
	 * <p>
	 * {@link #parent}, {@link #previousSibling}, {@link #nextSibling},
	 * {@link #firstChild}, {@link #lastChild}, and {@link #childCount} are
	 * cleared, so the copy has no parent and no children. The transform manager
	 * and function resolver are bound to the copy.
	 * 
	 * @return a new element which is detached from the tree.
	 */
	public LayoutNode cloneNode() {
		LayoutNode clone = null;
		try {
			clone = (LayoutNode) clone();
		} catch (CloneNotSupportedException e) {
			throw new CantHappenException("CloneNotSupportedException:" + e.getMessage());
		}
		// The copy's name gets a trailing "+", so "title" becomes "title+" and copies can be told
		// apart in getFullName and debug output.
		clone.name = clone.name + "+";
		// Detach the copy from the tree.
		clone.parent = null;
		clone.previousSibling = null;
		clone.nextSibling = null;
		clone.firstChild = null;
		clone.lastChild = null;
		clone.childCount = 0;
		if (clone.transformManager!=null) {
			// The transform manager keeps a reference to its node and reads that node's size.
			// Rebinding it makes the copy track its own width and length instead of the
			// original's.
			clone.transformManager = clone.transformManager.copyFor(clone);
		}
		// A new resolver is needed because the cloned field still refers to one built for the
		// original node.
		clone.functionResolver = new WidthLengthFunctionResolver(clone);
		return clone;
	}

	/** Get the @name attribute. */
	public String getName() {
		return name;
	}

	/** Getter function for transformSourceId. */
	public String getTransformSourceId() {
		return this.transformSourceId;
	}

	/** Get the element/tag name */
	public String getTypeName() {
		return this.getClass().getName();
	}

	/** Get the full element / tag name */
	public String getFullName() {
		// For example, the name "title" gives "title." followed by the fully qualified class name.
		// The same type name is used to build the icon resource paths.
		if (!getName().equals("")) {
			return getName() + "." + getTypeName();
		}
		return getTypeName();
	}

	/** Get a readable name of the alignment. */
	public String getAlignmentName() {
		String alignment;
		if ((this.alignment & LayoutNode.ALIGN_BASELINE) != 0) {
			alignment = "baseline";
			if ((this.alignment & LayoutNode.BASELINE_LEFT) != 0) {
				alignment += ",left";
			} else {
				alignment += ",right";
			}
			if ((this.alignment & LayoutNode.BASELINE_LEFT_EDGE) != 0) {
				alignment += "/left";
			} else {
				alignment += "/right";
			}
		} else {
			switch (this.alignment) {
			case ALIGN_NEAR:
				alignment = "near";
				break;
			case ALIGN_FAR:
				alignment = "far";
				break;
			case ALIGN_CENTER:
				alignment = "center";
				break;
			case ALIGN_NONE:
				// fall-through
			default:
				alignment = "none";
				break;
			}
		}
		return alignment;
	}

	/**
	 * Return the transform from this {@link LayoutNode}'s coordinate system
	 * to its parent's (without the translation to x, y).
	 */
	public AffineTransform getTransform() {
		return transformManager.getTransform();
	}

	/**
	 * Human readable debugging string.
	 */
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append( getFullName()
		       + " x="
		       + LocaleInfo.formatLength(x)
		       + " y="
		       + LocaleInfo.formatLength(y)
		       + " w="
		       + LocaleInfo.formatLength(width)
		       + " l="
		       + LocaleInfo.formatLength(length)
		       + " (" + (horizontal ? "H" : "V")
		       + (fillForward ? (horizontal ? "LR" : "TB")
		                      : (horizontal ? "RL" : "BT"))
		       + (mirrored ? "M" : "") + ")"
		       + "[" + getAlignmentName() + "]");

		return sb.toString();
	}

	/** Return the icon to use in the tree debugger. */
	public Icon getOpenIcon() {
		if (this.isSelfPlacing()) {
			return Util.getCachedIcon("/com/torberex/pxml/resources/PLACERBOXLeaf.gif");
		}
		return Util.getCachedIcon("/com/torberex/pxml/resources/"+getTypeName() + "Open.gif");
	}

	/** Return the closed icon to use in the tree debugger. */
	public Icon getClosedIcon() {
		if (this.isSelfPlacing()) {
			return Util.getCachedIcon("/com/torberex/pxml/resources/PLACERBOXLeaf.gif");
		}
		return Util.getCachedIcon("/com/torberex/pxml/resources/"+getTypeName() + "Closed.gif");
	}

	/** Return the leaf icon to use in the tree debugger. */
	public Icon getLeafIcon() {
		if (this.isSelfPlacing()) {
			return Util.getCachedIcon("/com/torberex/pxml/resources/PLACERBOXLeaf.gif");
		}
		return Util.getCachedIcon("/com/torberex/pxml/resources/"+getTypeName() + "Leaf.gif");
	}

	/**
	 * Find a field in a class, which could be up the class hierarchy.
	 * @param objectclass class to start search for field
	 * @param fieldName name of field 
	 * @return the field descriptor
	 */
	static Field findField(Class objectclass,String fieldName) {
		while (objectclass!=null) {
			// Subclass fields are searched first, so a field that shadows an inherited one of the
			// same name wins.
			Field[] fs = objectclass.getDeclaredFields();
			for (int i=0;i<fs.length;i++) {
				if (fs[i].getName().equals(fieldName)) {
					return fs[i];
				}
			}
			objectclass = objectclass.getSuperclass();
		}
		return null;
	}

	/**
	 * Look up an parameter by its name (reflection) and return its value as a
	 * String. The field may be up the class hierarchy.
	 * 
	 * @param name
	 *            the name of the field
	 * @return the field value.
	 */
	public String describeField(String name) {
		Field field = findField(this.getClass(),name);
		if (field==null) {
			return null;
		}
		String value = null;
		Class fieldclass = field.getType();
		String fieldclassname = fieldclass.getName();
		try {
			if (fieldclass==int.class) {
				value = String.valueOf(field.getInt(this));
			} else if (fieldclass==int[].class) {
				int[] array = (int[]) field.get(this);
				value = "["+array[0];
				for (int i=1;i<array.length;i++) {
					value = value + "," + array[i];
				}
				value = value + "]";
			} else if (fieldclass==double.class) {
				value = LocaleInfo.formatLength(field.getDouble(this));
			} else if (fieldclass==double[].class) {
				double[] array = (double[])field.get(this);
				value = "["+LocaleInfo.formatLength(array[0]);
				for (int i=1;i<array.length;i++) {
					value = value + "," + LocaleInfo.formatLength(array[i]);
				}
				value = value + "]";
			} else if (fieldclass==long.class) {
				value = String.valueOf(field.getLong(this));
			} else if (fieldclass==long[].class) {
				long[] array = (long[])field.get(this);
				value = "["+array[0];
				for (int i=1;i<array.length;i++) {
					value = value + "," + array[i];
				}
				value = value + "]";
			} else if (fieldclass==float.class) {
				value = String.valueOf(field.getFloat(this));
			} else if (fieldclass==float[].class) {
				float[] array = (float[])field.get(this);
				value = "["+array[0];
				for (int i=1;i<array.length;i++) {
					value = value + "," + array[i];
				}
				value = value + "]";
			} else if (fieldclass==long.class) {
				value = String.valueOf(field.getLong(this));
			} else if (fieldclass==long[].class) {
				long[] array = (long[])field.get(this);
				value = "["+array[0];
				for (int i=1;i<array.length;i++) {
					value = value + "," + array[i];
				}
				value = value + "]";
			} else if (fieldclass==short.class) {
				value = String.valueOf(field.getShort(this));
			} else if (fieldclass==short[].class) {
				short[] array = (short[])field.get(this);
				value = "["+array[0];
				for (int i=1;i<array.length;i++) {
					value = value + "," + array[i];
				}
				value = value + "]";
			} else if (fieldclass==char.class) {
				value = "'" + String.valueOf(field.getChar(this))+"'";
			} else if (fieldclass==char[].class) {
				char[] array = (char[])field.get(this);
				value = "['"+array[0]+"'";
				for (int i=1;i<array.length;i++) {
					value = value + ",'" + array[i]+"'";
				}
				value = value + "]";
			} else if (fieldclass==byte.class) {
				value = String.valueOf(field.getByte(this));
			} else if (fieldclass==byte[].class) {
				byte[] array = (byte[])field.get(this);
				value = "["+array[0];
				for (int i=1;i<array.length;i++) {
					value = value + "," + array[i];
				}
				value = value + "]";
			} else if (fieldclass==boolean.class) {
				value = String.valueOf(field.getBoolean(this));
			} else if (fieldclass==boolean[].class) {
				boolean[] array = (boolean[])field.get(this);
				value = "["+array[0];
				for (int i=1;i<array.length;i++) {
					value += "," + array[i];
				}
				value += "]";
			} else if (fieldclass==String.class) {
				value = "\""+(String)field.get(this)+"\"";
			} else if (fieldclass==String[].class) {
				String[] array = (String[])field.get(this);
				value = "[\""+array[0]+"\"";
				for (int i=1;i<array.length;i++) {
					if (array[i]==null) {
						value = value + ",null";
					} else {
						value = value + ",\"" + array[i] + "\"";
					}
				}
				value = value + "]";
			} else {
				Object object = field.get(this);
				if (object==null) {
					value = "null";
				} else if (fieldclassname.charAt(0)=='[') {
					Object[] array = (Object[])object;
					value = "[\""+array[0].toString();
					for (int i=1;i<array.length;i++) {
						value = value + "," + array[i].toString();
					}
					value = value + "]";
				} else { 
					value = object.toString();
				}
			}
		}
		catch (Exception e) {
			throw new CantHappenException(e);
		}
		
		return value;
		
	}

	/**
	 * Initialize the {@link LayoutNode}'s {@link #transformManager}.
	 * <p>
	 * Subclasses may override this.
	 */
	public void initTransform(Attributes attrs) {
		createTransformManager();
	}

	/**
	 * Create the transform manager in its default state for this node type.
	 * Called by {@link #initTransform(Attributes)}.
	 */
	public void createTransformManager() {
		// Each call replaces the manager, taking a fresh snapshot of the flags and the scale.
		transformManager = new StateSnapshot(this);		
	}

	/**
	 * Test if this element fills horizontally.
	 * 
	 * @return the parent's value if {@link #transformTransparently} is set
	 *         (<code>true</code> without parent), else {@link #horizontal}.
	 */
	public boolean isHorizontal() {
		// When transformTransparently is set, this node's own fields are ignored and the parent's
		// answer is taken at the time of the call.
		if ( transformTransparently )
			return getParent()!=null ? getParent().isHorizontal() : true;
		else
			return horizontal;
	}

	/**
	 * Test if this element fills in the natural direction.
	 * 
	 * @return the parent's value if {@link #transformTransparently} is set
	 *         (<code>true</code> without parent), else {@link #fillForward}.
	 */
	public boolean isFillForward() {
		if ( transformTransparently )
			return getParent()!=null ? getParent().isFillForward() : true;
		else
			return fillForward;
	}

	/**
	 * Test if this element is mirrored.
	 * 
	 * @return the parent's value if {@link #transformTransparently} is set
	 *         (<code>false</code> without parent), else {@link #mirrored}.
	 */
	public boolean isMirrored() {
		if ( transformTransparently )
			return getParent()!=null ? getParent().isMirrored() : false;
		else
			return mirrored;
	}
	
	protected int getLayoutDirection() {
		if (transformTransparently)
			return getParent() != null ? getParent().getLayoutDirection()
					: ORIENTATION_TOP_TO_BOTTOM;
		else
			return layoutDirection;
	}

	protected boolean isSwapX() {
		if (transformTransparently)
			return getParent() != null ? getParent().isSwapX() : false;
		else
			return swapX;
	}

	/**
	 * Get the {@link #nodeType}.
	 * 
	 * @return the implementation type of this node.
	 */
	public int getType() {
		return nodeType;
	}

	/**
	 * The attributes the node was initialized with. They are kept for error messages and for
	 * nodes that read them again later.
	 */
	SerializableAttributes attributes = null;

	/** Get the attributes the node was initialized with. */
	public Attributes getAttributes() {
		return attributes;
	}

	/**
	 * Initialize the node from its element's attributes. The node must already be linked to its
	 * parent, which learns about the child when it is finished (notifyParent).
	 */
	public void setAttributes(Attributes atts) {
		attributes = new SerializableAttributes(atts);
		init(attributes);
		startElement(attributes);
	}

	/** Called when the node's start element is received, after init. Nothing to do by default. */
	public void startElement(Attributes atts) {
	}

	/** Called when the node's end element is received, before it is finished. Nothing to do by default. */
	public void endElement(Attributes atts) {
	}

	/**
	 * Called at the end of the node's element: place the children, lay out and stack the node,
	 * then tell the parent that the node is finished.
	 */
	public void finishElement(Object initData) {
		endElement(attributes);
		place();
		complete(initData);
		notifyParent(initData);
	}

	/**
	 * Position the children before the layout. Children are stacked as they complete, so there
	 * is nothing to do by default.
	 */
	public void place() {
	}

	/** A new child is added to this node. */
	public void eventNewChild(LayoutNode child) {
		addChild(child);
	}

	/** A child has been initialized from its attributes. Nothing to do by default. */
	public void eventInitializedChild(LayoutNode child) {
	}

	/** A child is finished and laid out. Nothing to do by default. */
	public void onChildInitialized(LayoutNode child) {
	}

	/**
	 * Tell the parent that this node is finished and takes no more children. The direct
	 * children of the document are its pages; a finished page is queued for output.
	 */
	public void notifyParent(Object notification) {
		LayoutNode p = getParent();
		if (p instanceof Document) {
			p.enqueuePage(this);
		} else if (p != null) {
			if (previousSibling == null) {
				p.inheritAlignment();
			}
			p.onChildInitialized(this);
		}
	}

	/** The first child is known: take over what this node inherits from it. Nothing by default. */
	public void inheritAlignment() {
	}

	/** Queue a finished page for output. The document root does the queueing. */
	public void enqueuePage(LayoutNode page) {
		getParent().enqueuePage(page);
	}

	/** A node without width and length. */
	public boolean isZeroSized() {
		return width == 0 && length == 0;
	}

	/**
	 * If <code>true</code> a space node counts for the length of a stripe.
	 */
	boolean occupiesSpace = false;

	/** A node standing for blank space. */
	public boolean isSpace() {
		return false;
	}

	/** True when the node's axes are turned by a quarter against its parent's. */
	public boolean isRotated() {
		AffineTransform t = getTransform();
		return t.getShearX() != 0 || t.getShearY() != 0;
	}

	/** True when the width follows the parent or the content. */
	public boolean isHorizontallyFlexible() {
		return expandWidth || shrinkWidth;
	}

	/** True when the length follows the parent or the content. */
	public boolean isVerticallyFlexible() {
		return expandLength || shrinkLength;
	}

	/** True when the node fills against the natural direction. */
	protected boolean isReversed() {
		return !isFillForward();
	}

	/** The fill reversal in effect for the children of this node. */
	public boolean isEffectivelyReversed() {
		return isReversed();
	}

	/** How overflow is treated: 1 when the node clips or marks it, else 0. */
	protected int getOverflowMode() {
		return clip || overflowMarked ? 1 : 0;
	}

	/** The overflow mode in effect for the children of this node. */
	public int getEffectiveOverflowMode() {
		return getOverflowMode();
	}

	/**
	 * Lay out the children from the given offset. Children are stacked as they complete, so
	 * there is nothing to do by default.
	 */
	public void layoutChildren(double offs, boolean horz, LayoutNode parent) {
	}

	/** A node that occupies no space: no size and no children. */
	public boolean isEmptyNode() {
		return isZeroSized() && firstChild == null;
	}

	/** The next node in document order after this node and its descendants, or null. */
	public LayoutNode getNextNode() {
		for (LayoutNode n = this; n != null; n = n.getParent()) {
			if (n.nextSibling != null) {
				return (LayoutNode) n.nextSibling;
			}
		}
		return null;
	}

	/** Name used in messages. */
	public String getDisplayName() {
		return getFullName();
	}

	/** Paint what is drawn after the content: the debug axes. */
	public void paintDecorations(Graphics2D g) {
		if (debug) {
			paintDebugAxes(g);
		}
	}

	@SuppressWarnings("serial")
	static class Bounds extends Rectangle2D.Double {
		public static final String COPYRIGHT = "(c) Copyright Example Corp.";
		MinPoint minPoint = null;
		MaxPoint maxPoint = null;
		
		public Bounds()
		{
			super();
		}

		public Bounds(double x, double y, double w, double h) {
			super(x, y, w, h);
		}
		
		public Bounds(Rectangle2D r) {
			super(r.getX(), r.getY(), r.getWidth(), r.getHeight());
		}


		public Point2D getMinPoint() {
			if (minPoint == null) {
				minPoint = new MinPoint();
			}
			return minPoint;
		}

		public Point2D getMaxPoint() {
			if (maxPoint == null) {
				maxPoint = new MaxPoint();
			}
			return maxPoint;
		}

		/** Live view of the top-left corner of the enclosing bounds. */
		@SuppressWarnings("serial")
		class MinPoint extends Point2D implements Serializable {
			public static final String COPYRIGHT = "(c) Copyright Example Corp.";

			@Override
			public double getX() {
				return x;
			}

			@Override
			public double getY() {
				return y;
			}

			@Override
			public void setLocation(double x, double y) {
				// Moving the min corner keeps width and height, so the max corner moves with it.
				Bounds.this.x = x;
				Bounds.this.y = y;
			}
		}

		/** Live view of the bottom-right corner of the enclosing bounds. */
		@SuppressWarnings("serial")
		class MaxPoint extends Point2D implements Serializable {
			public static final String COPYRIGHT = "(c) Copyright Example Corp.";

			@Override
			public double getX() {
				return x + width;
			}

			@Override
			public double getY() {
				return y + height;
			}

			@Override
			public void setLocation(double x, double y) {
				// The size is taken relative to the current origin, which is why the min corner
				// has to be set first.
				width = x-Bounds.this.x;
				height = y-Bounds.this.y;
			}
		}
	}
	
	static class StateSnapshot extends StateSnapshotProvider implements Cloneable {
		public static final String COPYRIGHT = "(c) Copyright Example Corp.";
		protected AffineTransform flipTransform = null;
		protected AffineTransform rotateTransform = null;
		/**
		 * Only translateTransform is changed in place, by the apply methods, so every copy needs
		 * its own instance. The other three only ever point at the shared constants or at a scale
		 * built once.
		 */
		protected AffineTransform translateTransform = new AffineTransform();
		protected AffineTransform scaleTransform = null;

		public StateSnapshot(LayoutNode node) {
			super(node);
		}
		
		public StateSnapshot copyWithNode(LayoutNode node) {
			StateSnapshot copy = cloneState();
			copy.node = node;
			return copy;
		}

		public StateSnapshot cloneState() {
			StateSnapshot copy = (StateSnapshot) super.copyState();
			if (copy.flipTransform!=null) {
				copy.flipTransform = (AffineTransform) copy.flipTransform.clone();
			}
			if (copy.rotateTransform!=null) {
				copy.rotateTransform = (AffineTransform) copy.rotateTransform.clone();
			}
			if (copy.translateTransform!=null) {
				copy.translateTransform = (AffineTransform) copy.translateTransform.clone();
			}
			if (copy.scaleTransform!=null) {
				copy.scaleTransform = (AffineTransform) copy.scaleTransform.clone();
			}
			return copy;
		}
		protected void updateScale() {
			// The scale is captured once per manager. Later changes to scaleX or scaleY only take
			// effect in a newly created manager.
			if ( scaleTransform != null ) {
				return;
			}
			// Unit scale shares the constant identity instead of allocating a new transform.
			if ( node.scaleX == 1.0 && node.scaleY == 1.0 ) {
				scaleTransform = IDENTITY_TRANSFORM;
			} else {
				scaleTransform = new AffineTransform(node.scaleX,0,0,node.scaleY,0,0);
			}
		}

		@Override
		public String toString() {
			// The transform is brought up to date so the printed matrix matches the node's current
			// size.
			getTransform();
			return super.toString();
		}
		@Override
		protected void rebuild() {
			updateScale();
			switch ( opCode ) {
			 case 0:
				applyIdentity();
				break;
			 case 1:
				applyRotate90();
				break;
			 case 2:
				applyRotate180();
				break;
			 case 3:
				applyRotate270();
				break;
			 case 4:
				applyFlipX();
				break;
			 case 5:
				applyFlipXRotate90();
				break;
			 case 6:
				applyFlipY();
				break;
			 case 7:
				applyFlipXRotate270();
				break;
			}
			// The pieces are concatenated so that a point is translated first, then scaled,
			// flipped and finally rotated. With unit scale, every op maps the box
			// (0,0)-(width,length) back onto the non-negative quadrant. For example, op 2 sends
			// (width,length) to (0,0) and (0,0) to (width,length).
			transform.setToIdentity();
			concatenate();
		}
		protected void concatenate() {
			transform.concatenate(rotateTransform);
			transform.concatenate(flipTransform);
			transform.concatenate(scaleTransform);
			transform.concatenate(translateTransform);
		}
		protected void applyIdentity() {
			flipTransform = IDENTITY_TRANSFORM;
			rotateTransform = IDENTITY_TRANSFORM;
			translateTransform.setToIdentity();
		}
		protected void applyRotate90() {
			flipTransform = IDENTITY_TRANSFORM;
			rotateTransform = ROTATE_90;
			// ROTATE_90 turns (x, y) into (y, -x). Shifting by -width first puts (width, 0) at the
			// origin and (0, 0) at (0, width).
			translateTransform.setToTranslation(-node.width,0);
		}
		protected void applyRotate180() {
			flipTransform = IDENTITY_TRANSFORM;
			rotateTransform = ROTATE_180;
			translateTransform.setToTranslation(-node.width,-node.length);		
		}
		protected void applyRotate270() {
			flipTransform = IDENTITY_TRANSFORM;
			rotateTransform = ROTATE_270;
			translateTransform.setToTranslation(0,-node.length);		
		}
		protected void applyFlipX() {
			flipTransform = FLIP_X_TRANSFORM;
			rotateTransform = IDENTITY_TRANSFORM;
			translateTransform.setToTranslation(-node.width,0);
		}
		protected void applyFlipXRotate90() {
			flipTransform = FLIP_X_TRANSFORM;
			rotateTransform = ROTATE_90;
			// Flipping x and then turning by 90 degrees turns (x, y) into (y, x), so no
			// translation is needed to stay in the positive quadrant.
			translateTransform.setToIdentity();
		}
		protected void applyFlipY() {
			flipTransform = FLIP_Y_TRANSFORM;
			rotateTransform = IDENTITY_TRANSFORM;
			translateTransform.setToTranslation(0,-node.length);		
		}
		protected void applyFlipXRotate270() {
			flipTransform = FLIP_X_TRANSFORM;
			rotateTransform = ROTATE_270;
			translateTransform.setToTranslation(-node.width,-node.length);		
		}
		@Override
		public StateSnapshotProvider copyState() {
			return cloneState();
		}
		@Override
		public StateSnapshotProvider copyFor(LayoutNode node) {
			return copyWithNode(node);
		}
		@Override
		public Object clone() {
			return cloneState();
		}
	}

	static class StateSnapshotProvider implements Serializable, Cloneable {
		public static final String COPYRIGHT = "(c) Copyright Example Corp.";
		LayoutNode node;
		protected AffineTransform transform = new AffineTransform();
		protected AffineTransform inverse = null;
		protected double lastWidth;
		protected double lastLength;
		protected boolean dirty = true;
		protected int opCode;

		public StateSnapshotProvider(LayoutNode node) {
			this.node = node;
			// Starting one below the node's size makes the first getTransform call see a change
			// and build the transform. With equal values the transform would stay the identity it
			// was created as.
			this.lastWidth = this.node.width-1.0;
			this.lastLength = this.node.length-1.0;
			updateOpCode();
		}
	
		public StateSnapshotProvider copyFor(LayoutNode node) {
			StateSnapshotProvider copy = copyState();
			copy.node = node;
			return copy;
		}
	
		public StateSnapshotProvider copyState() {
			try {
				// super.clone copies the fields shallowly. The transform and inverse are then
				// cloned so the copy can rebuild without touching the original. node still points
				// at the original until copyFor replaces it.
				StateSnapshotProvider copy = (StateSnapshotProvider) super.clone();
				if (copy.transform!=null) {
					copy.transform = (AffineTransform) copy.transform.clone();
				}
				if (copy.inverse!=null) {
					copy.inverse = (AffineTransform) copy.inverse.clone();
				}
				return copy;
			}
			catch (CloneNotSupportedException e) {
				throw new CantHappenException(e);
			}
		}
	
		@Override
		public String toString() {
			return "TransformManager[op="+opCode+","+transform.toString()+"]";
		}
	
		/**
		 * Buffers the {@link LayoutNode#TRANSFORM_OPS} lookup. 
		 * Called from the constructor.  
		 */
		protected void updateOpCode() {
			int flags = computeFlags();
			int pflags = parentFlags();
			// The op code is looked up only once, here in the constructor, from the parent's flags
			// (row) and this node's flags (column). Later changes to horizontal, fillForward or
			// mirrored are not seen until a new manager is built. Row 0 is the identity row: with
			// parent flags 0 the op equals the node's own flags.
			opCode = TRANSFORM_OPS[pflags][flags];
		}
	
		protected int computeFlags() {
			// Bit 1 is set for vertical filling, bit 2 for reverse filling and bit 4 for mirrored.
			// For example, horizontal, forward and unmirrored gives 0; vertical and mirrored gives
			// 5.
			int flags = 0;
			// The node's own fields are read directly, while parentFlags goes through the
			// accessors, so a transparently transformed parent contributes its own parent's flags.
			if (!node.horizontal) {
				flags |= 1;
			}
			if (!node.fillForward) {
				flags |= 2;
			}
			if (node.mirrored) {
				flags |= 4;
			}
			return flags;
		}
	
		protected int parentFlags() {
			LayoutNode parentNode = node.getParent();
			if (parentNode==null) {
				// Under the default layout direction a root's own flags are also 5 (vertical and
				// mirrored), and TRANSFORM_OPS[5][5] is 0. A tree of default nodes therefore gets
				// op 0, the identity, at every level.
				return 5;	// root node uses parent flags 5
			}
			int flags = 0;
			if (!parentNode.isHorizontal()) {
				flags |= 1;
			}
			if (!parentNode.isFillForward()) {
				flags |= 2;
			}
			if (parentNode.isMirrored()) {
				flags |= 4;
			}
			return flags;
		}

		/** 
		 * Called from {@link #getTransform()} if the last width or length differ 
		 * from those of the {@link #node}. 
		 */
		protected void rebuild() {}

		/** Rebuild the {@link #inverse} that corresponds to the {@link #getTransform transform}. */
		protected void invertTransform() {
			try {
				// A zero scale in either axis makes the transform singular, and it ends here with
				// CantHappenException.
				inverse = transform.createInverse();
			}
			catch (NoninvertibleTransformException e) {
				throw new CantHappenException(e);
			}
		}
	
		public AffineTransform getTransform() {
			// The transform is rebuilt only when the node's width or length has changed since the
			// last build, because the ops' translations depend on them. The dirty flag then tells
			// getInverseTransform to invert again.
			if (lastWidth != this.node.width 
			 || lastLength != this.node.length) {
				rebuild();
				lastWidth = this.node.width;
				lastLength = this.node.length;
				dirty = true;
			}
			return transform;
		}
	
		public AffineTransform getInverseTransform() {
			// This is called first so that a size change rebuilds the forward transform and marks
			// the inverse dirty before the inverse is returned.
			getTransform();
			if (dirty) {
				invertTransform();
				dirty = false;
			}
			return inverse;
		}
	
		@Override
		public Object clone() {
			return copyState();
		}
	
	}

}
