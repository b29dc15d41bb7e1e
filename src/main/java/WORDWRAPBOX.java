import com.torberex.pxml.layoutnode.WordWrapBox;

public class WORDWRAPBOX extends WordWrapBox
{
  
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";


  /**
   * Instantiates a new wordwrapbox.
   *
   * @param p_outerType the type
   */
  public WORDWRAPBOX(int p_outerType)
  {
    super(p_outerType);
  }
}
