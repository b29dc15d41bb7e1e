/*
 * Makes the library rtl RTLStyleSheet available by its simple name in the default package, passing
 * the parent StyleSheet to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class RTLStyleSheet extends com.torberex.pxml.stylesheet.rtl.RTLStyleSheet
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";

    public RTLStyleSheet( StyleSheet aParentStyleSheet )
    {
        super( aParentStyleSheet );
    }
}
