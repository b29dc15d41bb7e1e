/*
 * Builds a Code 39 symbol from attributes in a fixed sequence. The constructor reads fidelity,
 * noText, check, the value, noDigits and the two width ratios, runs prepareValue, and then lays
 * out the text unless noText is set. readDigitCount must follow readCodeValue, because its default
 * is the length of the value. drawBars is used both to measure, with a null Graphics2D, and to
 * paint, so the measured width always matches what is drawn. checkAndTreatCodeDigits may append a
 * check character to codeValue and layoutCodeText may widen leftMargin, and every later width and
 * paint depends on both.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/**
 * Code 39: every character is a symbol of nine elements (five bars, four spaces, three of them
 * wide) taken from a table, framed by the start/stop symbol '*', with a narrow gap between the
 * symbols. The optional check character is the sum of the symbol values modulo 43. Subclasses
 * change the table (Code 32) or the value (Code 39 Extended).
 */
class TableBarCode extends BarCodeValueBase
{
  /** the narrow element width */
  static final double narrowBarWidth = 0.936;
  /** the bar height */
  static final double barHeight = 72.0;

  /** the Code 39 symbols, in the order of their check values 0 ... 42 */
  protected static final SymbolPattern[] symbolTable = {
    symbol('0', "000110100"), symbol('1', "100100001"), symbol('2', "001100001"),
    symbol('3', "101100000"), symbol('4', "000110001"), symbol('5', "100110000"),
    symbol('6', "001110000"), symbol('7', "000100101"), symbol('8', "100100100"),
    symbol('9', "001100100"), symbol('A', "100001001"), symbol('B', "001001001"),
    symbol('C', "101001000"), symbol('D', "000011001"), symbol('E', "100011000"),
    symbol('F', "001011000"), symbol('G', "000001101"), symbol('H', "100001100"),
    symbol('I', "001001100"), symbol('J', "000011100"), symbol('K', "100000011"),
    symbol('L', "001000011"), symbol('M', "101000010"), symbol('N', "000010011"),
    symbol('O', "100010010"), symbol('P', "001010010"), symbol('Q', "000000111"),
    symbol('R', "100000110"), symbol('S', "001000110"), symbol('T', "000010110"),
    symbol('U', "110000001"), symbol('V', "011000001"), symbol('W', "111000000"),
    symbol('X', "010010001"), symbol('Y', "110010000"), symbol('Z', "011010000"),
    symbol('-', "010000101"), symbol('.', "110000100"), symbol(' ', "011000100"),
    symbol('$', "010101000"), symbol('/', "010100010"), symbol('+', "010001010"),
    symbol('%', "000101010"),
  };

  /** the start/stop symbol, which is not part of the value's table */
  protected static final SymbolPattern startStopSymbol = symbol('*', "010010100");

  /**
   * Numbers the table entries 0 to 42 so that getIndex gives the check value; startStopSymbol is
   * not in the table and keeps index 0.
   */
  static
  {
    for (int i = 0; i < symbolTable.length; i++)
      symbolTable[i].setIndex(i);
  }

  /** the attributes, kept for the checks of prepareValue */
  protected Attributes attrs;
  /** the characters that we paint */
  protected String codeValue;
  /** the number of characters the value must have, the check character included */
  protected int digitCount;
  /** should the check character be verified */
  protected boolean checkDigit;
  /** the text fidelity */
  protected boolean fidelity;
  /** suppress the text */
  protected boolean noText;
  /** the narrow/wide element ratio */
  protected double thinToThickRelation;
  /** the narrow element/gap ratio */
  protected double thinToGapRelation;
  /** ten narrow widths; layoutCodeText widens it when the text is wider than the bars */
  protected double leftMargin = 10 * narrowBarWidth;
  /** stays 0 with noText */
  protected double textHeight = 0;

  protected Rectangle2D.Double bar = new Rectangle2D.Double(0., 0., 0., 0.);

  public TableBarCode(BarCodeBox parent, Attributes attrs)
  {
    // Kept because prepareValue and its overrides take no parameters but still report errors
    // against the attributes.
    this.attrs = attrs;
    readFidelity(attrs);
    readNoText(attrs);
    readCheck(attrs);
    readCodeValue(attrs);
    readDigitCount(attrs);
    readThinToThickRelation(attrs);
    readThinToGapRelation(attrs);
    // Must come before layoutText, because the text and the measured width both use the final
    // codeValue.
    prepareValue();
    if (!noText)
      layoutText(parent);
  }

