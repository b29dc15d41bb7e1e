/**
 * Adds only a notice constant; all behaviour comes from the superclass.
 */
public class FontInfo extends com.torberex.pxml.main.FontInfo
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
}
