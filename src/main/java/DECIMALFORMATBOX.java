/*
 * Subclasses DecimalFormatBox in the default package and forwards the int argument unchanged to
 * its super constructor.
 */
import com.torberex.pxml.layoutnode.DecimalFormatBox;

public class DECIMALFORMATBOX extends DecimalFormatBox 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public DECIMALFORMATBOX( int type)
    {
        super(type);
    }
}
