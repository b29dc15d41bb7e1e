/*
 * Makes the library BoxerStyleSheet available by its simple name in the default package, passing
 * the parent StyleSheet to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class BoxerStyleSheet extends com.torberex.pxml.stylesheet.BoxerStyleSheet 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public BoxerStyleSheet( StyleSheet aParentStyleSheet ) 
    {
        super( aParentStyleSheet );
    }
}
