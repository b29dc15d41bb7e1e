/*
 * Checked exception raised while tokenizing. Besides its message and optional cause, it carries
 * the name of the source being read, which each constructor sets and getSource returns unchanged.
 */
package com.torberex.pxml.util.regexp.derivates;

public class TokenizerException extends Exception {
  public static final String copyright = "(c) Copyright Example Software Corp.";
  private static final long serialVersionUID = 1L;
  String source;
  public TokenizerException(String message, String sourcename) {
    super(message);
    source = sourcename;
  }

  public TokenizerException(String message, Throwable cause, String sourcename) {
    super(message, cause);
    source = sourcename;
  }

  public TokenizerException(Throwable cause, String sourcename) {
    super(cause);
    source = sourcename;
  }


  public String getSource() {
    return source;
  }
}
