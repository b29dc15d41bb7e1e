/*
 * Subclasses NumberFormatBox in the default package and forwards the int argument unchanged to its
 * super constructor.
 */
import com.torberex.pxml.layoutnode.NumberFormatBox;

public class NUMBERFORMATBOX extends NumberFormatBox 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public NUMBERFORMATBOX( int type)
    {
        super(type);
    }
}
