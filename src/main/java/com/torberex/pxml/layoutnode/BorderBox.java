package com.torberex.pxml.layoutnode;

import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.SerializableBasicStroke;
import com.torberex.pxml.util.SerializableStroke;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Enumeration;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * A PropagatingBox that draws a border around its children.
 */
public class BorderBox extends PropagatingBox {

  public final static String COPYRIGHT2 = "(c) Copyright Example Vendor";

  /**
   * Constant indicating the top margin, border or padding index.
   */
  public static final int SIDE_TOP = 0;

  /**
   * Constant indicating the right margin, border or padding index.
   */
  public static final int SIDE_RIGHT = 1;

  /**
   * Constant indicating the bottom margin, border or padding index.
   */
  public static final int SIDE_BOTTOM = 2;

  /**
   * Constant indicating the left margin, border or padding index.
   */
  public static final int SIDE_LEFT = 3;

  /**
   * Constant indicating no border.
   */
  public static final int STYLE_NONE = 0;

  /**
   * Constant indicating a solid border.
   */
  public static final int STYLE_SOLID = 1;

  /**
   * Constant indicating a dotted border.
   */
  public static final int STYLE_DOTTED = 2;

  /**
   * Constant indicating a dashed border.
   */
  public static final int STYLE_DASHED = 3;

  /**
   * Constant indicating a groove border.
   */
  public static final int STYLE_GROOVE = 4;

  /**
   * Constant indicating a ridge border.
   */
  public static final int STYLE_RIDGE = 5;

  /**
   * Constant indicating an inset border.
   */
  public static final int STYLE_INSET = 6;

  /**
   * Constant indicating an outset border.
   */
  public static final int STYLE_OUTSET = 7;

  /**
   * Constant indicating a double border.
   */
  public static final int STYLE_DOUBLE = 8;

  /**
   * This width applies when no borderWidth is given. With the default style of none it affects
   * neither insets nor drawing.
   */
  static final int DEFAULT_BORDER_WIDTH = 2;

  /**
   * Array of side names.
   */
  public static final String[] SIDE_NAMES = { "Top", "Right", "Bottom", "Left" };

  /**
   * Array of margins.
   * 
   * The indices into these arrays are defined by the constants SIDE_TOP,
   * SIDE_RIGHT, SIDE_BOTTOM and SIDE_LEFT.
   */
  double[] margins = new double[4];

  /**
   * Array of border widths.
   * 
   * The indices into these arrays are defined by the constants SIDE_TOP,
   * SIDE_RIGHT, SIDE_BOTTOM and SIDE_LEFT.
   */
  double[] borderWidths = new double[4];

  /**
   * Array of border padding.
   * 
   * The indices into these arrays are defined by the constants SIDE_TOP,
   * SIDE_RIGHT, SIDE_BOTTOM and SIDE_LEFT.
   */
  double[] paddings = new double[4];

  /**
   * Array of border colors.
   * 
   * The indices into these arrays are defined by the constants SIDE_TOP,
   * SIDE_RIGHT, SIDE_BOTTOM and SIDE_LEFT.
   */
  Color[] borderColors = new Color[4];

  /**
   * Array of border styles.
   * 
   * The indices into these arrays are defined by the constants SIDE_TOP,
   * SIDE_RIGHT, SIDE_BOTTOM and SIDE_LEFT.
   */
  int[] borderStyles = new int[4];

  boolean roundedCorners = false;

  /**
   * List of (typically four) BorderSegment objects. Each BorderSegment is
   * responsible for drawing that border.
   */
  Vector segments = new Vector();

  /**
   * This flag keeps track of whether the children have already been offset by
   * the left inset. See the overridden positionChildren.
   */
  boolean offsetApplied = false;

  boolean hasAlignment = false;

  /**
   * Position of the content relative to the whole box, see computeScale.
   */
  double relativeX = 0;
  double relativeY = 0;

  /**
   * Creates a new border box.
   * 
   * @param tc
   *          the node type
   */
  public BorderBox(int tc) {
    super(tc);
  }

  @Override
  public void init(Attributes attr) {
    // The inherit lookups walk getParentNode. A node not yet attached to an ancestor BorderBox
    // gets the defaults instead: 0 margins and paddings, width 2, this node's color and style
    // none.
    super.init(attr);
    readMargins(attr);
    readBorderWidths(attr);
    // readBorderColors falls back to the field color, so color must already hold this node's color
    // when this runs.
    readBorderColors(attr);
    readBorderStyles(attr);
    readRoundedCorners(attr);
    readPaddings(attr);
    // This is computed after the styles are read because getTopInset uses the effective width,
    // which is 0 for a side whose style is none. The value is fixed at this point.
    stackOffset = getTopInset();
  }

  @Override
  public void readAlignment(Attributes attr) {
    super.readAlignment(attr);
    // hasAlignment is true only when the attribute is present, so a value the superclass may set
    // by default does not stop inheritance from the first child.
    hasAlignment = AttributeHelper.getStringAttribute(attr, "alignment", null) != null;
  }

  /**
   * Read the width attribute from the element.
   * 
   * A border box uses the default value of "min" unless it has a width
   * attribute.
   * 
   * @param attr
   *          the attribute list
   */
  @Override
  public void readWidth(Attributes attr) {
    // Without a width attribute the spec is "min".
    String value = AttributeHelper.getStringAttribute(attr, "width", null);
    if (value == null)
      setWidthExpression("min");
    else
      setWidthExpression(value);
  }

  /**
   * Read the length attribute from the element.
   * 
   * A border box uses the default value of "min" unless it has a length
   * attribute.
   * 
   * @param attr
   *          the attribute list
   */
  @Override
  public void readLength(Attributes attr) {
    // Without a length attribute the spec is "min".
    String value = AttributeHelper.getStringAttribute(attr, "length", null);
    if (value == null)
      setLengthExpression("min");
    else
      setLengthExpression(value);
  }

  /**
   * Find the closest parent which is also of class BorderBox.
   */
  BorderBox findParentBorderBox() {
    LayoutNode n;
    for (n = getParent(); n != null; n = n.getParent()) {
      if (n instanceof BorderBox)
        break;
    }
    // n is null when no ancestor is a BorderBox, and the cast then returns null.
    return (BorderBox) n;
  }

  /**
   * Get the margin on a specified side.
   * 
   * @param side
   *          the side of the box
   */
  protected double getMargin(int side) {
    return margins[side];
  }

  /**
   * Copy in the margins from the nearest parent BorderBox, or set default when
   * there is no parent BorderBox.
   * 
   * @param firstSide
   *          the first side to copy
   * @param lastSide
   *          the side after the last one to copy
   */
  void inheritMargins(int firstSide, int lastSide) {
    // lastSide is exclusive: (0, 4) copies all sides, and (s, s + 1) copies only side s.
    BorderBox parent = findParentBorderBox();
    for (int side = firstSide; side < lastSide; ++side)
      margins[side] = (parent == null ? 0 : parent.getMargin(side));
  }

