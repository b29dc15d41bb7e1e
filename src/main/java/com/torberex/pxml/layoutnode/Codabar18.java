/*
 * Validates a Codabar value taken from XML attributes and draws it as filled bars, with the value
 * optionally laid out as text underneath. The constructor numbers the shared symbol table, reads
 * the attributes, checks the start, data and stop characters, inserts or verifies a modulo 16
 * check digit, and then lays out the text. calcCheckDigit picks one of two summing variants by
 * checkType, and both sum positions in SYMBOLS. drawBars serves both painting and measuring: given
 * a null Graphics2D it only walks the element widths and returns the right edge, which
 * measureWidth and layoutText use. The bounds rectangle is shared mutable state, reused for every
 * filled bar.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.CantHappenException;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/**
 * Codabar bar code with the start characters a, b, c, d and the stop characters
 * t, n, *, e, checked with a modulo 16 check digit.
 */

class Codabar18 extends PlotElement {

    	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";

	// Default values
	protected static final boolean FIDELITY_DEFAULT = true;
	protected static final boolean NO_TEXT_DEFAULT=false;
	
	/**
	 * Fixed height of every bar and the base of measureHeight; layoutText also passes it as the
	 * text chunk's vertical position.
	 */
	static final double BAR_HEIGHT = 56.69291338582677;

	// width of a narrow bar
	protected static final double NARROW_BAR = 0.46771653543307085;

	// element widths used by the symbol table
	protected static final double ELEMENT_WIDTH_E = 0.5754330708661417;
	protected static final double ELEMENT_WIDTH_F = 0.6689763779527559;
	protected static final double ELEMENT_WIDTH_G = 0.72;
	protected static final double ELEMENT_WIDTH_H = 0.728503937007874;
	protected static final double ELEMENT_WIDTH_I = 0.7483464566929133;
	protected static final double ELEMENT_WIDTH_J = 0.9779527559055117;
	protected static final double ELEMENT_WIDTH_K = 1.0573228346456693;
	protected static final double ELEMENT_WIDTH_L = 1.0743307086614173;
	protected static final double ELEMENT_WIDTH_M = 1.1593700787401573;
	protected static final double ELEMENT_WIDTH_N = 1.2018897637795274;
	protected static final double ELEMENT_WIDTH_O = 1.238740157480315;
	protected static final double ELEMENT_WIDTH_P = 1.289763779527559;
	protected static final double ELEMENT_WIDTH_Q = 1.3379527559055118;
	protected static final double ELEMENT_WIDTH_R = 1.3974803149606299;
	protected static final double ELEMENT_WIDTH_S = 1.4116535433070865;
	protected static final double ELEMENT_WIDTH_T = 1.7489763779527558;
	protected static final double ELEMENT_WIDTH_U = 1.7574803149606297;

