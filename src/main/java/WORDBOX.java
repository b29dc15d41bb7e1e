import com.torberex.pxml.layoutnode.WordBox;

public class WORDBOX extends WordBox
{
  
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";


  /**
   * Instantiates a new wordbox.
   *
   * @param p_outerType the type
   */
  public WORDBOX(int p_outerType)
  {
    super(p_outerType);
  }
}
