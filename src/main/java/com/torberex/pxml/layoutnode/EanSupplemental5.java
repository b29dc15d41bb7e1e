/*
 * Inherits encoding and drawing from UpcSupplemental5 and replaces only its fixed metrics and type
 * name with constants.
 */
package com.torberex.pxml.layoutnode;

import org.xml.sax.Attributes;

/**
 * An EAN supplemental 5 barcode box.
 */
class EanSupplemental5 extends UpcSupplemental5 {

  public final static String COPYRIGHT10 =
    "(c) Copyright Sample Vendor Inc.";

  /**
   * The overrides read no fields, so they return these values even if the superclass constructor
   * calls them before this object is initialized.
   */
  public EanSupplemental5(BarCodeBox parent, Attributes atts) {
    super(parent, atts);
  }

  /**
   * Get the height of all except the guard bars (points).  For EAN
   * supplemental 5 the barHeight is 74.43779527559055 points.
   *
   * @return barcode bar height (points)
   */
  @Override
  public double getBarHeight() {
    // Fixed for this barcode type; attributes and parent do not affect it.
    return 74.43779527559055;
  }

  /**
   * Get the width of a single module/bar (unit of thickness).  For
   * EAN supplemental 5 the barWidth is 0.9354330708661416 points.
   *
   * @return barcode bar width (points)
   */
  @Override
  public double getModuleWidth() {
    return 0.9354330708661416;
  }

  /**
   * Get the guard bar height (points). For EAN supplemental 5 it is
   * 69.44881889763779 points.
   *
   * @return guard bar height in points
   */
  @Override
  public double getGuardHeight() {
    // The guard bar height is also fixed and differs from the bar height.
    return 69.44881889763779;
  }

  /**
   * Get the horizontal offset from the start of the table (for EAN
   * characters) of the string of characters to the barcode (points).
   * For EAN supplemental 5 textOffset is 7.795275590551181 points.
   *
   * @return text offset in points
   */
  @Override
  public double getTextOffset() {
    // A literal, not derived from the bar height the way UpcSupplemental2 derives its text offset.
    return 7.795275590551181;
  }

  /**
   * Get a name for this type of barcode for exception messages.
   */
  @Override
  public String getTypeName() {
    // Appears in exception messages to name the barcode type.
    return "EAN Supplemental 5";
  }
}
