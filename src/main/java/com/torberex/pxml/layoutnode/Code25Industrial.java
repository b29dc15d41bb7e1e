package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.BitSet;

import org.xml.sax.Attributes;

/**
 * Digits are encoded in the bars only. Every element is followed by a narrow space, or by a gap
 * where gapBits is set.
 */
class Code25Industrial extends PlotElement
{
  /**
   * These aliases keep the pattern table readable. Each row has exactly two wide elements, and the
   * width formulas rely on that.
   */
  static final boolean  enabled  = true;
  static final boolean  disabled = false;

  /** set of character patterns representing the digits 0 ... 9 on bits 0 ... 4 */
  protected static final BarPattern[] patterns =
  {
    new BarPattern(disabled,disabled,enabled ,enabled ,disabled), // 0
    new BarPattern(enabled ,disabled,disabled,disabled,enabled ), // 1
    new BarPattern(disabled,enabled ,disabled,disabled,enabled ), // 2
    new BarPattern(enabled ,enabled ,disabled,disabled,disabled), // 3
    new BarPattern(disabled,disabled,enabled ,disabled,enabled ), // 4
    new BarPattern(enabled ,disabled,enabled ,disabled,disabled), // 5
    new BarPattern(disabled,enabled ,enabled ,disabled,disabled), // 6
    new BarPattern(disabled,disabled,disabled,enabled ,enabled ), // 7
    new BarPattern(enabled ,disabled,disabled,enabled ,disabled), // 8
    new BarPattern(disabled,enabled ,disabled,enabled ,disabled), // 9
  };

  /** the narrow bar width */
  static final double narrowBarWidth  = 1.6992;
  /** the bar height */
  static final double barHeight  = 72.0;

  /** which bars are wide */
  protected BitSet    barBits;
  /** which gaps contains a long interval */
  protected BitSet    gapBits;

  /** the thick bar rect */
  protected Rectangle2D.Double wideBar   = new Rectangle2D.Double(0.,0.,0.,0.);
  /** the thin bar rect */
  protected Rectangle2D.Double narrowBar = new Rectangle2D.Double(0.,0.,0.,0.);
  
  /** the number of valid characters of the content */
  protected int        digitCount;
  /** the digits that we paint */
  protected String     codeValue;
  /** should the check digit be added */
  protected boolean    checkDigit;
  /** the text fidelity */
  protected boolean    fidelity;
  /** suppress the text */
  protected boolean   noText;
  /** the wide/thin bar ratio */
  protected double     thinToThickRelation = 0.0;

  /** the thin bar/gap ratio */
  protected double     thinToGapRelation = 0.0;

  /**
   * This is ten narrow bar widths (10 × 1.6992). layoutText may widen it so the bars stay centered
   * under a wider text.
   */
  protected double leftMargin = 16.992;
  /**
   * It stays 0 when noText is set, so measureHeight is then the bar height alone.
   */
  protected double textHeight = 0;

  /**
   * C'tor
   * 
   * @param parent
   *          the parent node
   * @param attrs
   *          the attribute list used to create this LayoutNode
   */
  public Code25Industrial(BarCodeBox parent, Attributes attrs)
  {
    // The order matters. The digit count defaults to the code value's length, and the validation
    // needs both of them. buildBars and the text layout index the patterns, so they need a value
    // with digits only. These calls dispatch to subclass overrides before any subclass field
    // initializer runs.
    super();
    readFidelity(attrs);
    readNoText(attrs);
    readCheck(attrs);
    readCodeValue(attrs);
    readDigitCount(attrs); // attr noDigits
    readThinToThickRelation(attrs);
    readThinToGapRelation(attrs);
    checkAndTreatCodeDigits(attrs);
    // This also verifies a check digit that checkAndTreatCodeDigits appended. With check off, a
    // value one digit short still gets one appended.
    if (checkDigit)
      checkCheckDigit(attrs);
    buildBars();
    if (!noText)
      layoutText(parent);
  }

  /**
   * Returns the name of the Code 2/5 Industrial type.
   * 
   * @return the name of the Code 2/5 Industrial type
   */
  public String getTypeName()
  {
    return "Code 2/5 Industrial";
  }

  /**
   * Returns the number of digits.
   * 
   * @return the number of digits
   */
  public int    getDigitCount()
  {
    return digitCount;
  }

  /**
   * Returns the element count for the current value.
   * 
   * @return the element count for the current value
   */
  protected int getElementCount()
  {
    // The start is wide, wide, narrow and the end is wide, narrow, wide. Example: 2 digits give 16
    // elements.
    return /*begin*/3 + 5 * getDigitCount() + /*end*/3;
  }

  /**
   * Reads the Digit Count.
   * 
   * @param attrs
   *          the attribute list used to create this LayoutNode
   */
  public void  readDigitCount(Attributes attrs)
  {
    // codeValue must already be read. noDigits may differ from its length, and
    // checkAndTreatCodeDigits then either completes the value or rejects it.
    this.digitCount = AttributeHelper.getIntAttribute(attrs, "noDigits", codeValue.length());
  }

