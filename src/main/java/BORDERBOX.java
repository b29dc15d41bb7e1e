/*
 * Subclasses BorderBox in the default package and forwards the int argument unchanged to super.
 */
import com.torberex.pxml.layoutnode.BorderBox;

public class BORDERBOX extends BorderBox 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public BORDERBOX( int type)
    {
        super(type);
    }
}
