/**
 * Adds only a notice constant; all behaviour comes from the superclass.
 */
public class CreateFont extends com.torberex.pxml.main.CreateFont
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
}
