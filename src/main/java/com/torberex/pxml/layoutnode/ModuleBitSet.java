/*
 * Passes the bit count straight to BarPattern and adds no state of its own.
 */
package com.torberex.pxml.layoutnode;

/**
 * A bar pattern measured in modules: a set bit is a dark module.
 */
class ModuleBitSet extends BarPattern
{
  private static final long serialVersionUID = 1L;

  ModuleBitSet(int nbits)
  {
    super(nbits);
  }
}
