/*
 * Draws a Code 2/5 Matrix bar code straight onto the Graphics2D, reusing the value checks, widths
 * and text layout of its Code 2/5 ancestors. With buildBars emptied there are no bit sets, so
 * paint and measureWidth both walk one fixed sequence: a start set, five elements per digit each
 * followed by a gap, and an end set like the start.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.shared.AttributeHelper;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.xml.sax.Attributes;

 class Code25Matrix extends Code25Iata
{
  /** the guard bar rect */
  protected Rectangle2D.Double guardBar = new Rectangle2D.Double(0.,0.,0.,0.);
  
  /**
   * C'tor
   * 
   * @param parent the parent node
   * @param attrs the attribute list used to create this LayoutNode
   */
  public Code25Matrix(BarCodeBox parent, Attributes attrs)
  {
    super(parent, attrs);
  }

  @Override
  public String getTypeName()
  {
    return "Code 2/5 Matrix";
  }

  /**
   * No bit patterns are built; the bars are drawn directly in {@link #paint(Graphics2D)}.
   */
  @Override
  protected void buildBars()
  {
  }
  

  @Override
  public void readThinToGapRelation(Attributes attrs)
  {
    thinToGapRelation =  AttributeHelper.getDoubleAttribute(attrs, "thinToGapRelation", 1.);
  }

  /**
   * With the default thinToThickRelation of 1/3, a wide bar is 1.6992 * 3 = 5.0976 wide and the
   * guard bar 7.6464.
   */
  protected double getGuardBarWidth()
  {
    return 1.5 * getWideBarWidth();
  }

  /**
   * Returns the number of elements drawn per digit.
   */
  protected int getDigitElementCount()
  {
    return 5;
  }

  /** {@inheritDoc} */
  @Override
  public double measureWidth()
  {
    // Each start and end set is one guard bar plus four narrow widths (space, bar, space, bar),
    // and every digit pattern holds exactly two wide and three narrow elements. This also runs
    // inside the superclass constructor through layoutText, before fields of this class such as
    // guardBar are initialised, so it must use only computed widths.
    return 2 * getLeftMargin() + 2 * getGuardBarWidth() +
    		getWideBarWidth() * (/*begin*/0 + 2 * getDigitCount() + /*end*/0) +
    		narrowBarWidth * (/*begin*/4 + 3 * getDigitCount() + /*end*/4) +
    		getGapWidth() * (getDigitCount() + 1);
  }

  /** {@inheritDoc} */
  @Override
  public void paint(Graphics2D g2d)
  {
    narrowBar.width = narrowBarWidth;
    narrowBar.height = barHeight;
    narrowBar.y = 0.0;
    wideBar.width = getWideBarWidth();
    wideBar.height = barHeight;
    wideBar.y = 0.0;
    guardBar.width = getGuardBarWidth();
    guardBar.height = barHeight;
    guardBar.y = 0.0;
    double x = getLeftMargin();

    guardBar.x = x;
    g2d.fill(guardBar);
    x += guardBar.getWidth();
    x += narrowBarWidth;
    narrowBar.x = x;
    g2d.fill(narrowBar);
    x += narrowBar.getWidth();
    x += narrowBarWidth;
    narrowBar.x = x;
    g2d.fill(narrowBar);
    x += narrowBar.getWidth();
    x += getGapWidth();
    
    for (int ch = 0; ch < getDigitCount(); ch++)
    {
      BarPattern pattern = patterns[codeValue.charAt(ch) - '0'];
      for (int bar = 0; bar < getDigitElementCount(); bar++) // 5 elements, bars on even positions
      {
        Rectangle2D.Double element = null;
        if (pattern.get(bar))
          element = wideBar;
        else
          element = narrowBar;
        // Odd elements are spaces: only their width is added to x, nothing is filled.
        if (bar % 2 == 0)
        {
          element.x = x;
          g2d.fill(element);
        }
        x += element.getWidth();
      }
      x += getGapWidth();
    }
    guardBar.x = x;
    g2d.fill(guardBar);
    x += guardBar.getWidth();
    x += narrowBarWidth;
    narrowBar.x = x;
    g2d.fill(narrowBar);
    x += narrowBar.getWidth();
    x += narrowBarWidth;
    narrowBar.x = x;
    g2d.fill(narrowBar);
  }

}
