/*
 * Lays out a bar code as a layout node. init reads the code type, may compute the code value from
 * codeValueExpression through a PageNumberManager, then builds one PlotElement encoder for that
 * type and sizes the node from it. When an expression is used, the element's attributes are copied
 * into codeValueAttributes and that copy is reused for later rebuilds. The first paint after
 * construction, cloning or a new PageNumberManager reformats the value, removes generated
 * children, and rebuilds and resizes the encoder before drawing. Build errors are rethrown
 * unchecked, and a codeValue error is renamed to codeValueExpression when the value came from an
 * expression.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.CantHappenException;

import java.awt.Graphics2D;

import org.xml.sax.Attributes;

public class BarCodeBox extends LayoutNode
  implements PageNumberFormatter
{
  public static final String copyright =
      "(c) Copyright Example Vendor Inc.";
  /**
   * Each TYPE_ value equals the position of its name in readCodeType's option list, and
   * createBarCode switches on these values.
   */
  static final int TYPE_EAN13 = 0;
  static final int TYPE_EAN8 = 1;
  static final int TYPE_UPCA = 2;
  static final int TYPE_UPCE = 3;
  static final int TYPE_CODE128 = 4;
  static final int TYPE_CODE25_INDUSTRIAL = 5;
  static final int TYPE_CODE25_IATA = 6;
  static final int TYPE_CODE25_INTERLEAVED = 7;
  static final int TYPE_CODE25_MATRIX = 8;
  static final int TYPE_CODE25_DATALOGIC = 9;
  static final int TYPE_CODE_BCD_MATRIX = 10;
  static final int TYPE_CODE11_MATRIX = 11;
  static final int TYPE_CODE25_INVERTED = 12;
  static final int TYPE_CODE39 = 13;
  static final int TYPE_CODE39_EXTENDED = 14;
  static final int TYPE_CODE32 = 15;
  static final int TYPE_CODE93 = 16;
  static final int TYPE_CODE93_EXTENDED = 17;
  static final int TYPE_CODABAR18 = 18;
  static final int TYPE_CODABAR2 = 19;
  static final int TYPE_UPC_SUPPLEMENTAL2 = 20;
  static final int TYPE_EAN_SUPPLEMENTAL2 = 21;
  static final int TYPE_UPC_SUPPLEMENTAL5 = 22;
  static final int TYPE_EAN_SUPPLEMENTAL5 = 23;
  static final int TYPE_PDF417 = 24;
  static final int TYPE_DATA_MATRIX = 25;
  static final int TYPE_QR_CODE = 26;
  /**
   * One of the TYPE_ constants, set by readCodeType.
   */
  int codeType;
  /**
   * Built by createBarCode for the current code value; painting, sizing and the minimum sizes all
   * go through it.
   */
  PlotElement encoder;

  /**
   * Null when the element has no codeValueExpression, which makes regenerateCode do nothing.
   */
  String codeValueExpression;

  /**
   * Created in generateCodeValue or replaced through setPageNumberManager; it turns the expression
   * into the code value.
   */
  PageNumberManager valueFormatter;

  /**
   * The attribute set holding the computed codeValue; regenerateCode writes each new value into it
   * and rebuilds from it.
   */
  SerializableAttributes codeValueAttributes;

  /**
   * False means the next paintContent must regenerate the code first; paintContent sets it true,
   * while setPageNumberManager and cloneNode reset it to false.
   */
  boolean dirty = false;

  public BarCodeBox(int p_type) {
    super(p_type);
  }

  @Override
  public void init(Attributes attributes) {
    super.init(attributes);
    readCodeType(attributes);
    // May return a copy that holds a computed codeValue; both steps below must use the returned
    // attributes, not the ones passed in.
    Attributes generatedCodeValueAttributes = generateCodeValue(attributes);
    parseBarCode(generatedCodeValueAttributes);
    sizeBarCode(generatedCodeValueAttributes);
  }

  @Override
  public PageNumberManager getPageNumberManager()
  {
    return valueFormatter;
  }

  @Override
  public void setPageNumberManager(PageNumberManager a_valueFormatter)
  {
    valueFormatter = a_valueFormatter;
    // A new manager may give a different value, so the next paint rebuilds the code.
    dirty = false;
  }

  public void readCodeType(Attributes attributes) {
    // The name list and the value list must stay in the same order as the TYPE_ constants, since
    // each name maps to its index.
    codeType = AttributeHelper.getMandatoryIntOption(attributes, "codeType", new String[] { "ean-13", "ean-8", "upc-a", "upc-e",
        "code-128", "code-2-5-industrial", "code-2-5-IATA", "code-2-5-interleaved", "code-2-5-matrix",
        "code-2-5-datalogic", "code-BCD-matrix", "code-11-matrix", "code-2-5-inverted", "code-39",
        "code-39-extended", "code-32", "code-93", "code-93-extended", "codabar-18", "codabar-2",
        "upc-supplemental-2", "ean-supplemental-2", "upc-supplemental-5", "ean-supplemental-5",
        "pdf-417", "data-matrix", "qr-code"}, new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
        19, 20, 21, 22, 23, 24, 25, 26 });
  }

  public Attributes generateCodeValue(Attributes p_attributes)
  {
    Attributes attributesToUse = p_attributes;
    codeValueExpression = AttributeHelper.getStringAttribute(p_attributes, "codeValueExpression", null);

    if (codeValueExpression != null)
    {
      valueFormatter = new PageNumberManager(this,
                                             codeValueExpression,
                                             getContext().getDimensionResolver(),
                                             p_attributes,
                                             "codeValueExpression");

      // An explicit codeValue is used only for the first build; regenerateCode later overwrites it
      // with the value formatted from the expression.
      String currentValue = AttributeHelper.getStringAttribute(p_attributes, "codeValue", null);

      String newValue = currentValue;
      if (newValue == null)
        newValue = valueFormatter.getPageNumber();

      // A new SerializableAttributes built from the element's attributes receives codeValue and is
      // kept for regenerateCode.
      codeValueAttributes = new SerializableAttributes(p_attributes);
      AttributeHelper.setAttribute(codeValueAttributes, "codeValue", newValue);

      attributesToUse = codeValueAttributes;
    }

    return attributesToUse;
  }

  void regenerateCode()
  {
    if (codeValueExpression != null) // otherwise, nothing changes
    {
      // Both are set together in generateCodeValue whenever codeValueExpression is non-null.
      assert valueFormatter != null;
      assert codeValueAttributes != null;

      String newValue = valueFormatter.formatPageNumber(this);

      AttributeHelper.setAttribute(codeValueAttributes, "codeValue", newValue);

      // remove the generated children before the bar code is rebuilt
      LayoutNode child = (LayoutNode) firstChild;
      // The next sibling is read before remove(), so the walk does not rely on the removed child's
      // links.
      while (child != null)
      {
        LayoutNode nextChild = (LayoutNode) child.nextSibling;
        // Only children whose names start with the GeNeRaTeD prefix are removed; all other
        // children stay.
        if (child.getName() != null)
          if (child.getName().startsWith("GeNeRaTeD"))
          {
            child.remove();
          }
        child = nextChild;
      }
      try
      {
        parseBarCode(codeValueAttributes);
        sizeBarCode(codeValueAttributes);
      }
      catch (Exception ex)
      {
        // An AttributeException is wrapped in a RuntimeException here; every other exception is
        // thrown on as it is.
        if (ex instanceof AttributeException)
          throw new RuntimeException(ex);
        throw rethrow(ex);
      }
    } // nothing changes
  }

  public void parseBarCode(Attributes attributes)
  {
    try
    {
      createBarCode(attributes);
    }
    catch (Exception ex)
    {
      if (ex instanceof AttributeException)
      {
        AttributeException attributeException = (AttributeException) ex;
        // When the value came from an expression, an error reported on codeValue is moved to
        // codeValueExpression, so the message names the attribute that produced the value.
        if ((codeValueExpression != null) && attributeException.getAttributeValue().equals(
            "codeValue"))
          attributeException.setAttributeValue("codeValueExpression");
      }
      throw rethrow(ex);
    }
  }

  void createBarCode(Attributes attributes)
  {
    // One encoder class per TYPE_ constant; code-39 uses TableBarCode. An unknown codeType reaches
    // the default and throws CantHappenException.
    switch (codeType) {
    case TYPE_EAN13:
      encoder = new Ean13Barcode(this, attributes);

      break;

    case TYPE_EAN8:
      encoder = new Ean8BarCode(this, attributes);

      break;

    case TYPE_UPCA:
      encoder = new UpcABarCode(this, attributes);

      break;

    case TYPE_UPCE:
      encoder = new UpceBarCode(this, attributes);

      break;

    case TYPE_CODE128:
      encoder = new Code128BarCode(this, attributes);

      break;

    case TYPE_CODE25_INDUSTRIAL:
      encoder = new Code25Industrial(this, attributes);

      break;

    case TYPE_CODE25_IATA:
      encoder = new Code25Iata(this, attributes);

      break;

    case TYPE_CODE25_INTERLEAVED:
      encoder = new Code25Interleaved(this, attributes);

      break;

    case TYPE_CODE25_MATRIX:
      encoder = new Code25Matrix(this, attributes);

      break;

    case TYPE_CODE25_DATALOGIC:
      encoder = new Code25Datalogic(this, attributes);

      break;

    case TYPE_CODE_BCD_MATRIX:
      encoder = new CodeBcdMatrix(this, attributes);

      break;

    case TYPE_CODE11_MATRIX:
      encoder = new Code11MatrixBox(this, attributes);

      break;

    case TYPE_CODE25_INVERTED:
      encoder = new Code25Inverted(this, attributes);

      break;

    case TYPE_CODE39:
      encoder = new TableBarCode(this, attributes);

      break;

    case TYPE_CODE39_EXTENDED:
      encoder = new Code39Extended(this, attributes);

      break;

    case TYPE_CODE32:
      encoder = new Code32(this, attributes);

      break;

    case TYPE_CODE93:
      encoder = new Code93(this, attributes);

      break;

    case TYPE_CODE93_EXTENDED:
      encoder = new Code93Extended(this, attributes);

      break;

    case TYPE_CODABAR18:
      encoder = new Codabar18(this, attributes);

      break;

    case TYPE_CODABAR2:
      encoder = new Codabar2(this, attributes);

      break;

    case TYPE_UPC_SUPPLEMENTAL2:
      encoder = new UpcSupplemental2(this, attributes);

      break;

    case TYPE_EAN_SUPPLEMENTAL2:
      encoder = new Ean2SupplementalBarCode(this, attributes);

      break;

    case TYPE_UPC_SUPPLEMENTAL5:
      encoder = new UpcSupplemental5(this, attributes);

      break;

    case TYPE_EAN_SUPPLEMENTAL5:
      encoder = new EanSupplemental5(this, attributes);

      break;

    case TYPE_PDF417:
      encoder = new Pdf417BarCode(this, attributes);

      break;

    case TYPE_DATA_MATRIX:
      encoder = new DataMatrixBarCode(this, attributes);

      break;

    case TYPE_QR_CODE:
      encoder = new QRCodeBox(this, attributes);

      break;

    default:
      throw new CantHappenException(Res.getCodedMessage(31200, "layoutnode", "BarCodeBox.createBarCodeIntern", "Internal error: Invalid bar code type"));
    }
  }

  /**
   * Leaves width and length at the encoder's natural size and puts any requested size into scaleX
   * and scaleY. Example: measureWidth 100, measureHeight 40, width attribute 200, no length:
   * scaleX = 2, width = 100, scaleY = 2, length = 100 * 40 / 100 = 40, so the bar code is drawn
   * 200 by 80.
   */
  public void sizeBarCode(Attributes attributes)
  {
    // if the bar code has been constructed correctly
    if (encoder != null)
    {
      // width not defined, size it.
      if (AttributeHelper.getStringAttribute(attributes, "width", null) == null)
      {
        width = encoder.measureWidth();
      }
      else // scale factor equals assigned width
      {
        // width still holds the value read from the width attribute, so dividing it by scaleX
        // gives back the natural width.
        scaleX = width / encoder.measureWidth();
        width = width / scaleX;
        if (AttributeHelper.getStringAttribute(attributes, "length", null) == null)
        {
          scaleY = scaleX; // let the resize be uniform
          length = (width * encoder.measureHeight()) / encoder.measureWidth();
        }
      }
      // height not defined, size it
      if (AttributeHelper.getStringAttribute(attributes, "length", null) == null)
      {
        // Also runs after the uniform case above, setting the same value measureHeight.
        length = encoder.measureHeight();
      }
      else
      {
        scaleY = length / encoder.measureHeight();
        length = length / scaleY;
        if (AttributeHelper.getStringAttribute(attributes, "width", null) == null)
        {
          scaleX = scaleY; // let the resize be uniform
          width = (length * encoder.measureWidth()) / encoder.measureHeight();
        }
      }
      // Runs only after scaleX and scaleY are final; without an encoder all sizing is skipped.
      createTransformManager();
    }
  }

  @Override
  protected double getMinLength()
  {
    // Requires the encoder built during init; returns its natural, unscaled height.
    return encoder.measureHeight();
  }

  @Override
  protected double getMinWidth()
  {
    // Requires the encoder built during init; returns its natural, unscaled width.
    return encoder.measureWidth();
  }

  @Override
  public LayoutNode cloneNode()
  {
    BarCodeBox clone = (BarCodeBox) super.cloneNode();
    // The clone regenerates its code on its own first paint.
    clone.dirty = false;
    return clone;
  }

  @Override
  public void paintContent(Graphics2D p_a1)
  {
    if (!dirty) // dirty = false
    {
      // Set before regenerateCode, so only one regeneration happens until dirty is reset.
      dirty = true;
      regenerateCode();
    }

    if (encoder != null)
      encoder.paint(p_a1);
  }

  public static String encodeCodeValue(String p_codeValue)
  {
    // Delegates to Code128BarCode.encode and uses no instance state.
    return Code128BarCode.encode(p_codeValue);
  }

  /**
   * Throws the given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // T is inferred as an unchecked type at the call sites, so a checked exception passes without
    // a throws clause; the RuntimeException return type only lets callers write throw rethrow(ex)
    // so the compiler sees the branch end.
    throw (T) thrown;
  }
}
