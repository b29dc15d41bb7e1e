package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;

import lombok.SneakyThrows;

import java.util.BitSet;

import org.xml.sax.Attributes;

/**
 * Implements the UPC-E bar code.
 */
class UpceBarCode extends UpcABarCode
{
    /**
     * Copyright text is embedded in .class file.
     */
    public static final String copyright13 = "(c) Copyright Example Vendor";
 
    /**
     * The number of digits in the code.
     *
     * @return the number of digits
     */
    @Override
    public int codeLength()
    {
        // There are 8 characters: the number system digit (index 0), six data digits (1 to 6) and
        // the check digit (7).
        return 8 ;
    }
    /**
     * The number of modules in the bar code.
     *
     * @return moduleCount
     */
    @Override
    public int moduleCount()
    {
        // 51 modules = 3 start guard + 6 digits x 7 modules + 6 end guard.
        return 51;
    }
    /**
     * The width of the code bounding box.
     *
     **/
    @Override
    public double totalWidth()
    {
        // This is all modules plus the left margin on both sides. For example, moduleWidth 1 and
        // leftMargin 9 give 51 + 18 = 69.
        return 51.0 * moduleWidth() + 2.0 * leftMargin();
    }
    
    /**
     * The type used for exception reporting.
     *
     * @return barCodeType
     */
    @Override
    public String barCodeType()
    {
            return "UPC-E" ;
    }
    
    /*
     * Even parity digit patterns, indexed by digit
     */
    public static final SegmentBitSet []patterns =
    {
        // 3211
        new NegativeSegmentBitSet(1, 1, 2, 3),    // counts as 0
        // 2221
        new NegativeSegmentBitSet(1, 2, 2, 2),    // counts as 1
        // 2122
        new NegativeSegmentBitSet(2, 2, 1, 2),    // counts as 2
        // 1411
        new NegativeSegmentBitSet(1, 1, 4, 1),    // counts as 3
        // 1132
        new NegativeSegmentBitSet(2, 3, 1, 1),    // counts as 4
        // 1231
        new NegativeSegmentBitSet(1, 3, 2, 1),    // counts as 5
        // 1114
        new NegativeSegmentBitSet(4, 1, 1, 1),    // counts as 6
        // 1312
        new NegativeSegmentBitSet(2, 1, 3, 1),    // counts as 7
        // 1213
        new NegativeSegmentBitSet(3, 1, 2, 1),    // counts as 8
        // 3112
        new NegativeSegmentBitSet(2, 1, 1, 3)     // counts as 9
    };

    /**
     * Digit patterns indexed by number system digit, check digit, position and digit.
     */
    protected static final ModuleBitSet [][][][]parityTable =
    {
        // number system 0
        {
                { patterns,patterns,patterns,leftPatterns,leftPatterns,leftPatterns },
                { patterns,patterns,leftPatterns,patterns,leftPatterns,leftPatterns },
                { patterns,patterns,leftPatterns,leftPatterns,patterns,leftPatterns },
                { patterns,patterns,leftPatterns,leftPatterns,leftPatterns,patterns },
                { patterns,leftPatterns,patterns,patterns,leftPatterns,leftPatterns },
                { patterns,leftPatterns,leftPatterns,patterns,patterns,leftPatterns },
                { patterns,leftPatterns,leftPatterns,leftPatterns,patterns,patterns },
                { patterns,leftPatterns,patterns,leftPatterns,patterns,leftPatterns },
                { patterns,leftPatterns,patterns,leftPatterns,leftPatterns,patterns },
                { patterns,leftPatterns,leftPatterns,patterns,leftPatterns,patterns },
        },
        { 
              // number system 1
                { leftPatterns,leftPatterns,leftPatterns,patterns,patterns,patterns },
                { leftPatterns,leftPatterns,patterns,leftPatterns,patterns,patterns },
                { leftPatterns,leftPatterns,patterns,patterns,leftPatterns,patterns },
                { leftPatterns,leftPatterns,patterns,patterns,patterns,leftPatterns },
                { leftPatterns,patterns,leftPatterns,leftPatterns,patterns,patterns },
                { leftPatterns,patterns,patterns,leftPatterns,leftPatterns,patterns },
                { leftPatterns,patterns,patterns,patterns,leftPatterns,leftPatterns },
                { leftPatterns,patterns,leftPatterns,patterns,leftPatterns,patterns },
                { leftPatterns,patterns,leftPatterns,patterns,patterns,leftPatterns },
                { leftPatterns,patterns,patterns,leftPatterns,patterns,leftPatterns }
        },
    };
    
    /**
     * Construct a bar code with the value from the attribute "codeValue"
     * for rendering in the bounding box.
     */
    public UpceBarCode(BarCodeBox box, Attributes atts)
    {
            super(box,atts);
    }
    
