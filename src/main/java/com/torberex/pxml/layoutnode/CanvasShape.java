package com.torberex.pxml.layoutnode;

import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.SerializableBasicStroke;
import com.torberex.pxml.util.expressionparser.DimensionResolver;
import com.torberex.pxml.util.expressionparser.ExpressionException;
import com.torberex.pxml.util.expressionparser.ExpressionParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.xml.sax.Attributes;

/**
 * A Canvas Shape node draws a path that can be filled and outlined.
 */
public class CanvasShape extends LayoutNode
{
  public static final String copyright2 = "(c) Copyright Sample Software Co.";

  /**
   * startX and startY default to 0 and accept expressions; see readDimension.
   */
  double startX;
  double startY;
  double lineWidth;
  Color lineColor;
  SerializableBasicStroke stroke;

  /**
   * Starts empty. parseExtraAttributes is where segments get added. An empty path gives zero
   * bounds, so the node would have no size.
   */
  GeneralPath path = new GeneralPath();

  boolean fill;

  /**
   * @see LayoutNode
   * @param subtype int
   */
  public CanvasShape(int subtype)
  {
    super(subtype);
  }

  /**
   * @see LayoutNode#init(Attributes)
   * @param atts Attributes
   */
  @Override
  public void init(Attributes atts)
  {
    super.init(atts);
    // Both extents are known up front (no shrinking to content); updateBounds fills them from the
    // path bounds at the end.
    shrinkWidth = false;
    shrinkLength = false;
    readStartPosition(atts);
    readLineWidth(atts);
    readLineColor(atts);
    readFill(atts);
    // Must follow readLineWidth, which sets the lineWidth this stroke uses.
    createStroke(atts);
    parseExtraAttributes(atts);
    // Runs last so the bounds include any path built by parseExtraAttributes.
    updateBounds(atts);
  }

  /**
   * Reads a dimension attribute that can be specified as an expression.
   *
   * @param atts Attributes
   * @param name String
   * @param defaultVal double
   * @return double dimension attribute
   */
  protected double readDimension(Attributes atts, String name, double defaultVal)
  {
    String str = AttributeHelper.getString(atts, name, null);
    if (str == null)
      return defaultVal;

    return evaluateExpression(name, str);
  }

  /**
   * Unlike the other overload, the default is a string and also goes through the expression
   * evaluator.
   */
  protected double readDimension(Attributes atts, String name, String defaultVal)
  {
    String str = AttributeHelper.getString(atts, name, defaultVal);
    return evaluateExpression(name, str);
  }

  protected double evaluateExpression(String attName, String expr)
  {
    DimensionResolver resolver = getContext().getDimensionResolver();

    try
    {
      return ExpressionParser.evalNumeric(expr, resolver, resolver.getVariableResolver());
    }
    catch (ExpressionException e)
    {
      // The checked AttributeException is rethrown unchecked. The leading throw keeps the compiler
      // from demanding a return value.
      throw sneakyThrow(new AttributeException(getAttributes(), attName, e.getMessage(), e));
    }
  }

  /**
   * Reads the start x and y position of the canvas shape.
   *
   * @param atts Attributes
   */
  protected void readStartPosition(Attributes atts)
  {
    startX = readDimension(atts, "startX", 0d);
    startY = readDimension(atts, "startY", 0d);
  }

  /**
   * Reads the line width of the canvas shape.
   *
   * @param atts Attributes
   */
  protected void readLineWidth(Attributes atts)
  {
    String str = AttributeHelper.getString(atts, "lineWidth", null);
    // Evaluated as a width expression; defaults to a width of 1.
    if (str != null)
      lineWidth = evalWidth("lineWidth", str);
    else
      lineWidth = 1;
  }

  /**
   * Reads the line color.
   * Default is null and means no line painting should occur at all.
   *
   * @param atts Attributes
   */
  protected void readLineColor(Attributes atts)
  {
    lineColor = readColorAttribute(atts, "lineColor", (Color)null);
  }

  /**
   * Reads the fill flag.
   *
   * @param atts Attributes
   */
  protected void readFill(Attributes atts)
  {
    fill = AttributeHelper.getBoolean(atts, "fill", true);
  }

  /**
   * Creates the stroke used for line drawing.
   *
   * The stroke is a basic stroke with a width determined by the lineWidth property.
   *
   * @param atts Attributes
   */
  protected void createStroke(Attributes atts)
  {
    // Fixed at parse time; changing lineWidth later does not change the stroke.
    stroke = new SerializableBasicStroke((float)lineWidth);
  }

  /**
   * Parses canvas shape subclass specific extra attributes.
   * Should be overridden by subclasses.
   *
   * @param atts Attributes
   */
  protected void parseExtraAttributes(Attributes atts)
  {
  }

  /**
   * Updates the bounds of the canvas shape after the shape has been initialized.
   *
   * @param atts Attributes
   */
  protected void updateBounds(Attributes atts)
  {
    Rectangle2D bounds = path.getBounds2D();

    // The shape is drawn in the node's own coordinates, so the node reaches from its origin to
    // the far corner of the path bounds (as CanvasPath with absolute coordinates).
    width = bounds.getX() + bounds.getWidth();
    length = bounds.getY() + bounds.getHeight();
  }

  /**
   * Returns the shape height.
   *
   * @return double height
   */
  protected double getHeight2()
  {
    return path.getBounds2D().getHeight();
  }

  /**
   * Returns the shape content height.
   *
   * @return double height
   */
  @Override
  protected double getMinLength()
  {
    return path.getBounds2D().getHeight();
  }

  /**
   * Paints the canvas shape.
   *
   * @param g Graphics
   */
  @Override
  public void paintContent(Graphics2D g)
  {
    Color oldColor = g.getColor();

    // Fill is painted first so the outline is drawn on top of it.
    if (fill)
    {
      g.setColor(getColor());
      g.fill(path);
    }

    if (lineColor != null)
    {
      Stroke oldStroke = g.getStroke();
      g.setStroke(stroke);
      g.setColor(lineColor);
      g.draw(path);
      // The stroke is restored right after the outline; the color is restored once both steps are
      // done.
      g.setStroke(oldStroke);
    }

    // Restore old color
    g.setColor(oldColor);

    // Called after the restore, so base painting sees the caller's color.
    super.paintContent(g);
  }

  // Throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
  {
    throw (T) t;
  }
}
