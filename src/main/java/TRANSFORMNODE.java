import com.torberex.pxml.layoutnode.TransformNode;

public class TRANSFORMNODE extends TransformNode
{
  
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";


  /**
   * Instantiates a new transformnode.
   *
   * @param p_outerType the type
   */
  public TRANSFORMNODE(int p_outerType)
  {
    super(p_outerType);
  }
}
