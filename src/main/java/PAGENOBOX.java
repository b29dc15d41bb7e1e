/*
 * Subclasses PageNoBox in the default package and forwards the int argument unchanged to super.
 */
import com.torberex.pxml.layoutnode.PageNoBox;

public class PAGENOBOX extends PageNoBox 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public PAGENOBOX( int type)
    {
        super(type);
    }
}
