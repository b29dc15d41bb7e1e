/*
 * Subclasses InfoNode in the default package and forwards the int argument unchanged to super.
 */
import com.torberex.pxml.layoutnode.InfoNode;

public class INFONODE extends InfoNode 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public INFONODE( int type)
    {
        super(type);
    }
}