  /**
   * Read the margin properties.
   * 
   * The marginWidth attribute sets the margin on all sides. If is is missing
   * then the margin defaults to 0. If it is given the value "inherit" then it
   * is inherited from the nearest parent BorderBox (if any)
   * 
   * The side specific attributes (e.g. marginBottomWidth) override marginWidth
   * for its specified side. They also take the value "inherit" which inherits
   * from the nearest parent BorderBox (if any), and by default these attributes
   * take their value form the marginWidth attribute (if any).
   * 
   * It is allowed to mix "inherit" and numeric values, e.g.:
   * 
   * <pre>
   *          marginWdith=&quot;15&quot; marginLeftWidth=&quot;0&quot; marginBottomWidth=&quot;50%dw&quot; marginRighWidth=&quot;inherit&quot;
   *        
   * </pre>
   * 
   * @param attr
   *          the attribute list
   */
  public void readMargins(Attributes attr) {

    // Get the margin widths from the marginWidth attribute and use them as
    // defaults
    String value;
    if ((value = AttributeHelper.getStringAttribute(attr, "marginWidth", null)) != null) {
      if (value.equals("inherit"))
        inheritMargins(0, 4);
      else {
        // The single value is parsed once for each axis, so the same string can give different
        // top/bottom and left/right sizes.
        margins[SIDE_TOP] = margins[SIDE_BOTTOM] = evalLength("marginWidth", value);
        margins[SIDE_LEFT] = margins[SIDE_RIGHT] = evalWidth("marginWidth", value);
      }
    } else
      margins[0] = margins[1] = margins[2] = margins[3] = 0;
    // Now override with the side-specific attributes
    for (int side = 0; side < 4; ++side) {
      String name = "margin" + SIDE_NAMES[side] + "Width";
      // A side-specific attribute replaces only its own side. A side-specific "inherit" copies
      // that one side from the ancestor, even when marginWidth gave a number.
      if ((value = AttributeHelper.getStringAttribute(attr, name, null)) != null) {
        if (value.equals("inherit"))
          inheritMargins(side, side + 1);
        else
          // Note that side % 2 is even for top and bottom (0 and 2), and
          // odd for right and left (1 and 3)
          margins[side] = (side % 2 == 0 ? evalLength(name, value) : evalWidth(name, value));
      }
    }
  }

  /**
   * BorderBoxes are horizontally flexible if their first child is, or, when the
   * first child is rotated, if it is vertically flexible.
   */
  @Override
  public boolean isHorizontallyFlexible() {
    // A rotated first child has its axes swapped, so its vertical flexibility counts as this box's
    // horizontal flexibility. Without children the superclass decides.
    return (firstChild != null ? (((LayoutNode) firstChild).isRotated() ? ((LayoutNode) firstChild).isVerticallyFlexible() : ((LayoutNode) firstChild).isHorizontallyFlexible())
        : super.isHorizontallyFlexible());
  }

  /**
   * BorderBoxes are vertically flexible if their first child is, or, when the
   * first child is rotated, if it is horizontally flexible.
   */
  @Override
  public boolean isVerticallyFlexible() {
    // Same axis swap as above, for vertical flexibility.
    return (firstChild != null ? (((LayoutNode) firstChild).isRotated() ? ((LayoutNode) firstChild).isHorizontallyFlexible() : ((LayoutNode) firstChild).isVerticallyFlexible())
        : super.isVerticallyFlexible());
  }

  /**
   * Return true if the specified child has no previous sibling.
   */
  protected boolean isUnbordered(LayoutNode child) {
    // only the first child is considered unbordered
    return (child.previousSibling == null);
  }

  /**
   * Utility method for reading the border widths
   * 
   * @param side
   *          the border side
   */
  public double getBorderWidth(int side) {
    return borderWidths[side];
  }

  /**
   * Copy in the border widths from the nearest parent BorderBox, or set default
   * when there is no parent BorderBox.
   * 
   * @param firstSide
   *          the first side to copy
   * @param lastSide
   *          the side after the last one to copy
   */
  void inheritBorderWidths(int firstSide, int lastSide) {
    BorderBox parent = findParentBorderBox();
    for (int side = firstSide; side < lastSide; ++side)
      borderWidths[side] = (parent == null ? DEFAULT_BORDER_WIDTH : parent.getBorderWidth(side));
  }

  /**
   * Read the border widths.
   * 
   * The borderWidth attribute sets the border width on all sides. If is is
   * missing then the border width defaults to 2. If it is given the value
   * "inherit" then it is inherited from the nearest parent BorderBox (if any)
   * 
   * The side specific attributes (e.g. borderBottomWidth) override borderWidth
   * for its specified side. They also take the value "inherit" which inherits
   * from the nearest parent BorderBox (if any), and by default these attributes
   * take their value form the borderWidth attribute (if any).
   * 
   * It is allowed to mix "inherit" and numeric values, e.g.:
   * 
   * <pre>
   *          borderWdith=&quot;15&quot; borderLeftWidth=&quot;0&quot; borderBottomWidth=&quot;50%dw&quot; borderRighWidth=&quot;inherit&quot;
   *        
   * </pre>
   * 
   * @param attr
   *          the attribute list
   */
  public void readBorderWidths(Attributes attr) {

    // Get the border widths from the borderWidth attribute and use them as
    // defaults
    String value;
    if ((value = AttributeHelper.getStringAttribute(attr, "borderWidth", null)) != null) {
      if (value.equals("inherit"))
        inheritBorderWidths(0, 4);
      else {
        borderWidths[SIDE_TOP] = borderWidths[SIDE_BOTTOM] = evalLength("borderWidth", value);
        borderWidths[SIDE_LEFT] = borderWidths[SIDE_RIGHT] = evalWidth("borderWidth", value);
      }
    } else
      borderWidths[0] = borderWidths[1] = borderWidths[2] = borderWidths[3] = DEFAULT_BORDER_WIDTH;
    // Now override with the side-specific attributes
    for (int side = 0; side < 4; ++side) {
      String name = "border" + SIDE_NAMES[side] + "Width";
      if ((value = AttributeHelper.getStringAttribute(attr, name, null)) != null) {
        if (value.equals("inherit"))
          inheritBorderWidths(side, side + 1);
        else
          // Note that side % 2 is even for top and bottom (0 and 2), and
          // odd for right and left (1 and 3)
          borderWidths[side] = (side % 2 == 0 ? evalLength(name, value) : evalWidth(name, value));
      }
    }
  }

  /**
   * Utility method for reading the border color
   * 
   * @param side
   *          the border side
   */
  public Color getBorderColor(int side) {
    return borderColors[side];
  }

  /**
   * Copy in the border colors from the nearest parent BorderBox, or set default
   * when there is no parent BorderBox.
   * 
   * @param firstSide
   *          the first side to copy
   * @param lastSide
   *          the side after the last one to copy
   */
  void inheritBorderColors(int firstSide, int lastSide) {
    BorderBox parent = findParentBorderBox();
    for (int side = firstSide; side < lastSide; ++side)
      borderColors[side] = (parent == null ? color : parent.getBorderColor(side));
  }

