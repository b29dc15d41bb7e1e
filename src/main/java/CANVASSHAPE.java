/*
 * Subclasses CanvasShape in the default package and forwards the int argument unchanged to super.
 */
import com.torberex.pxml.layoutnode.CanvasShape;

public class CANVASSHAPE extends CanvasShape 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public CANVASSHAPE( int type)
    {
        super(type);
    }
}
