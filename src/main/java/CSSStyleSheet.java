/*
 * Makes the library CSSStyleSheet available by its simple name in the default package, passing the
 * parent StyleSheet to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class CSSStyleSheet extends com.torberex.pxml.stylesheet.CSSStyleSheet 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";

    public CSSStyleSheet( StyleSheet aParentStyleSheet ) 
    {
        super( aParentStyleSheet );
    }
}
