/*
 * Subclasses HTMLBox in the default package and forwards the int argument unchanged to super.
 */
import com.torberex.pxml.layoutnode.HTMLBox;

public class HTMLBOX extends HTMLBox 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public HTMLBOX( int type)
    {
        super(type);
    }
}
