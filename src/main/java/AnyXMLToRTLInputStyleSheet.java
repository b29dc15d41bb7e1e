/*
 * Makes the library AnyXMLToRTLInputStyleSheet available under the same simple name in the default
 * package, handing the parent StyleSheet straight to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class AnyXMLToRTLInputStyleSheet extends com.torberex.pxml.stylesheet.AnyXMLToRTLInputStyleSheet 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public AnyXMLToRTLInputStyleSheet( StyleSheet aParentStyleSheet) 
    {
        super(aParentStyleSheet);
    }
}
