/*
 * Turns the required codeValue attribute into a row of modules, measures the symbol and paints the
 * dark modules as bars. The constructor runs in a fixed order: it reads the flags, dequotes the
 * value and encodes it through the overridable encodeModules. Only then does it lay out the text,
 * unless noText is set, because layoutText calls measureWidth, which reads modules. layoutText may
 * widen leftMargin and sets textHeight, and measureWidth, measureHeight and paint all read those
 * afterwards. paint draws only the bars.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.google.zxing.oned.Code128Writer;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/**
 * Code 128: ZXing's writer encodes the dequoted "codeValue" into modules (start, data, check and
 * stop, with the code sets A/B/C chosen automatically) and every dark module is drawn as a bar,
 * with the text below. Code 93 is drawn the same way from its own writer.
 */
class Code128BarCode extends BarCodeValueBase
{
  /** the module width */
  static final double moduleWidth = 0.936;
  /** the bar height */
  static final double barHeight = 72.0;

  /** the value as encoded, after dequote */
  protected String codeValue;
  /**
   * Passed to createTextChunk for the value text; the fidelity attribute, true by default.
   */
  protected boolean fidelity;
  /**
   * From the noText attribute, false by default; when true, the constructor skips layoutText.
   */
  protected boolean noText;
  /** the modules, true for dark */
  protected boolean[] modules;
  /** ten modules; layoutText widens it when the text is wider than the bars */
  protected double leftMargin = 10 * moduleWidth;
  /** stays 0 with noText */
  protected double textHeight = 0;

  /**
   * Shared by every bar; paint overwrites its fields on each call.
   */
  protected Rectangle2D.Double bar = new Rectangle2D.Double(0., 0., 0., 0.);

  public Code128BarCode(BarCodeBox parent, Attributes attrs)
  {
    fidelity = AttributeHelper.getBooleanAttribute(attrs, "fidelity", true);
    noText = AttributeHelper.getBooleanAttribute(attrs, "noText", false);
    String value = AttributeHelper.getStringAttribute(attrs, "codeValue", null);
    AttributeHelper.requireAttributeIfMissing(attrs, "codeValue", value);
    codeValue = dequote(attrs, value);
    // Subclasses such as Code93 override encodeModules, and the override runs here, inside this
    // constructor, before any subclass field is set.
    modules = encodeModules(attrs, codeValue);
    if (!noText)
      layoutText(parent);
  }

  @Override
  String getBarCodeType()
  {
    return "Code 128";
  }

  /**
   * Returns the modules of the value; a value the writer cannot encode is an attribute error.
   */
  @SneakyThrows
  protected boolean[] encodeModules(Attributes attrs, String value)
  {
    try
    {
      return new Code128Writer().encode(value);
    }
    catch (IllegalArgumentException ex)
    {
      throw new AttributeException(attrs, "codeValue",
          Res.getCodedMessageWithArgs(31209, "layoutnode", "Code128BarCode.encodeModules",
              "Bar code type \"{0}\": invalid codeValue \"{1}\" ({2})",
              new Object[]{getBarCodeType(), value, ex.getMessage()}), ex);
    }
  }

  /**
   * Returns the Code 128 modules of a value as a string of '1' (bar) and '0' (space).
   */
  public static String encode(String value)
  {
    // A static helper that needs no instance; unlike encodeModules, it lets the writer's
    // IllegalArgumentException through. Example: modules true, false, true give "101".
    boolean[] modules = new Code128Writer().encode(value);
    StringBuilder result = new StringBuilder(modules.length);
    for (boolean module : modules)
      result.append(module ? '1' : '0');
    return result.toString();
  }

  /**
   * Centers the value below the bars; when it is wider than the bars, both margins grow so the
   * bars stay centered under it.
   */
  public void layoutText(BarCodeBox parent)
  {
    LayoutNode txt = UpcABarCode.createTextChunk(parent, measureWidth() / 2.0, barHeight, 0.5, 0.0,
        codeValue, 1.0, fidelity, this, false);
    // Example: bars 82.368 wide and text 100.368 wide raise each margin by 9, which makes the
    // width equal to the text width.
    if (txt.getRelativeWidth(parent) > measureWidth())
    {
      leftMargin += (txt.getRelativeWidth(parent) - measureWidth()) / 2;
      // The width now equals the text width, so the text starts at the left edge.
      txt.x = 0d;
    }
    textHeight = txt.getRelativeHeight(parent);
  }

  @Override
  public double measureWidth()
  {
    // Example: 68 modules with the default margins give 2 * 9.36 + 68 * 0.936 = 82.368.
    return 2 * leftMargin + modules.length * moduleWidth;
  }

  @Override
  public double measureHeight()
  {
    return barHeight + textHeight;
  }

  @Override
  public void paint(Graphics2D g2d)
  {
    bar.y = 0.0;
    bar.height = barHeight;
    bar.width = moduleWidth;
    // adjacent dark modules touch and form one wider bar
    for (int i = 0; i < modules.length; i++)
    {
      if (modules[i])
      {
        // Module i starts i module widths to the right of the left margin.
        bar.x = leftMargin + i * moduleWidth;
        g2d.fill(bar);
      }
    }
  }
}
