/*
 * Subclasses CanvasPath in the default package and forwards the int argument unchanged to super.
 */
import com.torberex.pxml.layoutnode.CanvasPath;

public class CANVASPATH extends CanvasPath 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public CANVASPATH( int type)
    {
        super(type);
    }
}
