import com.torberex.pxml.stylesheet.StyleSheet;

public class SVGWriterStyleSheet extends com.torberex.pxml.stylesheet.SVGWriterStyleSheet
{
  
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";


  /**
   * Instantiates a new sVG writer style sheet.
   *
   * @param p_outerType the style sheet
   */
  public SVGWriterStyleSheet(StyleSheet p_outerType)
  {
    super(p_outerType);
  }
}
