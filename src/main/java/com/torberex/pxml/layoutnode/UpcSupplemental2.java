/*
 * Encodes a two-digit value as a 20-module supplemental symbol and paints its bars; the text is
 * handed to UpcABarCode.createTextChunk. The constructor reads fidelity, noText and the trimmed
 * codeValue, validates the digits, fills bits in encodeBars, and then creates the text unless
 * noText is set. After construction, bits never changes, and paint only reads it together with the
 * metric getters. Each digit's 7-module pattern comes from UpcABarCode.leftPatterns or
 * UpceBarCode.patterns, chosen by the value modulo 4.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.BitSet;

import org.xml.sax.Attributes;

/**
 * All sizes come from the public metric getters, and computeWidth, getTextHeight and getTextOffset
 * are derived from them, so a subclass that overrides getBarHeight or getModuleWidth moves the
 * drawn bars with it.
 */
class UpcSupplemental2
extends PlotElement
{
	public static final String COPYRIGHT =
	"(c) Copyright Example Vendor Inc.";

	/*
	====================================================================
	|  Attributes...
	====================================================================
	*/

	protected boolean fidelity;
	/**
	 * From the noText attribute, false by default; when true, the constructor creates no text.
	 */
	protected boolean noText;
	/**
	 * The trimmed value; after checkCodeDigits, exactly two characters that pass
	 * Character.isDigit.
	 */
	protected String codeValue;

	/*
	====================================================================
	|  Private data...
	====================================================================
	*/

	protected BitSet bits;

	/**
	 * Reused by paint for every module; only x changes inside the loop.
	 */
	protected Rectangle2D.Double bounds = new Rectangle2D.Double(0,0,0,0);

	// upc metrics
	public int getDigitCount() { return 2; }
	/**
	 * 20 modules: a 4-module start pattern, two 7-module digits and a 2-module separator between
	 * them (4 + 14 + 2).
	 */
	public int getModuleCount() { return 20; }



	// metrics
	public double computeWidth() { return getModuleWidth()*getModuleCount(); }

	/**
	 * Also the whole measured height, since measureHeight adds nothing for the text.
	 */
	public double getBarHeight() { return 73.44; }
	/**
	 * 0.936 per module, so the symbol is 20 * 0.936 = 18.72 wide.
	 */
	public double getModuleWidth() { return 0.72*1.3; }
	/**
	 * Bars run from y 7.776 down to this height.
	 */
	public double getGuardHeight() { return 69.48; }
	/**
	 * 69.48 - 7.776 = 61.704, so bars end at the guard height.
	 */
	public double getTextHeight() { return getGuardHeight() - getTextOffset(); }
	/**
	 * 73.44 - 65.664 = 7.776: bars start this far down from the top.
	 */
	public double getTextOffset() { return getBarHeight() - 65.664; }
	public String getTypeName() { return "UPC Supplemental 2"; }
	/*
	====================================================================
	|  Methods...
	====================================================================
	*/

	public UpcSupplemental2(BarCodeBox parent, Attributes atts) {
		// The constructor calls overridable methods, so subclass overrides run before subclass
		// instance fields are initialized. The value must be read and validated before encodeBars,
		// which parses and indexes its digits.
		readFidelity(atts);
		readNoText(atts);
		readCodeValue(atts);
		checkCodeDigits(atts);
		encodeBars();
		if(!noText)
			drawBarcode(parent);
	}

	public void readFidelity(Attributes atts) {
		fidelity = AttributeHelper.getBooleanAttribute(atts, "fidelity", true);
	}

	public void readNoText(Attributes atts) {
		noText = AttributeHelper.getBooleanAttribute(atts, "noText", false);
	}

	public void readCodeValue(Attributes atts) {
		codeValue = AttributeHelper.getStringAttribute(atts, "codeValue", null);
		AttributeHelper.requireAttributeIfMissing(atts, "codeValue", codeValue);
		// Surrounding whitespace is removed before validation, so " 12 " is accepted as "12".
		codeValue = codeValue.trim();
	}

	protected void checkCodeDigits(Attributes atts) {
		try {
			for(int i = 0; i < codeValue.length(); ++i) {
				if(!Character.isDigit(codeValue.charAt(i))) {
					// Rejects at the first non-digit and reports the whole trimmed value.
					throw new AttributeException(atts, "codeValue",
					Res.getCodedMessageWithArgs(31206, "layoutnode", "UPCSupplemental2.checkCodeDigits",
					"Bar code type \"{0}\": invalid codeValue \"{1}\". Value is not an integer",
					new Object[] {getTypeName(), codeValue}));
				}
			}
			// An empty value passes the digit loop and is rejected here by length.
			if(codeValue.length() != getDigitCount()) {
				throw new AttributeException(atts, "codeValue",
				Res.getCodedMessageWithArgs(31207, "layoutnode", "UPCSupplemental2.checkCodeDigits",
				"Bar code type \"{0}\": invalid codeValue \"{1}\". The value needs to be {2} digits long",
				new Object[] {getTypeName(), codeValue,Integer.valueOf(getDigitCount())}));
			}
		} catch (Throwable thrown) {
			// Rethrows the AttributeException, or any other throwable, unchanged.
			throw sneakyThrow(thrown);
		}
	}

	protected void encodeBars() {
		bits = new BitSet(getModuleCount());
		// One pattern table per digit position; the switch below fills both.
		final BarPattern[][] patternArr = new BarPattern[2][];
		// Parity is the numeric value mod 4 and picks the pattern set per digit. For example, "34"
		// gives 2, so the first digit uses UpceBarCode.patterns and the second uses
		// UpcABarCode.leftPatterns. Parsing cannot fail because the value was checked to be digits
		// of the right length.
		int parity = Integer.parseInt(codeValue)%4;
		// The value is two digits, so the remainder is 0 to 3 and every case fills both rows.
		// Example: "13" gives 1.
		switch(parity) {
			case 0:
			{
				patternArr[0] = UpcABarCode.leftPatterns;
				patternArr[1] = UpcABarCode.leftPatterns;
			}
			break;
			case 1:
			{
				patternArr[0] = UpcABarCode.leftPatterns;
				patternArr[1] = UpceBarCode.patterns;
			}
			break;
			case 2:
			{
				patternArr[0] = UpceBarCode.patterns;
				patternArr[1] = UpcABarCode.leftPatterns;
			}
			break;
			case 3:
			{
				patternArr[0] = UpceBarCode.patterns;
				patternArr[1] = UpceBarCode.patterns;
			}
			break;
		}
		// Start sentinel
		bits.set(0); // _| _
		bits.set(2);
		bits.set(3);
		// Modules 0, 2 and 3 form the start pattern of bar, space, double bar; the first digit
		// starts at module 4.
		int bit = 4;
		for (int i = 0; i < 2; i++) {
			// The digit's value indexes the chosen pattern table.
			int digit = codeValue.charAt(i)-'0';
			for (int j = 0; j < 7; j++) {
				// Bit j of the digit's pattern decides whether module `bit` is a bar; each digit
				// takes exactly 7 modules.
				if(patternArr[i][digit].get(j)) {
					bits.set(bit);
				}
				bit++;
			}
			// After the second digit, bit is 20, the module count.
			if(i==0) {
				// The separator is one blank module then one bar, so the second digit starts at
				// module 13 and ends at module 19.
				bit++; // Digit separator
				bits.set(bit++); // _| _
			}
		}
	}

	/**
	 * Creates only the text node; the bars are drawn by paint.
	 */
	public void drawBarcode(BarCodeBox parent) {
		// The x argument is half the symbol width (9.36 with the default metrics).
		UpcABarCode.createTextChunk(parent, measureWidth()/2.0,0,0.5,0,codeValue,1.0, fidelity, this, true);
	}
	@Override
	public double measureWidth() { return computeWidth(); }
	/**
	 * The text height is not added.
	 */
	@Override
	public double measureHeight(){ return getBarHeight(); }

	@Override
	public void paint(Graphics2D g2) {
		// Nothing is painted until the bars have been encoded.
		if(bits==null) return;
		bounds.width = getModuleWidth();
		// Every bar has the same height, 61.704 by default, ending at the guard height.
		bounds.height = getTextHeight();
		bounds.y = getTextOffset();
		// Adjacent set modules are filled edge to edge, so they merge into one wider bar.
		for (int i = 0; i < getModuleCount(); i++) {
			if(bits.get(i)) {
				// There is no left margin: module 13, the first of the second digit, starts at 13
				// * 0.936 = 12.168.
				bounds.x = bounds.width*i;
				g2.fill(bounds);
			}
		}

	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The method never returns normally. The RuntimeException return type lets callers write
		// "throw sneakyThrow(t)".
		throw (T) thrown;
	}
}
