/*
 * Subclasses CategoryGraph in the default package and forwards the int argument unchanged to its
 * super constructor.
 */
import com.torberex.pxml.layoutnode.CategoryGraph;

public class CATEGORYGRAPH extends CategoryGraph 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public CATEGORYGRAPH( int type)
    {
        super(type);
    }
}
