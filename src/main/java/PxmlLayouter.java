/*
 * Makes the library PxmlLayouter available by its simple name in the default package, passing the
 * parent StyleSheet to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class PxmlLayouter extends com.torberex.pxml.stylesheet.PxmlLayouter 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";

    public PxmlLayouter( StyleSheet aParentStyleSheet ) 
    {
        super( aParentStyleSheet );
    }
}
