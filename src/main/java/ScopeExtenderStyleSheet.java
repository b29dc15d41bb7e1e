import com.torberex.pxml.stylesheet.StyleSheet;

public class ScopeExtenderStyleSheet extends com.torberex.pxml.stylesheet.rtl.ScopeExtenderStyleSheet
{
  
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";


  /**
   * Instantiates a new scope extender style sheet.
   *
   * @param p_outerType the style sheet
   */
  public ScopeExtenderStyleSheet(StyleSheet p_outerType)
  {
    super(p_outerType);
  }
}
