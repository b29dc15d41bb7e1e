/**
 * Adds only a notice constant; all behaviour comes from the superclass.
 */
public class ListSystemProperties extends com.torberex.pxml.main.ListSystemProperties
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
}
