package com.torberex.pxml.locale;

import java.text.NumberFormat;

/** 
 * Class for storing and retrieving locale related information,
 * such as units, fill directions and the default page format.
 */
public class LocaleInfo {
  public static final String copyright="(c) Copyright Acme Corp.";

  /**
   * Shared formatter in the JVM default locale with exactly two decimals, so 3.5 prints as "3.50"
   * in an English locale.
   */
  static NumberFormat numberFormat=NumberFormat.getInstance();
  static {
    numberFormat.setMaximumFractionDigits(2);
    numberFormat.setMinimumFractionDigits(2);
  }

  /** Set to true to fill left to right, false to fill right to left. */
  final static boolean horizontalFillLeftToRight;
  
  /** Set to true to fill top to bottom, false to fill bottom to top. */
  final static boolean verticalFillTopToBottom;
  
  /** True for metric units, false for points */
  final static boolean useMetricUnits;
  
  static {
    // Read once at class load. Only the exact string "true" enables a setting. A missing key makes
    // Res return the key itself, which counts as false.
    horizontalFillLeftToRight=Res.getMessage("HorizontalFillingDirectionIsLeftToRight").equals("true");
    verticalFillTopToBottom=Res.getMessage("VerticalFillingDirectionIsTopToBottom").equals("true");
    useMetricUnits=Res.getMessage("UseMetricUnits").equals("true");
  };

  /** Format a length, takes into account the chosen locale/settings */
  public static String formatLength(double length) {
    return formatLengthOrArea(length, false);
  }
  
  /** Format a length (area=false) or area (area=true), takes into account the chosen locale/settings */
  public static String formatLengthOrArea(double length, boolean area) {
    // convert points to mm
    if (useMetricUnits) {
      // 2.8346456692913384 points per millimetre (72/25.4). Example: 2834.6 points is 1000 mm and
      // prints as "1.00m"; 28.35 points is 10 mm, "1.00cm".
      double len=length/2.8346456692913384;
      if (area) { len/=2.8346456692913384; }
      if (len>=(area?1000000:1000)) { 
        return numberFormat.format(len/(area?1000000:1000))+(area?" square ":"")+"m"; 
      } else if (len>=(area?100:10)) {
        return numberFormat.format(len/(area?100:10))+(area?" square ":"")+"cm";
      } else {
        return numberFormat.format(len)+(area?" square ":"")+"mm";
      }   
    } else {
      return numberFormat.format(length)+(area?" square ":"")+"point";
    }
  }
  
  /** Get the localized default page format name */
  public static String getDefaultPageFormat() {
    return Res.getMessage("DefaultPageFormat");
  }

  /** Return the configuration value for horizontal fill left to right. */
  public static boolean isHorizontalFillLeftToRight() {
    return horizontalFillLeftToRight;
  }

  /** Return the configuration value for vertical fill top to bottom. */
  public static boolean isVerticalFillTopToBottom() {
    return verticalFillTopToBottom;
  }

  /** Return true if the specified direction corresponds to the forward direction for filling */
  public static boolean isFillDirectionForward(boolean horizontal) {
    return (horizontal && horizontalFillLeftToRight) ||
        (!horizontal && verticalFillTopToBottom);
  }
}
