/*
 * Makes the library PrettyPrinterStyleSheet available under the same simple name in the default
 * package, passing the parent StyleSheet to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class PrettyPrinterStyleSheet extends com.torberex.pxml.stylesheet.PrettyPrinterStyleSheet 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";

    public PrettyPrinterStyleSheet( StyleSheet aParentStyleSheet ) 
    {
        super( aParentStyleSheet );
    }
}
