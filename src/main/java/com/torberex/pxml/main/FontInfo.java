/*
 * Prints the name of every font the local graphics environment reports, one per line, to standard
 * output. Arguments are handled first and each one ends the program. -V prints a version banner
 * and exits with 0, and -h prints usage to standard output with exit code 0. Any other argument
 * prints an error plus usage to standard error with exit code 1.
 */
package com.torberex.pxml.main;

import com.torberex.pxml.locale.Res;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.PrintStream;

public class FontInfo {
  public static final String copyright="(c) Copyright Acme Corp.";

  public static void main(String args[]) {
    for (int i=0; i<args.length; i++) {
      if ("-V".equals(args[i])) {
        System.out.println(Version.buildBanner(Version.getFontInfoTool(), Version.getProductTitle()));
        System.exit(0);
      } else if ("-h".equals(args[i])) {
        printUsageAndExit(null);
      } else {
        printUsageAndExit(Res.formatMessage("main","FontInfo.main","Unexpected parameter {0}",
            new Object[] { args[i] }));
      }
    }
    // Reached only with no arguments, since every argument path above exits.
    Font allFonts[]=GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
    for (int i=0; i<allFonts.length; i++) {
      System.out.println(allFonts[i].getFontName());
    }
  }

  /**
   * Print usage, optionally with a prefix and exit.
   * @param prefix if null no prefix is printed, exit code is 0, otherwise exit code is 1
   */
  static void printUsageAndExit(String prefix) {
    PrintStream stream=System.out;
    int exitCode=0;
    if (prefix!=null) {
      stream=System.err;
      exitCode=1;
      stream.println(prefix);
    }
    stream.println(Res.getLocalizedMessage("main",
        "FontInfo.usage",
        "usage : java FontInfo -V|-h"));
    System.exit(exitCode);
  }
}
