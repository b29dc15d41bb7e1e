/*
 * Subclasses ReferenceBox in the default package and forwards the int argument unchanged to super.
 */
import com.torberex.pxml.layoutnode.ReferenceBox;

public class REFERENCEBOX extends ReferenceBox 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public REFERENCEBOX( int type)
    {
        super(type);
    }
}
