/**
 * Adds only a notice constant; all behaviour comes from the superclass.
 */
public class DeflateUncompress extends com.torberex.pxml.main.DeflateUncompress 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
}
