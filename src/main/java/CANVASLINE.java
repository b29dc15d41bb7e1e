/*
 * Subclasses CanvasLine in the default package and forwards the int argument unchanged to super.
 */
import com.torberex.pxml.layoutnode.CanvasLine;

public class CANVASLINE extends CanvasLine 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public CANVASLINE( int type)
    {
        super(type);
    }
}
