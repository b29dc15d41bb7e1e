import com.torberex.pxml.stylesheet.StyleSheet;

public class VirtualPageStyleSheet extends com.torberex.pxml.stylesheet.VirtualPageStyleSheet
{
  
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";


  /**
   * Instantiates a new virtual page style sheet.
   *
   * @param p_outerType the style sheet
   */
  public VirtualPageStyleSheet(StyleSheet p_outerType)
  {
    super(p_outerType);
  }
}
