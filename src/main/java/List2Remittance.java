/*
 * Makes the library List2Remittance available by its simple name in the default package, passing
 * the parent StyleSheet to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class List2Remittance extends com.torberex.pxml.stylesheet.List2Remittance
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";

    public List2Remittance( StyleSheet aParentStyleSheet ) 
    {
        super( aParentStyleSheet );
    }

}
