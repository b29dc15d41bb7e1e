package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.LocaleInfo;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.Util;

import java.awt.Font;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * PXML Compatibility page layout node class
 *
 * Major functionality include honoring fontFit attribute and squeezeWidth
 *
 */
public class CompatPage extends LayoutNode
{
    public static final String copyright5 = "(c) Copyright Sample Software Co.";
    /**
     * Used by getFont and fitPageContent to report font fitting and page shrinking.
     */
    static Logger logger = Logger.getLogger(CompatPage.class);

    boolean fontFit = false;
    boolean scaleToFit = true;

    int fitCharCount;
    int fitMaxChars;

    double squeezeWidth = 1.0;

    /**
     * The font fitted to the node size, computed on first use.
     */
    Font cachedFont = null;

    /**
     * Constructor
     */
    public CompatPage(int subtype)
    {
        super(subtype);
    }

    /**
     * Handles pxml attributes
     * @param atts attributes
     */
    @Override
    public void init(Attributes atts)
    {
        // squeezeWidth and scalePageToFit are read before the base attributes. The font size is
        // handled after them.
        readSqueezeWidth(atts);
        readScalePageToFit(atts);
        super.init(atts);
        parseFontSize(atts);
    }

    /**
     * Reads the squeeze width attribute.
     *
     * @param atts attributes
     */
    protected void readSqueezeWidth(Attributes atts)
    {
      // An absent attribute keeps the field default: squeezeWidth 1.0, scalePageToFit true.
      squeezeWidth = AttributeHelper.getDouble(atts, "squeezeWidth", squeezeWidth);
    }

    protected void readScalePageToFit(Attributes atts)
    {
      scaleToFit = AttributeHelper.getBoolean(atts, "scalePageToFit", scaleToFit);
    }

    /**
     * Does nothing; the font attributes are handled by parseFontSize.
     */
    @Override
    public void readFontSize(Attributes atts)
    {
    }



    /**
     * Does nothing; handled by parseFontSize.
     */
    @Override
    public void resetFont()
    {
    }


    /**
     * Reads the font size, either as a fit(...) expression or as a regular font size.
     *
     */
    public void parseFontSize(Attributes atts)
    {
    	String fontStr = AttributeHelper.getString(atts, "fontSize", null);

        if (fontStr == null)
        	return;

        // The form is "fit(a,b)". For example, "fit(20,80)" gives fitCharCount 20 and fitMaxChars
        // 80.
        if (fontStr.startsWith("fit("))
        {
          fontFit = true;

          //"fit(a,b)" form
          int commaPos = fontStr.indexOf(",");
          if (commaPos < 0)
          {
            throw sneakyThrow(new AttributeException(atts, "fontSize",
              Res.getMessage(31306, "layoutnode",
              "CompatPage.initFontAfterWidthLengthInitialization",
              "Syntax error int PXML font size expression ({0})",
              new Object[] {fontStr})));
          }

          try
          {
          	// Integer.parseInt does not trim, so "fit(20, 80)" fails here.
          	fitCharCount  = Integer.parseInt(fontStr.substring(4, commaPos));
            // The last character is dropped as the closing parenthesis without checking it.
            fitMaxChars = Integer.parseInt(fontStr.substring(commaPos+1, fontStr.length()-1));
          } catch (Exception e)
          {
            throw sneakyThrow(new AttributeException(atts, "fontSize",
              Res.getMessage(31307, "layoutnode",
              "CompatPage.initFontAfterWidthLengthInitialization",
              "Failed to parse PXML fontsize expression \"{0}\"",
              new Object[] {fontStr})));
          }
        }
    	else
    	{
    		// Only a plain font size reaches the base ignoreAttributes, because the override on
    		// this class does nothing.
    		super.readFontSize(atts);
    	}
        // Always calls the base skipLayout directly, since the override on this class is a no-op.
        super.resetFont();
    }
    /**
     * Returns the font, fitted to the node size if a fit() font size was given.
     *
     * @return Font object
     */
    @Override
    public Font getFont()
    {
    	if (!fontFit)
    	{
    	  return super.getFont();
    	}
    	else
    	{
			// The fitted font is computed once, from width and length at the first call, and then
			// cached.
			if (cachedFont == null)
			{
		      // Derive selected font
		      Font font = Util.findFittingFont(getFontRenderContext(), getFontName(), getFontStyle(), fitCharCount,
		          fitMaxChars,
		          width, length, squeezeWidth);

			  if (font == null)
			  {
			  	logger.warn(Res.format("layoutnode", "CompatPage.getFont", "cannot find font to fit {0},{1} characters into a{2},{3} box",
			  		new Object[] {fitCharCount, fitMaxChars, LocaleInfo.formatLength(width), LocaleInfo.formatLength(length)}));

			  	// When no font fits, the base font is cached instead, so fitting is not retried.
			  	cachedFont = super.getFont();
			  }
			  else
			  {
			  	cachedFont = font;
			  	// fontSize follows the fitted font's size.
			  	fontSize = font.getSize();
		  		logger.trace(Res.format("layoutnode", "CompatPage.getFont", "INFO: choosing font size {0} to fit {1},{2} characters into a{3},{4} box",
		  		  new Object[] {fontSize, fitCharCount, fitMaxChars, LocaleInfo.formatLength(width), LocaleInfo.formatLength(length)}));
		  		logger.trace(Res.format("layoutnode", "CompatPage.getFont", "INFO: choosing={0}", new Object[] {font}));
			  }
			}
			return cachedFont;
   	 }
  }

