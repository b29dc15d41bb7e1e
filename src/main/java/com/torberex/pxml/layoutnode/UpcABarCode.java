/*
 * Draws a twelve-digit UPC-A bar code as a plot element inside a BarCodeBox. The constructor works
 * in a fixed order: it reads the fidelity, noText, check and codeValue attributes, then validates
 * the digits and appends a computed check digit to an eleven-digit value. It then optionally
 * verifies the twelfth digit and builds two 95-module bit sets; unless noText is set, it adds four
 * WordBox children holding the digits under the bars. paint fills one rectangle per set module of
 * barPattern and takes its height from extendedBarPattern.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.DocumentStructureException;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.BitSet;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

class UpcABarCode extends PlotElement
{

    public final static String copyright = "(c) Copyright Example Corp.";

    protected final static double baseRatio = 4.68;
    /**
     * Indexed by digit value 0 to 9; buildBarPattern asks each entry for seven bits, one per
     * module of that digit.
     */
    public final static LeftDigitPattern[] leftPatterns = { new LeftDigitPattern(3, 2, 1, 1), new LeftDigitPattern(2, 2, 2, 1), new LeftDigitPattern(2, 1, 2, 2), new LeftDigitPattern(1, 4, 1, 1), new LeftDigitPattern(1, 1, 3, 2), new LeftDigitPattern(1, 2, 3, 1), new LeftDigitPattern(1, 1, 1, 4), new LeftDigitPattern(1, 3, 1, 2), new LeftDigitPattern(1, 2, 1, 3), new LeftDigitPattern(3, 1, 1, 2) };
    public final static RightDigitPattern[] rightPatterns = { new RightDigitPattern(3, 2, 1, 1), new RightDigitPattern(2, 2, 2, 1), new RightDigitPattern(2, 1, 2, 2), new RightDigitPattern(1, 4, 1, 1), new RightDigitPattern(1, 1, 3, 2), new RightDigitPattern(1, 2, 3, 1), new RightDigitPattern(1, 1, 1, 4), new RightDigitPattern(1, 3, 1, 2), new RightDigitPattern(1, 2, 1, 3), new RightDigitPattern(3, 1, 1, 2) };
    public final static double rightGuardX = 65.664;
    protected BitSet barPattern;
    protected BitSet extendedBarPattern;
    protected Rectangle2D.Double barRect = new Rectangle2D.Double(0, 0, 0, 0);

    /**
     * Trimmed by parseCodeValue and, after checkCodeValue, exactly codeLength() digits; later
     * steps index it without further checks.
     */
    protected String codeValue;
    protected boolean checkDigit;
    protected boolean fidelity;
    protected boolean noText;

    public int codeLength()  {  return 12;  
                      }
    public int moduleCount()  {  return 95;  
                      }
    public double totalWidth()  {  return 105.768;  
                      }
    public double textY()  {  return 73.44;  
                      }
    public double leftMargin()  {  return 8.424000000000001;  
                      }
    /**
     * Module i starts at leftMargin() + i * moduleWidth(), e.g. module 3 at 8.424 + 2.808 =
     * 11.232.
     */
    public double moduleWidth()  { return 0.9359999999999999;   
                      }
    public double barHeight()  { return 69.48;   
                      }
    public double guardBarHeight()  { return 64.8;   
                      }

    public String barCodeType()  { return "UPC-A";   
                      }

    public void parseFidelity(Attributes atts)  {  fidelity = AttributeHelper.getBooleanAttribute(atts, "fidelity", true);  
                      }

    public void parseNoText(Attributes atts)  {  noText = AttributeHelper.getBooleanAttribute(atts, "noText", false);  
                      }

    public void parseCheck(Attributes atts)  {  checkDigit = AttributeHelper.getBooleanAttribute(atts, "check", true);  
                      }

    public void parseCodeValue(Attributes atts)
    {
        codeValue = AttributeHelper.getStringAttribute(atts, "codeValue", null);
        // The presence check comes before trim, because trimming a missing (null) value would
        // throw NullPointerException.
        AttributeHelper.requireAttributeIfMissing(atts, "codeValue", codeValue);
        codeValue = codeValue.trim();
    }

    protected void checkAttributes(Attributes atts)
    {
       checkCodeValue(atts);
    }

    @SneakyThrows
    protected void checkCodeValue(Attributes atts)
    /**
     * Checks the codeValue attribute.
     */
    {
        // Each character must be a digit; an empty value passes this loop and fails the length
        // test below.
        for (int i = 0; i < codeValue.length(); i++)
        {
            if (!Character.isDigit(codeValue.charAt(i)))
            {
                throw new AttributeException
                (atts, "codeValue", Res.getCodedMessageWithArgs(31201,
                                                        "layoutnode",
                                                        "UPCA.checkAndTreatCodeDigitsUPCA",
                                                        "Bar code type \"{0}\": invalid codeValue \"{1}\". Value is not an integer",
                                                        new Object[] {barCodeType(), codeValue}) );
            }
        }
        // Eleven digits get a computed twelfth, e.g. 12345678901 becomes 123456789012; twelve
        // digits are kept as given and are checked later only if check is true.
        if (codeValue.length() == codeLength() - 1)
        {
            // we accept but do not force the presence of a check digit
            int checkDigit = checkDigitOf(codeValue);
            codeValue = codeValue + String.valueOf(checkDigit);
        }
        // After that step anything other than twelve digits, shorter or longer, is rejected.
        if (codeValue.length() != codeLength()) // we don't accept codeValue longer than codeLength
        {
            throw new AttributeException
            (atts, "codeValue", Res.getCodedMessageWithArgs(31202,
                                                    "layoutnode",
                                                    "UPCA.checkAndTreatCodeDigitsUPCA",
                                                    "Bar code type \"{0}\": invalid codeValue \"{1}\". The value needs to be {2} digits long",
                                                    new Object[] {barCodeType(), codeValue, Integer.valueOf(codeLength())} ) );
        }
    }

    @SneakyThrows
    protected void checkCheckDigit(Attributes atts)
    {
        int checkDigit = checkDigitOf(codeValue);
        // Compares the computed digit with the numeric value of the last character; a value that
        // just received its check digit always matches.
        if (checkDigit != codeValue.charAt(codeLength() - 1) - '0')
        {
            throw new AttributeException
            (atts, "codeValue", Res.getCodedMessageWithArgs(31203,
                                                    "layoutnode",
                                                    "UPCA.checkCheckDigit",
                                                    "Bar code type \"{0}\": invalid checksum {1} in {2}. Value should be {3}",
                                                    new Object[] {barCodeType(), Character.valueOf(codeValue.charAt(codeLength() - 1)), codeValue, String.valueOf(checkDigit)} ) );
        }
    }

    /**
     * The check digit of the value's first codeLength() - 1 digits.
     */
    protected int checkDigitOf(String value)
    {
        // lastPos is the index of the eleventh digit, 10, so the twelfth character is never
        // summed.
        return computeCheckDigit(value, codeLength() - 1 - 1);
    }

    public static int computeCheckDigit(String str, int lastPos)
    /**
     * Compute the code digit for UPC-A or EAN-13 code.
     * Every other digit of the code is multiplied by 3.
     */
    {
        // Digits whose position has the same parity as lastPos are weighted by 3, the others by 1.
        // For 12345678901 with lastPos 10, positions 0,2,...,10 give 1+3+5+7+9+1 = 26 and the odd
        // ones give 2+4+6+8+0 = 20, so 26*3+20 = 98 and 10 - 8 = 2. A sum ending in 0 yields 10,
        // which is mapped to 0.
        int oddPos = lastPos % 2;
        int checksumL = 0, checksumR = 0, checksum = 0, checkDigit = 0;
        for (int i = lastPos; i >= 0; i--)
        {
            if (i % 2 == oddPos)
                checksumL += (str.charAt(i) - '0');
            else
                checksumR += (str.charAt(i) - '0');
        }
        checksum = checksumL * 3 + checksumR;
        checkDigit = 10 - (checksum % 10);
        if (checkDigit == 10)
            checkDigit = 0;
        return checkDigit;
    }

    protected void buildPatterns()
    {
        // Both sets are rebuilt from codeValue, so it must already hold twelve validated digits.
        buildExtendedBars();
        buildBarPattern();
    }

    protected void buildExtendedBars()
    /**
     * Build the extended bar bit map
     */
    {
        // Starts with every module set, then clears ten modules at each end and the centre modules
        // 45 to 49; paint draws set modules at guardBarHeight and cleared ones at barHeight.
        extendedBarPattern = new BitSet(moduleCount());
        int i;
        for (i = 0; i < moduleCount(); i++)
        {
            extendedBarPattern.set(i);
        }
        for (i = 0; i < 10; i++) // left margin
        {
            extendedBarPattern.clear(i);
        }
        for (i = moduleCount() - 10; i < moduleCount(); i++) // right margin
        {
            extendedBarPattern.clear(i);
        }
        extendedBarPattern.clear(45);
        extendedBarPattern.clear(46);
        extendedBarPattern.clear(47);
        extendedBarPattern.clear(48);
        extendedBarPattern.clear(49);
    }

    protected void buildBarPattern()
    {
        // guard bars
        barPattern = new BitSet(moduleCount());
        // Fixed bars at modules 0, 2, 46, 48, 92 and 94, since moduleCount() is 95.
        barPattern.set(0);     barPattern.set(2);     barPattern.set(46);     barPattern.set(48);     barPattern.set(moduleCount() - 3);     barPattern.set(moduleCount() - 1);
        int i, j, code;

        // The first six digits fill modules 3 to 44, seven per digit: digit i starts at 3 + 7i, so
        // the sixth (i = 5) covers 38 to 44.
        for (i = 0; i < 6; i++)
        {
            code = codeValue.charAt(i) - '0';
            for (j = 0; j < 7; j++)
            {
                if (leftPatterns[code].get(j))
                {
                    barPattern.set(3 + i * 7 + j);
                }
            }
        }

        // Digits seven to twelve use the right-hand table from module 50, so the last covers 85 to
        // 91, before the end bars at 92 and 94.
        for (i = 0; i < 6; i++)
        {
            code = codeValue.charAt(i + 6) - '0';
            for (j = 0; j < 7; j++)
            {
                if (rightPatterns[code].get(j))
                {
                    barPattern.set(50 + i * 7 + j);
                }
            }
        }
    }


    public void addCodeText(BarCodeBox barCode)
    /**
     * Add the four text chunks under the bar code.
     */
    {
        // The first digit is anchored left at x 0 and the last anchored right at totalWidth(),
        // both at 0.8 font size; the two five-digit groups are centred over their halves.
        createTextChunk(barCode, 0, textY(), 0, 1, codeValue.substring(0, 1), 0.8, fidelity, this,true);
        // Centre of the left digit block: 8.424 + 3*0.936 + 21*0.936 = 30.888; the right group
        // starts from module 50 instead of 3, giving 8.424 + 71*0.936 = 74.88.
        createTextChunk(barCode, leftMargin() + 3 * moduleWidth() + 42 * moduleWidth() / 2, textY(), 0.5, 1, codeValue.substring(1, 6), 1, fidelity, this,true);
        createTextChunk(barCode, leftMargin() + 50 * moduleWidth() + 42 * moduleWidth() / 2, textY(), 0.5, 1, codeValue.substring(6, 11), 1, fidelity, this,true);
        createTextChunk(barCode, totalWidth(), textY(), 1, 1, codeValue.substring(11, 12), 0.8, fidelity, this,true);
    }

    @SneakyThrows
    protected static LayoutNode createTextChunk(BarCodeBox barCode, double x, double y, double anchorX, double anchorY, String text, double fontSizeScale, boolean fidelity, PlotElement parent,boolean createBgIfNotSpecified)
    /**
     * Create a text chunk attached to a graphic descriptor.
     */
    {
        AttributesImpl atts = new AttributesImpl();
        AttributeHelper.setAttribute(atts, "name", "GeNeRaTeD");
        AttributeHelper.setAttribute(atts, "x", x + "");
        AttributeHelper.setAttribute(atts, "y", y + "");
        AttributeHelper.setAttribute(atts, "anchorX", anchorX + "");
        AttributeHelper.setAttribute(atts, "anchorY", anchorY + "");
        AttributeHelper.setAttribute(atts, "text", text);
        // With createBgIfNotSpecified a background is always set: white unless the box has a
        // colour, which is written as # plus the hex of its getRGB() value.
        if (createBgIfNotSpecified || barCode.bgColor != null) {
            AttributeHelper.setAttribute(atts, "bgColor", barCode.bgColor == null ? "white" : ("#" + Integer.toHexString(barCode.bgColor.getRGB())));
        }
        // compatLevel1 selects a different set of direction attribute names; either way each is
        // set to inherit from the box.
        if (StyleSheetMain.compatLevel1)
        {
            AttributeHelper.setAttribute(atts, "orientation", "inherit");
            AttributeHelper.setAttribute(atts, "fillingDirection", "inherit");
            AttributeHelper.setAttribute(atts, "mirrored", "inherit");
        } else {
            AttributeHelper.setAttribute(atts, "layoutDirection", "inherit");
            AttributeHelper.setAttribute(atts, "swapX", "inherit");
        }
        AttributeHelper.setAttribute(atts, "fidelity", fidelity + "");
        // Scaling is written as an expression on the inherited font size, e.g. fontSize*0.8, and
        // is omitted at scale 1.
        if (fontSizeScale != 1.0)
            AttributeHelper.setAttribute(atts, "fontSize", "fontSize*" + fontSizeScale);
        // The child is added before its attributes are set and finished; a RuntimeException at
        // either step is rethrown as an AttributeException on the bar code's text attribute, with
        // the cause kept.
        WordBox wb = new WordBox(barCode.nodeType + 1);
        try
        {
            barCode.addChild(wb);
        }
        catch (RuntimeException e)
        {
            throw new AttributeException
            (barCode.getAttributes(), "text", Res.getCodedMessageWithArgs(31204,
                                                  "layoutnode",
                                                  "UPCA.addTextChunk",
                                                  "DocumentStructureException: failed to add text node (cause={0}).",
                                                  new Object[] {e.getMessage()}
                                                  ),
            e );
        }
        wb.setAttributes(atts);
        try
        {
            wb.finishElement(parent);
        }
        catch (RuntimeException e)
        {
            throw new AttributeException
             (barCode.getAttributes(), "text", Res.getCodedMessageWithArgs(31205,
                                                   "layoutnode",
                                                   "UPCA.addTextChunk",
                                                   "DocumentStructureException: failed to finalize text node (cause={0}).",
                                                   new Object[] {e.getMessage()}
                                                   ),
             e );
        }
        return wb;
    }

    public UpcABarCode(BarCodeBox barCode, Attributes atts)
    {
        parseFidelity(atts);
        parseNoText(atts);
        parseCheck(atts);
        parseCodeValue(atts);
        checkAttributes(atts);
        // The check-digit test runs only after checkAttributes has made codeValue twelve digits
        // long.
        if (checkDigit)
            checkCheckDigit(atts);
        buildPatterns();
        if (!noText)
        {
            addCodeText(barCode);
        }
    }

    @Override
    public double measureWidth()
    {
        return totalWidth();
    }

    @Override
    public double measureHeight()
    {
        // The reported height is textY(), the y given to every text chunk, rather than
        // barHeight().
        return textY();
    }

    @Override
    public void paint(Graphics2D g2d)
    {
        // Nothing is drawn until buildPatterns has run.
        if (barPattern == null)
        {
            return;
        }
        barRect.width = moduleWidth();
        barRect.height = barHeight();
        barRect.y = 0;
        // First pass: set modules outside extendedBarPattern, that is modules 0-9, 45-49 and
        // 85-94, drawn at full barHeight from y 0.
        for (int i = 0; i < moduleCount(); i++)
        {
            if ((extendedBarPattern == null || !extendedBarPattern.get(i)) && barPattern.get(i))
            {
                barRect.x = leftMargin() + barRect.width * i;
                g2d.fill(barRect);
            }
        }
        // Second pass: the remaining set modules at guardBarHeight; barRect is reused, so its
        // width and y carry over.
        barRect.height = guardBarHeight();
        for (int i = 0; i < moduleCount(); i++)
        {
            if ((extendedBarPattern != null && extendedBarPattern.get(i)) && barPattern.get(i))
            {
                barRect.x = leftMargin() + barRect.width * i;
                g2d.fill(barRect);
            }
        }
    }
}
