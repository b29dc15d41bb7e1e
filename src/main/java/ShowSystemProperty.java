public class ShowSystemProperty extends com.torberex.pxml.main.ShowSystemProperty
{
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";
}
