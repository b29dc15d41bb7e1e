/*
 * Encodes a nine-digit decimal value as six base-32 characters for the inherited table-driven bar
 * drawing. The decimal value is checked first (digits only, an eight-digit value gets its check
 * digit appended, nine digits required, the last must match), then encodeValue replaces codeValue
 * with characters from the 32-entry symbols table while originalValue keeps the decimal digits for
 * the printed text. findSymbol maps each encoded character back to its table entry.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;

import org.xml.sax.Attributes;

/**
 * Code 32 type.
 */
class Code32 extends TableBarCode
{
 /**
  * The original Value.
  * 
  */
 protected String originalValue;

  /**
   * C'tor
   * 
   * @param parent the parent node
   * @param attrs the attribute list used to create this LayoutNode
   */
  public Code32(BarCodeBox parent, Attributes attrs)
  {
    // symbols is static, so every construction sets the same positions 0 to 31 again on the shared
    // entries.
    super(parent, attrs);
    //init index
    for (int i=0; i<symbols.length; i++)
      symbols[i].setIndex(i);
  }
  
  /**
   * Returns the string representing the type of this class.
   * 
   * @return the string representing the type of this class.
   */
  @Override
  public String getTypeName()
  {
    return "Code 32";
  }

  /** {@inheritDoc} */
  @Override
  public int getCharCount()
  {
    return 6;
  }
  
  /** {@inheritDoc} */
  @Override
  protected void prepareValue() {
    checkValue();
    // encodeValue overwrites codeValue with table characters, so any step that needs the decimal
    // digits has to run before it.
    encodeValue();
  }
  
  /**
   * Reads the codeValue
   * 
   * @param attrs the attribute list used to create this LayoutNode
   */
  @Override
  public void  readCodeValue(Attributes attrs)
  {
    codeValue = AttributeHelper.getStringAttribute(attrs, "codeValue", null);
    AttributeHelper.requireAttributeIfMissing(attrs, "codeValue", codeValue);
    codeValue = codeValue.trim();
  }  

