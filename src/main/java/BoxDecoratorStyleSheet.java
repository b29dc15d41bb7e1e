/*
 * Makes the library BoxDecoratorStyleSheet available by its simple name in the default package,
 * passing the parent StyleSheet to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class BoxDecoratorStyleSheet extends com.torberex.pxml.stylesheet.BoxDecoratorStyleSheet 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
    public BoxDecoratorStyleSheet( StyleSheet v_mother )
    {
        super( v_mother );
    }
}
