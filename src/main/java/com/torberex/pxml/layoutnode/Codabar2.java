/*
 * Codabar variant whose stop character must also be a, b, c or d, with one check type and widths
 * picked per element from each symbol's flags instead of its width table. Its overrides run inside
 * the Codabar18 constructor, which performs all reading, validation and layout.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.CantHappenException;

import java.awt.Graphics2D;

import org.xml.sax.Attributes;

/**
 * Codabar bar code with the start and stop characters a, b, c, d, drawn with narrow
 * and thick elements.
 */

class Codabar2 extends Codabar18 {

	public static final String CODABAR2_COPYRIGHT = "(c) Copyright Example Vendor Inc.";

	/**
	 * It has no initializer, so the value set while the superclass constructor runs is kept; an
	 * initializer would reset it after the super call.
	 */
	double thinToThickRelation;
    
    public Codabar2(BarCodeBox box, Attributes attributes) {
        super(box,attributes);
    }
    
    @Override
    public String getTypeName() {
    	return "Codabar 2";
    }

    @Override
    public int getDigitCount() {
	return digitCount;
    }

    @Override
    public void readThinToGapRelation(Attributes attributes) {
    	thinToGapRelation = AttributeHelper.getDoubleAttribute(attributes,"thinToGapRelation",1.0);
	thinToThickRelation = AttributeHelper.getDoubleAttribute(attributes,"thinToThickRelation",1.0/3.0);
    }

    @Override
    public void readCheckType(Attributes attributes) {
	// Only "mod 16", mapped to 0, which selects variant A.
	checkType = AttributeHelper.getIntOption(attributes, "checkType",
			new String[] { "mod 16" },
			new int[] { 0 },0);
    }

    @Override
    protected void checkStopCharacter(Attributes attributes) throws AttributeException {
        if ("abcd".indexOf(codeValue.charAt(codeValue.length() - 1)) < 0) {
        		throw new AttributeException(attributes, "codeValue", 
                 Res.getCodedMessageWithArgs(31250,
                                             "layoutnode",
                                             "Codabar2.checkStopCharacter", 
                                "Bar code type \"{0}\": invalid codeValue \"{1}\". The last character of the value needs to be either ''a'', ''b'', ''c'' or ''d''",
                  new Object[] {getTypeName(), codeValue}));
        }
    }

	@Override
	protected char calcCheckDigit() {
    	char result;

    	switch (checkType) {
    	case 0:
    		result = calcModulo16CheckDigitA();
	    	break;
		default:
			throw new CantHappenException(Res.getCodedMessage(31251,
                    "layoutnode", "Codabar2.calcCheckDigit",
                    "Internal error: Codabar 2: invalid check type"));
    	}

    	return result;
	}

    protected double getThickBarWidth() {
	// With the default 1/3 a thick element is three times NARROW_BAR.
	return NARROW_BAR / thinToThickRelation;
    }

    @Override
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
			    // A set flag gives a thick element and a clear flag a narrow one, for spaces as
			    // well as bars.
			    double width = (symbol.get(j) ? getThickBarWidth() : NARROW_BAR);

				// even elements are bars, odd elements are spaces
				if ((j % 2) == 0) {
					bounds.x = x;
					bounds.width = width;
					if (g2d != null) {
					    g2d.fill(bounds);
					}
				}
				x += width;
			}
			x += getThinBarWidth();
		}
		return x - getThinBarWidth();
	}
}
