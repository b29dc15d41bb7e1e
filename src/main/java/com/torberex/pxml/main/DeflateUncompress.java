package com.torberex.pxml.main;

import java.io.IOException;
import java.util.zip.InflaterInputStream;

/**
 * Class that is used as an external uncompressor.
 * Decompresses stdin using deflate algorithm and writes the result to stdout.
 */
public class DeflateUncompress {
  public static final String copyright="(c) Copyright Acme Corp.";

  /**
   * @param args command line - ignored
   * @throws IOException 
   */
  public static void main(String[] args) throws IOException {
    // Expects zlib-wrapped input as written by DeflateCompress. Corrupt data throws and ends the
    // run with an exception.
    InflaterInputStream in=new InflaterInputStream(System.in);
    
    byte bytes[]=new byte[8*1024];
    int len;
    // Copies until the inflated stream ends.
    while ((len=in.read(bytes))>0) {
      System.out.write(bytes,0,len);
    }
    System.out.flush();
    System.exit(0);
  }

}
