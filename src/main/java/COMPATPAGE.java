/*
 * Subclasses CompatPage in the default package and forwards the int argument unchanged to super.
 */
import com.torberex.pxml.layoutnode.CompatPage;

public class COMPATPAGE extends CompatPage 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public COMPATPAGE( int type)
    {
        super(type);
    }
}
