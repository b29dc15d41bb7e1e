package com.torberex.pxml.layoutnode;

import org.xml.sax.Attributes;

/**
 * This Class Ean2SupplementalBarCode.
 */
class Ean2SupplementalBarCode extends UpcSupplemental2
{
  /** The Constant copyright. */
  public static final String copyright =
    "(c) Copyright Example Vendor Inc.";

  /**
   * Instantiates a new ean2 supplemental bar code.
   *
   * @param container the container
   * @param attributes the element's attributes
   */
  public Ean2SupplementalBarCode(BarCodeBox container, Attributes attributes) {
    super(container, attributes);
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.UpcSupplemental2#getBarHeight()
   */
  @Override
  public double getBarHeight() {
    return 74.43779527559055;
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.UpcSupplemental2#getModuleWidth()
   */
  @Override
  public double getModuleWidth() {
    // All dimensions are fixed and independent of the code value. This module width equals
    // Ean8BarCode.moduleWidth(), (75.770 - 2 * 6.548) / 67, about 0.9354.
    return 0.9354330708661416;
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.UpcSupplemental2#getGuardHeight()
   */
  @Override
  public double getGuardHeight() {
    return 69.44881889763779;
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.UpcSupplemental2#getTextOffset()
   */
  @Override
  public double getTextOffset() {
    return 7.795275590551181;
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.UpcSupplemental2#getTypeName()
   */
  @Override
  public String getTypeName() {
    return "EAN Supplemental 2";
  }
}
