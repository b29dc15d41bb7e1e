package com.torberex.pxml.layoutnode;

import java.util.BitSet;

import org.xml.sax.Attributes;

/**
 * Class for rendering 13-digit EAN barcodes.
 */
class Ean13Barcode extends UpceBarCode {
    public static final String copyright="(c) Copyright Acme Corp.";

    /**
     * Patterns for left side of an EAN-13 bar code
     * Array dimensions:
     * first: first digit
     * second: digit position in the left half
     * third: digit value
     */
    protected static final SegmentBitSet digitPatterns[][][] = {
        // 0
        {   leftPatterns, leftPatterns, leftPatterns, leftPatterns, leftPatterns, leftPatterns },
        // 1
        {   leftPatterns, leftPatterns, patterns,  leftPatterns, patterns,  patterns  },
        // 2
        {   leftPatterns, leftPatterns, patterns,  patterns,  leftPatterns, patterns  },
        // 3
        {   leftPatterns, leftPatterns, patterns,  patterns,  patterns,  leftPatterns },
        // 4
        {   leftPatterns, patterns,  leftPatterns, leftPatterns, patterns,  patterns  },
        // 5
        {   leftPatterns, patterns,  patterns,  leftPatterns, leftPatterns, patterns  },
        // 6
        {   leftPatterns, patterns,  patterns,  patterns,  leftPatterns, leftPatterns },
        // 7
        {   leftPatterns, patterns,  leftPatterns, patterns,  leftPatterns, patterns },
        // 8
        {   leftPatterns, patterns,  leftPatterns, patterns,  patterns,  leftPatterns },
        // 9
        {   leftPatterns, patterns,  patterns,  leftPatterns, patterns,  leftPatterns },
     };

    /**
     * Create an EAN 13 barcode renderer.
     * @param  box The box to associate this renderer with
     * @param  atts The XML attributes for the barcode
     */
    public Ean13Barcode(BarCodeBox box, Attributes atts) {
        super(box, atts);
    }

    @Override
    public int codeLength() { return 13; }

    /**
     * 95 modules: twelve encoded digits of 7 modules each, plus 3 start, 5 centre and 3 end guard
     * modules. The first digit has no bars of its own.
     */
    @Override
    public int moduleCount() { return 7*12 + 11; }

    @Override
    public double totalWidth() { return 105.703937007874; }

    @Override
    public double textY() { return 74.43779527559055; }

    @Override
    public double leftMargin() { return getLeftMargin(); }
    public double getLeftMargin() { return 10.289763779527558; }
    public double getRightMargin() { return 6.5480314960629915; }

    @Override
    public double moduleWidth() {
        // Example: (105.7039 - 10.2898 - 6.5480) / 95 ≈ 0.9354 per module.
        return (totalWidth() - getLeftMargin() - getRightMargin()) / moduleCount();
    }
    @Override
    public double barHeight() { return 69.44881889763779; }
    @Override
    public double guardBarHeight() { return 64.77165354330708; }

    @Override
    public String barCodeType() { return "EAN-13"; }

    /**
     * Check the code value.
     */
    @Override
    protected void checkAttributes(Attributes atts) {
        // Does not call the superclass version, so UPC-E's number system check (first digit 0 or 1)
        // does not apply here.
        checkCodeValue(atts);
    }

    /** The plain check digit over the first 12 digits, not UPC-E's. */
    @Override
    protected int checkDigitOf(String value) { return computeCheckDigit(value, 11); }

    @Override
    protected void buildExtendedBars() {
        // After the clears, only modules 3–44 and 50–91 stay set. Modules 0–2, 92–94 and the
        // centre guard 45–49 are cleared.
        extendedBarPattern = new BitSet(moduleCount());
        for (int k=0; k<moduleCount(); k++) {
            extendedBarPattern.set(k);
        }

        for (int k=0; k<3; k++) { extendedBarPattern.clear(k); }
        for (int k=moduleCount()-3; k<moduleCount(); k++) { extendedBarPattern.clear(k); }

        extendedBarPattern.clear(45);
        extendedBarPattern.clear(46);
        extendedBarPattern.clear(47);
        extendedBarPattern.clear(48);
        extendedBarPattern.clear(49);
    }

    @Override
    protected void buildBarPattern() {
        barPattern = new BitSet(moduleCount());

        // Guard bars are at start 0 and 2, centre 46 and 48, and end 92 and 94. With 95 modules,
        // moduleCount()-3 is 92 and moduleCount()-1 is 94.
        barPattern.set(0);
        barPattern.set(1+1);
        barPattern.set(42+3+1);
        barPattern.set(48);
        barPattern.set(moduleCount()-3);
        barPattern.set(moduleCount()-1);

        // Requires codeValue to hold at least 13 ASCII digits. A non-digit indexes outside the
        // pattern arrays and a shorter value makes charAt fail; both throw. The first digit only
        // chooses the pattern set for each left digit.
        int firstDigit = codeValue.charAt(0)-'0';
        // left 6
        for (int digit=0; digit<6; digit++) {
            int val = codeValue.charAt(digit+1)-'0';
            SegmentBitSet pattern = digitPatterns[firstDigit][digit][val];
            for (int bit=0; bit<7; bit++) {
                if (pattern.get(bit)) {
                    // Left digits fill modules 3–44, between the start and centre guards.
                    barPattern.set(3+digit*7+bit);
                }
            }
        }

        // right 6
        for (int digit=0; digit<6; digit++) {
            int val = codeValue.charAt(digit+7)-'0';
            for (int bit=0; bit<7; bit++) {
                if (rightPatterns[val].get(bit)) {
                    // Right digits fill modules 50–91, between the centre and end guards, always
                    // using rightPatterns.
                    barPattern.set(50+digit*7+bit);
                }
            }
        }
    }

    /**
     * Set the text fragments.
     */
    @Override
    public void addCodeText(BarCodeBox box) {
        // The first digit is printed at x 0, inside the left margin, since it has no bars of its
        // own.
        createTextChunk(box, 0,
                 textY(),
                 0, 1,
                 codeValue.substring(0,1),
                 1,
                 fidelity, this, true);
        // Centred under modules 3–44: 3 + 42/2 = 24 modules in, about 10.29 + 24 × 0.9354 ≈ 32.74.
        createTextChunk(box, getLeftMargin()+(3*moduleWidth())+(0x2A*moduleWidth()/2),
                       textY(),
                       0.5, 1,
                       codeValue.substring(1,7),
                       1,
                       fidelity, this, true);
        // Centred under modules 50–91: 50 + 21 = 71 modules in, about 10.29 + 71 × 0.9354 ≈ 76.71.
        createTextChunk(box, getLeftMargin()+(0x32*moduleWidth())+(0x2A*moduleWidth()/2),
                       textY(),
                       0.5, 1,
                       codeValue.substring(7,13),
                       1,
                       fidelity, this, true);
    }
}