  /**
   * Read the border colors.
   * 
   * The borderColor attribute sets the border color on all sides. If is is
   * missing then the border color defaults to the color of this node. If it is
   * given the value "inherit" then it is inherited from the nearest parent
   * BorderBox (if any)
   * 
   * The side specific attributes (e.g. borderBottomColor) override borderColor
   * for its specified side. They also take the value "inherit" which inherits
   * from the nearest parent BorderBox (if any), and by default these attributes
   * take their value form the borderColor attribute (if any).
   * 
   * It is allowed to mix "inherit" and numeric values, e.g.:
   * 
   * <pre>
   *          borderColor=&quot;red&quot; borderLeftColor=&quot;inherit&quot; borderBottomColor=&quot;agBlue&quot; borderRighColor=&quot;blue&quot;
   *        
   * </pre>
   * 
   * @param attr
   *          the attribute list
   */
  public void readBorderColors(Attributes attr) {

    // Get the border colors from the borderColor attribute and use them as
    // defaults
    String value;
    if ((value = AttributeHelper.getStringAttribute(attr, "borderColor", null)) != null) {
      if (value.equals("inherit"))
        inheritBorderColors(0, 4);
      else
        borderColors[SIDE_TOP] = borderColors[SIDE_BOTTOM] = borderColors[SIDE_LEFT] = borderColors[SIDE_RIGHT] = readColorAttribute(attr, "borderColor", color);
    } else
      borderColors[SIDE_TOP] = borderColors[SIDE_BOTTOM] = borderColors[SIDE_LEFT] = borderColors[SIDE_RIGHT] = color;
    // Now override with the side-specific attributes
    for (int side = 0; side < 4; ++side) {
      String name = "border" + SIDE_NAMES[side] + "Color";
      if ((value = AttributeHelper.getStringAttribute(attr, name, null)) != null) {
        if (value.equals("inherit"))
          inheritBorderColors(side, side + 1);
        else
          borderColors[side] = readColorAttribute(attr, name, borderColors[side]);
      }
    }
  }

  /**
   * Get the border style for the specified side
   * 
   * @param side
   *          the side of the box
   */
  public int getBorderStyle(int side) {
    return borderStyles[side];
  }

  protected void readRoundedCorners(Attributes attr) {
    roundedCorners = AttributeHelper.getBooleanAttribute(attr, "roundedCorners", false);
  }

  int getStrokeCap() {
    // Rounded corners use round caps and joins. Otherwise ends are butt and corners mitered, so
    // merged sides meet in a square corner.
    return roundedCorners ? BasicStroke.CAP_ROUND : BasicStroke.CAP_BUTT;
  }

  int getStrokeJoin() {
    return roundedCorners ? BasicStroke.JOIN_ROUND : BasicStroke.JOIN_MITER;
  }

  /**
   * Copy in the border styles from the nearest parent BorderBox, or set default
   * when there is no parent BorderBox.
   * 
   * @param firstSide
   *          the first side to copy
   * @param lastSide
   *          the side after the last one to copy
   */
  void inheritBorderStyles(int firstSide, int lastSide) {
    BorderBox parent = findParentBorderBox();
    for (int side = firstSide; side < lastSide; ++side)
      borderStyles[side] = (parent == null ? STYLE_NONE : parent.getBorderStyle(side));
  }

  /**
   * Read the border styles.
   * 
   * The borderStyle attribute sets the border style on all sides. If is is
   * missing then the border style defaults to "none". If it is given the value
   * "inherit" then it is inherited from the nearest parent BorderBox (if any)
   * 
   * The side specific attributes (e.g. borderBottomStyle) override borderStyle
   * for its specified side. They also take the value "inherit" which inherits
   * from the nearest parent BorderBox (if any), and by default these attributes
   * take their value form the borderStyle attribute (if any).
   * 
   * Note that there is no need to handle the style="none" case specially - if
   * the style is "none" then the width (which defaults to 2) is ignored.
   * 
   * @param attr
   *          the attribute list
   */
  public void readBorderStyles(Attributes attr) {

    // Get the border styles from the borderStyle attribute and use them as
    // defaults
    String value;
    // The last argument to getIntOption is the fallback: none for borderStyle, and for a side the
    // value borderStyle already set.
    if ((value = AttributeHelper.getStringAttribute(attr, "borderStyle", null)) != null) {
      if (value.equals("inherit"))
        inheritBorderStyles(0, 4);
      else
        borderStyles[SIDE_TOP] = borderStyles[SIDE_BOTTOM] = borderStyles[SIDE_LEFT] = borderStyles[SIDE_RIGHT] = AttributeHelper.getIntOption(attr,
            "borderStyle", new String[] { "none", "solid", "dotted", "dashed", "groove", "ridge", "inset", "outset", "double" }, new int[] {
                STYLE_NONE, STYLE_SOLID, STYLE_DOTTED, STYLE_DASHED, STYLE_GROOVE, STYLE_RIDGE, STYLE_INSET, STYLE_OUTSET, STYLE_DOUBLE }, STYLE_NONE);
    } else
      borderStyles[SIDE_TOP] = borderStyles[SIDE_BOTTOM] = borderStyles[SIDE_LEFT] = borderStyles[SIDE_RIGHT] = STYLE_NONE;
    // Now override with the side-specific attributes
    for (int side = 0; side < 4; ++side) {
      String name = "border" + SIDE_NAMES[side] + "Style";
      if ((value = AttributeHelper.getStringAttribute(attr, name, null)) != null) {
        if (value.equals("inherit"))
          inheritBorderStyles(side, side + 1);
        else
          borderStyles[side] = AttributeHelper.getIntOption(attr, name, new String[] { "none", "solid", "dotted", "dashed", "groove", "ridge", "inset",
              "outset", "double" }, new int[] { STYLE_NONE, STYLE_SOLID, STYLE_DOTTED, STYLE_DASHED, STYLE_GROOVE, STYLE_RIDGE, STYLE_INSET, STYLE_OUTSET,
              STYLE_DOUBLE }, borderStyles[side]);
      }
    }
  }

  /**
   * Utility method for reading the paddings
   * 
   * @param side
   *          the padding side
   */
  protected double getPadding(int side) {
    return paddings[side];
  }

  /**
   * Copy in the paddings from the nearest parent BorderBox, or set default when
   * there is no parent BorderBox.
   * 
   * @param firstSide
   *          the first side to copy
   * @param lastSide
   *          the side after the last one to copy
   */
  void inheritPaddings(int firstSide, int lastSide) {
    BorderBox parent = findParentBorderBox();
    for (int side = firstSide; side < lastSide; ++side)
      paddings[side] = (parent == null ? 0 : parent.getPadding(side));
  }