    /**
     * Order matters: each entry's array position is its check-digit value, and the first 16
     * entries are exactly the data characters, so a computed check digit SYMBOLS[0..15] is always
     * a data character. Each row gives seven flags, then seven widths for the elements bar, space,
     * bar, space, bar, space, bar. All 24 characters are distinct.
     */
    protected static final CodabarSymbol[] SYMBOLS={
	    new CodabarSymbol('0',false,false,false, false,false,true, true,
		    NARROW_BAR,ELEMENT_WIDTH_I, NARROW_BAR,ELEMENT_WIDTH_I,NARROW_BAR, ELEMENT_WIDTH_T,ELEMENT_WIDTH_P), 
	    new CodabarSymbol('1',false,false,false, false,true, true, false,
		    NARROW_BAR,ELEMENT_WIDTH_I, NARROW_BAR,ELEMENT_WIDTH_I,ELEMENT_WIDTH_P, ELEMENT_WIDTH_T,NARROW_BAR), 
	    new CodabarSymbol('2',false,false,false, true, false,false,true, 
		    NARROW_BAR,ELEMENT_WIDTH_G,NARROW_BAR, ELEMENT_WIDTH_U,NARROW_BAR,ELEMENT_WIDTH_G,ELEMENT_WIDTH_Q), 
	    new CodabarSymbol('3',true, true, false,false, false,false,false, 
		    ELEMENT_WIDTH_P,ELEMENT_WIDTH_T, NARROW_BAR,ELEMENT_WIDTH_I,NARROW_BAR,ELEMENT_WIDTH_I,NARROW_BAR), 
	    new CodabarSymbol('4',false,false,true,  false,false,true, false,
		    NARROW_BAR,ELEMENT_WIDTH_I, ELEMENT_WIDTH_P,ELEMENT_WIDTH_I,NARROW_BAR, ELEMENT_WIDTH_T,NARROW_BAR), 
	    new CodabarSymbol('5',true, false,false, false,false,true, false,
		    ELEMENT_WIDTH_P,ELEMENT_WIDTH_I, NARROW_BAR,ELEMENT_WIDTH_I,NARROW_BAR, ELEMENT_WIDTH_T,NARROW_BAR), 
	    new CodabarSymbol('6',false,true, false,false, false,false,true, 
		    NARROW_BAR,ELEMENT_WIDTH_T, NARROW_BAR,ELEMENT_WIDTH_I,NARROW_BAR,ELEMENT_WIDTH_I,ELEMENT_WIDTH_P), 
	    new CodabarSymbol('7',false,true, false,false, true, false,false, 
		    NARROW_BAR,ELEMENT_WIDTH_T, NARROW_BAR,ELEMENT_WIDTH_I,ELEMENT_WIDTH_P, ELEMENT_WIDTH_I,NARROW_BAR), 
	    new CodabarSymbol('8',false,true, true,  false,false,false,false,
		    NARROW_BAR,ELEMENT_WIDTH_T, ELEMENT_WIDTH_P,ELEMENT_WIDTH_I,NARROW_BAR, ELEMENT_WIDTH_I,NARROW_BAR), 
	    new CodabarSymbol('9',true, false,false, true, false,false,false,
		    ELEMENT_WIDTH_Q,ELEMENT_WIDTH_G, NARROW_BAR,ELEMENT_WIDTH_U,NARROW_BAR, ELEMENT_WIDTH_G,NARROW_BAR), 
	    new CodabarSymbol('-',false,false,false, true, true, false,false,
		    NARROW_BAR,ELEMENT_WIDTH_G, NARROW_BAR,ELEMENT_WIDTH_U,ELEMENT_WIDTH_Q, ELEMENT_WIDTH_G,NARROW_BAR), 
	    new CodabarSymbol('$',false,false,true,  true, false,false,false,
		    NARROW_BAR,ELEMENT_WIDTH_G, ELEMENT_WIDTH_Q,ELEMENT_WIDTH_U,NARROW_BAR, ELEMENT_WIDTH_G,NARROW_BAR), 
	    new CodabarSymbol(':',true, false,false, false,true, false,true, 
		    ELEMENT_WIDTH_N,ELEMENT_WIDTH_F, NARROW_BAR,ELEMENT_WIDTH_F,ELEMENT_WIDTH_N, ELEMENT_WIDTH_F,ELEMENT_WIDTH_K), 
	    new CodabarSymbol('/',true, false,true,  false,false,false,true, 
		    ELEMENT_WIDTH_K,ELEMENT_WIDTH_F, ELEMENT_WIDTH_N,ELEMENT_WIDTH_F,NARROW_BAR, ELEMENT_WIDTH_F,ELEMENT_WIDTH_N), 
	    new CodabarSymbol('.',true, false,true,  false,true, false,false,
		    ELEMENT_WIDTH_J,ELEMENT_WIDTH_H, ELEMENT_WIDTH_L,ELEMENT_WIDTH_H,ELEMENT_WIDTH_O, ELEMENT_WIDTH_H,NARROW_BAR), 
	    new CodabarSymbol('+',false,false,true,  false,true, false,true, 
		    NARROW_BAR,ELEMENT_WIDTH_H, ELEMENT_WIDTH_O,ELEMENT_WIDTH_H,ELEMENT_WIDTH_L, ELEMENT_WIDTH_H,ELEMENT_WIDTH_J),
	    new CodabarSymbol('a',false,false,true,  true, false,true, false,
		    NARROW_BAR,ELEMENT_WIDTH_E, ELEMENT_WIDTH_S,ELEMENT_WIDTH_R,NARROW_BAR, ELEMENT_WIDTH_M,NARROW_BAR), 
	    new CodabarSymbol('b',false,true, false,true, false,false,true, 
		    NARROW_BAR,ELEMENT_WIDTH_M, NARROW_BAR,ELEMENT_WIDTH_R,NARROW_BAR, ELEMENT_WIDTH_E,ELEMENT_WIDTH_S), 
	    new CodabarSymbol('c',false,false,false, true, false,true, true, 
		    NARROW_BAR,ELEMENT_WIDTH_E, NARROW_BAR,ELEMENT_WIDTH_R,NARROW_BAR, ELEMENT_WIDTH_M,ELEMENT_WIDTH_S), 
	    new CodabarSymbol('d',false,false,false, true, true, true, false,
		    NARROW_BAR,ELEMENT_WIDTH_E, NARROW_BAR,ELEMENT_WIDTH_R,ELEMENT_WIDTH_S, ELEMENT_WIDTH_M,NARROW_BAR), 
		// the four below are identical to a, b, c and d
	    new CodabarSymbol('t',false,false,true,  true, false,true, false,
		    NARROW_BAR,ELEMENT_WIDTH_E, ELEMENT_WIDTH_S,ELEMENT_WIDTH_R,NARROW_BAR, ELEMENT_WIDTH_M,NARROW_BAR), 
	    new CodabarSymbol('n',false,true, false,true, false,false,true, 
		    NARROW_BAR,ELEMENT_WIDTH_M, NARROW_BAR,ELEMENT_WIDTH_R,NARROW_BAR, ELEMENT_WIDTH_E,ELEMENT_WIDTH_S), 
	    new CodabarSymbol('*',false,false,false, true, false,true, true, 
		    NARROW_BAR,ELEMENT_WIDTH_E, NARROW_BAR,ELEMENT_WIDTH_R,NARROW_BAR, ELEMENT_WIDTH_M,ELEMENT_WIDTH_S), 
	    new CodabarSymbol('e',false,false,false, true, true, true, false,
		    NARROW_BAR,ELEMENT_WIDTH_E, NARROW_BAR,ELEMENT_WIDTH_R,ELEMENT_WIDTH_S, ELEMENT_WIDTH_M,NARROW_BAR)
	    };

