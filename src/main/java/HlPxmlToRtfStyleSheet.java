/*
 * Makes the library HlPxmlToRtfStyleSheet available by its simple name in the default package,
 * passing the parent StyleSheet to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class HlPxmlToRtfStyleSheet
    extends com.torberex.pxml.stylesheet.HlPxmlToRtfStyleSheet 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";

    public HlPxmlToRtfStyleSheet( StyleSheet aParent )
    {
        super( aParent );
    }
}