  /**
   * Read the fidelity.
   * 
   * @param attrs
   *          the attribute list used to create this LayoutNode
   */
  public void readFidelity(Attributes attrs)
  {
    this.fidelity = AttributeHelper.getBooleanAttribute(attrs, "fidelity", true);
  }

  /**
   * Read the noText attribute.
   * 
   * @param attrs
   *          the attribute list used to create this LayoutNode
   */
  public void readNoText(Attributes attrs)
  {
    // default is attr noText is omitted => same as default noText = false
    this.noText = AttributeHelper.getBooleanAttribute(attrs, "noText", false);
  }
  /**
   * Read check digit attribute.
   * 
   * @param attrs
   *          the attribute list used to create this LayoutNode
   */
  public void  readCheck(Attributes attrs)
  {
    this.checkDigit = AttributeHelper.getBooleanAttribute(attrs, "check", true);
  }

  /**
   * Read codeValue.
   * 
   * @param attrs
   *          the attribute list used to create this LayoutNode
   */
  public void  readCodeValue(Attributes attrs)
  {
    codeValue = AttributeHelper.getStringAttribute(attrs, "codeValue", null);
    AttributeHelper.requireAttributeIfMissing(attrs, "codeValue", codeValue);
    // Trimmed so that surrounding whitespace does not fail the digit check. A null reaching this
    // line throws NullPointerException.
    codeValue = codeValue.trim();
  }

  /**
   * Reads the thin to thick relation.
   * 
   * @param attrs
   *          the attribute list used to create this LayoutNode
   */
  public void  readThinToThickRelation(Attributes attrs)
  {
    this.thinToThickRelation = AttributeHelper.getDoubleAttribute(attrs, "thinToThickRelation", 1.0 / 3.0);
  }

  /**
   * Reads the thin to gap relation.
   * 
   * @param attrs
   *          the attribute list used to create this LayoutNode
   */
  public void  readThinToGapRelation(Attributes attrs)
  {
    // The default of 0.5 makes a gap twice a narrow width, which is 3.3984.
    this.thinToGapRelation = AttributeHelper.getDoubleAttribute(attrs, "thinToGapRelation", .5);
  }

