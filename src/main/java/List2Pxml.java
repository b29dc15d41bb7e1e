/*
 * Makes the library List2Pxml available by its simple name, passing the parent StyleSheet to
 * super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class List2Pxml extends com.torberex.pxml.stylesheet.List2Pxml 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";

    public List2Pxml( StyleSheet aParent )
    {
        super( aParent );
    }
}
