import com.torberex.pxml.stylesheet.StyleSheet;

public class SvgToPxmlStyleSheet extends com.torberex.pxml.stylesheet.SvgToPxmlStyleSheet
{
  
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";


  /**
   * Instantiates a new svg to pxml style sheet.
   *
   * @param p_outerType the style sheet
   */
  public SvgToPxmlStyleSheet(StyleSheet p_outerType)
  {
    super(p_outerType);
  }
}
