/*
 * Makes the library ImageWriterStyleSheet available under the same simple name in the default
 * package, passing the parent StyleSheet to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class ImageWriterStyleSheet extends com.torberex.pxml.stylesheet.ImageWriterStyleSheet 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";

    public ImageWriterStyleSheet( StyleSheet aParentStyleSheet ) 
    {
        super( aParentStyleSheet );
    }
}
