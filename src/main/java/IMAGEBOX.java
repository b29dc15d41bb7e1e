/*
 * Subclasses ImageBox in the default package and forwards the int argument unchanged to super.
 */
import com.torberex.pxml.layoutnode.ImageBox;

public class IMAGEBOX extends ImageBox 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public IMAGEBOX( int type)
    {
        super(type);
    }
}
