/*
 * Holds one bar code symbol: a character, its nine wide/narrow flags as bits 0 to 8, and the
 * position that TableBarCode assigns for the check computation.
 */
package com.torberex.pxml.layoutnode;

import java.util.BitSet;

/**
 * A symbol of a table driven bar code (Code 39 and Code 32): its character and nine elements,
 * bars on even and spaces on odd positions, where a set bit means wide.
 */
class SymbolPattern extends BitSet
{
  private static final long serialVersionUID = 1L;

  /** Position in the symbol table, the value used for the check character. */
  protected int index;

  protected char symbolChar;

  public SymbolPattern(char symbolChar, boolean e0, boolean e1, boolean e2, boolean e3, boolean e4,
      boolean e5, boolean e6, boolean e7, boolean e8)
  {
    // Only sizes the set for nine bits; every flag is then set explicitly, false as well as true.
    super(9);
    this.symbolChar = symbolChar;
    set(0, e0);
    set(1, e1);
    set(2, e2);
    set(3, e3);
    set(4, e4);
    set(5, e5);
    set(6, e6);
    set(7, e7);
    set(8, e8);
  }

  public char getChar()
  {
    return symbolChar;
  }

  public int getIndex()
  {
    return index;
  }

  public void setIndex(int index)
  {
    // index stays 0 until this is called; TableBarCode calls it for each table entry.
    this.index = index;
  }
}
