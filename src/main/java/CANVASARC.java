/*
 * Subclasses CanvasArc in the default package and forwards the int argument unchanged to super.
 */
import com.torberex.pxml.layoutnode.CanvasArc;

public class CANVASARC extends CanvasArc 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public CANVASARC( int type)
    {
        super(type);
    }
}
