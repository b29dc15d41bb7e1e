/*
 * Subclasses PropagatingBox in the default package and forwards the int argument unchanged to its
 * super constructor.
 */
import com.torberex.pxml.layoutnode.PropagatingBox;

public class PROPAGATINGBOX extends PropagatingBox 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public PROPAGATINGBOX( int type)
    {
        super(type);
    }
}
