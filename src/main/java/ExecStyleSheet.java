/*
 * Makes the library ExecStyleSheet available by its simple name in the default package, passing
 * the parent StyleSheet to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class ExecStyleSheet extends com.torberex.pxml.stylesheet.ExecStyleSheet
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";

    public ExecStyleSheet( StyleSheet aParentStyleSheet ) 
    {
        super( aParentStyleSheet );
    }
}
