package com.torberex.pxml.layoutnode;

import java.util.BitSet;

/**
 * Helper class containing a combination of wide and narrow elements.
 */
class BarPattern extends BitSet
{
  private static final long serialVersionUID = 1L;

  protected BarPattern(int nbits)
  {
    super(nbits);
  }

  /**
   * 
   * @param p0   - element 1 : true = wide ; false = narrow
   * @param p1   - element 2
   * @param p2   - element 3
   * @param p3   - element 4
   * @param p4   - element 5
   */
  public BarPattern(boolean p0, boolean p1, boolean p2,
      boolean p3, boolean p4)
  {
    // Bit i holds element i, with a set bit meaning wide. BitSet.get past bit 4 returns false, so
    // only five elements carry meaning.
    this.set(0, p0);
    this.set(1, p1);
    this.set(2, p2);
    this.set(3, p3);
    this.set(4, p4);
  }
}
