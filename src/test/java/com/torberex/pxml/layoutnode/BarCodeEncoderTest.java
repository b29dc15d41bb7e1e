/*
 * Tests the bar code encoders without running the program: encode builds a BARCODEBOX attribute
 * list, runs the box's three setup steps and returns its encoder; render paints that encoder into
 * an image; decode reads the image back with a ZXing reader. assertRejected expects setup to fail
 * with an AttributeException naming element and attribute. The tests check drawing, round trips,
 * computed check digits and the error texts.
 */
package com.torberex.pxml.layoutnode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torberex.pxml.shared.AttributeException;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.CodaBarReader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.UPCEReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Collections;

import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The encoders of BARCODEBOX, built through BarCodeBox.createBarCode without text: every code
 * type draws, the common ones decode back with ZXing's readers, and the value rules (check digits,
 * lengths, characters) hold.
 */
public class BarCodeEncoderTest
{
  /** Builds the encoder of a BARCODEBOX named "bc" with the given attributes and noText. */
  static PlotElement encode(String codeType, String... attributes)
  {
    // Every attribute gets an empty namespace URI and an empty qName; only the local name and
    // value differ.
    AttributesImpl atts = new AttributesImpl();
    atts.addAttribute("", "name", "", "CDATA", "bc");
    atts.addAttribute("", "codeType", "", "CDATA", codeType);
    atts.addAttribute("", "noText", "", "CDATA", "true");
    // Extra attributes come in name, value pairs; an odd count makes attributes[i + 1] throw
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < attributes.length; i += 2)
      atts.addAttribute("", attributes[i], "", "CDATA", attributes[i + 1]);
    BarCodeBox box = new BarCodeBox(1);
    // The three setup calls run in this order on one box, each given the same attribute list, and
    // only box.encoder is kept.
    box.readCodeType(atts);
    box.createBarCode(atts);
    box.sizeBarCode(atts);
    return box.encoder;
  }

  static BufferedImage render(PlotElement encoder)
  {
    // Each encoder unit becomes 3 pixels and 20 white pixels are added on every side, so an
    // encoder 100 wide gives an image 3 * 100 + 40 = 340 pixels wide.
    double scale = 3;
    BufferedImage image = new BufferedImage((int) (encoder.measureWidth() * scale) + 40,
        (int) (encoder.measureHeight() * scale) + 40, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    g.setColor(Color.BLACK);
    // Translating before scaling keeps the 20-pixel margin in device pixels; the other order would
    // multiply it by 3.
    g.translate(20, 20);
    g.scale(scale, scale);
    encoder.paint(g);
    g.dispose();
    return image;
  }

  static String decode(Reader reader, String codeType, String... attributes) throws Exception
  {
    BufferedImage image = render(encode(codeType, attributes));
    int w = image.getWidth(), h = image.getHeight();
    // getRGB returns the pixels as packed ints, row by row with scan width w, which is the layout
    // RGBLuminanceSource expects.
    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
        new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w))));
    // PURE_BARCODE tells the reader the image holds only the code on a plain border; if nothing is
    // found, decode throws and the test fails with that exception.
    return reader.decode(bitmap, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
  }

  /** Expects an attribute error on codeValue of element "bc" whose message contains the text. */
  static void assertRejected(String message, String codeType, String... attributes)
  {
    try
    {
      encode(codeType, attributes);
      // fail throws AssertionError, an Error, so it passes the catch below instead of being taken
      // for the expected exception.
      fail(codeType + " accepted " + String.join(" ", attributes));
    }
    catch (Exception e)
    {
      // Any other exception fails here with its own text as the message.
      assertTrue(e.toString(), e instanceof AttributeException);
      AttributeException ae = (AttributeException) e;
      // The exception's getAttributeName is expected to hold the element name "bc" and
      // getAttributeValue the attribute name "codeValue".
      assertEquals("bc", ae.getAttributeName());
      assertEquals("codeValue", ae.getAttributeValue());
      assertTrue(ae.getMessage(), ae.getMessage().contains(message));
    }
  }

  @Test
  public void everyCodeTypeDrawsBars()
  {
    // One value for each of the 27 code types; the count is asserted so a type cannot be dropped
    // from the table unnoticed.
    String[][] types = {
      {"ean-13", "4006381333931"}, {"ean-8", "9638507"}, {"upc-a", "03600029145"}, {"upc-e", "01234565"},
      {"code-128", "Hello-128"}, {"code-2-5-industrial", "12345670"}, {"code-2-5-IATA", "12345670"},
      {"code-2-5-interleaved", "12345670"}, {"code-2-5-matrix", "12345670"}, {"code-2-5-datalogic", "12345670"},
      {"code-BCD-matrix", "12345670"}, {"code-11-matrix", "123-4"}, {"code-2-5-inverted", "12345670"},
      {"code-39", "CODE39W"}, {"code-39-extended", "Code 39"}, {"code-32", "12345678"}, {"code-93", "CODE 93"},
      {"code-93-extended", "code93"}, {"codabar-18", "a123451t"}, {"codabar-2", "a123450b"},
      {"upc-supplemental-2", "12"}, {"ean-supplemental-2", "12"}, {"upc-supplemental-5", "52495"},
      {"ean-supplemental-5", "52495"}, {"pdf-417", "PDF417 test"}, {"data-matrix", "Hello DataMatrix"},
      {"qr-code", "https://example.com"}};
    assertEquals(27, types.length);
    for (String[] type : types)
    {
      BufferedImage image = render(encode(type[0], "codeValue", type[1]));
      int dark = 0;
      for (int x = 0; x < image.getWidth(); x++)
        if ((image.getRGB(x, image.getHeight() / 2) & 0xff) < 128)
          dark++;
      // More than 10 dark pixels means bars were drawn, and fewer than width - 40, the painted
      // area without margins, means the row is not solid black.
      assertTrue(type[0], dark > 10 && dark < image.getWidth() - 40);
    }
  }

  @Test
  public void commonTypesDecodeBack() throws Exception
  {
    MultiFormatReader any = new MultiFormatReader();
    assertEquals("4006381333931", decode(any, "ean-13", "codeValue", "4006381333931"));
    // The reader reports the full value, so the 7 given digits come back with the computed check
    // digit 4 appended; likewise upc-a gains a 2.
    assertEquals("96385074", decode(any, "ean-8", "codeValue", "9638507"));
    assertEquals("036000291452", decode(any, "upc-a", "codeValue", "03600029145"));
    assertEquals("01234565", decode(any, "upc-e", "codeValue", "01234565"));
    assertEquals("Hello-128", decode(any, "code-128", "codeValue", "Hello-128"));
    assertEquals("CODE 93", decode(any, "code-93", "codeValue", "CODE 93"));
    assertEquals("code93!", decode(any, "code-93-extended", "codeValue", "code93!"));
    assertEquals("PDF417 test", decode(any, "pdf-417", "codeValue", "PDF417 test"));
    assertEquals("Hello DataMatrix", decode(any, "data-matrix", "codeValue", "Hello DataMatrix"));
    assertEquals("https://example.com", decode(any, "qr-code", "codeValue", "https://example.com"));
    // the readers check and strip the modulo 43 character
    assertEquals("CODE-39", decode(new Code39Reader(true), "code-39", "codeValue", "CODE-39", "noDigits", "8"));
    // The octal escape \012 in the value is character 10, a newline, which the extended reader
    // returns as "\n".
    assertEquals("Code 39\n", decode(new Code39Reader(true, true), "code-39-extended", "codeValue", "Code 39\\012"));
    // Code 32 is Code 39 of the base 32 digits of 123456788
    assertEquals("3PRM8N", decode(new Code39Reader(false), "code-32", "codeValue", "12345678"));
    // the check digit inserted before the stop character: a+1+2+3+4+5+b = 16+15+17 = 48, so '0'
    assertEquals("123450", decode(new CodaBarReader(), "codabar-2", "codeValue", "a12345b", "noDigits", "8"));
  }

  @Test
  public void escapedBackslashInCodeValueIsOneBackslash() throws Exception
  {
    // "\\" stands for one backslash, and an octal escape may follow it
    assertEquals("A\\B", decode(new Code39Reader(true, true), "code-39-extended", "codeValue", "A\\\\B"));
    // The value's characters are \\ then \101: one backslash, then octal 101, which is 65, 'A'.
    assertEquals("\\A", decode(new Code39Reader(true, true), "code-39-extended", "codeValue", "\\\\\\101"));
  }

  @Test
  public void dataMatrixC40RunsKeepShiftedCharacters() throws Exception
  {
    MultiFormatReader any = new MultiFormatReader();
    // '{' is a shift 3 character of C40
    assertEquals("AB{C", decode(any, "data-matrix", "codeValue", "AB{C"));
    // '%' is a shift 2 character whose value starts a new triple when C40 hands the 'D' to ASCII
    assertEquals("CE%D", decode(any, "data-matrix", "codeValue", "CE%D"));
  }

  @Test
  public void dataMatrixEdifactRunEndsWithoutExtraCharacters() throws Exception
  {
    // punctuation and digits are encoded in EDIFACT, whose unlatch ends the data
    assertEquals("$12.50+7%", decode(new MultiFormatReader(), "data-matrix", "codeValue", "$12.50+7%"));
  }

  @Test
  public void missingCheckDigitsAreComputed()
  {
    assertEquals("036000291452", ((UpcABarCode) encode("upc-a", "codeValue", "03600029145")).codeValue);
    // EAN-13 check digit of 400638133393: weights 1 and 3 from the left give
    // 4+0+0+18+3+24+1+9+3+9+9+9 = 89, and 10 - 9 = 1.
    assertEquals("4006381333931", ((UpcABarCode) encode("ean-13", "codeValue", "400638133393")).codeValue);
    // noDigits counts the check characters too, so 7 digits with noDigits 8 gain one check digit;
    // code-11 "123" with noDigits 5 gains two, "-" and "4".
    assertEquals("12345670", ((Code25Industrial) encode("code-2-5-matrix", "codeValue", "1234567", "noDigits", "8")).codeValue);
    assertEquals("CODE39W", ((TableBarCode) encode("code-39", "codeValue", "CODE39", "noDigits", "7")).codeValue);
    assertEquals("123-4", ((Code25Industrial) encode("code-11-matrix", "codeValue", "123", "noDigits", "5")).codeValue);
    // noCheckDigits 1 limits code-11 to a single check character, so six digits result.
    assertEquals("123452", ((Code25Industrial) encode("code-11-matrix", "codeValue", "12345", "noDigits", "6", "noCheckDigits", "1")).codeValue);
    assertEquals("a123451t", ((Codabar18) encode("codabar-18", "codeValue", "a12345t", "noDigits", "8")).codeValue);
    // Code 32 keeps the value before its base 32 conversion in originalValue, here with check
    // digit 8 appended.
    assertEquals("123456788", ((Code32) encode("code-32", "codeValue", "12345678")).originalValue);
  }

  @Test
  public void upcECheckDigitIsThatOfTheExpandedUpcA() throws Exception
  {
    // 0 425261 stands for UPC-A 0 42100 00526, whose check digit is 4
    assertEquals("04252614", decode(new UPCEReader(), "upc-e", "codeValue", "04252614"));
    assertEquals("04252614", ((UpcABarCode) encode("upc-e", "codeValue", "0425261")).codeValue);
    assertRejected("invalid checksum 0 in 04252610. Value should be 4", "upc-e", "codeValue", "04252610");
  }

  @Test
  public void invalidValuesAreAttributeErrorsOfTheElement()
  {
    // wrong length
    assertRejected("needs to be 13 digits long", "ean-13", "codeValue", "40063813339");
    assertRejected("needs to be 8 digits long", "upc-e", "codeValue", "012345");
    assertRejected("needs to be 2 digits long", "upc-supplemental-2", "codeValue", "123");
    assertRejected("needs to be 9 digits long", "code-32", "codeValue", "1234567");
    assertRejected("needs to be 9 characters long", "code-39", "codeValue", "CODE-39", "noDigits", "9");
    // wrong character
    assertRejected("not an integer", "ean-8", "codeValue", "9638507X");
    assertRejected("not an integer", "code-2-5-industrial", "codeValue", "1234A670");
    assertRejected("invalid character 'a'", "code-39", "codeValue", "abc");
    assertRejected("invalid character 'c'", "code-93", "codeValue", "code");
    assertRejected("invalid character", "code-93-extended", "codeValue", "\\351t\\351");
    assertRejected("invalid codeValue", "code-128", "codeValue", "\u00e9t\u00e9");
    assertRejected("First digit must be either '0' or '1'", "upc-e", "codeValue", "21234565");
    assertRejected("first character of the value", "codabar-18", "codeValue", "x12345t");
    assertRejected("expected octal digit", "code-39-extended", "codeValue", "A\\19B");
    // bad check digit
    assertRejected("invalid checksum 2 in 4006381333932", "ean-13", "codeValue", "4006381333932");
    assertRejected("invalid checksum", "upc-a", "codeValue", "036000291453");
    assertRejected("invalid checksum", "code-2-5-interleaved", "codeValue", "12345671");
    assertRejected("invalid K checksum", "code-11-matrix", "codeValue", "123-5");
    assertRejected("invalid checksum", "code-39", "codeValue", "CODE39X");
    assertRejected("invalid checksum", "code-32", "codeValue", "123456789");
    assertRejected("invalid checksum", "codabar-2", "codeValue", "a123451b");
    // no value at all, and an unknown code type
    assertRejected("attribute codeValue must be specified", "code-128");
    try
    {
      // An unknown code type fails before any value check; the catch casts to AttributeException,
      // so any other exception type ends the test with ClassCastException.
      encode("code-49", "codeValue", "1");
      fail("code-49 accepted");
    }
    catch (Exception e)
    {
      assertEquals("codeType", ((AttributeException) e).getAttributeValue());
    }
  }
}
