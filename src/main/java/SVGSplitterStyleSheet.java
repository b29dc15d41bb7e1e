import com.torberex.pxml.stylesheet.StyleSheet;

public class SVGSplitterStyleSheet extends com.torberex.pxml.stylesheet.SVGSplitterStyleSheet
{
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";


  /**
   * Instantiates a new sVG splitter style sheet.
   *
   * @param p_outerType the style sheet
   */
  public SVGSplitterStyleSheet(StyleSheet p_outerType)
  {
    super(p_outerType);
  }
}
