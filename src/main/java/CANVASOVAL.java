/*
 * Subclasses CanvasOval in the default package and forwards the int argument unchanged to super.
 */
import com.torberex.pxml.layoutnode.CanvasOval;

public class CANVASOVAL extends CanvasOval 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public CANVASOVAL( int type)
    {
        super(type);
    }
}
