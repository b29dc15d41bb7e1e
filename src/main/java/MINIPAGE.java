/*
 * Subclasses MiniPage in the default package and forwards the int argument unchanged to super.
 */
import com.torberex.pxml.layoutnode.MiniPage;

public class MINIPAGE extends MiniPage 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public MINIPAGE( int type)
    {
        super(type);
    }
}
