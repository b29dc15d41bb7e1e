/**
 * Adds only a notice constant; all behaviour comes from the superclass.
 */
public class ImageIOInfo extends com.torberex.pxml.main.ImageIOInfo 
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
}
