package com.torberex.pxml.main;

import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * Class that is used as an external compressor.
 * Compresses stdin to stdout using deflate algorithm.
 */
public class DeflateCompress {
  public static final String copyright="(c) Copyright Acme Corp.";

  /**
   * @param args command line - ignored
   * @throws IOException 
   */
  public static void main(String[] args) throws IOException {
    // Output is zlib-wrapped deflate data, the format DeflateUncompress reads.
    DeflaterOutputStream out=new DeflaterOutputStream(System.out);
    
    byte bytes[]=new byte[8*1024];
    int len;
    // Stops at end of input, when read returns -1.
    while ((len=System.in.read(bytes))>0) {
      out.write(bytes,0,len);
    }
    out.flush();
    // close, not flush, writes the final deflate block and checksum; it also closes System.out.
    out.close();
    
    System.exit(0);
  }

}
