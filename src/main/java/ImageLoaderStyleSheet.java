/*
 * Makes the library ImageLoaderStyleSheet available under the same simple name in the default
 * package, passing the parent StyleSheet to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class ImageLoaderStyleSheet extends com.torberex.pxml.stylesheet.ImageLoaderStyleSheet 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";

    public ImageLoaderStyleSheet( StyleSheet aParentStyleSheet ) 
    {
        super( aParentStyleSheet );
    }
}
