/**
 * Adds only a notice constant; all behaviour comes from the superclass.
 */
public class PrinterInfo extends com.torberex.pxml.main.PrinterInfo
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
}
