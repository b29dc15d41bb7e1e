/*
 * Checks that every character of the dequoted value is one of the allowed characters, then lets
 * ZXing's Code93Writer make the modules; measuring, text and painting come unchanged from
 * Code128BarCode. encodeModules is called from the Code128BarCode constructor. isValidCharacter is
 * the hook that Code93Extended replaces to widen the set.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.google.zxing.oned.Code93Writer;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/**
 * Code 93 of the 43 characters 0-9, A-Z, '-', '.', ' ', '$', '/', '+' and '%'. ZXing's writer adds
 * start, the two check characters C and K, stop and the termination bar.
 */
class Code93 extends Code128BarCode
{
  static final String CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";

  public Code93(BarCodeBox parent, Attributes attrs)
  {
    super(parent, attrs);
  }

  @Override
  String getBarCodeType()
  {
    return "Code 93";
  }

  @Override
  @SneakyThrows
  protected boolean[] encodeModules(Attributes attrs, String value)
  {
    // Reports the first disallowed character together with the whole value.
    for (int i = 0; i < value.length(); i++)
    {
      if (!isValidCharacter(value.charAt(i)))
        throw new AttributeException(attrs, "codeValue",
            Res.getCodedMessageWithArgs(31233, "layoutnode", "Code93.encodeModules",
                "Bar code type \"{0}\": invalid character ''{1}'' in codeValue \"{2}\".",
                new Object[]{getBarCodeType(), Character.valueOf(value.charAt(i)), value}));
    }
    // the writer itself shifts characters outside the 43 into pairs
    return new Code93Writer().encode(value);
  }

  protected boolean isValidCharacter(char ch)
  {
    // Example: 'a' is not in CHARACTERS, so it is rejected here.
    return CHARACTERS.indexOf(ch) >= 0;
  }
}
