/*
 * Makes the library GridWriterStyleSheet available by its simple name in the default package,
 * passing the parent StyleSheet to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class GridWriterStyleSheet extends com.torberex.pxml.stylesheet.GridWriterStyleSheet 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";

    public GridWriterStyleSheet( StyleSheet aParentStyleSheet ) 
    {
        super( aParentStyleSheet );
    }
}
