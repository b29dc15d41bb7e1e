package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.xml.sax.Attributes;

/**
 * Digits are encoded in pairs. The first digit's pattern sets the five bar widths, and the second
 * sets the widths of the five spaces that follow those bars.
 */
class Code25Interleaved extends Code25Iata
{

  /**
   * C'tor
   * 
   * @param parent the parent node
   * @param attrs the attribute list used to create this LayoutNode
   */
  public Code25Interleaved(BarCodeBox parent, Attributes attrs)
  {
    super(parent, attrs);
  }
  @Override
  public String getTypeName()
  {
    return "Code 2/5 Interleaved";
  }

  /**
   * No bit patterns are built; the bars are drawn directly in {@link #paint(Graphics2D)}.
   */
  @Override
  protected void buildBars()
  {
  }

  /**
   * Reads the number of digits and checks that it is even.
   * 
   * @param attrs the attribute list used to create this LayoutNode
   */
  @Override
  public void readDigitCount(Attributes attrs)
  {
    // AttributeException is rethrown without a throws clause
    try
    {
      // This runs from the superclass constructor, so the even check applies before the code value
      // is validated.
      super.readDigitCount(attrs);
      // Pairs need an even count. A value one digit short is odd in length, and the appended check
      // digit makes it even.
      if (digitCount % 2 != 0)
        throw new AttributeException(attrs, "noDigits",
            Res.getCodedMessageWithArgs(31217, "layoutnode", "Code25Interleaved.initNoDigits",
                "Bar code type \"{0}\": invalid number of digits {1}. Value must be a multiple of 2.",
                new Object[]{getTypeName(), Integer.valueOf(digitCount)}));
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Reads the thin to gap relation.
   * 
   * @param attrs the attribute list used to create this LayoutNode
   */
  @Override
  public void readThinToGapRelation(Attributes attrs)
  {
    // The default of 1 makes the gap between pairs one narrow width.
    thinToGapRelation = AttributeHelper.getDoubleAttribute(attrs, "thinToGapRelation", 1.);
  }

  /** {@inheritDoc} */
  @Override
  public double measureWidth()
  {
    // Per pair, the bars give 2 wide and 3 narrow widths, and so do the spaces, counting the space
    // after the fifth bar. Example: "1234" is 2 pairs, giving 9 wide widths, 17 narrow widths and
    // 3 gaps.
    int encodedPairs = getDigitCount()/2;
    return 2 * getLeftMargin() +
      getWideBarWidth() * (/*begin*/0 + 4 * encodedPairs + /*end*/1) +
      narrowBarWidth * (/*begin*/3 + 6 * encodedPairs + /*end*/2) +
      getGapWidth() * (encodedPairs + 1);
  }

  /**
   * Paints the bar code.
   * 
   * @param g2d the g2d drawing context to use
   */
  @Override
  public void paint(Graphics2D g2d)
  {
    narrowBar.width = narrowBarWidth;
    narrowBar.height = barHeight;
    narrowBar.y = 0.0;
    wideBar.width = getWideBarWidth();
    wideBar.height = barHeight;
    wideBar.y = 0.0;
    double x = getLeftMargin();

     // Draw leading set (2 thin bars then gap).
    narrowBar.x = x;
    g2d.fill(narrowBar);
    x += narrowBar.getWidth();
    x += narrowBarWidth;
    narrowBar.x = x;
    g2d.fill(narrowBar);
    x += narrowBar.getWidth();
    x += getGapWidth();

    // Draw the digit pair of pattern plus a gap separating pair of digits.
    for (int digitPair = 0; digitPair < getDigitCount(); digitPair+=2)
    {
      int intValEven = codeValue.charAt(digitPair)-'0';
      int intValOdd = codeValue.charAt(digitPair+1)-'0';
      // Convert digits to patterns.  
      BarPattern even = patterns[intValEven];    // Even digits black patterns.
      BarPattern odd = patterns[intValOdd];    // Odd digits space patterns.
      for (int element = 0; element < 5; element++)
      {
        Rectangle2D.Double bar = null;
        if (even.get(element))
          bar = wideBar;
        else
          bar = narrowBar;
        bar.x = x;
        g2d.fill(bar);
        x += bar.getWidth();
        // The space after every bar, the fifth included, comes from the second digit's pattern.
        // The pair gap is then added on top.
        if (odd.get(element))
          x += wideBar.getWidth();
        else
          x += narrowBar.getWidth();
      }
      x += getGapWidth();
    }

    // Draw trailing end set (wide bar then thin space then thin bar).
    wideBar.x = x;
    g2d.fill(wideBar);
    x += wideBar.getWidth();
    x += narrowBarWidth;
    narrowBar.x = x;
    g2d.fill(narrowBar);
  }

  /**
   * A separate copy is needed because the superclass one is private.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

}
