package com.torberex.pxml.layoutnode;

import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.SerializableBasicStroke;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.xml.sax.Attributes;

/**
 * The Class AbstractTextBox.
 */
public abstract class AbstractTextBox extends LayoutNode
{
  /** The glyphs. */
  transient GlyphVector glyphs = null;

  /** The antialiased glyphs. */
  transient GlyphVector antialiasedGlyphs = null;

  /** The underline path. */
  GeneralPath underlinePath = null;

  /** The strikethrough path. */
  GeneralPath strikethroughPath = null;

  /** The underline. */
  boolean underline = false;

  /** The strikethrough. */
  boolean strikethrough = false;

  /** The fidelity. */
  boolean fidelity = false;

  /** The ascent. */
  float ascent = 0;

  /** The baseline. */
  float baseline = 0;

  /** The extra offset. */
  double extraOffset = 0;

  /** The underline stroke. */
  SerializableBasicStroke underlineStroke;

  /** The strikethrough stroke. */
  SerializableBasicStroke strikethroughStroke;

  /** The alignment. */
  int alignment = 0; // by default no specific alignment

  /** The Constant ALIGN_NONE. */
  final static int ALIGN_NONE = 0;

  /** The Constant ALIGN_RIGHT. */
  final static int ALIGN_RIGHT = 1;

  /** The Constant ALIGN_LEFT. */
  final static int ALIGN_LEFT = 2;

  /** The Constant ALIGN_JUSTIFY. */
  final static int ALIGN_JUSTIFY = 3;

  /** The Constant ALIGN_CENTER. */
  final static int ALIGN_CENTER = 4;

  /** The text bounds. */
  Rectangle2D textBounds = null;
  
  /**
   * Gets the text.
   * 
   * @return the text
   */
  abstract public String getText();
  
  /**
   * Checks if is underline.
   * 
   * @return true, if is underline
   */
  public boolean isUnderline()
  {
    return underline;
  }

  /**
   * Checks if is strikethrough.
   * 
   * @return true, if is strikethrough
   */
  public boolean isStrikethrough()
  {
    return strikethrough;
  }

  /**
   * Gets the alignment.
   * 
   * @return the alignment
   */
  public int getAlignment()
  {
    return alignment;
  }

