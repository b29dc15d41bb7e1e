package com.torberex.pxml.layoutnode;

import java.awt.geom.Ellipse2D;

import org.xml.sax.Attributes;

/**
 * Circle or oval.
 */
public class CanvasOval extends CanvasShape {

  public final static String COPYRIGHT =
    "(c) Copyright Sample Vendor Inc.";

  // radius in x-direction
  double radiusX;

  // radius in y-direction
  double radiusY;

  /**
   * Create a new canvas shape.
   */
  public CanvasOval(int tagNumber) {
    super(tagNumber);
  }

  /**
   *  Read start position attributes (overriding default). Radius
   *  attributes are also read.
   * 
   * @pxml.attribute radius "Radius in both directions" none
   * @pxml.attribute radiusX "Radius in x-direction" 1.0
   * @pxml.attribute radiusY "Radius in y-direction" 1.0
   */
  @Override
  protected void readStartPosition(Attributes atts) {
    super.readStartPosition(atts);
    // NaN marks a missing "radius"; when it is given it overrides radiusX and radiusY.
    double radius = readDimension(atts, "radius", Double.NaN);
    if (Double.isNaN(radius) == true) {
      // The -1.0 default becomes 1.0 after Math.abs below.
      radiusX = readDimension(atts, "radiusX", -1.0);
      radiusY = readDimension(atts, "radiusY", -1.0);
    } else {
      radiusX = radius;
      radiusY = radius;
    }
    // Negative radii are taken as their size: -3 becomes 3, so the ellipse box is never negative.
    radiusX = Math.abs(radiusX);
    radiusY = Math.abs(radiusY);
  }

  /**
   * Apply any extra attributes relevant to this shape to the path.
   */
  @Override
  protected void parseExtraAttributes(Attributes atts) {
    // connect=false starts a separate subpath, so no line joins the oval to earlier path content.
    path.append(new Ellipse2D.Double(
                  startX - radiusX, startY - radiusY,
                  radiusX * 2.0, radiusY * 2.0 ), false);
  }
}
