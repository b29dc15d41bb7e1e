/*
 * Subclasses CanvasPolygon in the default package and forwards the int argument unchanged to its
 * super constructor.
 */
import com.torberex.pxml.layoutnode.CanvasPolygon;

public class CANVASPOLYGON extends CanvasPolygon 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public CANVASPOLYGON( int type)
    {
        super(type);
    }
}
