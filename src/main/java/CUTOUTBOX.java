/*
 * Subclasses CutOutBox in the default package and forwards the int argument unchanged to super.
 */
import com.torberex.pxml.layoutnode.CutOutBox;

public class CUTOUTBOX extends CutOutBox 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public CUTOUTBOX( int types)
    {
        super(types);
    }
}
