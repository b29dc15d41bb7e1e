/*
 * Makes the library HlPxmlToPxmlStyleSheet available by its simple name in the default package,
 * passing the parent StyleSheet to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class HlPxmlToPxmlStyleSheet extends com.torberex.pxml.stylesheet.HlPxmlToPxmlStyleSheet 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";

    public HlPxmlToPxmlStyleSheet( StyleSheet aParent )
    {
        super( aParent );
    }
}
