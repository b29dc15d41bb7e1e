import com.torberex.pxml.layoutnode.XYGraph;

public class XYGRAPH extends XYGraph
{
  
  /** The copyright notice. */
public static final String copyright = "(c) Copyright Example Vendor Inc.";


  /**
   * Instantiates a new xy graph.
   *
   * @param p_outerType the type
   */
  public XYGRAPH(int p_outerType)
  {
    super(p_outerType);
  }
}