  /**
   * Read the padding properties.
   * 
   * The paddingWidth attribute sets the padding on all sides. If is is missing
   * then the padding defaults to 0. If it is given the value "inherit" then it
   * is inherited from the nearest parent BorderBox (if any)
   * 
   * The side specific attributes (e.g. paddingBottomWidth) override paddingWidth
   * for its specified side. They also take the value "inherit" which inherits
   * from the nearest parent BorderBox (if any), and by default these attributes
   * take their value form the paddingWidth attribute (if any).
   * 
   * It is allowed to mix "inherit" and numeric values, e.g.:
   * 
   * <pre>
   *          paddingWdith=&quot;15&quot; paddingLeftWidth=&quot;0&quot; paddingBottomWidth=&quot;50%dw&quot; paddingRightWidth=&quot;inherit&quot;
   *        
   * </pre>
   * 
   * @param attr
   *          the attribute list
   */
  public void readPaddings(Attributes attr) {

    // Get the padding widths from the paddingWidth attribute and use them as
    // defaults
    String value;
    if ((value = AttributeHelper.getStringAttribute(attr, "paddingWidth", null)) != null) {
      if (value.equals("inherit"))
        inheritPaddings(0, 4);
      else {
        paddings[SIDE_TOP] = paddings[SIDE_BOTTOM] = evalLength("paddingWidth", value);
        paddings[SIDE_LEFT] = paddings[SIDE_RIGHT] = evalWidth("paddingWidth", value);
      }
    } else
      paddings[0] = paddings[1] = paddings[2] = paddings[3] = 0;
    // Now override with the side-specific attributes
    for (int side = 0; side < 4; ++side) {
      String name = "padding" + SIDE_NAMES[side] + "Width";
      if ((value = AttributeHelper.getStringAttribute(attr, name, null)) != null) {
        if (value.equals("inherit"))
          inheritPaddings(side, side + 1);
        else
          // Note that side % 2 is even for top and bottom (0 and 2), and
          // odd for right and left (1 and 3)
          paddings[side] = (side % 2 == 0 ? evalLength(name, value) : evalWidth(name, value));
      }
    }
  }

  /**
   * Get the effective border width for the specified side.
   * 
   * A side whose style is "none" has an effective width of 0, whatever its
   * border width.
   * 
   * @param side
   *          the side of the box
   */
  protected double getEffectiveBorderWidth(int side) {
    // Because a side styled none counts as width 0, the insets and drawing ignore its width,
    // including the default of 2.
    return (borderStyles[side] == STYLE_NONE ? 0 : borderWidths[side]);
  }

  /**
   * Get the total horizontal space taken up by the margins, borders and paddings.
   */
  protected double getHorizontalInset() {
    // The left inset plus the right margin, border and padding. For example, margin 5, a solid
    // border of 2 and padding 3 on both sides give 10 + 10 = 20.
    return getLeftInset() + margins[SIDE_RIGHT] + getEffectiveBorderWidth(SIDE_RIGHT) + paddings[SIDE_RIGHT];
  }

  /**
   * Get the total space above the top left corner of the first child level box
   * taken up by the margins, borders and paddings.
   */
  protected double getTopInset() {
    return margins[SIDE_TOP] + getEffectiveBorderWidth(SIDE_TOP) + paddings[SIDE_TOP];
  }

  /**
   * Get the total vertical space taken up by the margins, borders and paddings.
   */
  protected double getVerticalInset() {
    return getTopInset() + getBottomInset();
  }

  /**
   * Get the total space to the left of the top left corner of the first child
   * level box taken up by the margins, borders and paddings.
   */
  protected double getLeftInset() {
    return margins[SIDE_LEFT] + getEffectiveBorderWidth(SIDE_LEFT) + paddings[SIDE_LEFT];
  }

  /**
   * Get the total space below the bottom left corner of the first child level
   * box taken up by the margins, borders and paddings.
   */
  protected double getBottomInset() {
    return margins[SIDE_BOTTOM] + getEffectiveBorderWidth(SIDE_BOTTOM) + paddings[SIDE_BOTTOM];
  }

  /**
   * Get the allowed length for this node to place it's children into without
   * overlapping its border or one of its margins or paddings.
   * 
   * @param child
   *          the child to place
   */
  @Override
  protected double getOwnLength(LayoutNode child) {
    // Return the remaining length. We must subtract
    // the full inset (margins+border+padding) for
    // the bottom of the border box. i.e. we leave
    // ourselves space for having border, margin and
    // padding at the bottom.
    return length - getVerticalInset();
  }

  /**
   * Compute the horizontal distance from the specified node to the beginning of
   * its content, taking this box's insets into account.
   */
  @Override
  public double getSiblingWidth(LayoutNode child) {
    Point2D.Double p = new Point2D.Double();
    p.x = 0;
    p.y = getParent().getLength();
    toLocalDelta(p);
    // Move to our left top corner (accounting for
    // padding, margin and border)
    p.x -= getHorizontalInset();
    p.y -= getVerticalInset();
    // Map up to the child
    child.toLocalDelta(p);

    return Math.abs(p.x);
  }

  @Override
  public double getSiblingHeight(LayoutNode child) {
    Point2D.Double p = new Point2D.Double();
    p.x = 0;
    p.y = getParent().getLength();
    toLocalDelta(p);
    // Move to our left top corner (accounting for
    // padding, margin and border)
    p.x -= getHorizontalInset();
    p.y -= getVerticalInset();
    // Map up to the child
    child.toLocalDelta(p);

    return Math.abs(p.y);
  }

  /**
   * Returns the contentWidth that this node will give to its contents.
   */
  @Override
  public double getInnerWidth() {
    return width - getHorizontalInset();
  }

  /**
   * Unless the border box has an alignment attribute, its alignment is
   * inherited from its first child.
   */
  @Override
  public void inheritAlignment() {
    super.inheritAlignment();
    // Without an alignment attribute, a first child must exist here, because its alignment is read
    // directly.
    if (!hasAlignment)
      alignment = ((LayoutNode) firstChild).alignment;
  }

  /**
   * Position the children by moving them right the width of the left margin,
   * border and padding.
   */
  @Override
  protected void applyPositionExpressions() {
    super.applyPositionExpressions();

    // Move children right by the border size, but only the first time we come
    // through this method.
    if (!offsetApplied) {
      for (LayoutNode child = (LayoutNode) firstChild; child != null; child = (LayoutNode) child.nextSibling)
        child.setX(child.getX() + getLeftInset());
      offsetApplied = true;
    }

    // On first come through, build the list of BorderSegment objects.
    // These keep a list of rectangles or polygons to be filled with
    // the appropriate color to draw the border.
    if (segments.size() == 0)
      buildSegments();
  }

  /**
   * Convert the relative position of the content of this container to one
   * relative to the whole box, taking into account the border, margin and
   * padding insets.
   */
  protected void computeScale() {

    // Inverse transform of the content size
    double ownWidth = width - getHorizontalInset();
    double ownLength = length - getVerticalInset();
    Point2D.Double p1 = new Point2D.Double(ownWidth, ownLength);
    toLocalDelta(p1);

    // Inverse transform of the full size
    Point2D.Double p2 = new Point2D.Double(width, length);
    toLocalDelta(p2);

    // Inverse transform of the left and top insets
    Point2D.Double p3 = new Point2D.Double(getLeftInset(), getTopInset());
    toLocalDelta(p3);

    // The result is divided through by the full width and length.
    relativeX = (p2.x != 0 ? (p3.x + relativeX * p1.x) / p2.x : 0);
    // When inverseTransform leaves points unchanged: width 100 with insets of 10 on each side
    // gives a content width of 80. relativeX 0.5 maps to (10 + 40) / 100 = 0.5, and 0 maps to 0.1.
    // A zero full size yields 0 instead of dividing by zero.
    relativeY = (p2.y != 0 ? (p3.y + relativeY * p1.y) / p2.y : 0);
  }

