/*
 * Makes the library FGLReportToRTLInputStyleSheet available under the same simple name in the
 * default package, handing the parent StyleSheet straight to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class FGLReportToRTLInputStyleSheet extends com.torberex.pxml.stylesheet.FGLReportToRTLInputStyleSheet 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";

    public FGLReportToRTLInputStyleSheet( StyleSheet aParentStyleSheet )
    {
        super( aParentStyleSheet );
    }
}
