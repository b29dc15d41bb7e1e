/*
 * Shortens each digit of a Code25Matrix symbol to four elements and recomputes the width, because
 * the digits no longer share one width.
 */
package com.torberex.pxml.layoutnode;

import org.xml.sax.Attributes;

/**
 * Code BCD Matrix, the compact 2 of 5 Matrix: each digit is drawn with the first four elements of
 * its 2 of 5 pattern (bar, space, bar, space); the fifth, the parity bar, is left out. Digits thus
 * differ in width. Start, stop, gaps, margins and the check digit are those of Code 2/5 Matrix.
 */
class CodeBcdMatrix extends Code25Matrix
{
  public CodeBcdMatrix(BarCodeBox parent, Attributes attrs)
  {
    super(parent, attrs);
  }

  @Override
  public String getTypeName()
  {
    return "Code BCD Matrix";
  }

  @Override
  protected int getDigitElementCount()
  {
    return 4;
  }

  /** {@inheritDoc} */
  @Override
  public double measureWidth()
  {
    // The fixed part: two margins, two guard bars, eight narrow elements, and one gap per digit
    // plus one.
    double width = 2 * getLeftMargin() + 2 * getGuardBarWidth() + narrowBarWidth * (4 + 4) +
        getGapWidth() * (getDigitCount() + 1);
    for (int ch = 0; ch < getDigitCount(); ch++)
    {
      // Assumes codeValue holds only digits, whose values index patterns.
      BarPattern pattern = patterns[codeValue.charAt(ch) - '0'];
      for (int element = 0; element < getDigitElementCount(); element++)
        width += pattern.get(element) ? getWideBarWidth() : narrowBarWidth;
    }
    return width;
  }
}
