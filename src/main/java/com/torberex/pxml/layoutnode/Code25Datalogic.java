package com.torberex.pxml.layoutnode;

import com.torberex.pxml.shared.AttributeHelper;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.xml.sax.Attributes;

/**
 * Draws the inherited digit patterns as alternating bars and spaces. Elements 0, 2 and 4 are bars
 * and 1 and 3 are spaces, so each digit fills only three bars.
 */
class Code25Datalogic extends Code25Iata
{

  /**
   * C'tor
   * 
   * @param parent the parent node
   * @param attrs the attribute list used to create this LayoutNode
   */
  public Code25Datalogic(BarCodeBox parent, Attributes attrs)
  {
    super(parent, attrs);
  }

  /**
   * Returns the name of the Code 25 Datalogic type.
   * 
   * @return the name of the Code 25 Datalogic type
   */
  @Override
  public String getTypeName()
  {
    return "Code 2/5 Datalogic";
  }

  /**
   * No bit patterns are built; the bars are drawn directly in {@link #paint(Graphics2D)}.
   */
  @Override
  protected void buildBars()
  {
  }

  /**
   * Reads the thin to gap relation.
   * 
   * @param attrs the attribute list used to create this LayoutNode
   */
  @Override
  public void readThinToGapRelation(Attributes attrs)
  {
    // The default of 1 makes each gap one narrow width, instead of the inherited 0.5, which gives
    // two narrow widths.
    thinToGapRelation = AttributeHelper.getDoubleAttribute(attrs, "thinToGapRelation", 1.);
  }

  /** {@inheritDoc} */
  @Override
  public double measureWidth()
  {
    // The start is 2 narrow bars with 1 narrow space between them. Each digit adds 2 wide and 3
    // narrow elements. The end is a wide bar, a narrow space and a narrow bar. One gap follows the
    // start and one follows each digit.
    return 2 * getLeftMargin() +
      getWideBarWidth() * (/*start*/0 + 2 * getDigitCount() + /*end*/1) +
      narrowBarWidth * (/*start*/3 + 3 * getDigitCount() + /*end*/2) +
      getGapWidth() * (getDigitCount() + 1);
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
    
    // Draw digit patterns plus gap.
    for (int digit = 0; digit < getDigitCount(); digit++)
    {
      int intVal = codeValue.charAt(digit)-'0';
      // Convert digit to pattern.
      BarPattern ptn = patterns[intVal];
      for (int element = 0; element < 5; element++)
      {
        Rectangle2D.Double bar = null;
        if (ptn.get(element))
          bar = wideBar;
        else
          bar = narrowBar;
        // Odd elements are spaces: x advances by their width, but nothing is filled.
        if (element % 2 == 0)
        {
          bar.x = x;
          g2d.fill(bar);
        }
        x += bar.getWidth();
      }
      x += getGapWidth();
    }

    // Draw trailing end set (wide bar, thin space, thin bar).
    wideBar.x = x;
    g2d.fill(wideBar);
    x += wideBar.getWidth();
    x += narrowBarWidth;
    narrowBar.x = x;
    g2d.fill(narrowBar);
  }

  

}