    /**
     * Finished composing this node
     */
    @Override
    public void onPrepared()
    {
       super.onPrepared();

       // Scaling runs only after the base has finished laying out this page.
       if (scaleToFit)
          fitPageContent();
    }

    /**
     * Checks if the page content fits in the allotted space.
     * If not the page content is scaled to fit.
     *
     */
    protected void fitPageContent()
    {
       // find out how much child nodes overflow the right border of the page
       LayoutNode child = (LayoutNode)firstChild;
       double overflowLength = 0;
       double overflowWidth = 0;

       while (child != null)
       {
       	 // Zero-sized children never count toward the overflow.
       	 boolean wasZeroSized = child.isZeroSized();
       	 if (!wasZeroSized)
       	 {
           // A negative result means the child passes the right edge. The 0.001 margin ignores
           // rounding, and the most negative overflow is kept.
           double overflow = width - child.getRelativeWidth(this)-Math.abs(child.x);
           if (overflow < -0.001 && overflow < overflowLength)
             overflowLength = overflow;

           overflow = length - child.getRelativeHeight(this)-Math.abs(child.y);
           if (overflow < -0.001 && overflow < overflowWidth)
             overflowWidth = overflow;
       	 }

         child = (LayoutNode)child.nextSibling;
	   }
       // For example, width 100 with overflowLength -25 gives xx = 100/125 = 0.8. With no overflow
       // the factor is 1.
       double xx = width / (width-overflowLength );
       double yy = length/ (length-overflowWidth);

       if (xx < 1 || yy < 1)
       {
         // The smaller factor is used for both axes, so the aspect ratio is kept.
         if (xx < yy)
         {
         	scaleX = xx;
         	scaleY = xx;
         }
         else
         {
         	scaleX = yy;
         	scaleY = yy;
         }

		 // For example, a scale of 0.8 is logged as shrinking by 20 percent.
		 logger.info(Res.format("layoutnode", "CompatPage.doScalePageToFit", "shrinking page content by {0} percent", new Object[] {Double.valueOf(100.0-scaleX*100.0)}));

         //center new content
         x = (getParent().getRelativeWidth(this)-width*scaleX)/2;

         createTransformManager();

         // Growing is disabled once the content has been scaled.
         expandWidth = false;
         expandLength = false;
       }
    }

    /**
     * Layouts the children of this node horizontally or vertically
     * @param offs total offset to start positioning children
     * @param horz true if consecutive
     * @param parent parent of the object (usually this)
     */
    @Override
    public void layoutChildren( double offs, boolean horz, LayoutNode parent)
    {
       // When scaleToFit is on, this node does not lay out its children.
       if (!scaleToFit)
       	 super.layoutChildren(offs, horz, parent);
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }

}