    static final int ALIGN_LEFT = 0;
	static final int ALIGN_CENTER = 1;
	static final int ALIGN_RIGHT = 2; 
	static final int ALIGN_JUSTIFY = 3;
	
	// Fields
	// From XML
	
	protected int digitCount;

	/**
	 * Trimmed codeValue attribute; after checkAndTreatCodeDigits it holds the start, data, check
	 * digit and stop characters, and it is both the drawn and the laid-out text.
	 */
	protected String codeValue;

	/**
	 * From the check attribute, default true; when false the check digit is not compared, though a
	 * missing one can still be inserted.
	 */
	protected boolean checkEnabled;

	protected int reserved;

	protected boolean fidelityEnabled;
	/**
	 * When true, layout is skipped, so textHeight stays 0.0 and measureHeight is just the bar
	 * height.
	 */
	protected boolean noText;

	/**
	 * Divisor for the gap after each character: 1.0 makes the gap one NARROW_BAR, 0.5 makes it
	 * two.
	 */
	protected double thinToGapRelation;

	/**
	 * Space before the first bar; measureWidth counts it twice, and layoutText may enlarge it.
	 */
	protected double leftMargin = 4.677165354330708;

	protected double textHeight = 0.0;

	/**
	 * 0 selects calcModulo16CheckDigitA and 1 selects calcModulo16CheckDigitB; any other value
	 * reaches the CantHappenException in calcCheckDigit.
	 */
	protected int checkType;

	protected String extraText;

	/**
	 * One rectangle reused for every bar; drawBars resets y and height on each call and overwrites
	 * x and width per bar.
	 */
	protected Rectangle2D.Double bounds = new Rectangle2D.Double(0.0, 0.0, 0.0, 0.0);
    
    public Codabar18(BarCodeBox box, Attributes attributes) {
        super();

    	// SYMBOLS is static, so every construction rewrites the same indices; the check digit sums
    	// read them, so they must be set before checkAndTreatCodeDigits runs.
    	for (int i=0;i<SYMBOLS.length;i++) {
    	    SYMBOLS[i].setIndex(i);
    	}

    	// Order is needed: readCodeValue must precede readDigitCount, whose default is
    	// codeValue.length(), and readCheckType must precede any check digit calculation.
    	readFidelity(attributes);
    	readNoText(attributes);
    	readCheck(attributes);
    	readCheckType(attributes);
    	readCodeValue(attributes);
    	readDigitCount(attributes);
    	readThinToGapRelation(attributes);

		// Any AttributeException thrown here stops construction, so layout never sees an invalid
		// value.
		checkAndTreatCodeDigits(attributes);

		if (checkEnabled) {
			checkCheckDigit(attributes);
		}

		// Layout comes after validation because it measures the bars from the final codeValue.
		if (!noText) {
		    layout(box);
		}
    }
    