  /**
   * Each of the nine characters is '1' for a wide element. Example: '0' is "000110100", so the
   * space at 3 and the bars at 4 and 6 are wide.
   */
  private static SymbolPattern symbol(char ch, String wide)
  {
    return new SymbolPattern(ch, wide.charAt(0) == '1', wide.charAt(1) == '1', wide.charAt(2) == '1',
        wide.charAt(3) == '1', wide.charAt(4) == '1', wide.charAt(5) == '1', wide.charAt(6) == '1',
        wide.charAt(7) == '1', wide.charAt(8) == '1');
  }

  public String getTypeName()
  {
    return "Code 39";
  }

  @Override
  String getBarCodeType()
  {
    return getTypeName();
  }

  /**
   * Returns the number of symbols between start and stop.
   */
  public int getCharCount()
  {
    // Includes the check character once prepareValue has appended or verified it.
    return codeValue.length();
  }

  public void readFidelity(Attributes attrs)
  {
    fidelity = AttributeHelper.getBooleanAttribute(attrs, "fidelity", true);
  }

  public void readNoText(Attributes attrs)
  {
    noText = AttributeHelper.getBooleanAttribute(attrs, "noText", false);
  }

  public void readCheck(Attributes attrs)
  {
    checkDigit = AttributeHelper.getBooleanAttribute(attrs, "check", true);
  }

  public void readCodeValue(Attributes attrs)
  {
    codeValue = AttributeHelper.getStringAttribute(attrs, "codeValue", null);
    AttributeHelper.requireAttributeIfMissing(attrs, "codeValue", codeValue);
  }

  public void readDigitCount(Attributes attrs)
  {
    // With the default noDigits, the value is its own required length, so nothing is appended;
    // with check on, the last character must already be the check character. Example: "CODE39" is
    // then read as "CODE3" plus the check '9', but the check of "CODE3" is 66 % 43 = 23, 'N', so
    // it is rejected. With noDigits 7, it becomes "CODE39W" instead.
    digitCount = AttributeHelper.getIntAttribute(attrs, "noDigits", codeValue.length());
  }

  public void readThinToThickRelation(Attributes attrs)
  {
    // Example: the default 1/3 makes wide elements 0.936 / (1/3) = 2.808.
    thinToThickRelation = AttributeHelper.getDoubleAttribute(attrs, "thinToThickRelation", 1.0 / 3.0);
  }

  public void readThinToGapRelation(Attributes attrs)
  {
    // Example: the default 1.0 makes the gap between symbols one narrow width, 0.936.
    thinToGapRelation = AttributeHelper.getDoubleAttribute(attrs, "thinToGapRelation", 1.0);
  }

  /**
   * Checks the value and brings it to the symbols that are drawn.
   */
  protected void prepareValue()
  {
    checkValue();
  }

  protected void checkValue()
  {
    // Appending comes first, so an appended check character passes the verification that follows.
    checkAndTreatCodeDigits(attrs);
    if (checkDigit)
      checkCheckDigit(attrs);
  }

  /**
   * Rejects characters outside the table, appends the check character to a value one character
   * shorter than noDigits, then requires noDigits characters.
   */
  @SneakyThrows
  protected void checkAndTreatCodeDigits(Attributes attrs)
  {
    for (int i = 0; i < codeValue.length(); i++)
    {
      // Lower-case letters and '*' are not in the table and fail here.
      if (findSymbol(codeValue.charAt(i)) == null)
        throw new AttributeException(attrs, "codeValue",
            Res.getCodedMessageWithArgs(31224, "layoutnode", "TableBarCode.checkAndTreatCodeDigits",
                "Bar code type \"{0}\": invalid character ''{1}'' in codeValue \"{2}\".",
                new Object[]{getTypeName(), Character.valueOf(codeValue.charAt(i)), codeValue}));
    }
    // Example: "CODE39" with noDigits 7 gains 'W' here.
    if (codeValue.length() == digitCount - 1)
      codeValue += computeCheckDigit(codeValue);
    // Any other length, shorter or longer, is rejected; if a check character was appended, the
    // message shows the extended value.
    if (codeValue.length() != digitCount)
      throw new AttributeException(attrs, "codeValue",
          Res.getCodedMessageWithArgs(31225, "layoutnode", "TableBarCode.checkAndTreatCodeDigits",
              "Bar code type \"{0}\": invalid codeValue \"{1}\". The value needs to be {2} characters long",
              new Object[]{getTypeName(), codeValue, Integer.valueOf(digitCount)}));
  }

