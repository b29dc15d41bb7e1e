public class StyleSheetMain extends com.torberex.pxml.main.StyleSheetMain
{
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";
}