    public String getTypeName() {
    	return "Codabar 18";
    }
    
    public int getDigitCount() {
    	return digitCount;
    }

    public void readDigitCount(Attributes attributes) {
    	// Without noDigits the expected length is the value's own length, so no check digit is
    	// inserted; noDigits one greater than the length makes checkAndTreatCodeDigits insert one.
    	digitCount = AttributeHelper.getIntAttribute(attributes,"noDigits",codeValue.length());
    }

    public void readThinToGapRelation(Attributes attributes) {
    	thinToGapRelation = AttributeHelper.getDoubleAttribute(attributes,"thinToGapRelation",1.0);
    }

    public void readFidelity(Attributes attributes) {
    	fidelityEnabled = AttributeHelper.getBooleanAttribute(attributes,"fidelity",FIDELITY_DEFAULT);
    }

    public void readNoText(Attributes attributes) {
    	noText = AttributeHelper.getBooleanAttribute(attributes,"noText",NO_TEXT_DEFAULT);
    }

    public void readCheck(Attributes attributes) {
    	checkEnabled = AttributeHelper.getBooleanAttribute(attributes,"check", true);
    }

	public void readCheckType(Attributes attributes) {
		// "mod 16 a" maps to 0 and "mod 16 b" to 1; the default 1 selects variant B.
		checkType = AttributeHelper.getIntOption(attributes,"checkType",
				new String[] {"mod 16 a", "mod 16 b"},
				new int[]{0, 1},
				1);
	}

	public void readCodeValue(Attributes attributes) {
		codeValue = AttributeHelper.getStringAttribute(attributes, "codeValue", null);
		AttributeHelper.requireAttributeIfMissing(attributes, "codeValue", codeValue);
		// Trimming happens after the presence check, so digit counts refer to the value without
		// leading or trailing whitespace.
		codeValue = codeValue.trim();
	}

	
	/**
	 * Linear search that returns the entry for the character, or null when no entry matches.
	 */
	protected CodabarSymbol findSymbol(char ch) {
		int ix;
		for (ix = 0; 
		    (ix < SYMBOLS.length) && (SYMBOLS[ix].getChar() != ch); 
		    ix++) ;
		if (ix >= SYMBOLS.length) {
		    return null;
		}
		return SYMBOLS[ix];
	}
			
	/**
	 * SneakyThrows lets the checked AttributeException escape without a throws clause. An empty
	 * value fails at charAt(0) with StringIndexOutOfBoundsException; a one-character value is
	 * tested as both start and stop, so it is always rejected.
	 */
	@SneakyThrows
	protected void checkAndTreatCodeDigits(Attributes attributes) {
	    checkStartCharacter(attributes);
	    // Only positions 1 to length-2 are data; findSymbol rejects characters outside the table,
	    // and checkDataCharacter then rejects table characters that are start or stop codes, such
	    // as 'a' or 't' in the middle.
	    for (int i = 1; i < codeValue.length() - 1; i++) {
	    	if (findSymbol(codeValue.charAt(i)) == null) {
	    		throw new AttributeException(attributes, "codeValue", 
	    	        Res.getCodedMessageWithArgs(31243,
	    	                "layoutnode",
	    	                "Codabar18.checkAndTreatCodeDigits", 
	    				"Bar code type \"{0}\": invalid character ''{1}'' in codeValue \"{2}\".",
	    				new Object[] {getTypeName(), Character.valueOf(codeValue.charAt(i)),
	    						codeValue}));
	    	}
	    	checkDataCharacter(attributes,codeValue.charAt(i));
	    }

	    checkStopCharacter(attributes);
	    // insert the check digit in front of the stop character if it is missing
        if (codeValue.length() == getDigitCount() - 1) {
            // Example with default check type B, value "a12t" and noDigits 5: the sum is 16+1+2+16
            // = 35, 35 % 16 = 3, (16-3) % 16 = 13, SYMBOLS[13] is '/', giving "a12/t".
            codeValue = codeValue.substring(0, codeValue.length() - 1) + calcCheckDigit() + codeValue.charAt(codeValue.length() - 1);
        }

        // Any other length mismatch is rejected; after an insertion this test passes by
        // construction.
        if (codeValue.length() != getDigitCount()) {
		    	throw new AttributeException(attributes, "codeValue", 
		    	        Res.getCodedMessageWithArgs(31244,
		    	                "layoutnode",
		    	                "Codabar18.checkAndTreatCodeDigits", 
                                "Bar code type \"{0}\": invalid codeValue \"{1}\". The value needs to be {2} digits long",
                new Object[] {getTypeName(), codeValue,
                		Integer.valueOf(getDigitCount())}));
		}
	    
	  }
	
	
	 protected void checkStartCharacter(Attributes attributes) throws AttributeException {
	        if ("abcd".indexOf(codeValue.charAt(0)) < 0) {
	            throw new AttributeException(attributes, "codeValue", 
	                    Res.getCodedMessageWithArgs(31245,
	                            "layoutnode",
	                            "Codabar18.checkStartCharacter", 
	                "Bar code type \"{0}\": invalid codeValue \"{1}\". The first character of the value needs to be either ''a'', ''b'', ''c'' or ''d''",
	                new Object[] {getTypeName(), codeValue}));
	        }
	 }
	 
