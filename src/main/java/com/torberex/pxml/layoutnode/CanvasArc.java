package com.torberex.pxml.layoutnode;

import java.awt.geom.Arc2D;

import org.xml.sax.Attributes;

public class CanvasArc extends CanvasOval {

  public final static String COPYRIGHT3 =
    "(c) Copyright Sample Vendor Inc.";

  // start angle of arc
  double startAngle;

  // angular extent of arc
  double extentAngle;

  public CanvasArc(int tagNumber) {
    super(tagNumber);
  }

  /**
   *  Read start position attributes (overriding default).
   *  Start angle and extent angle attributes are also read.
   *
   * @wm.attribute startDegrees "Starting angle in degrees" 0.0
   * @wm.attribute extentDegrees "Angle extent in degrees" 0.0
   */
  @Override
  protected void readStartPosition(Attributes atts) {
    super.readStartPosition(atts);
    startAngle = readDimension(atts, "startDegrees", 0.0);
    extentAngle = readDimension(atts, "extentDegrees", 0.0);
  }

  /**
   * Apply any extra attributes relevant to this shape to the path.
   */
  @Override
  protected void parseExtraAttributes(Attributes atts) {
    // The start point is the centre, so the bounding box starts one radius up and left. Start
    // (50,40) with radii (10,5) gives the box (40,35,20,10). PIE closes the arc through the
    // centre.
    Arc2D.Double arc = new Arc2D.Double(
                            startX - radiusX, startY - radiusY,
                            radiusX * 2.0, radiusY * 2.0,
                            startAngle, extentAngle, Arc2D.PIE );
    // connect=true joins the arc to the current end of the path with a line.
    path.append(arc, true);
  }
}