  /**
   * Build the list of border segments. For now we do the stupid thing, and build
   * all four, then try to merge them into fewer, if possible.
   */
  protected void buildSegments() {

    // build the border segments for each in turn
    for (int side = 0; side < 4; ++side) {

      BorderSegment segment;

      // Any side with zero or negative width, including every side whose style is none, becomes a
      // NoBorder before a stroke is built. So no stroke is ever constructed with such a width.
      if (getEffectiveBorderWidth(side) <= 0)
        segment = new NoBorder(side);
      else
        switch (borderStyles[side]) {
          case STYLE_NONE:
            segment = new NoBorder(side);
            break;
          case STYLE_SOLID:
            segment = new StrokedBorder(side,
                new SerializableBasicStroke((float) getEffectiveBorderWidth(side), getStrokeCap(), getStrokeJoin()));
            break;
          case STYLE_DOTTED:
            segment = new StrokedBorder(
                side,
                new SerializableBasicStroke((float) getEffectiveBorderWidth(side), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, new float[] {
                    0.00001f, (float) (getEffectiveBorderWidth(side) * 2.0) }, 0));
            break;
          case STYLE_DASHED: {
            double dashFactor = 5.0;
            double dotFactor = 4.0;
            double dashWidth = (getEffectiveBorderWidth(side) * dashFactor);
            double deltaSpacing = (dashWidth / dotFactor);
            double halfWidth = getEffectiveBorderWidth(side);
            double beginSpacing = (dashWidth - halfWidth);
            double spacing = deltaSpacing + halfWidth;
            // Worked numbers for width 2: dashWidth 10, deltaSpacing 2.5, beginSpacing 8, spacing
            // 4.5, so the dash array is {8, 4.5} and the pattern repeats every 12.5. With butt
            // caps 8 is drawn and 4.5 left empty. Round caps add 1 at each end, giving 10 drawn
            // and 2.5 empty. The miter limit passed is the border width.
            segment = new StrokedBorder(side, new SerializableBasicStroke((float) getEffectiveBorderWidth(side), getStrokeCap(), getStrokeJoin(), (float) getEffectiveBorderWidth(side), new float[] { (float) beginSpacing, (float) spacing }, 0));
            break;
          }
          case STYLE_GROOVE:
            segment = new GrooveBorder(side);
            break;
          case STYLE_RIDGE:
            segment = new RidgeBorder(side);
            break;
          case STYLE_INSET:
            segment = new InsetBorder(side);
            break;
          case STYLE_OUTSET:
            segment = new OutsetBorder(side);
            break;
          case STYLE_DOUBLE:
            // The outer stroke is the full width and the inner one 0.6 of it. For width 5 that is
            // 5 and 3, leaving a band of 1 on each side of the center line with a gap of 3 between
            // the bands.
            segment = new StrokedBorder(side, new RingStroke((float) getEffectiveBorderWidth(side), (float) (getEffectiveBorderWidth(side) * 0.6), getStrokeCap(), getStrokeJoin()));
            break;
          default:
            // Every value the readers store comes from the nine style constants, whether read from
            // an attribute or inherited.
            throw new CantHappenException("Huh?");
        }

      // Let it build a list of ColoredPath objects
      segment.buildPaths();

      // Now try to merge it
      if (segments.isEmpty()) {
        // Save this as the first segment
        segments.add(segment);
      } else {
        BorderSegment last = (BorderSegment) segments.lastElement();
        // Sides are only ever compared with the preceding one, in the order top, right, bottom,
        // left. The left side is never tried against the top segment.
        if (!last.tryMerge(segment)) {
          // can't merge, so mark the end of the last entry
          last.finish();
          // and save this as a new segment
          segments.add(segment);
        }
      }
    }
    // Hack to avoid having to have a special case for the last
    // segment
    ((BorderSegment) segments.lastElement()).finish();
  }

  /**
   * Adjust the coordinates by the horizontal and bottom insets.
   */
  @Override
  public void computeContentSize(Point2D.Double p) {
    super.computeContentSize(p);
    // The shift is applied after the superclass's own adjustment: the whole horizontal inset, plus
    // the bottom inset only.
    p.setLocation(p.getX() + getHorizontalInset(), p.getY() + getBottomInset());
  }

  @Override
  protected void initClone(PropagatingBox clone) {
    super.initClone(clone);
    stackOffset = getTopInset();
    segments = new Vector();
  }

  public BorderBox cloneWithSegments() {
    BorderBox clone = null;
    try {
      clone = (BorderBox) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new CantHappenException(e);
    }
    // The clone needs its own vector of segments bound to the clone. Otherwise both boxes would
    // paint from the same list, which reads the original's values.
    clone.segments = new Vector();
    for (Enumeration i = segments.elements(); i.hasMoreElements();)
      clone.segments.add(((BorderSegment) i.nextElement()).copy(clone));
    return clone;
  }

  /**
   * Paint the border of a border box by painting all its segments.
   */
  @Override
  public void paintContent(Graphics2D g2d) {
    // segments stays empty until positionChildren has built them, so nothing is painted before
    // layout. Only the border is painted here.
    for (Enumeration i = segments.elements(); i.hasMoreElements();)
      ((BorderSegment) i.nextElement()).paint(g2d);
  }

  @Override
  public Object clone() {
    // Cloning always carries the built segments over, so a clone can paint without being
    // positioned again.
    return cloneWithSegments();
  }

  /**
   * A class that implements a type of stroke that is characterized by having two
   * strokes: one that sets the border path and one that unsets it again
   */
  static class RingStroke extends SerializableStroke {

    public final static String COPYRIGHT = "(c) Copyright Example Vendor";

    /**
     * A stroke applied to the outer border
     */
    SerializableBasicStroke outerStroke;

    /**
     * A stroke applied to the inner border to unset the outer border path
     */
    SerializableBasicStroke innerStroke;

    /**
     * Constructor
     */
    public RingStroke(float outer, float inner, int cap, int join) {
      outerStroke = new SerializableBasicStroke(outer, cap, join);
      innerStroke = new SerializableBasicStroke(inner, cap, join);
    }

