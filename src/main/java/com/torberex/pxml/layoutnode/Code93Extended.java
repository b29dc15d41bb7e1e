/*
 * Widens the Code93 character check to ASCII 0 to 127 and renames the type; encoding and drawing
 * are inherited unchanged.
 */
package com.torberex.pxml.layoutnode;

import org.xml.sax.Attributes;

/**
 * Code 93 Extended (full ASCII): every ASCII character 0-127; the writer draws the characters
 * outside the 43 of Code 93 as shift pairs.
 */
class Code93Extended extends Code93
{
  public Code93Extended(BarCodeBox parent, Attributes attrs)
  {
    super(parent, attrs);
  }

  @Override
  String getBarCodeType()
  {
    return "Code 93 Extended";
  }

  @Override
  protected boolean isValidCharacter(char ch)
  {
    return ch <= 127;
  }
}
