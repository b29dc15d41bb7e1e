/**
 * Adds only a notice constant; all behaviour comes from the superclass.
 */
public class DeflateCompress extends com.torberex.pxml.main.DeflateCompress 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
}
