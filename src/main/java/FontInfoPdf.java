/**
 * Adds only a notice constant; all behaviour comes from the superclass.
 */
public class FontInfoPdf extends com.torberex.pxml.main.FontInfoPdf
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
}
