/*
 * Holds one set of number-formatting settings: prefix and suffix with their lengths, group and
 * decimal separators, and digit limits. The no-argument constructor fills defaultConfig through
 * the nine-argument constructor, which only copies its arguments and creates no nested configs, so
 * construction stops after one level. MyNumConv's formatter then overwrites defaultConfig and
 * points currentConfig at it.
 */
package com.torberex.pxml.util.dvm;

class FormatConfig
{
	public final static String COPYRIGHT = "(c) Copyright Sample Vendor Inc.";

   public FormatConfig defaultConfig;
   public FormatConfig currentConfig;

  public FormatConfig()
  {
      defaultConfig = new FormatConfig (null, null, null,
                                      null, 1, 0, 1, 0, 0);
      // not kept: currentConfig is assigned by the formatter
      new FormatConfig ("", ",", ".",
                                      null, 0, 0, 0, 2, 1);
  }

  public FormatConfig(String pfix, String pgrp_seperator,
                            String pdec_seperator,
                            String psufix,
                            int ppreLen, int psufixLen, int pTotalLenl,
                            int pminDigits, int pmaxDigits)
   {
      prefix = pfix;
      groupSeparator = pgrp_seperator;
      decimalSeparator = pdec_seperator;
      suffix = psufix;
      prefixLength = ppreLen;
      suffixLength = psufixLen;
      totalLength = pTotalLenl;
      minDigits = pminDigits;
      maxDigits = pmaxDigits;
   }

  String prefix;               // Prefix (like "$")
  String groupSeparator;       // Separator between groups of digits
  String decimalSeparator;     // Separator between integer and fraction part of number
  String suffix;               // Suffix (like "US$")
  int    prefixLength;
  int    suffixLength;
  /**
   * Set by the formatter to prefixLength plus suffixLength.
   */
  int    totalLength;
  int    minDigits;
  int    maxDigits;

}
