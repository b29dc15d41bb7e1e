import com.torberex.pxml.stylesheet.StyleSheet;

public class XsltStyleSheet extends com.torberex.pxml.stylesheet.XsltStyleSheet
{
  
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";


  /**
   * Instantiates a new xslt style sheet.
   *
   * @param p_outerType the style sheet
   */
  public XsltStyleSheet(StyleSheet p_outerType)
  {
    super(p_outerType);
  }
}
