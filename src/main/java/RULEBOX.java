/*
 * Names a plain LayoutNode RULEBOX; its constructor forwards the int type and leaves all layout
 * behavior to LayoutNode.
 */
import com.torberex.pxml.layoutnode.LayoutNode;

/**
 * Adds only a notice constant; the int type goes unchanged to LayoutNode.
 */
public class RULEBOX extends LayoutNode 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public RULEBOX( int type)
    {
        super(type);
    }
}
