/*
 * Holds fixed product identity and release data in static fields, and exposes them through getters
 * and through a banner builder used for version output and the about text.
 */
package com.torberex.pxml.main;

public class Version 
{
  private static String vendorName = "Acme";
  private static String extraVendorNote = "";
  private static String trademarkNotice = "Trademark of Acme Software Group\n  in the United States and elsewhere";
  private static String extraTrademarkNote = "";
  private static String licenseNotice = "Licensed Materials - Property of Acme";
  private static String productId =  "greportwriter";
  private static String fontInfoTool = "fontinfo";
  private static String fontInfoPdfTool = "fontinfopdf";
  private static String printerInfoTool = "printerinfo";
  private static String productTitle =  "Genero Report Writer";
  private static String version = "2.50.18";
  private static String buildNumber = "141868";
  private static String copyrightNotice = "(c) Copyright Acme 1999, 2014. All Rights Reserved.";
  public static final String copyright = "(c) Copyright Acme Software Group.";
  private static String extraNotice = "";
  private static String releaseType = "release";
  private static String releaseDate = "10/01/2014";
  
 static String buildBanner(String id, String title) 
 {
   String s1 = id + " " + version + " build-" + buildNumber + "\n"; 
   String s2 = s1 + title + "\n";
   String s3 = s2 + "Using Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")";
   String s4 = s3 + "\n\n";
   String s5 = s4 + vendorName + "*\n";
   if (!extraVendorNote.isEmpty()) s5 = s5 + extraVendorNote + "**\n";
   if (!licenseNotice.isEmpty()) s5 = s5 + licenseNotice + "\n";
   
   String about = s5 + copyrightNotice;
   if (!trademarkNotice.isEmpty()) about = about + "\n* " + trademarkNotice;
   if (!extraTrademarkNote.isEmpty()) about = about + "\n** " + extraTrademarkNote;
   return about;
 }

 /**
  * Fixed to false, and unlike isTrial it does not read releaseType.
  */
 public static boolean isDemo()
 {
   return false;
 }

 public static boolean isTrial()
 {
   // Trial status comes only from releaseType; with the value "release" this returns false.
   return (releaseType.equals("trial"));
 }

 public static boolean isInternal()
 {
   return false;
 }
 
 public static String getProductId(){return productId;}
 public static String getFontInfoTool(){return fontInfoTool;}
 public static String getFontInfoPdfTool(){return fontInfoPdfTool;}
 public static String getPrinterInfoTool(){return printerInfoTool;}
 public static String getProductTitle(){return productTitle;}
 public static String getVersion(){return version;}
 public static String getReleaseDate(){return releaseDate;}
}
