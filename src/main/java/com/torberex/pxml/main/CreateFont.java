/*
 * Builds a font with FontCreator from the name in the first argument, or SansSerif when none is
 * given, and prints its tables. It then writes the font twice into the working directory:
 * serialized by sfntly as result.ttf, and converted to WOFF as result.woff. Any failure, checked
 * or not, leaves main unchanged through sneakyThrow.
 */
package com.torberex.pxml.main;

import com.torberex.pxml.util.truetype.FontCreator;
import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.data.WritableFontData;
import com.google.typography.font.tools.conversion.woff.WoffWriter;

import java.io.FileOutputStream;

public class CreateFont {
  public static final String copyright="(c) Copyright Acme Corp.";


  /**
   * @param args 0: fontName, optional, default SansSerif
   */
  public static void main(String args[])  {
    try {
      String fontName="SansSerif";
      if (args.length!=0) {
        fontName=args[0];
      }
      System.out.println("INFO: creating font \""+fontName+"\"");
      
      Font aFont=FontCreator.createFont(fontName,null);
      FontCreator.printFontTables(aFont);
      
      FontFactory fontFactory=FontFactory.getInstance();
      FileOutputStream os=new FileOutputStream("result.ttf");
      fontFactory. serializeFont(aFont,os);
      os.close();
      WoffWriter woffWriter=new WoffWriter();
      WritableFontData woffData=woffWriter.convert(aFont);
      os=new FileOutputStream("result.woff");
      woffData.copyTo(os);
      os.close();
    } catch (Throwable e) {
      // sneakyThrow itself throws e; the throw here only tells the compiler that control ends.
      // Choosing RuntimeException for T means main declares no checked exception.
      throw CreateFont.<RuntimeException>sneakyThrow(e);
    }
  }

  /** Rethrow any throwable unchanged without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
