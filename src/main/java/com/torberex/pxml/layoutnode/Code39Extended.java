/*
 * Turns a full-ASCII value into Code 39 shift pairs, so that the Code 39 table, checks and drawing
 * of TableBarCode can paint it, while the text shows the value as given. prepareValue, called from
 * the TableBarCode constructor, rewrites codeValue into symbols. layoutText, called after it,
 * shows originalValue.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/**
 * Code 39 Extended (full ASCII): every ASCII character 0-127 is drawn as one Code 39 symbol or as
 * a pair of a shift symbol ($, %, / or +) and a letter. With check set, the modulo 43 check
 * character of the drawn symbols is appended.
 */
class Code39Extended extends TableBarCode
{
  /** the value as given, after dequote; it is shown as the text */
  protected String originalValue;

  public Code39Extended(BarCodeBox parent, Attributes attrs)
  {
    super(parent, attrs);
  }

  @Override
  public String getTypeName()
  {
    return "Code 39 Extended";
  }

  @Override
  @SneakyThrows
  protected void prepareValue()
  {
    // originalValue has no field initializer, so the value assigned here during the superclass
    // constructor is kept.
    originalValue = dequote(attrs, codeValue);
    StringBuilder symbols = new StringBuilder();
    for (int i = 0; i < originalValue.length(); i++)
    {
      char ch = originalValue.charAt(i);
      // Characters above 127 have no shift pair and are rejected.
      if (ch > 127)
        throw new AttributeException(attrs, "codeValue",
            Res.getCodedMessageWithArgs(31227, "layoutnode", "Code39Extended.prepareValue",
                "Bar code type \"{0}\": invalid character ''{1}'' in codeValue \"{2}\".",
                new Object[]{getTypeName(), Character.valueOf(ch), originalValue}));
      symbols.append(toSymbols(ch));
    }
    // This replaces the base prepareValue, so the noDigits length check and the check-character
    // verification do not run, and the check character is computed over the symbol string.
    // Example: "a" becomes "+A", and 41 + 10 = 51, 51 % 43 = 8, so the result is "+A8".
    codeValue = symbols.toString();
    if (checkDigit)
      codeValue += computeCheckDigit(codeValue);
  }

  /**
   * Returns the Code 39 symbols of an ASCII character.
   */
  static String toSymbols(char ch)
  {
    // The branches depend on their order: each later range test is reached only by characters the
    // earlier ones did not take. Example: '$' (36) passes the earlier tests, reaches the ',' range
    // and becomes "/D".
    if (ch == 0)
      return "%U";
    if (ch <= 26)
      return "$" + (char) ('A' + ch - 1);
    if (ch <= 31)
      return "%" + (char) ('A' + ch - 27);
    if (ch == ' ' || ch == '-' || ch == '.' || (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z'))
      return String.valueOf(ch);
    if (ch == '/')
      return "/O";
    if (ch <= ',')
      return "/" + (char) ('A' + ch - '!');
    if (ch == ':')
      return "/Z";
    if (ch <= '?')
      return "%" + (char) ('F' + ch - ';');
    if (ch == '@')
      return "%V";
    if (ch <= '_')
      return "%" + (char) ('K' + ch - '[');
    if (ch == '`')
      return "%W";
    if (ch <= 'z')
      return "+" + (char) (ch - 'a' + 'A');
    // Only 123 to 127 are left here: '{' gives "%P" and 127 gives "%T".
    return "%" + (char) ('P' + ch - '{');
  }

  @Override
  public void layoutText(BarCodeBox parent)
  {
    // show the value as given, not the shift pairs
    layoutCodeText(parent, originalValue);
  }
}