    @Override
    public Shape createStrokedShape(Shape shape) {
      // Removing the inner stroke's area from the outer stroke's area leaves two parallel bands.
      // Each band is (outer - inner) / 2 wide.
      Area area = new Area(outerStroke.createStrokedShape(shape));
      area.subtract(new Area(innerStroke.createStrokedShape(shape)));
      return area;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof RingStroke) {
        RingStroke stroke = (RingStroke) obj;
        return outerStroke.equals(stroke.outerStroke) && innerStroke.equals(stroke.innerStroke);
      } else
        return false;
    }
  }

  /**
   * An abstract border segment that is painted as a list of filled polygons,
   * the base class for the groove, ridge, inset and outset borders.
   */
  abstract class BevelBorder extends BorderSegment {

    /**
     * List of ColoredPath objects.
     */
    Vector fills = new Vector();

    /**
     * Creates a new bevel border segment.
     * 
     * @param side
     *          the side of the box to which it applies.
     */
    BevelBorder(int side) {
      super(side);
    }

    /**
     * Creates a new bevel border segment.
     */
    BevelBorder(int firstSide, int lastSide) {
      super(firstSide, lastSide);
    }

    /**
     * Build the colored paths for the last side to which it applies.
     */
    public void buildPaths() {
      // When buildPaths runs, startSide equals endSide, so this builds the single side the segment
      // was created for. A segment merged in later brings its already built fills; nothing is
      // rebuilt.
      buildSide(endSide);
    }

    /**
     * Build the polygons for one side of this border. This method must be
     * overridden in the subclass.
     * 
     * @param side
     */
    abstract void buildSide(int side);

    /**
     * Paint the segment by painting all the colored paths.
     */
    public void paint(Graphics2D g2d) {
      for (Enumeration i = fills.elements(); i.hasMoreElements();)
        ((ColoredPath) i.nextElement()).paint(g2d);
    }

    /**
     * Try to merge another segment with this one - the two will only be merged
     * if they have the same color and side width.
     */
    public boolean tryMerge(BorderSegment segment) {
      if (segment instanceof BevelBorder) {
        BevelBorder bevel = (BevelBorder) segment;
        // getColor and getSideWidth read endSide, so after a merge the next candidate is compared
        // against the most recently merged side. Only fills with equal color and width are pooled
        // into one segment.
        if (bevel.getColor().equals(getColor()) && bevel.getSideWidth() == getSideWidth()) {
          fills.addAll(bevel.getFills());
          endSide = bevel.endSide;
          return true;
        }
      }
      // Couldn't merge
      return false;
    }

    public void finish() {
    }

    public double getSideWidth() {
      // This is the width of the most recently merged side, which tryMerge compares against the
      // next candidate.
      return BorderBox.this.getEffectiveBorderWidth(endSide);
    }

    public Vector getFills() {
      return fills;
    }
  }

  /**
   * A concrete implementation of a groove border.
   */
  class GrooveBorder extends BevelBorder {

    public final static String COPYRIGHT = "(c) Copyright Example Vendor";

    /**
     * Creates a new groove border segment.
     * 
     * @param side
     *          the side of the box to which it applies.
     */
    public GrooveBorder(int side) {
      super(side);
    }

    /**
     * Creates a new groove border segment.
     * 
     * @param firstSide
     *          the first side to which it applies.
     * @param lastSide
     *          the last side to which it applies.
     */
    GrooveBorder(int firstSide, int lastSide) {
      super(firstSide, lastSide);
    }

    public BorderSegment copy(BorderBox newParent) {
      // Segments are inner classes that read margins, widths, colors and size from their enclosing
      // box. A copy must therefore be created with newParent.new, so it reads the clone's values.
      // The fills vector is shared with the original, not duplicated.
      GrooveBorder clone = newParent.new GrooveBorder(startSide, endSide);
      clone.fills = fills;
      return clone;
    }

    Color getOuterStartColor() {
      // Color.darker() of black is still black, so black borders use gray for the lighter tone to
      // keep the two tones distinct.
      return (getColor().equals(Color.black) ? Color.black : getColor().darker());
    }

    Color getInnerStartColor() {
      return (getColor().equals(Color.black) ? Color.gray : getColor());
    }

    Color getInnerEndColor() {
      return (getColor().equals(Color.black) ? Color.black : getColor().darker());
    }

    Color getOuterEndColor() {
      return (getColor().equals(Color.black) ? Color.gray : getColor());
    }

    double getRatio() {
      return 0.6;
    }

    /**
     * Build the colored paths for one side of this border. This draws an outer
     * parallelogram that goes from one outer corner to the other, plus an inner
     * box with the other two corners.
     */
    void buildSide(int side) {
      Color outerStartColor = getOuterStartColor();
      Color innerStartColor = getInnerStartColor();

      Color innerEndColor = getInnerEndColor();
      Color outerEndColor = getOuterEndColor();

      Line2D.Double outerLine = getOuterLine();
      Line2D.Double innerLine = getInnerLine();

      // The split line uses each side's own width times the ratio. Adjacent trapezoids therefore
      // meet on the diagonal from the outer corner to the split corner, even when the side widths
      // differ.
      double ratio = getRatio();

      // The outer part takes ratio times the side width and the inner part the rest. For a groove
      // of width 5 that gives 3 outside and 2 inside.
      double outerSideWidth = getEffectiveBorderWidth(side) * ratio;
      double innerSideWidth = getEffectiveBorderWidth(side) - outerSideWidth;

      // Mark the common shared side of the two shapes that
      // are painted for each side
      Line2D.Double splitLine = new Line2D.Double(
          margins[SIDE_LEFT] + getEffectiveBorderWidth(SIDE_LEFT) * ratio,
          margins[SIDE_TOP] + getEffectiveBorderWidth(SIDE_TOP) * ratio,
          width - margins[SIDE_RIGHT] - getEffectiveBorderWidth(SIDE_RIGHT) * ratio, length - margins[SIDE_BOTTOM]
              - getEffectiveBorderWidth(SIDE_BOTTOM) * ratio);

      // Top and left use the start colors, and right and bottom use the end colors. For a groove
      // this makes top and left dark outside and light inside, and the other two sides the
      // reverse.
      switch (side) {
        case SIDE_TOP:
          // The outer shape
          GeneralPath outerPath = new GeneralPath();
          // A part of zero width adds no fill. With a ratio of 1.0 the inner shape is never added,
          // and with a ratio of 0 the outer shape is never added.
          if (outerSideWidth > 0) {
            outerPath.moveTo(outerLine.getX1(), outerLine.getY1());
            outerPath.lineTo(outerLine.getX2(), outerLine.getY1());
            outerPath.lineTo(splitLine.getX2(), splitLine.getY1());
            outerPath.lineTo(splitLine.getX1(), splitLine.getY1());
            outerPath.closePath();
            fills.add(new ColoredPath(outerStartColor, outerPath));
          }
          if (innerSideWidth > 0) {
            // The inner shape
            GeneralPath innerPath = new GeneralPath();
            innerPath.moveTo(splitLine.getX1(), splitLine.getY1());
            innerPath.lineTo(splitLine.getX2(), splitLine.getY1());
            innerPath.lineTo(innerLine.getX2(), innerLine.getY1());
            innerPath.lineTo(innerLine.getX1(), innerLine.getY1());
            innerPath.closePath();
            fills.add(new ColoredPath(innerStartColor, innerPath));
          }
          break;
        case SIDE_RIGHT:
          // The outer shape
          outerPath = new GeneralPath();
          if (outerSideWidth > 0) {
            outerPath.moveTo(outerLine.getX2(), outerLine.getY1());
            outerPath.lineTo(outerLine.getX2(), outerLine.getY2());
            outerPath.lineTo(splitLine.getX2(), splitLine.getY2());
            outerPath.lineTo(splitLine.getX2(), splitLine.getY1());
            outerPath.closePath();
            fills.add(new ColoredPath(outerEndColor, outerPath));
          }
          if (innerSideWidth > 0) {
            // The inner shape
            GeneralPath innerPath = new GeneralPath();
            innerPath.moveTo(splitLine.getX2(), splitLine.getY1());
            innerPath.lineTo(splitLine.getX2(), splitLine.getY2());
            innerPath.lineTo(innerLine.getX2(), innerLine.getY2());
            innerPath.lineTo(innerLine.getX2(), innerLine.getY1());
            innerPath.closePath();
            fills.add(new ColoredPath(innerEndColor, innerPath));
          }
          break;
        case SIDE_BOTTOM:
          // The outer shape
          outerPath = new GeneralPath();
          if (outerSideWidth > 0) {
            outerPath.moveTo(outerLine.getX1(), outerLine.getY2());
            outerPath.lineTo(outerLine.getX2(), outerLine.getY2());
            outerPath.lineTo(splitLine.getX2(), splitLine.getY2());
            outerPath.lineTo(splitLine.getX1(), splitLine.getY2());
            outerPath.closePath();
            fills.add(new ColoredPath(outerEndColor, outerPath));
          }
          if (innerSideWidth > 0) {
            // The inner shape
            GeneralPath innerPath = new GeneralPath();
            innerPath.moveTo(splitLine.getX1(), splitLine.getY2());
            innerPath.lineTo(splitLine.getX2(), splitLine.getY2());
            innerPath.lineTo(innerLine.getX2(), innerLine.getY2());
            innerPath.lineTo(innerLine.getX1(), innerLine.getY2());
            innerPath.closePath();
            fills.add(new ColoredPath(innerEndColor, innerPath));
          }
          break;
        case SIDE_LEFT:
          // The outer shape
          outerPath = new GeneralPath();
          if (outerSideWidth > 0) {
            outerPath.moveTo(outerLine.getX1(), outerLine.getY1());
            outerPath.lineTo(outerLine.getX1(), outerLine.getY2());
            outerPath.lineTo(splitLine.getX1(), splitLine.getY2());
            outerPath.lineTo(splitLine.getX1(), splitLine.getY1());
            outerPath.closePath();
            fills.add(new ColoredPath(outerStartColor, outerPath));
          }
          if (innerSideWidth > 0) {
            // The inner shape
            GeneralPath innerPath = new GeneralPath();
            innerPath.moveTo(splitLine.getX1(), splitLine.getY1());
            innerPath.lineTo(splitLine.getX1(), splitLine.getY2());
            innerPath.lineTo(innerLine.getX1(), innerLine.getY2());
            innerPath.lineTo(innerLine.getX1(), innerLine.getY1());
            innerPath.closePath();
            fills.add(new ColoredPath(innerStartColor, innerPath));
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * A class representing a filled shape. The Shape is built using straight
   * segments.
   */
  static class ColoredPath {

    public final static String COPYRIGHT = "(c) Copyright Example Vendor";

    /**
     * The color with which the shape is filled.
     */
    Color color;

    /**
     * The polygonal shape.
     */
    Shape shape;

    /**
     * Creates a new colored path.
     * 
     * @param color
     *          the fill color
     * @param shape
     *          the polygonal shape
     */
    ColoredPath(Color color, Shape shape) {
      this.color = color;
      this.shape = shape;
    }

    /**
     * Paint the shape. This is a simple matter of filling the shape with the
     * color. Note that the color must be set back to whatever it was before.
     */
    void paint(Graphics2D g2d) {
      // Remember the old color
      Color oldColor = g2d.getColor();
      g2d.setColor(color);
      g2d.fill(shape);
      // Set it back
      g2d.setColor(oldColor);
    }
  }

  /**
   * Objects of this class are responsible for painting the border lines.
   * 
   * A border box builds one of these for each side. After buildPaths() has been
   * called, the BorderBox may try to merge adjacent side borders if they are
   * compatible (same color and/or stroke etc.)
   */
  abstract class BorderSegment {

    /**
     * The side to which this segment applies.
     */
    int startSide;

    /**
     * The last side to which this segment applies.
     */
    int endSide;

    /**
     * Create a new BorderSegment, valid for only one side
     * 
     * @param side
     */
    public BorderSegment(int side) {
      startSide = side;
      endSide = side;
    }

    /**
     * Create a new BorderSegment, valid for multiple sides
     */
    BorderSegment(int firstSide, int lastSide) {
      startSide = firstSide;
      endSide = lastSide;
    }

    /**
     * Create a shallow copy of the segment.
     * 
     * @param parent
     *          the parent of the copy
     */
    abstract public BorderSegment copy(BorderBox parent);

    /**
     * Build the list of paths.
     */
    public void buildPaths() {
    }

    /**
     * Paint the segment.
     */
    public abstract void paint(Graphics2D g2d);

    /**
     * Try to merge two border segments
     */
    public abstract boolean tryMerge(BorderSegment segment);

    /**
     * Mark the end of a series of segments.
     */
    public abstract void finish();

    /**
     * Return the color for the end side.
     */
    public Color getColor() {
      return borderColors[endSide];
    }

    /**
     * Determine the line in the center of the border. This is the line that is
     * used for positioning strokes.
     */
    Line2D.Double getCenterLine() {
      // Each coordinate is offset by half the side's width, so a stroke of that width exactly
      // covers the band between the outer and inner lines.
      return new Line2D.Double(
          margins[SIDE_LEFT] + getEffectiveBorderWidth(SIDE_LEFT) / 2, margins[SIDE_TOP] + getEffectiveBorderWidth(SIDE_TOP) / 2, width
              - margins[SIDE_RIGHT] - getEffectiveBorderWidth(SIDE_RIGHT) / 2, length - margins[SIDE_BOTTOM] - getEffectiveBorderWidth(SIDE_BOTTOM) / 2);
    }

    /**
     * Get the line at the outside of the border.
     */
    Line2D.Double getOuterLine() {
      return new Line2D.Double(margins[SIDE_LEFT], margins[SIDE_TOP], width - margins[SIDE_RIGHT], length - margins[SIDE_BOTTOM]);
    }

    /**
     * Get the line on the inside of the border.
     */
    Line2D.Double getInnerLine() {
      return new Line2D.Double(margins[SIDE_LEFT] + getEffectiveBorderWidth(SIDE_LEFT), margins[SIDE_TOP] + getEffectiveBorderWidth(SIDE_TOP), width
          - margins[SIDE_RIGHT] - getEffectiveBorderWidth(SIDE_RIGHT), length - margins[SIDE_BOTTOM] - getEffectiveBorderWidth(SIDE_BOTTOM));
    }
  }

  class NoBorder extends BorderSegment {

    public final static String COPYRIGHT = "(c) Copyright Example Vendor";

    public NoBorder(int side) {
      super(side);
    }

    NoBorder(int firstSide, int lastSide) {
      super(firstSide, lastSide);
    }

    public BorderSegment copy(BorderBox newParent) {
      return newParent.new NoBorder(startSide, endSide);
    }

    public void paint(Graphics2D g2d) {
      // Nothing to do.
    }

    /**
     * Try to merge another segment. A NoBorder matches any other segment that
     * qualifies as a NoBorder.
     */
    public boolean tryMerge(BorderSegment segment) {
      // A run of consecutive NoBorder sides collapses into one segment that paints nothing.
      return segment instanceof NoBorder;
    }

    public void finish() {
    }
  }

  /**
   * Objects of this class are responsible for painting a stroked segment of a
   * border.
   */
  class StrokedBorder extends BorderSegment {

    public final static String COPYRIGHT = "(c) Copyright Example Vendor";

    /**
     * The path along which the border is painted, possibly consisting of
     * multiple segments.
     */
    GeneralPath path;

    /**
     * The stroke to apply (thickness, dash stroke, join and cap style)
     */
    SerializableStroke stroke;

    /**
     * Create a new stroked border segment
     * 
     * @param stroke
     *          stroke to apply to the path.
     */
    public StrokedBorder(int side, SerializableStroke stroke) {
      super(side);
      this.stroke = stroke;
      // Set up the initial path
      path = new GeneralPath();
      Line2D.Double centerLine = getCenterLine();
      switch (side) {
        case SIDE_TOP:
          // Each side's line runs clockwise: top from left to right, right downward, bottom from
          // right to left, left upward. When merged sides are appended with connect set, the
          // result is one continuous polyline, and the stroke draws a join at each shared corner
          // instead of two caps.
          path.append(new Line2D.Double(centerLine.getX1(), centerLine.getY1(), centerLine.getX2(), centerLine.getY1()), true);
          break;
        case SIDE_RIGHT:
          path.append(new Line2D.Double(centerLine.getX2(), centerLine.getY1(), centerLine.getX2(), centerLine.getY2()), true);
          break;
        case SIDE_BOTTOM:
          path.append(new Line2D.Double(centerLine.getX2(), centerLine.getY2(), centerLine.getX1(), centerLine.getY2()), true);
          break;
        case SIDE_LEFT:
          path.append(new Line2D.Double(centerLine.getX1(), centerLine.getY2(), centerLine.getX1(), centerLine.getY1()), true);
          break;
        default:
          break;
      }
    }

    /**
     * Creates a segment that can consist of multiple sides
     */
    StrokedBorder(int firstSide, int lastSide) {
      // path and stroke are left null here. copy, the only caller shown, sets both straight after.
      super(firstSide, lastSide);
    }

    public BorderSegment copy(BorderBox newParent) {
      StrokedBorder copy = newParent.new StrokedBorder(startSide, endSide);
      // The copy shares the same path and stroke objects as the original segment, so a later
      // append to one path shows up in both.
      copy.path = path;
      copy.stroke = stroke;
      return copy;
    }

    public void paint(Graphics2D g2d) {
      Stroke oldStroke = g2d.getStroke();
      Color oldColor = g2d.getColor();

      g2d.setStroke(stroke);
      g2d.setColor(getColor());
      g2d.draw(path);

      // Restore the old values
      g2d.setStroke(oldStroke);
      g2d.setColor(oldColor);
    }

    /**
     * Try to merge another segment. If the result is not a StrokedBorder, the
     * method must return false, otherwise the segment is merged and true
     * returned.
     */
    public boolean tryMerge(BorderSegment segment) {
      if (segment instanceof StrokedBorder) {
        StrokedBorder stroked = (StrokedBorder) segment;
        // One path is drawn with one stroke and one color, so only sides whose stroke and color
        // are equal can share a segment. Sides with different widths or styles stay separate.
        if (stroked.getColor().equals(getColor()) && stroked.getStroke().equals(stroke)) {
          // All conditions for a safe merge are now met
          path.append(stroked.getPath().getPathIterator(null), true);
          endSide = stroked.endSide;
          return true;
        } else
          // One or more of the conditions was not met. No merge.
          return false;
      } else
        // Not of the right type, so no merge.
        return false;
    }

    public void finish() {
      // Only a segment that absorbed all four sides, top through left, is closed, so the top-left
      // corner also gets a join. A segment ending anywhere else stays open, with a cap at each
      // end.
      if (startSide == SIDE_TOP && endSide == SIDE_LEFT)
        path.closePath();
    }

    /**
     * Return the stroke used.
     * 
     * @return the stroke
     */
    public Stroke getStroke() {
      return stroke;
    }

    /**
     * Return the path drawn.
     * 
     * @return the path
     */
    public GeneralPath getPath() {
      return path;
    }
  }

  /**
   * A border segment painting an inset border: a groove border whose outer
   * part takes the full width.
   */
  class InsetBorder extends GrooveBorder {

    public final static String COPYRIGHT = "(c) Copyright Example Vendor";

    /**
     * Creates a new inset border segment.
     * 
     * @param side
     *          the side of the box to which it applies.
     */
    public InsetBorder(int side) {
      super(side);
    }

    /**
     * Creates a new inset border segment.
     * 
     * @param firstSide
     *          the first side to which it applies.
     * @param lastSide
     *          the last side to which it applies.
     */
    InsetBorder(int firstSide, int lastSide) {
      super(firstSide, lastSide);
    }

    public BorderSegment copy(BorderBox newParent) {
      InsetBorder clone = newParent.new InsetBorder(startSide, endSide);
      clone.fills = fills;
      return clone;
    }

    double getRatio() {
      // With a ratio of 1.0 only the outer shape is built. Top and left get the darker tone and
      // right and bottom the plain color; for black that is black and gray.
      return 1.0;
    }
  }

  /**
   * A border segment painting an outset border: a ridge border whose outer
   * part takes the full width.
   */
  class OutsetBorder extends RidgeBorder {

    public final static String COPYRIGHT8 = "(c) Copyright Example Vendor";

    /**
     * Creates a new outset border segment.
     * 
     * @param side
     *          the side of the box to which it applies.
     */
    public OutsetBorder(int side) {
      super(side);
    }

    /**
     * Creates a new outset border segment.
     * 
     * @param firstSide
     *          the first side to which it applies.
     * @param lastSide
     *          the last side to which it applies.
     */
    OutsetBorder(int firstSide, int lastSide) {
      super(firstSide, lastSide);
    }

    public BorderSegment copy(BorderBox newParent) {
      OutsetBorder clone = newParent.new OutsetBorder(startSide, endSide);
      clone.fills = fills;
      return clone;
    }

    double getRatio() {
      // This returns 1.0 directly, not RidgeBorder's swapped ratio, so only the outer shape is
      // built. It uses the ridge's swapped colors: plain color on top and left, darker on right
      // and bottom.
      return 1.0;
    }
  }

  /**
   * A border segment painting a ridge border: a groove border with swapped
   * inner and outer colors and ratio.
   */
  class RidgeBorder extends GrooveBorder {

    public final static String COPYRIGHT7 = "(c) Copyright Example Vendor";

    /**
     * Creates a new ridge border segment.
     * 
     * @param side
     *          the side of the box to which it applies.
     */
    public RidgeBorder(int side) {
      super(side);
    }

    /**
     * Creates a new ridge border segment.
     * 
     * @param firstSide
     *          the first side to which it applies.
     * @param lastSide
     *          the last side to which it applies.
     */
    RidgeBorder(int firstSide, int lastSide) {
      super(firstSide, lastSide);
    }

    public BorderSegment copy(BorderBox newParent) {
      RidgeBorder clone = newParent.new RidgeBorder(startSide, endSide);
      clone.fills = fills;
      return clone;
    }

    Color getOuterStartColor() {
      return super.getInnerStartColor();
    }

    Color getInnerStartColor() {
      return super.getOuterStartColor();
    }

    Color getInnerEndColor() {
      return super.getOuterEndColor();
    }

    Color getOuterEndColor() {
      return super.getInnerEndColor();
    }

    double getRatio() {
      // The groove's 0.6 becomes 0.4 here, and the colors are swapped as well, so the two bands
      // mirror a groove.
      return 1.0 - super.getRatio();
    }
  }
}
