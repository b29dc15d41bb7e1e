/*
 * Makes the library MarginStyleSheet available by its simple name in the default package, passing
 * the parent StyleSheet to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class MarginStyleSheet extends com.torberex.pxml.stylesheet.MarginStyleSheet 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";

    public MarginStyleSheet( StyleSheet aParentStyleSheet ) 
    {
        super( aParentStyleSheet );
    }
}