  /**
   * Instantiates a new abstract text box.
   * 
   * @param p_type
   *          the type
   */
  public AbstractTextBox(int p_type)
  {
    super(p_type);
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.LayoutNode#readWidth(Attributes)
   */
  @Override
  public void readWidth(Attributes attributes) {
    // without a width attribute the width is taken from the text later
    if (AttributeHelper.getString(attributes, "width", null) != null)
      super.readWidth(attributes); // Attributes Version
    else
      width = -1;
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.LayoutNode#readLength(Attributes)
   */
  @Override
  public void readLength(Attributes attributes) {
    // without a length attribute the length is taken from the text later
    if (AttributeHelper.getString(attributes, "length", null) != null)
      super.readLength(attributes); // Attributes Version
    else
      length = -1;
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.LayoutNode#readAlignment(Attributes)
   */
  @Override
  public void readAlignment(Attributes attributes) {
    // 88 has bit 8 set, so the default also makes readBaselineType fall back to 88 unless a
    // baselineType attribute is given.
    if (AttributeHelper.getString(attributes, "alignment", null) == null)
      super.alignment = 88;
    else
      super.readAlignment(attributes); // Attributes Version
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.LayoutNode#readBaselineType(Attributes)
   */
  @Override
  public void readBaselineType(Attributes attributes) {

    // The superclass reads the baseline type only when the attribute is present or bit 8 of
    // super.alignment is clear; otherwise the value 88 is kept.
    if (AttributeHelper.getString(attributes, "baselineType", null) != null || (super.alignment & 8) == 0)
    {
      super.readBaselineType(attributes);
    }
    else
    {
      super.alignment = 88;
    }
  }

  /**
   * Read alignment.
   * 
   * @param attributes
   *          the element's attributes
   */
  public void parseTextAlignment(Attributes attributes)
  {
    // Only left, right and center can be read here; ALIGN_JUSTIFY and ALIGN_NONE are never set by
    // this method, and left is the default.
    alignment = AttributeHelper.getEnum(attributes,
                                 "textAlignment",
                                 new String[] { "left",
                                               "right",
                                               "center" },
                                 new int[] { ALIGN_LEFT,
                                            ALIGN_RIGHT,
                                            ALIGN_CENTER },
                                 ALIGN_LEFT);
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.LayoutNode#init(Attributes)
   */
  @Override
  public void init(Attributes attributes)
  {
    super.init(attributes);

    // These flags must be read before layoutText, which checks fidelity to decide whether glyphs
    // are built and cached.
    parseTextAlignment(attributes);
    readUnderline(attributes);
    readStrikethrough(attributes);
    readFidelity(attributes);

    // Fills width and length from the text bounds when readWidth or readLength left them at -1.
    layoutText();

    // These run after layoutText, so they see width and length already taken from the text.
    readAnchorX(attributes);
    readAnchorY(attributes);
    
    // Must come last: it uses textBounds and baseline from layoutText and the alignment offset,
    // which depends on width.
    createDecorations();
  }

  /**
   * Layout text.
   *
   * @return the glyph vector, or null when the string bounds were measured directly
   */
  public GlyphVector layoutText()
  {
    GlyphVector gv = null;
    FontRenderContext fontRenderContext = getFontRenderContext();

    // Glyph vectors are built when fidelity is on or the global measuring method is 1; otherwise
    // only the string bounds are measured and null is returned.
    if (fidelity || StyleSheetMain.stringMeasuringMethod == 1)
    {
      gv = getFont().createGlyphVector(fontRenderContext, getText());
      // Only in fidelity mode is the vector kept for render; the measuring-only vector is
      // discarded.
      if (fidelity)
        glyphs = gv;
      textBounds = gv.getLogicalBounds();
    }
    else
      textBounds = getFont().getStringBounds(getText(), fontRenderContext);

    if (width < 0)
      width = textBounds.getWidth();

    if (length < 0)
      length = textBounds.getHeight();

    Rectangle2D cb = getFont().getMaxCharBounds(fontRenderContext);

    // getMaxCharBounds has a negative y above the baseline. For y = -9 and height 12, baseline is
    // 9 from the top and ascent holds 12 + (-9) = 3, the extent below the baseline.
    baseline = (float) -cb.getY();
    ascent = (float) (cb.getHeight() + cb.getY());
    
    return gv;
  }

  /**
   * Creates the decorations.
   */
  public void createDecorations()
  {
    if (underline || strikethrough)
    {
      LineMetrics lm = getFont().getLineMetrics(getText(),
                                          getFontRenderContext());
      // This local shadows the width field and holds the aligned x start of the text, not a width.
      double width = getTextOffset();
      // Without measured bounds the lines span the whole box width.
      double textWidth = (textBounds != null) ? textBounds.getWidth() : this.width;

      if (underline)
      {
        underlinePath = new GeneralPath();
        // Both decoration lines are horizontal at baseline plus the font's offset, from the text
        // start to its end.
        underlinePath.moveTo((float) width,
                             baseline + lm.getUnderlineOffset());
        underlinePath.lineTo((float) width + textWidth,
                             baseline + lm.getUnderlineOffset());

        underlineStroke = new SerializableBasicStroke(lm.getUnderlineThickness());
      }

      if (strikethrough)
      {
        strikethroughPath = new GeneralPath();
        strikethroughPath.moveTo((float) width,
                                 baseline + lm.getStrikethroughOffset());
        strikethroughPath.lineTo((float) width + textWidth,
                                 baseline + lm.getStrikethroughOffset());

        strikethroughStroke = new SerializableBasicStroke(lm.getStrikethroughThickness());
      }
    }
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.LayoutNode#setSizeCorner(Point2D.Double)
   */
  @Override
  protected void setSizeCorner(Point2D.Double p_a1) {
    p_a1.x = width;
    p_a1.y = baseline;
  }
  
  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.LayoutNode#resetCorner(Point2D.Double)
   */
  @Override
  protected void resetCorner(Point2D.Double p_a1) {
    p_a1.x = 0;
    p_a1.y = baseline;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected double getMinLength()
  {
    // textBounds is set only by layoutText, so calling this earlier throws NullPointerException.
    return textBounds.getHeight();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected double getMinWidth()
  {
    return textBounds.getWidth();
  }

  /**
   * A text box with blank text stands for space.
   */
  @Override
  public boolean isSpace()
  {
    return getText().trim().length() == 0;
  }

  /**
   * Read underline.
   * 
   * @param attributes
   *          the element's attributes
   */
  protected void readUnderline(Attributes attributes)
  {
    underline = AttributeHelper.getBoolean(attributes, "underline", false);
  }

  /**
   * Read strikethrough.
   * 
   * @param attributes
   *          the element's attributes
   */
  protected void readStrikethrough(Attributes attributes)
  {
    strikethrough = AttributeHelper.getBoolean(attributes, "strikethrough", false);
  }

  /**
   * Read fidelity.
   * 
   * @param attributes
   *          the element's attributes
   */
  protected void readFidelity(Attributes attributes)
  {
    fidelity = AttributeHelper.getBoolean(attributes, "fidelity", false);
  }
  
  /**
   * Gets the text offset.
   * 
   * @return the text offset
   */
  double getTextOffset()
  {
    // With no textBounds only extraOffset applies. Example: box width 100 and text width 60 give
    // 40 for right and 20 for center; ALIGN_NONE and unknown values take the default case and give
    // 0.
    double offset = 0;
    if (textBounds != null)
    {
      switch (alignment)
      {
        case ALIGN_JUSTIFY :
          offset = 0;
        break;

          case ALIGN_RIGHT :
            offset = width - textBounds.getWidth();

          break;

        case ALIGN_CENTER :
          offset = (width - textBounds.getWidth()) / 2;
        break;

          default :
          case ALIGN_LEFT :
            offset = 0;

          break;
      }
    }

    // extraOffset is added for every alignment.
    return offset + extraOffset;
  }
  
  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.LayoutNode#paintContent(Graphics2D)
   */
  @Override
  public void paintContent(Graphics2D p_a1)
  {
    double x = getTextOffset();
    if (fidelity)
    {
      GlyphVector gv = glyphs;
      if (p_a1.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING) == RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
      {
        // Built once on first antialiased render with an identity transform, antialiasing and
        // fractional metrics, then reused; the field is transient, so it is null again after
        // deserialization.
        if (antialiasedGlyphs == null)
        {
          FontRenderContext frc = new FontRenderContext(new AffineTransform(1.0f,
                                                                            0.0f,
                                                                            0.0f,
                                                                            1.0f,
                                                                            0.0f,
                                                                            0.0f),
                                                        true,
                                                        true);
          antialiasedGlyphs = getFont().createGlyphVector(
            frc, getText());
        }
        gv = antialiasedGlyphs;
      }
      // glyphs is transient, so after deserialization the vector is rebuilt here from the
      // document's render context.
      if (gv == null)
      {
        glyphs = getFont().createGlyphVector(getFontRenderContext(),
                                       getText());
        gv = glyphs;
      }

      p_a1.drawGlyphVector(gv, (float) x, baseline);
    }
    else
    {
      p_a1.drawString(getText(), (float) x, baseline);
    }
    if ((underlineStroke != null) || (strikethroughStroke != null))
    {
      // The caller's stroke is restored afterwards so later drawing on the same Graphics2D is
      // unaffected.
      Stroke oldStroke = p_a1.getStroke();
      if (underlineStroke != null)
      {
        p_a1.setStroke(underlineStroke);
        p_a1.draw(underlinePath);
      }
      if (strikethroughStroke != null)
      {
        p_a1.setStroke(strikethroughStroke);
        p_a1.draw(strikethroughPath);
      }
      p_a1.setStroke(oldStroke);
    }
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.LayoutNode#clampToSize(Point2D.Double)
   */
  @Override
  void clampToSize(Point2D.Double p_a1)
  {
    p_a1.setLocation(0, 0);
  }
}
