/*
 * Encodes an eight-digit code as a 67-module bar code: guard modules 0..2, four left digits in
 * modules 3..30 from leftPatterns, a center guard in 31..35, four right digits in 36..63 from
 * rightPatterns and an end guard in 64..66. Its fixed sizes override those of UpcABarCode, and
 * addCodeText centers each group of four digits on its half.
 */
package com.torberex.pxml.layoutnode;

import java.util.BitSet;

import org.xml.sax.Attributes;

/**
 * The Class Ean8BarCode.
 */
class Ean8BarCode extends UpcABarCode
{
  /** The Constant copyright74. */
  public static final String copyright74 =
    "(c) Copyright Example Vendor Inc.";

  /**
   * Instantiates a new ean8 bar code.
   *
   * @param container the container
   * @param attributes the element's attributes
   */
  public Ean8BarCode(BarCodeBox container, Attributes attributes)
  {
    super(container, attributes);
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.UpcABarCode#codeLength()
   */
  @Override
  public int codeLength()
  {
    return 8;
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.UpcABarCode#moduleCount()
   */
  @Override
  public int moduleCount()
  {
    return 67;
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.UpcABarCode#totalWidth()
   */
  @Override
  public double totalWidth()
  {
    return 75.77007874015747;
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.UpcABarCode#textY()
   */
  @Override
  public double textY()
  {
    return 61.341732283464566;
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.UpcABarCode#leftMargin()
   */
  @Override
  public double leftMargin()
  {
    return 6.5480314960629915;
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.UpcABarCode#moduleWidth()
   */
  @Override
  public double moduleWidth()
  {
    // (75.77007874015747 - 2 * 6.5480314960629915) / 67 = 62.67401574803149 / 67, about 0.93543
    // per module.
    return (totalWidth() - 2.0 * leftMargin()) / (double) moduleCount();
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.UpcABarCode#barHeight()
   */
  @Override
  public double barHeight()
  {
    return 56.352755905511806;
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.UpcABarCode#guardBarHeight()
   */
  @Override
  public double guardBarHeight()
  {
    return 51.6755905511811;
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.UpcABarCode#barCodeType()
   */
  @Override
  public String barCodeType()
  {
    return "EAN-8";
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.UpcABarCode#buildExtendedBars()
   */
  @Override
  protected void buildExtendedBars()
  {
    // After this method only modules 3..30 and 36..63 stay set; both three-module ends and modules
    // 31..35 are cleared.
    extendedBarPattern = new BitSet(moduleCount());

    // All modules are set first, so only the guard regions need clearing.
    for (int j = 0; j < moduleCount(); j++)
      extendedBarPattern.set(j);

    for (int i = 0; i < 3; i++)
      extendedBarPattern.clear(i);
    // moduleCount() - 3 is 64, so modules 64..66 are cleared.
    for (int i = moduleCount() - 3; i < moduleCount(); i++)
      extendedBarPattern.clear(i);
    extendedBarPattern.clear(31);
    extendedBarPattern.clear(32);
    extendedBarPattern.clear(33);
    extendedBarPattern.clear(34);
    extendedBarPattern.clear(35);
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.UpcABarCode#buildBarPattern()
   */
  @Override
  protected void buildBarPattern()
  {
    this.barPattern = new BitSet(moduleCount());
    // Guard bars: modules 0 and 2 at the start, 32 and 34 in the center, 64 and 66 at the end; the
    // modules between them stay clear.
    barPattern.set(0);
    barPattern.set(2);
    barPattern.set(32);
    barPattern.set(34);
    barPattern.set(moduleCount() - 3);
    barPattern.set(moduleCount() - 1);
    for (int j = 0; j < 4; j++)
    {
      // Subtracting 48, the code of '0', turns a digit character into its pattern index, so the
      // first eight characters of codeValue must be decimal digits. Example: '5' at j = 1 gives i
      // = 5, and each set pattern bit k marks module 10 + k.
      int i = codeValue.charAt(j) - 48;
      for (int k = 0; k < 7; k++)
      {
        if (leftPatterns[i].get(k))
          barPattern.set(3 + j * 7 + k);
      }
    }

    for (int j = 0; j < 4; j++)
    {
      // The right digits come from characters 4..7 and start at module 36.
      int i = codeValue.charAt(j + 4) - 48;
      for (int k = 0; k < 7; k++)
      {
        if (rightPatterns[i].get(k))
          barPattern.set(36 + j * 7 + k);
      }
    }
  }

  /* (non-Javadoc)
   * @see com.torberex.pxml.layoutnode.UpcABarCode#addCodeText(com.torberex.pxml.layoutnode.BarCodeBox)
   */
  @Override
  public void addCodeText(BarCodeBox container) {
    // x = leftMargin + 17 modules, the middle of the left digit area (modules 3..30): about 6.548
    // + 17 * 0.93543 = 22.450.
    createTextChunk(container,
                    leftMargin() + 3.0 * moduleWidth() + (28.0 * moduleWidth()) / 2.0,
                    textY(), 0.5, 1.0,
                    codeValue.substring(0, 4),
                    1.0, fidelity, this, true);

    // Centered at module 50, the middle of modules 36..63: about 6.548 + 50 * 0.93543 = 53.320.
    createTextChunk(container,
                    leftMargin() + 36.0 * moduleWidth() + (28.0 * moduleWidth()) / 2.0,
                    textY(), 0.5, 1.0,
                    codeValue.substring(4, 8),
                    1.0, fidelity, this, true);
  }
}
