package com.torberex.pxml.layoutnode;

import java.util.BitSet;

import org.xml.sax.Attributes;

class Code25Iata extends Code25Industrial
{

  /**
   * C'tor
   * 
   * @param parent
   *          the parent node
   * @param attrs
   *          the attribute list used to create this LayoutNode
   */
  public Code25Iata(BarCodeBox parent, Attributes attrs)
  {
    super(parent, attrs);
  }

  /**
   * Returns the name of the Code 2/5 IATA type.
   * 
   * @return the name of the Code 2/5 IATA type
   */
  @Override
  public String getTypeName()
  {
    return "Code 2/5 IATA";
  }

  /** {@inheritDoc} */
  @Override
  protected int getElementCount()
  {
    // The start is two narrow bars and the end is a wide bar then a narrow bar. Each digit adds
    // five bars.
    return /*begin*/2 + 5 * getDigitCount() + /*end*/2;
  }

  /**
   * Creates the wide bar bits and long gap bits for the current value.
   */
  @Override
  protected void buildBars()
  {
    barBits = new BitSet(getElementCount());
    gapBits = new BitSet(getElementCount());
    // Gap positions 1 + 5i mark the last element of the start (1) and of each digit (6 + 5ch), so
    // the end set always follows a gap.
    for (int i = 0; i <= getDigitCount(); i++)   // set all long gap positions
      gapBits.set(1+ i * 5);
    barBits.set(getElementCount() - 2); // the end bar is wide

    for (int ch = 0; ch < getDigitCount(); ch++)
    {
      BarPattern pattern = patterns[codeValue.charAt(ch) - '0'];

      for (int bar = 0; bar < 5; bar++) // 5 bars
      {
        if (pattern.get(bar))
          barBits.set(2 + 5 * ch + bar);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public double measureWidth()
  {
    // Every digit pattern has exactly two wide elements. Example for 2 digits: 5 wide widths, 19
    // narrow widths and 3 gaps.
    return 2 * getLeftMargin() +
    		getWideBarWidth() * (/*begin*/0 + 2 * getDigitCount() + /*end*/1) +
    		narrowBarWidth * (/*begin*/3 + 7 * getDigitCount() + /*end*/2) +
    		getGapWidth() * (/*begin*/1 + getDigitCount());
  }

}
