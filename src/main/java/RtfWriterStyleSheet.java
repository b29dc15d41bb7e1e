import com.torberex.pxml.stylesheet.StyleSheet;

public class RtfWriterStyleSheet extends com.torberex.pxml.stylesheet.RtfWriterStyleSheet
{
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";


  /**
   * Instantiates a new rtf writer style sheet.
   *
   * @param p_outerType the style sheet
   */
  public RtfWriterStyleSheet(StyleSheet p_outerType)
  {
    super(p_outerType);
  }
}
