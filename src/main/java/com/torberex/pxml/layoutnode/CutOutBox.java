package com.torberex.pxml.layoutnode;

import com.torberex.pxml.shared.AttributeHelper;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.xml.sax.Attributes;

/**
 * A CutOutBox node shows a clipped part of its content.
 */
public class CutOutBox extends LayoutNode
{
  public static final String copyright6 = "(c) Copyright Sample Software Co.";

  static final int SPLIT_AT_BREAKPOINTS_ONLY = 0; /* split only at child breakpoints positions (default) */
  static final int SPLIT_PREFER_BREAKPOINTS  = 1; /* prefer child breakpoints positions */
  static final int SPLIT_PIXEL_EXACT  = 2;        /* split everywhere */

  double fromX  = 0; /* left border */
  double fromY = 0;           /* top border */
  /**
   * MAX_VALUE marks "not given" and is tested with ==. Each split mode replaces it with a computed
   * size.
   */
  double toX    = java.lang.Double.MAX_VALUE;      /* right border (if omitted the full size is used) */
  double toY    = java.lang.Double.MAX_VALUE;      /* bottom border (if omitted the full size is used) */

  int splitType = SPLIT_AT_BREAKPOINTS_ONLY;

  /**
   * Stays null until updateClipRect runs. applyClip and updateSize dereference it.
   */
  Rectangle2D.Double clipRect; // clipping rect to apply for the cutout box

  boolean finished = false;
  /**
   * Create the node and initialize attributes.
   *
   * @param subtype int
   */
  public CutOutBox(int subtype)
  {
    super(subtype);
  }

  /**
   * Parses PXML attributes and initializes panel.
   *
   * @param atts attributes
   */
  @Override
  public void init(Attributes atts)
  {
    super.init(atts);

    readFromX(atts);
    readFromY(atts);
    readToX(atts);
    readToY(atts);
    // will be used to refine where to split
    readSplitType(atts);
  }


  public Rectangle2D getClipRect()
  {
    return clipRect;
  }

  protected void readFromX(Attributes atts)
  {
    String str = AttributeHelper.getString(atts, "fromX", null);
    if (str != null)
      fromX = evalX("fromX", str);
  }

  protected void readFromY(Attributes atts)
  {
    String str = AttributeHelper.getString(atts, "fromY", null);
    if (str != null)
      fromY = evalY("fromY", str);
  }

  protected void readToX(Attributes atts)
  {
    String str = AttributeHelper.getString(atts, "toX", null);
    if (str != null)
      toX = evalX("toX", str);
  }

  protected void readToY(Attributes atts)
  {
    String str = AttributeHelper.getString(atts, "toY", null);
    if (str != null)
      toY = evalY("toY", str);
  }


  /**
   * Reads the splitType attribute.
   *
   * @param atts Attributes
   */
  protected void readSplitType(Attributes atts)
  {
    String [] goldVal = new String[] {"atBreakpointsOnly", "preferBreakpoints", "pixelExact"};
    int [] siliverVal = new int[] {SPLIT_AT_BREAKPOINTS_ONLY, SPLIT_PREFER_BREAKPOINTS, SPLIT_PIXEL_EXACT};

    // The current splitType is passed as the default, so a missing attribute keeps
    // atBreakpointsOnly.
    splitType = AttributeHelper.getIntChoice(atts,"splitType", goldVal, siliverVal, splitType);
  }