    /**
     * @see com.torberex.pxml.layoutnode.UpcABarCode#checkAttributes(Attributes)
     */
    @Override
    @SneakyThrows
    protected void checkAttributes(Attributes atts)
    {
        super.checkAttributes(atts) ;
        // Only 0 and 1 are accepted because parityTable has rows for just these two number
        // systems. Any other first digit would index out of range in buildBarPattern.
        if(codeValue.charAt(0) != '0' && codeValue.charAt(0) != '1') {
            throw new AttributeException(atts,"codeValue",
            Res.getCodedMessageWithArgs(31208, "layoutnode", "UPCE.checkAndTreatCodeDigits", "Bar code type \"{0}\": invalid codeValue \"{1}\". First digit must be either ''0'' or ''1''", new Object[] { barCodeType(), codeValue }));
        }
    }
    
    /**
     * The check digit of UPC-E is that of the UPC-A number it stands for: the last of the six
     * data digits says where the zeros go (0-2: "ab" + it + "0000cde", 3: "abc00000de",
     * 4: "abcd00000e", 5-9: "abcde0000" + it).
     */
    @Override
    protected int checkDigitOf(String value)
    {
        String d = value.substring(1, 7);
        char last = d.charAt(5);
        String upcA = last <= '2' ? d.substring(0, 2) + last + "0000" + d.substring(2, 5)
            : last == '3' ? d.substring(0, 3) + "00000" + d.substring(3, 5)
            : last == '4' ? d.substring(0, 4) + "00000" + d.charAt(4)
            : d.substring(0, 5) + "0000" + last;
        return computeCheckDigit(value.charAt(0) + upcA, 10);
    }

    /**
     * Additional field for 6 digits, the checkDigit will be computed but 
     * encoded by the parity
     */
    @Override
    protected void buildExtendedBars()
    {
        // After the two clearing loops, only modules 3 to 44 remain set: the 42 modules of the six
        // data digits.
        extendedBarPattern = new BitSet(moduleCount());
        
        for(int i=0; i < moduleCount(); i++) {
            extendedBarPattern.set(i);
        }
        // leave out the first digit's area
        for(int i=0; i < 3; i++) {
            extendedBarPattern.clear(i);
        }
        // leave out the check digit's area
        for(int i= moduleCount() - 6; i < moduleCount(); i++) {
            extendedBarPattern.clear(i);
        }
    }
    
    /**
     * Fill the Array with bar modules for the UPC_E bar
     */
    @Override
    protected void buildBarPattern()
    {
        barPattern = new BitSet(moduleCount());
        
        // Start guard: bars at modules 0 and 2, with a space at 1.
        barPattern.set(0);
        barPattern.set(2);

        // End guard: with 51 modules, bars at 46, 48 and 50, with spaces at 45, 47 and 49.
        barPattern.set(moduleCount() - 5);
        barPattern.set(moduleCount() - 3);
        barPattern.set(moduleCount() - 1);
        
        /*
         * Number system and check digit select the parity patterns
         */
        int first = codeValue.charAt(0) - '0';
        // The check digit at index 7 gets no bars of its own. Together with the number system
        // digit, it only selects the parity row.
        int last = codeValue.charAt(codeLength() - 1) - '0';
        
        for(int i = 0; i < 6 ; i++) {
            // Data digits are characters 1 to 6. Each must be '0' to '9', otherwise the table
            // index is out of range.
            int pos = codeValue.charAt(i + 1) - '0';
            // Digit i fills modules 3 + 7i to 9 + 7i. For example, i = 2 covers modules 17 to 23.
            ModuleBitSet segment = parityTable[first][last][i][pos];
            for(int j = 0; j < 7; j++) {
                if(segment.get(j))
                    barPattern.set(3 + i*7 + j );
            }
        } 
    }


    /**
     * Add the code value string to the box.  
     */
    @Override
    public void addCodeText(BarCodeBox box)
    {
        // The leading digit goes at the left edge and the check digit ends at totalWidth(). The
        // six data digits are placed between the guards.
        createTextChunk(box, 0.0,                                 textY(), 0.0, 1.0, codeValue.substring(0, 1), 0.8, fidelity, this, true);
        createTextChunk(box, leftMargin() + 4.0 * moduleWidth() + 42.0 * moduleWidth() / 2, textY(), 0.5, 1.0, codeValue.substring(1,7), 1.0, fidelity, this, true);
        createTextChunk(box, totalWidth(),                        textY(), 1.0, 1.0, codeValue.substring(7, 8),   0.8, fidelity, this, true);

    } // addCodeText


    
} // class UpceBarCode
