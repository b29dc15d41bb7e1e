/*
 * Encodes a five-digit supplemental barcode into a 47-module bit set, where a set bit is a bar. A
 * weighted sum of the digits picks one row of encodingTable, and that row says, for each digit
 * position, which of the two digit pattern sets to use. encodeBars then writes a 4-module start
 * sentinel, seven modules for each digit, and a 2-module separator between digits: 4 + 5*7 + 4*2 =
 * 47.
 */
package com.torberex.pxml.layoutnode;

import java.util.BitSet;

import org.xml.sax.Attributes;

class UpcSupplemental5
extends UpcSupplemental2
{	
	public static final String COPYRIGHT9 =
	"(c) Copyright Example Vendor Inc.";

	static final BarPattern[] patternOne = UpcABarCode.leftPatterns;
	static final BarPattern[] patternTwo = UpceBarCode.patterns;
	// Parity patterns per digit, selected by the check value
	static final BarPattern[][][] encodingTable =
	{
			{patternTwo, patternTwo, patternOne, patternOne, patternOne},
			{patternTwo, patternOne, patternTwo, patternOne, patternOne},
			{patternTwo, patternOne, patternOne, patternTwo, patternOne},
			{patternTwo, patternOne, patternOne, patternOne, patternTwo},

			{patternOne, patternTwo, patternTwo, patternOne, patternOne},
			{patternOne, patternOne, patternTwo, patternTwo, patternOne},
			{patternOne, patternOne, patternOne, patternTwo, patternTwo},
			{patternOne, patternTwo, patternOne, patternTwo, patternOne},
			{patternOne, patternTwo, patternOne, patternOne, patternTwo},
			{patternOne, patternOne, patternTwo, patternOne, patternTwo},
	};

	@Override
	public int getDigitCount() { return 5; }
	@Override
	public int getModuleCount() { return 47; }
	@Override
	public String getTypeName() { return "UPC Supplemental 5"; }

	/**
	 * Assumes codeValue holds only ASCII digits, so that subtracting '0' gives a pattern index
	 * from 0 to 9.
	 */
	protected int digitAt(int i) {
		return this.codeValue.charAt(i)-'0';
	}

	public UpcSupplemental5(BarCodeBox parent, Attributes atts) {
		super(parent, atts);
	}

	@Override
	protected void encodeBars() {
		bits = new BitSet(getModuleCount());
		// Odd positions are weighted 3 and even positions 9. For "12345" this gives 3*(1+3+5) +
		// 9*(2+4) = 81, so row 1 is used.
		int checkValue = 3*(digitAt(0)+digitAt(2)+digitAt(4)) + 9*(digitAt(1)+digitAt(3));
		final BarPattern[][] patternArr = encodingTable[checkValue%10];
		// Start sentinel
		bits.set(0); // _| _
		bits.set(2);
		bits.set(3);

		int bit = 4;
		for (int i = 0; i < 5; i++) {
			// encode each digit
			int digit = codeValue.charAt(i)-'0';
			for (int j = 0; j < 7; j++) {
				if(patternArr[i][digit].get(j)) {
					bits.set(bit);
				}
				bit++;
			}
			// Each separator is one clear module followed by one bar (01). No separator follows
			// the fifth digit, which keeps the total at 47.
			if(i!=4) { // if not last digit
				bit++; // digit separator
				bits.set(bit++); // _| _
			}
		}
	}
}