	 protected void checkStopCharacter(Attributes attributes) throws AttributeException {
         // Codabar2 overrides this to demand a, b, c or d instead.
         if ("tn*e".indexOf(codeValue.charAt(codeValue.length() - 1)) < 0) {
	     throw new AttributeException(attributes, "codeValue", 
             Res.getCodedMessageWithArgs(31246,
                     "layoutnode",
                     "Codabar18.checkStopCharacter", 
                     "Bar code type \"{0}\": invalid codeValue \"{1}\". The last character of the value needs to be either ''t'', ''n'', ''*'' or ''e''",
             new Object[] {getTypeName(), codeValue}));
         }
	 }
	 
	 protected void checkDataCharacter(Attributes attributes, char ch) throws AttributeException {
	        // These 16 characters are the same ones held in SYMBOLS[0..15].
	        if ("0123456789-$:/.+".indexOf(ch) < 0) {
	            throw new AttributeException(attributes, "codeValue", 
	                    Res.getCodedMessageWithArgs(31247,
	                            "layoutnode",
	                            "Codabar18.checkIsDataCharacter", 
	                "Bar code type \"{0}\": invalid codeValue \"{1}\". The character ''{2}'' may not be used within the value", 
	                     new Object[] {getTypeName(), codeValue,
	                                      Character.valueOf(ch)}));
	            }
	  }
	 
    /**
     * Compares the character just before the stop character with the computed digit; the length
     * check has already run, so that position exists. After an insertion both always agree, so
     * this only catches a wrong digit supplied in the value.
     */
    @SneakyThrows
    protected void checkCheckDigit(Attributes attributes) {
        char checkDigit = calcCheckDigit();

        if (codeValue.charAt(getDigitCount() - 2) != checkDigit) {
            throw new AttributeException(attributes, "codeValue",
                    Res.getCodedMessageWithArgs(31248,
                            "layoutnode", "Codabar18.checkCheckDigit",
                            "Bar code type \"{0}\": invalid checksum {1} in {2}. Value should be ''{3}''",
                            new Object[] {getTypeName(),
                                    Character.valueOf(codeValue.charAt(getDigitCount() - 2)),
                                    codeValue,
                                    Character.valueOf(checkDigit)}));
        }
    }
    
    protected char calcCheckDigit() {
    	char result;

    	switch (checkType) {
    	case 0:
    		result = calcModulo16CheckDigitA();
	    	break;
    	case 1:
	    	result = calcModulo16CheckDigitB();
	    	break;
		default:
			throw new CantHappenException(Res.getCodedMessage(31249,
                    "layoutnode", "Codabar18.calcCheckDigit",
                    "Internal error: Codabar 18: invalid check type"));
    	}

    	return result;
	}
    
    /**
     * Sums the table positions of the first digitCount - 2 characters (start and data, not the
     * check digit) and adds the position of the last character. The result index (16 - sum % 16)
     * % 16 makes the sum with the check digit divisible by 16. Example: a sum of 37 gives 37 % 16 =
     * 5, and SYMBOLS[11] is '$'.
     */
    protected char calcModulo16CheckDigitA() {
        int checkSum = 0;

        // The range stops before position digitCount-2, so it covers start and data in both cases:
        // before insertion (length digitCount-1) it reaches all but the stop character, and after
        // insertion it skips the check digit slot.
        for (int i = 0; i < (getDigitCount() - 2); i++) {
            checkSum += findSymbol(codeValue.charAt(i)).getIndex();
        }
        // The stop character is added separately; in this variant t, n, * and e count with their
        // raw positions 20 to 23.
        checkSum += findSymbol(codeValue.charAt(codeValue.length() - 1)).getIndex();
        return SYMBOLS[(16 - checkSum % 16) % 16].getChar();
	}

