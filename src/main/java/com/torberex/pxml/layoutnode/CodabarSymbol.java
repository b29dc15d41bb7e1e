/*
 * Holds one Codabar character: seven flags stored in the BitSet itself, which Codabar2 reads as
 * thick or narrow, seven element widths that Codabar18 draws, and a table position assigned
 * through setIndex by the owner of the table.
 */
package com.torberex.pxml.layoutnode;

import java.util.BitSet;

/**
 * Class representing a symbol of a bar code.
 * In this case, it is for Codabar (code 2 of 7) symbols.
 */
class CodabarSymbol extends BitSet {

	public static final String SYMBOL_COPYRIGHT = "(c) Copyright Example Vendor Inc.";

	private static final long serialVersionUID = 1L;

	protected int index;
	
    protected char symbolChar;
    /**
     * Indexes 0 to 6 alternate bar and space; getWidth throws ArrayIndexOutOfBoundsException
     * outside that range.
     */
    protected double[] elementWidths = new double[7];

	public CodabarSymbol(
	    char symbolChar,
		boolean s0,boolean s1,boolean s2, boolean s3,boolean s4,boolean s5, boolean s6,
		double w0,double w1,double w2, double w3,double w4,double w5, double w6
		) {
		super(7);
	    this.symbolChar= symbolChar;
	    set(0,s0);
	    set(1,s1);
	    set(2,s2);
	    set(3,s3);
	    set(4,s4);
	    set(5,s5);
	    set(6,s6);
	    elementWidths[0]= w0;
	    elementWidths[1]= w1;
	    elementWidths[2]= w2;
	    elementWidths[3]= w3;
	    elementWidths[4]= w4;
	    elementWidths[5]= w5;
	    elementWidths[6]= w6;
	}

	public char getChar() {
		return symbolChar;
	}

	public int getIndex() {
		return index;
	}
	
	public void setIndex(int index) {
		this.index= index;
	}
	
	public double getWidth(int ix) {
		return elementWidths[ix];
	}

}
