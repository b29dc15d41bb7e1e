/*
 * Makes the library FglData2List available by its simple name, passing the parent StyleSheet
 * unchanged to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class FglData2List extends com.torberex.pxml.stylesheet.FglData2List
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";

    public FglData2List( StyleSheet aParentStyleSheet ) 
    {
        super( aParentStyleSheet );
    }

}
