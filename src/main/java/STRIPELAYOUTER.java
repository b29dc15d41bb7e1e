import com.torberex.pxml.layoutnode.StripeLayouter;

public class STRIPELAYOUTER extends StripeLayouter
{
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";


  /**
   * Instantiates a new strip elayouter.
   *
   * @param p_outerType the type
   */
  public STRIPELAYOUTER(int p_outerType)
  {
    super(p_outerType);
  }
}
