/*
 * Passes its four ints, in bar, space, bar, space order, to PositiveSegmentBitSet without change.
 */
package com.torberex.pxml.layoutnode;

/**
 * A 7-module digit pattern of the right half of UPC-A/EAN: bar, space, bar, space.
 */
class RightDigitPattern extends PositiveSegmentBitSet
{
  private static final long serialVersionUID = 1L;

  public RightDigitPattern(int bar1, int space1, int bar2, int space2)
  {
    super(bar1, space1, bar2, space2);
  }
}