  /**
   * Compares the last character with the check character of the characters before it.
   */
  @SneakyThrows
  protected void checkCheckDigit(Attributes attrs)
  {
    // Recomputes over all but the last character, so a check character appended by
    // checkAndTreatCodeDigits always matches.
    char check = computeCheckDigit(codeValue.substring(0, codeValue.length() - 1));
    if (codeValue.charAt(codeValue.length() - 1) != check)
      throw new AttributeException(attrs, "codeValue",
          Res.getCodedMessageWithArgs(31226, "layoutnode", "TableBarCode.checkCheckDigit",
              "Bar code type \"{0}\": invalid checksum {1} in {2}. Value should be {3}",
              new Object[]{getTypeName(), Character.valueOf(codeValue.charAt(codeValue.length() - 1)),
                  codeValue, Character.valueOf(check)}));
  }

  /**
   * The sum of the symbol values modulo 43. Example: "CODE39" gives 12+24+13+14+3+9 = 75, 75 % 43
   * = 32, which is 'W'.
   */
  protected char computeCheckDigit(String value)
  {
    int sum = 0;
    for (int i = 0; i < value.length(); i++)
      sum += findSymbol(value.charAt(i)).getIndex();
    // Every character must be in the table, which checkAndTreatCodeDigits ensures first;
    // findSymbol would otherwise return null here.
    return symbolTable[sum % 43].getChar();
  }

  /**
   * Returns the symbol of a character, or null when the table has none.
   */
  protected SymbolPattern findSymbol(char ch)
  {
    // A linear search over the 43 entries, comparing characters exactly.
    for (int i = 0; i < symbolTable.length; i++)
      if (symbolTable[i].getChar() == ch)
        return symbolTable[i];
    return null;
  }

  protected double getLeftMargin()
  {
    return leftMargin;
  }

  protected double getWideBarWidth()
  {
    // Divides by the ratio: a ratio of 0.5 gives 1.872.
    return narrowBarWidth / thinToThickRelation;
  }

  protected double getGapWidth()
  {
    return narrowBarWidth / thinToGapRelation;
  }

  protected double getBarHeight()
  {
    return barHeight;
  }

  public void layoutText(BarCodeBox parent)
  {
    layoutCodeText(parent, codeValue);
  }

  /**
   * Centers the text below the bars; when it is wider than the bars, both margins grow so the
   * bars stay centered under it.
   */
  public void layoutCodeText(BarCodeBox parent, String text)
  {
    // The text is centered on the width measured with the margins as they are at this point.
    LayoutNode txt = UpcABarCode.createTextChunk(parent, measureWidth() / 2.0, getBarHeight(), 0.5, 0.0,
        text, 1.0, fidelity, this, false);
    if (txt.getRelativeWidth(parent) > measureWidth())
    {
      // Example: bars 62.712 wide and text 82.712 wide raise leftMargin by 10, and since both
      // margins count, the width becomes 82.712.
      leftMargin += (txt.getRelativeWidth(parent) - measureWidth()) / 2;
      txt.x = 0d;
    }
    // measureHeight adds this to the bar height.
    textHeight = txt.getRelativeHeight(parent);
  }

  @Override
  public double measureWidth()
  {
    // Example with the default ratios, check off and the value "A": three symbols of 6 * 0.936 + 3
    // * 2.808 = 14.04 each, two gaps of 0.936 and two margins of 9.36 give 62.712.
    return drawBars(null);
  }

  @Override
  public double measureHeight()
  {
    return getBarHeight() + textHeight;
  }

  @Override
  public void paint(Graphics2D g2d)
  {
    drawBars(g2d);
  }

  /**
   * Draws start, the value's symbols and stop, each followed by a gap but the last. With a null
   * g2d it only measures. Returns the width including both margins.
   */
  protected double drawBars(Graphics2D g2d)
  {
    // Starts after the left margin; every symbol except the stop symbol is followed by one gap.
    double x = drawSymbol(g2d, getLeftMargin(), startStopSymbol) + getGapWidth();
    for (int i = 0; i < getCharCount(); i++)
      x = drawSymbol(g2d, x, findSymbol(codeValue.charAt(i))) + getGapWidth();
    x = drawSymbol(g2d, x, startStopSymbol);
    // The right margin equals the left one.
    return x + getLeftMargin();
  }

  protected double drawSymbol(Graphics2D g2d, double x, SymbolPattern symbol)
  {
    // y and height are reset on each call because bar is shared.
    bar.y = 0.0;
    bar.height = getBarHeight();
    for (int element = 0; element < 9; element++)
    {
      // Spaces get a width too, so x advances over them without drawing.
      bar.width = symbol.get(element) ? getWideBarWidth() : narrowBarWidth;
      // even elements are bars, odd elements are spaces
      if (element % 2 == 0 && g2d != null)
      {
        bar.x = x;
        g2d.fill(bar);
      }
      x += bar.width;
    }
    return x;
  }
}