    /**
     * Same as variant A except each position passes through mapIndex. Example a, 1, t: 16+1+16 =
     * 33, 33 % 16 = 1, (16-1) % 16 = 15, giving '+', where variant A gives '$'.
     */
    protected char calcModulo16CheckDigitB() {
        int checkSum = 0;

        for (int i = 0; i < (getDigitCount() - 2); i++) {
            checkSum += mapIndex(findSymbol(codeValue.charAt(i)).getIndex());
        }
        checkSum += mapIndex(findSymbol(codeValue.charAt(codeValue.length() - 1)).getIndex());
        return SYMBOLS[(16 - checkSum % 16) % 16].getChar();
	}

	int mapIndex(int index) {
		// Positions 20 to 23 (t, n, *, e) become 16 to 19 (a, b, c, d); for example, 21 for 'n'
		// becomes 17, the position of 'b'. Lower positions pass unchanged.
		return index > 19 ? index - 4 : index;
	}
	
	
	protected double getLeftMargin() {
		return leftMargin;
	}
		
	protected double getThinBarWidth() {
    	return NARROW_BAR / thinToGapRelation;
    }
    
    @Override
    public double measureWidth() {
		// drawBars starts at leftMargin and returns the right edge, so adding the margin again
		// puts equal space on both sides: margin m and bars w give 2m + w.
		return getLeftMargin() + drawBars(null);
    }
    
    protected double getBarHeight() {
	return BAR_HEIGHT;
    }
    
    /**
     * Height of the bars plus the height of the text underneath.
     */
    @Override
    public double measureHeight() {
		return getBarHeight() + textHeight;
	}
    
	/**
	 * Lays out the code value as text underneath the bars.
	 * @param box the box wherein the bar code is placed
	 */
    public void layout(BarCodeBox box) {
		layoutText(box, codeValue);
    }

    public void layoutText(BarCodeBox box, String codeValue) {
    	// measureWidth runs drawBars without painting, so codeValue must already be validated; the
    	// chunk is placed at half the measured width and at the bar height.
    	LayoutNode node=UpcABarCode.createTextChunk(box,measureWidth()/2,getBarHeight(),
    			0.5,0.0, codeValue, 1.0, fidelityEnabled,this,false);
		// widen the margins if the text is wider than the bars
		if (node.getRelativeWidth(box) > measureWidth()) {
		    // Because the margin counts twice, raising it by half the excess widens measureWidth
		    // by the full excess: bars measuring 100 with text 110 add 5 and give a width of 110.
		    leftMargin += (node.getRelativeWidth(box) - measureWidth()) / 2.0;
		    node.x = 0.0;
		}
		// Stored so measureHeight includes the text below the bars.
		textHeight = node.getRelativeHeight(box);
	}
  
	@Override
	public void paint(Graphics2D g2d) {
		// Painting and measuring share one routine, so the drawn width always matches
		// measureWidth.
		drawBars(g2d);
	}

    /**
     * With a null g2d nothing is drawn and only the end position is computed. Relies on every
     * character of codeValue being in SYMBOLS, since findSymbol returns null otherwise.
     */
    protected double drawBars(Graphics2D g2d) {
		double x = getLeftMargin();
		bounds.height = BAR_HEIGHT;
		bounds.y=0;

		// go through all digits of the bar code
		for (int i = 0; i < getDigitCount(); i++) {
		    // get the digit symbol
			CodabarSymbol symbol = findSymbol(codeValue.charAt(i));
			// for all 7 elements
			for (int j = 0; j < 7; j++) {
				// even elements are bars, odd elements are spaces
				if ((j % 2) == 0) {
					bounds.width = symbol.getWidth(j);
					bounds.x = x;
					if (g2d != null) {
					    g2d.fill(bounds);
					}
				}
				// Spaces (odd j) are not filled but still advance x by their table width.
				x += symbol.getWidth(j);
			}
			// Gap between characters, derived from thinToGapRelation.
			x += getThinBarWidth();
		}
		// Removes the gap added after the last character, so the result is the right edge of the
		// final bar.
		return x - getThinBarWidth();
	}
}
