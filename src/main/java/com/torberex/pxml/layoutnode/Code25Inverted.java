package com.torberex.pxml.layoutnode;

import com.torberex.pxml.shared.AttributeHelper;

import java.awt.Graphics2D;

import org.xml.sax.Attributes;

/**
 * Only narrow bars are drawn. Each inherited element becomes a space of its wide or narrow width,
 * followed by a narrow bar and then the inherited gap or narrow space.
 */
class Code25Inverted extends Code25Industrial
{

  /**
   * C'tor
   * 
   * @param parent
   *          the parent node
   * @param attrs
   *          the attribute list used to create this LayoutNode
   */
  public Code25Inverted(BarCodeBox parent, Attributes attrs)
  {
    super(parent, attrs);
  }

  /**
   * Returns the name of the Code 2/5 Inverted type.
   * 
   * @return the name of the Code 2/5 Inverted type
   */
  @Override
  public String getTypeName()
  {
    return "Code 2/5 Inverted";
  }

  /**
   * Reads the thin to gap relation.
   * 
   * @param attrs
   *          the attribute list used to create this LayoutNode
   */
  @Override
  public void readThinToGapRelation(Attributes attrs)
  {
    // The default of 1 makes each gap one narrow width.
    thinToGapRelation = AttributeHelper.getDoubleAttribute(attrs, "thinToGapRelation", 1.);
  }

  /**
   * Paints the bar code.
   * 
   * @param g2d
   *          the g2d drawing context to use
   */
  @Override
  public void paint(Graphics2D g2d)
  {
    if (barBits == null)
      return;
    narrowBar.width = narrowBarWidth;
    narrowBar.height = barHeight;
    narrowBar.y = 0.0;
    double x = getLeftMargin();
    // leading narrow bar
    narrowBar.x = x;
    // This leading bar has no element of its own; every element below ends in a drawn bar.
    g2d.fill(narrowBar);
    x += narrowBar.getWidth();
    for (int i = 0; i < getElementCount(); i++)
    {
      
      if (barBits.get(i))
      {
        x += getWideBarWidth();
      }
      else
      {
        x += narrowBarWidth;
      }
      narrowBar.x = x;
      g2d.fill(narrowBar);
      if (gapBits.get(i))
        x += getGapWidth();
      else
        x += narrowBar.getWidth();
    }
  }
  

}
