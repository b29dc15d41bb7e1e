/*
 * Passes its four ints, in space, bar, space, bar order, to NegativeSegmentBitSet without change.
 */
package com.torberex.pxml.layoutnode;

/**
 * A 7-module digit pattern of the left half of UPC-A/EAN: space, bar, space, bar.
 */
class LeftDigitPattern extends NegativeSegmentBitSet
{
  private static final long serialVersionUID = 1L;

  public LeftDigitPattern(int space1, int bar1, int space2, int bar2)
  {
    super(space1, bar1, space2, bar2);
  }
}
