package com.torberex.pxml.layoutnode;

import java.awt.geom.Point2D;

/**
 * Mini page whose size is computed from the extents of its children. Space elements
 * only count for the vertical extent when they are flagged to occupy space.
 */
public class StripeLayouter extends MiniPage
{
    /**
     * Copyright text is embedded in .class file.
     */
    public static final String copyright12 = "(c) Copyright Example Vendor";
    
    public StripeLayouter(int nr)
    {
        super(nr);
    }
    
    @Override
    public void computeContentSize(Point2D.Double result) 
    {
        // Starting at zero means a stripe with no children measures 0 x 0, and children with
        // negative positions never make the size negative.
        double maxX = 0.0;
        double maxY = 0.0;
        
        for(LayoutNode child = (LayoutNode)firstChild; child != null; child = (LayoutNode)child.nextSibling) { 
            double width = child.x + child.getRelativeWidth(this);
            
            if(width > maxX) {
                maxX = width;
            }
            
            // Every child widens the stripe. Only non-space children, or spaces flagged
            // occupiesSpace, add height. For example, a child at y=10 with extent 5 raises maxY to
            // at least 15.
            if(!child.isSpace() || child.occupiesSpace) {
                double height = child.y + child.getRelativeHeight(this);
                
                if(height > maxY) {
                    maxY = height;
                }
            }
        }
        
        result.setLocation(maxX, maxY);
    }
    
}
