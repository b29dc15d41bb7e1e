/*
 * Reads codeValue, the charset and the error correction level, encodes once in the constructor
 * into a ZXing BitMatrix, and keeps only that matrix. measureWidth and measureHeight report the
 * matrix size in cells, quiet zone included. paint fills every set cell as one unit square of a
 * single path. Every bad input, whether a missing value, a level outside 0 to 8 or a writer
 * failure, surfaces as an AttributeException naming the attribute.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/**
 * Builds a ZXing PDF417 bit matrix from "codeValue", with the "encoding" handling of QRCodeBox,
 * and paints the set modules, unit squares, as one filled shape.
 */
class Pdf417BarCode extends BarCodeValueBase
{
  /** quiet zone in modules */
  static final int MARGIN = 2;

  /**
   * Set once by the constructor and not changed afterwards.
   */
  BitMatrix matrix;

  @SneakyThrows
  public Pdf417BarCode(BarCodeBox box, Attributes atts)
  {
    String valueToEncode = AttributeHelper.getStringAttribute(atts, "codeValue", null);
    AttributeHelper.requireAttributeIfMissing(atts, "codeValue", valueToEncode);

    String encoding = AttributeHelper.getStringAttribute(atts, "encoding", "UTF-8");
    // "Bytes" dequotes the value and then encodes it as ISO-8859-1.
    if (encoding.equals("Bytes"))
    {
      valueToEncode = dequote(atts, valueToEncode);
      encoding = "ISO-8859-1";
    }
    // hackedValue is what gets encoded; valueToEncode stays as given for the error message.
    String hackedValue = valueToEncode;
    // "RAW-<charset>": the bytes of the text in that charset, one ISO-8859-1 character per byte
    if (encoding.startsWith("RAW-") && encoding.length() > 4)
    {
      hackedValue = QRCodeBox.toText(atts, QRCodeBox.toBytes(atts, valueToEncode, encoding.substring(4)), "ISO-8859-1");
      encoding = "ISO-8859-1";
    }

    Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
    hints.put(EncodeHintType.CHARACTER_SET, encoding);
    // The margin is part of the matrix the writer returns, so it counts in the measured size.
    hints.put(EncodeHintType.MARGIN, Integer.valueOf(MARGIN));
    // the PDF417 error correction levels run from 0 to 8
    int correction = AttributeHelper.getIntAttribute(atts, "errorCorrectionDegree", 2);
    // Example: 9 is rejected here; 0 and 8 pass.
    if (correction < 0 || correction > 8)
      throw new AttributeException(atts, "errorCorrectionDegree",
          Res.getCodedMessageWithArgs(31257, "layoutnode", "Pdf417BarCode.Pdf417BarCode",
              "PDF417: Invalid error correction degree value {0} (must be a value between 0 and 8)",
              new Object[]{correction}));
    hints.put(EncodeHintType.ERROR_CORRECTION, Integer.valueOf(correction));

    try
    {
      // The 0 by 0 size asks the writer for no particular size; the matrix is used as it comes.
      matrix = new PDF417Writer().encode(hackedValue, BarcodeFormat.PDF_417, 0, 0, hints);
    }
    catch (WriterException | IllegalArgumentException ex)
    {
      throw new AttributeException(atts, "codeValue",
          Res.getCodedMessageWithArgs(31258, "layoutnode", "Pdf417BarCode.Pdf417BarCode",
              "PDF417: encoding exception \"{0}\" on encoding value \"{1}\"",
              new Object[]{ex.getMessage(), valueToEncode}), ex);
    }
  }

  @Override
  String getBarCodeType()
  {
    return "PDF417";
  }

  @Override
  public double measureWidth()
  {
    // counted in modules, like QRCodeBox
    return matrix.getWidth();
  }

  @Override
  public double measureHeight()
  {
    // The height in cells, margin rows included.
    return matrix.getHeight();
  }

  @Override
  public void paint(Graphics2D g)
  {
    // One shape for all modules: squares filled one by one leave anti-aliased seams inside the
    // wide bars (start and stop patterns) that readers take for spaces.
    Path2D.Double modules = new Path2D.Double();
    for (int y = 0; y < matrix.getHeight(); y++)
    {
      for (int x = 0; x < matrix.getWidth(); x++)
      {
        if (matrix.get(x, y))
          modules.append(new Rectangle2D.Double(x, y, 1.0, 1.0), false);
      }
    }
    g.fill(modules);
  }
}
