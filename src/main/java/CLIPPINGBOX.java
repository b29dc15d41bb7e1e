/*
 * Names a CutOutBox layout node CLIPPINGBOX; the constructor forwards its int type and changes
 * nothing else.
 */
import com.torberex.pxml.layoutnode.CutOutBox;

/**
 * Adds only a notice constant; the int type goes unchanged to CutOutBox.
 */
public class CLIPPINGBOX extends CutOutBox 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public CLIPPINGBOX( int type)
    {
        super(type);
    }
}