  /**
   * Checks the number of digits and the codeValue itself.
   * 
   * @param attrs the attribute list used to create this LayoutNode
   */
  protected void checkAndTreatCodeDigits(Attributes attrs)
  {
    // AttributeException is rethrown without a throws clause
    try
    {
      // check all digits are set.
      for (int ch = 0; ch < codeValue.length(); ch++)
      {
        if (!Character.isDigit(codeValue.charAt(ch)))
          throw new AttributeException(attrs, "codeValue",
              Res.getCodedMessageWithArgs(31214, "layoutnode", "Code25Industrial.checkAndTreatCodeDigits",
                  "Bar code type \"{0}\": invalid codeValue \"{1}\". Value is not an integer",
                  new Object[]{getTypeName(), codeValue}));
      }
      // If too short, we attempt to add a checksum.
      if (codeValue.length() == getDigitCount() - 1)
      {
        // Try to add the checksum digit.
        int  checkDigit = UpcABarCode.computeCheckDigit(codeValue, getDigitCount()-2);
        // Only a value exactly one digit short is completed, and digitCount - 2 is the index of
        // its last digit. This runs even when check is off.
        codeValue += checkDigit;
      }
      // Check length of string.
      if (codeValue.length() != getDigitCount())
        throw new AttributeException(attrs, "codeValue",
            Res.getCodedMessageWithArgs(31215, "layoutnode", "Code25Industrial.checkAndTreatCodeDigits",
                "Bar code type \"{0}\": invalid codeValue \"{1}\". The value needs to be {2} digits long",
                new Object[]{getTypeName(), codeValue, Integer.valueOf(getDigitCount())}));
    }
    catch (Throwable thrown)
    {
      // This lets the checked AttributeException leave a method that has no throws clause. Any
      // other Throwable passes through unchanged.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Checks the check digit in the codeValue itself.
   * 
   * @param attrs the attribute list used to create this LayoutNode
   */
  protected void checkCheckDigit(Attributes attrs)
  {
    try
    {
      // 1) check checkDigit from codeValue
      int  checkDigit = UpcABarCode.computeCheckDigit(codeValue, getDigitCount()-2);
      // Compares the last digit with the checksum computed over the digits before it.
      if (checkDigit != codeValue.charAt(getDigitCount() - 1) - '0')
        throw new AttributeException(attrs, "codeValue",
            Res.getCodedMessageWithArgs(31216, "layoutnode", "Code25Industrial.checkCheckDigit",
                "Bar code type \"{0}\": invalid checksum {1} in {2}. Value should be {3}",
                new Object[]{getTypeName(), Character.valueOf(codeValue.charAt(getDigitCount() - 1)),
                    codeValue, String.valueOf(checkDigit)}));
      // OK, check digit correct.
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }

 /**
  * Creates the wide bar bits and long gap bits for the current value.
  */
  protected void  buildBars()
  {
    barBits = new BitSet(getElementCount());
    gapBits = new BitSet(getElementCount());
    // Gap positions 2 + 5i fall after the start (element 2) and after each digit's last bar (7 +
    // 5ch). Example: 2 digits set 2, 7 and 12.
    for (int i = 0; i <= getDigitCount(); i++)   // set all long gap positions
      gapBits.set(2 + i * 5);
    // wide bars both ends
    barBits.set(/*begin*/0);
    barBits.set(/*begin*/1);
    barBits.set(getElementCount() - /*end*/3);
    barBits.set(getElementCount() - /*end*/1);

    for (int ch = 0; ch < getDigitCount(); ch++)
    {
      // Runs only after checkAndTreatCodeDigits has accepted the value, so the index here is 0 to
      // 9.
      BarPattern pattern = patterns[codeValue.charAt(ch) - '0'];

      for (int bar = 0; bar < 5; bar++) // 5 bars
      {
        if (pattern.get(bar))
          barBits.set(/*begin*/3 + 5 * ch + bar);
      }
    }
  }

  /**
   * Returns the left margin for the bar.
   * 
   * @return the left margin for the bar
   */
  protected double getLeftMargin()
  {
    return leftMargin;
  }

  protected double getGapWidth()
  {
    // This is double division: a ratio of 0 yields an infinite width, not an exception.
    return narrowBarWidth / thinToGapRelation;
  }

  /**
   * Returns the wide bar width.
   * 
   * @return the wide bar width
   */
  protected double getWideBarWidth()
  {
    // The default ratio of 1/3 gives 3 × 1.6992 = 5.0976.
    return narrowBarWidth / thinToThickRelation;
  }

  /**
   * Measure the width of the bar code.
   * 
   * @return the measured width of the bar code
   */
  @Override
  public double measureWidth()
  {
    // The counts leave out the space after the last bar. Example with the defaults and 2 digits:
    // 33.984 margins + 8 × 5.0976 + 20 × 1.6992 + 3 × 3.3984 = 118.944.
    return 2 * getLeftMargin() +
        getWideBarWidth() * (/*begin*/2 + 2 * getDigitCount() + /*end*/2) +
        narrowBarWidth * (/*begin*/3 + 7 * getDigitCount() + /*end*/3) +
        getGapWidth() * (/*begin*/1 + getDigitCount());
  }

  /**
   * Returns the bar height.
   * 
   * @return the bar height.
   */
  protected double getBarHeight()
  {
    return barHeight;
  }

  /**
   * Returns the bar code's height. This is the bar height + the text height.
   * 
   * @return the bar code's height
   */
  @Override
  public double measureHeight()
  {
    return getBarHeight()+ textHeight ;
  }


  /**
   * Layout the text below the bar code. The text is centered to the bar code and put below the bars.
   * 
   * @param parent the parent node
   */
  public void  layoutText(BarCodeBox parent)
  {
    LayoutNode txt = UpcABarCode.createTextChunk(parent, this.measureWidth()/2.0, getBarHeight(), 0.5, 0.0,
      codeValue, /*vertAlign*/1.0/*bottom*/, fidelity, this, false/*recursive*/);
    if (txt.getRelativeWidth(parent)> this.measureWidth())
    {
      // Both margins grow by half the excess, so measureWidth afterwards equals the text width.
      // Example: a width of 118.944 under a text of 130 gets 5.528 more per side.
      leftMargin+=((txt.getRelativeWidth(parent)-this.measureWidth())/2);
      txt.x = 0d;
    }
    this.textHeight = txt.getRelativeHeight(parent);
  }

  /**
   * Paints the bar code.
   * 
   * @param g2d the g2d drawing context to use
   */
  @Override
  public void paint(Graphics2D g2d)
  {
    if (barBits == null)  // do not paint for incorrect values
      return;
    narrowBar.width = narrowBarWidth;
    narrowBar.height = barHeight;
    narrowBar.y = 0.0;

    wideBar.width = getWideBarWidth();
    wideBar.height = barHeight;
    wideBar.y = 0.0;
    double x = getLeftMargin();
    for (int i = 0; i < getElementCount(); i++)
    {
      Rectangle2D.Double bar;
      if (barBits.get(i))
      {
        bar = wideBar;
      }
      else
      {
        bar = narrowBar;
      }
      bar.x = x;
      g2d.fill(bar);
      // Each element is followed by a space: a gap where gapBits is set, otherwise one narrow
      // width. The space after the last element is not counted by measureWidth.
      x += bar.getWidth();
      if (gapBits.get(i))
        x += getGapWidth();
      else
        x += narrowBar.getWidth();
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast is erased, so the original Throwable is thrown. The RuntimeException return type
    // only lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }

}
