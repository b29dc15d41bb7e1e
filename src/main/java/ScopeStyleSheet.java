import com.torberex.pxml.stylesheet.StyleSheet;

public class ScopeStyleSheet extends com.torberex.pxml.stylesheet.ScopeStyleSheet
{
  
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";


  /**
   * Instantiates a new scope style sheet.
   *
   * @param p_outerType the style sheet
   */
  public ScopeStyleSheet(StyleSheet p_outerType)
  {
    super(p_outerType);
  }
}
