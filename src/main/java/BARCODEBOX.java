/*
 * Subclasses BarCodeBox in the default package and forwards the int argument unchanged to super.
 */
import com.torberex.pxml.layoutnode.BarCodeBox;

public class BARCODEBOX extends BarCodeBox 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public BARCODEBOX( int types)
    {
        super(types);
    }
}
