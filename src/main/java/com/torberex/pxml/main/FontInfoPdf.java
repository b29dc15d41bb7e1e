package com.torberex.pxml.main;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.util.Util;
import com.lowagie.text.pdf.DefaultFontMapper;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

public class FontInfoPdf {
  public static final String copyright="(c) Copyright Acme Corp.";

  
  public static void main(String args[]) {
    final GraphicsEnvironment graphicsEnv=GraphicsEnvironment.getLocalGraphicsEnvironment();
    DefaultFontMapper fontMapper=Util.createDefaultFontMapper();
    
    // Every argument other than -V or -h is a font directory, added to the mapper in order. -V or
    // -h exits at once.
    for (int i=0; i<args.length; i++) {
      if ("-V".equals(args[i])) {
        System.out.println(Version.buildBanner(Version.getFontInfoPdfTool(), Version.getProductTitle()));
        System.exit(0);
      } else if ("-h".equals(args[i])) {
        printUsageAndExit(null);
      } else  {
        fontMapper.insertDirectory(args[i]);
      } 
    }
    
    // With cached=false, awtToPdf below creates each font without keeping it in iText's BaseFont
    // cache.
    Iterator iter=fontMapper.getMapper().entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry e=(Map.Entry)iter.next();
      DefaultFontMapper.BaseFontParameters param=(DefaultFontMapper.BaseFontParameters)e.getValue();
      param.cached=false;
    }
    
    Font allFonts[]=graphicsEnv.getAllFonts();
    for (int i=0; i<allFonts.length; i++) {
      final String fontName=allFonts[i].getFontName();
      // A font is listed only if the mapper knows it and iText can actually create it; any failure
      // silently drops the font.
      if (fontMapper.getBaseFontParameters(fontName) != null) {
        try {
          fontMapper.awtToPdf(allFonts[i]);
          System.out.println(fontName);
        } catch (Exception e) {
          // just skip the font if an exception occurs
        }
      } else {
        /* If font is a logical font, print the name without the following style, 
         * e.g. SansSerif.plain is printed as SansSerif. */ 
        if (fontName.equals("Dialog.plain") ||
            fontName.equals("DialogInput.plain") ||
            fontName.equals("Monospaced.plain") ||
            fontName.equals("SansSerif.plain") ||
            fontName.equals("Serif.plain")) {
          // Drops the 6 characters of ".plain", so "Serif.plain" prints as "Serif". Logical fonts
          // in other styles are not printed.
          System.out.println(fontName.substring(0, fontName.length()-6));
        }
      }
    }
  }

  /**
   * Print usage, optionally with a prefix and exit.
   * @param prefix if null no prefix is printed, exit code is 0, otherwise exit code is 1
   */
  static void printUsageAndExit(final String prefix) {
    PrintStream stream=System.out;
    int exitCode=0;
    // With a prefix, both the prefix and the usage go to stderr; otherwise the usage goes to
    // stdout.
    if (prefix!=null) {
      stream=System.err;
      exitCode=1;
      stream.println(prefix);
    }
    stream.println(Res.getLocalizedMessage("main",
        "FontInfoPdf.usage",
        "usage : java FontInfoPdf -V|-h|[fontdir] ..."));
    System.exit(exitCode);    
  }
}
