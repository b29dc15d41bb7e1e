/**
 * Adds only a notice constant; all behaviour comes from the superclass.
 */
public class GReportWriter extends com.torberex.pxml.main.GReportWriter
{
public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Vendor Inc.";
}
