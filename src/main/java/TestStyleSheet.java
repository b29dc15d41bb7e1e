import com.torberex.pxml.stylesheet.StyleSheet;

public class TestStyleSheet extends com.torberex.pxml.stylesheet.TestStyleSheet
{
  
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";


  /**
   * Instantiates a new test style sheet.
   *
   * @param p_outerType the style sheet
   */
  public TestStyleSheet(StyleSheet p_outerType)
  {
    super(p_outerType);
  }
}