  /**
   * Computes the clip rectangle according to the split type.
   */
  @Override
  public void expandToChildren()
  {
  	    super.expandToChildren();

        switch (splitType)
        {
          case SPLIT_AT_BREAKPOINTS_ONLY:
          {
           // Points go through offsetPoint, which uses the clipRect from any earlier computation.
           Point2D.Double from = new Point2D.Double(fromX, fromY); clampToChildren(from);
           Point2D.Double to = new Point2D.Double(toX, toY); clampToChildren(to);
 	   	   double w = to.getX()-from.getX();
	   	   double h = to.getY()-from.getY();

	   	   // A missing border is measured from "from" to the computed size. For example, size.x
	   	   // 500 and from.x 100 give w 400.
	   	   if (toX == java.lang.Double.MAX_VALUE || toY == java.lang.Double.MAX_VALUE)
		   { // use the full size
             Point2D.Double size = new Point2D.Double();
             computeContentSize(size);
			 if (toX == java.lang.Double.MAX_VALUE)
			 {
			  w = size.getX()- from.getX();
			 }
			 if (toY == java.lang.Double.MAX_VALUE)
			 {
				h = size.getY()- from.getY();
			 }
		   }
           clipRect = new Rectangle2D.Double(from.getX(), from.getY(), w,h);

           break;
          }
          case SPLIT_PREFER_BREAKPOINTS:
          {
             Point2D.Double from = new Point2D.Double(fromX, fromY); clampToChildren(from);
             Point2D.Double to = new Point2D.Double(toX, toY); clampToChildren(to);

   	         double w = to.getX()-from.getX();
	         double h = to.getY()-from.getY();

 	     	if (toX == java.lang.Double.MAX_VALUE || toY == java.lang.Double.MAX_VALUE)
		     { // use the full size
               Point2D.Double size = new Point2D.Double();
               computeContentSize(size);

			   if (toX == java.lang.Double.MAX_VALUE)
			   {
				w = size.getX()- from.getX();
			   }
			   if (toY == java.lang.Double.MAX_VALUE)
			   {
				h = size.getY()- from.getY();
			   }
		     }

		     // if the previous attempts produced something senseless, reset to full bounds
		     if (w <= 0 || h <= 0)
		     {
		       //fallback
		       double toX2 = toX;
		       double toY2 = toY;

		       if (toX2 == java.lang.Double.MAX_VALUE || toY2 == java.lang.Double.MAX_VALUE)
		       {
		         	  // The fallback prefers an explicit width or length and only then the
		         	  // computed size. from.getX() is subtracted as offset.
		         	  if (hasWidthExpression())
						if (toX2 == java.lang.Double.MAX_VALUE)
						  toX2 = width;
				     if (hasLengthExpression())
			  			if (toY2 == java.lang.Double.MAX_VALUE)
						  toY2 = length;

				     if (toX2 == java.lang.Double.MAX_VALUE || toY2 == java.lang.Double.MAX_VALUE)
				     {
				      Point2D.Double size = new Point2D.Double();
				      computeContentSize(size);

					  if (toX == java.lang.Double.MAX_VALUE)
					  	toX2 = size.getX(); //set to full area

					  if (toY == java.lang.Double.MAX_VALUE)
				      	toY2 = size.getY();
					 }
				 }

				 // Only a non-positive dimension is replaced; a positive one is kept.
				 if (w <= 0)
					 w = toX2 - from.getX();

				 if (h <= 0)
				 		h = toY2 - from.getY();
		     }

             clipRect = new Rectangle2D.Double(from.getX(), from.getY(), w, h);
           	 break;
          }
          case SPLIT_PIXEL_EXACT:
          {
            // This mode uses the raw fromX and fromY without offsetPoint. For example, fromX 50
            // with width 200 gives toX2 250 and w 200.
            double toX2 = toX;
            double toY2 = toY;

            if (toX2 == java.lang.Double.MAX_VALUE || toY2 == java.lang.Double.MAX_VALUE)
            {
              if (hasWidthExpression())
                if (toX2 == java.lang.Double.MAX_VALUE)
                  toX2 = fromX + width;
              if (hasLengthExpression())
                if (toY2 == java.lang.Double.MAX_VALUE)
                  toY2 = fromY + length;

              if (toX2 == java.lang.Double.MAX_VALUE || toY2 == java.lang.Double.MAX_VALUE)
              {
              	Point2D.Double size = new Point2D.Double();
                computeContentSize(size);

                if (toX == java.lang.Double.MAX_VALUE)
                  toX2 = fromX + size.getX(); //set to full area

                if (toY == java.lang.Double.MAX_VALUE)
                  toY2 = fromY + size.getY();
              }
            }
            double w = toX2 - fromX;
            double h = toY2 - fromY;
            clipRect = new Rectangle2D.Double(fromX, fromY, w, h);
            break;
          }
          // An unknown split type leaves clipRect unchanged.
          default:
            break;
    	}
  }

  /**
   * Clips and translates the graphics to the clip rect before drawing.
   *
   */
  @Override
  public void applyClip(Graphics2D g)
  {
    // The clip is set at the origin before the translate. With clipRect (50,30,200,100), content
    // at (50,30) is drawn at (0,0).
    g.clip(new Rectangle2D.Double(0, 0, clipRect.getWidth(), clipRect.getHeight()));
    g.translate(-clipRect.getX(),-clipRect.getY());

    super.applyClip(g);
  }

  @Override
  public void shrinkToContent()
  {
  	 // Automatic sizes follow the clip rectangle.
  	 if (shrinkWidth)
    	width = clipRect.getWidth();

     if (shrinkLength)
    	length = clipRect.getHeight();
  }

  /**
   * Clears the clip rectangle and the finished flag.
   */
  public void reset()
  {
    clipRect = null;
    finished = false;
  }

  public void setFinished()
  {
    finished = true;
  }


	public boolean isFinished()
  {
    return finished;
  }


  /**
   * Updates the state and notifies the parent unless this box is finished.
   *
   * @param dbConnection Object
   */
  @Override
  public void notifyParent(Object dbConnection)
  {
    updateState();

    // A finished box still updates its own state but stops notifying its parent.
    if (!finished && getParent() != null)
       getParent().onChildInitialized(this);
  }

  /**
   * Recomputes the clip rectangle and the size that follows it.
   */
  void updateState()
  {
    expandToChildren();
    shrinkToContent();
  }

  /**
   * Translates a point, shifting it by the clip rect origin (if there is any)
   * before and back after the inherited translation.
   *
   * @param point Point2D
   */
  @Override
  void clampToChildren(Point2D.Double point)
  {
   // The clip origin is added before the inherited translation and removed after it. With a null
   // clipRect this equals the inherited behavior.
   if (clipRect != null)
     point.setLocation(point.getX()+clipRect.getX(), point.getY()+clipRect.getY());

   super.clampToChildren(point);

   if (clipRect != null)
     point.setLocation(point.getX()-clipRect.getX(), point.getY()-clipRect.getY());
  }

  @Override
  public void onPrepared()
  {
  	// Only the finished flag is set here; the base onPrepared is not invoked.
  	setFinished();
  }
}