  /** {@inheritDoc} */
  @Override
  protected void checkAndTreatCodeDigits(Attributes attrs) {
    // AttributeException is rethrown without a throws clause
    try {
      // check codeValue has NO unallowed input
      for (int i = 0; i < codeValue.length(); i++)
        if (!Character.isDigit(codeValue.charAt(i)))
          throw new AttributeException(attrs, "codeValue", Res.getCodedMessageWithArgs(
              31230, "layoutnode", "Code32.checkAndTreatCodeDigits",
              "Bar code type \"{0}\": invalid codeValue \"{1}\". Value is not an integer",
              new Object[]{getTypeName(), codeValue}));
      // An eight-digit value gets its check digit appended here, so it matches in checkCheckDigit
      // by construction; seven or ten digits fail below.
      if (codeValue.length() == 8)
        codeValue+=computeCheckDigit();
      if (codeValue.length() !=9)
        throw new AttributeException(attrs, "codeValue", Res.getCodedMessageWithArgs(
            31231, "layoutnode", "Code32.checkAndTreatCodeDigits",
            "Bar code type \"{0}\": invalid codeValue \"{1}\". The value needs to be 9 digits long",
            new Object[]{getTypeName(), codeValue}));
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  
  /** {@inheritDoc} */
  @Override
  protected void checkCheckDigit(Attributes attrs) {
    try {
      // charAt(8) relies on checkAndTreatCodeDigits having already forced exactly nine digits;
      // both sides are compared as characters, since computeCheckDigit returns a digit character.
      char checksum = computeCheckDigit();
      //check and exit
      if (codeValue.charAt(8) != checksum) {
        throw new AttributeException(attrs, "codeValue",
            Res.getCodedMessageWithArgs(31232, "layoutnode", "Code32.checkCheckDigit",
                "Bar code type \"{0}\": invalid checksum {1} in {2}. Value should be {3}",
                new Object[]{getTypeName(), Character.valueOf(codeValue.charAt(8)), codeValue,
                    Character.valueOf(checksum)}));
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }	
  
  /**
   * Compute checksum for codeValue (MOD10).
   * @return the computed checksum
   */
  protected char computeCheckDigit() {
    int cSum = 0;
    int tmpDigit;
    // Only the first eight digits count. Even positions add the digit; odd positions add the digit
    // sum of twice the digit, which 2*(d-5)+1 gives for d >= 5 (d = 7: 14, so 1+4 = 5). For
    // 12345678: 1+4+3+8+5+3+7+7 = 38, giving check digit '8'.
    for (int i = 0; i < 8; i++) {
      tmpDigit = codeValue.charAt(i) - '0';
      if (i % 2 == 0)
        cSum+=tmpDigit;
      else
        if (tmpDigit < 5)
          cSum+=2*(tmpDigit);
        else
          cSum+=2*(tmpDigit-5)+1;
    }
    cSum%=10;
    // After the modulo cSum is 0 to 9, so the string has exactly one character.
    return String.valueOf(cSum).charAt(0);
  }
  
  /** {@inheritDoc} */
  @Override
  protected SymbolPattern findSymbol(char ch) {
    // Linear scan over the 32 entries; returns null when ch is not in the table, for example 'A'
    // or 'E', which the table leaves out.
    int i = 0;
    for (i = 0; i<symbols.length; i++)
      if (symbols[i].getChar() == ch)
        break;
    if (i >= symbols.length)
      return null;
    else
      return symbols[i];
  }
  
  /**
   * Encodes the codeValue in base 32 using the symbols table.
   * 
   */
  protected void encodeValue() {
    // save in original value
    originalValue = codeValue;
    // Nine digits are at most 999,999,999, which fits in an int.
    int spaces6 = Integer.parseInt(codeValue);
    codeValue = "";
    // Six base-32 digits reach up to 32^6 - 1 = 1,073,741,823, so every nine-digit value fits and
    // unused high places come out as '0'. Each remainder is prepended so the most significant
    // digit ends first: 33 gives 1, then 1, then four zeros, that is "000011".
    for (int x=0; x<6; x++) {
      int code32Ind = spaces6%32;
      codeValue = symbols[code32Ind].getChar() + codeValue;
      spaces6 /= 32;
    }
  }

  /** 
   * stores the symbols table
   */
  protected final static SymbolPattern[] symbols = new SymbolPattern[] {
      new SymbolPattern('0', false, false, false, true, true, false, true, false, false),
      new SymbolPattern('1', true, false, false, true, false, false, false, false, true),
      new SymbolPattern('2', false, false, true, true , false, false, false, false, true),
      new SymbolPattern('3', true, false, true, true , false, false, false, false, false),
      new SymbolPattern('4', false, false, false, true , true, false, false, false, true),
      new SymbolPattern('5', true, false, false, true , true, false, false, false, false),
      new SymbolPattern('6', false, false, true, true , true, false, false, false, false),
      new SymbolPattern('7', false, false, false, true , false, false, true, false, true),
      new SymbolPattern('8', true, false, false, true , false, false, true, false, false),
      new SymbolPattern('9', false, false, true, true , false, false, true, false, false),
      new SymbolPattern('B', false, false, true, false, false, true, false, false, true),
      new SymbolPattern('C', true, false, true, false, false, true, false, false, false),
      new SymbolPattern('D', false, false, false, false, true, true, false, false, true),
      new SymbolPattern('F', false, false, true, false, true, true, false, false, false),
      new SymbolPattern('G', false, false, false, false, false, true, true, false, true),
      new SymbolPattern('H', true, false, false, false, false, true, true, false, false),
      new SymbolPattern('J', false, false, false, false, true, true, true, false, false),
      new SymbolPattern('K', true, false, false, false, false, false, false, true, true),
      new SymbolPattern('L', false, false, true, false, false, false, false, true, true),
      new SymbolPattern('M', true, false, true, false, false, false, false, true, false),
      new SymbolPattern('N', false, false, false, false, true, false, false, true, true),
      new SymbolPattern('P', false, false, true, false, true, false, false, true, false),
      new SymbolPattern('Q', false, false, false, false, false, false, true, true, true),
      new SymbolPattern('R', true, false, false, false, false, false, true, true, false),
      new SymbolPattern('S', false, false, true, false, false, false, true, true, false),
      new SymbolPattern('T', false, false, false, false, true, false, true, true, false),
      new SymbolPattern('U', true, true, false, false, false, false, false, false, true),
      new SymbolPattern('V', false, true, true, false, false, false, false, false, true),
      new SymbolPattern('W', true, true, true, false, false, false, false, false, false),
      new SymbolPattern('X', false, true, false, false, true, false, false, false, true),
      new SymbolPattern('Y', true, true, false, false, true, false, false, false, false),
      new SymbolPattern('Z', false, true, true, false, true, false, false, false, false),
 };

  /**
   * Layout the text below the bar code. The text is centered to the bar code and put below the bars.
   * 
   * @param parent the parent node
   */
  @Override
  public void  layoutText(BarCodeBox parent) {
    // show the original decimal value, not the encoded symbols
    layoutCodeText(parent, originalValue);
  }

  /**
   * Rethrows the checked AttributeException without a throws clause: T is inferred as
   * RuntimeException and the cast is erased, so the original exception propagates unchanged; the
   * RuntimeException return type only lets callers write throw.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
}
