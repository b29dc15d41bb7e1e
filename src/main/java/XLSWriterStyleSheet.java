import com.torberex.pxml.stylesheet.StyleSheet;

public class XLSWriterStyleSheet extends com.torberex.pxml.stylesheet.XLSWriterStyleSheet
{
  
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";


  /**
   * Instantiates a new XLS writer style sheet.
   *
   * @param p_outerType the style sheet
   */
  public XLSWriterStyleSheet(StyleSheet p_outerType)
  {
    super(p_outerType);
  }
}
