/*
 * Makes the library standardpipe PipeConfiguratorStyleSheet available under the same simple name
 * in the default package, handing the parent StyleSheet straight to super.
 */
import com.torberex.pxml.stylesheet.StyleSheet;

public class PipeConfiguratorStyleSheet
    extends com.torberex.pxml.stylesheet.standardpipe.PipeConfiguratorStyleSheet
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";

    public PipeConfiguratorStyleSheet( StyleSheet aParentStyleSheet )
    {
        super( aParentStyleSheet );
    }

}
