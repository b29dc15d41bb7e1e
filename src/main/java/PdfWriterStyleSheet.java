/*
 * Makes the library PdfWriterStyleSheet available by its simple name in the default package,
 * passing the parent StyleSheet to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class PdfWriterStyleSheet extends com.torberex.pxml.stylesheet.PdfWriterStyleSheet 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";

    public PdfWriterStyleSheet( StyleSheet aParentStyleSheet ) 
    {
        super( aParentStyleSheet );
    }
}
