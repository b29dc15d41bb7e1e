/*
 * Makes the library LoaderStyleSheet available by its simple name in the default package, passing
 * the parent StyleSheet to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class LoaderStyleSheet extends com.torberex.pxml.stylesheet.LoaderStyleSheet 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";

    public LoaderStyleSheet( StyleSheet aParentStyleSheet )
    {
        super( aParentStyleSheet );
    }
}
