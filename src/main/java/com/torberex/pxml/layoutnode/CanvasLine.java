package com.torberex.pxml.layoutnode;

import org.xml.sax.Attributes;

/**
 * Single line.
 */
public class CanvasLine extends CanvasShape {

  public final static String COPYRIGHT =
    "(c) Copyright Sample Vendor Inc.";

  /** X-coord of end position */
  double endX;
  
  /** Y-coord of end position */
  double endY;

  /**
   * Create a new canvas line.
   */
  public CanvasLine(int tagNumber) {
    super(tagNumber);
  }

  /**
   * Read start position attributes (overriding default). End position
   * attributes are also read.
   * 
   * @pxml.attribute endX "X-coordinate of the end of the line" 0.0
   * @pxml.attribute endY "Y-coordinate of the end of the line" 0.0
   */
  @Override
  protected void readStartPosition(Attributes atts) {
    super.readStartPosition(atts);
    // A missing end coordinate defaults to 0.0, so the line then runs to the origin.
    endX = readDimension(atts, "endX", 0.0);
    endY = readDimension(atts, "endY", 0.0);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void parseExtraAttributes(Attributes atts) {
    // The path takes floats, so coordinates lose precision past about seven significant digits.
    path.moveTo((float)startX, (float)startY);
    path.lineTo((float)endX, (float)endY);
  }
}
