/*
 * Encodes a numeric value with a dash as a Code 11 bar code, renders it and measures it. The value
 * is validated, completed with one or two modulo-11 check digits, then checked again, with the
 * choice driven by checkDigitMode from readCheck. One routine, drawBars, does both painting and
 * measuring: a null Graphics2D skips the fills but still advances the x position, so the measured
 * width matches the painted one. Each character is a five-element pattern whose flags choose
 * between the shared wideBar and narrowBar rectangles.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

class Code11MatrixBox
extends Code25Iata
{
	public static final String
	COPYRIGHT=
	"(c) Copyright Sample Vendor Inc.";
	
	/**
	 * Framing pattern drawn both before the first character and after the last one.
	 */
	static final BarPattern
	startStopPattern=
	new BarPattern(false, false, true,  true, false);
	
	/**
	 * Indexed by digit value, with index 10 used for the '-' character; in each pattern, true
	 * selects a wide element and false a narrow one.
	 */
	protected static final BarPattern[]
	digitPatterns=
	{
	new BarPattern(false, false, false, false, true),	// 0
	new BarPattern(true,  false, false, false, true),	// 1
	new BarPattern(false, true,  false, false, true),	// 2
	new BarPattern(true,  true,  false, false, false),	// 3
	new BarPattern(false, false, true,  false, true),	// 4
	new BarPattern(true,  false, true,  false, false),	// 5
	new BarPattern(false, true,  true,  false, false),	// 6
	new BarPattern(false, false, false, true,  true),	// 7
	new BarPattern(true,  false, false, true,  false),	// 8
	new BarPattern(true,  false, false, false, false),	// 9
	new BarPattern(false, false, true,  false, false)	// -
	};
	
	int
	checkDigitMode;		// number of check digits (1 or 2)
	
	public
	Code11MatrixBox(BarCodeBox myBarCode, Attributes attr)
	{
	super(myBarCode, attr);
	}
	
	public String getTypeName()
	{
	return "Code 11 Matrix";
	}
	
	protected void buildBars()
	{
	setDefaultGeometry();
	}

	@SneakyThrows
	public void readCheck(Attributes attr)
	{
	super.readCheck(attr);

	// Defaults to two check digits when the attribute is absent; any value other than 1 or 2 is
	// rejected here.
	checkDigitMode= AttributeHelper.getIntAttribute(attr, "noCheckDigits", 2);
	if (checkDigitMode != 1 && checkDigitMode != 2)
	{
	throw new AttributeException(attr, "noCheckDigits",
		Res.getCodedMessageWithArgs(31218, "layoutnode", "Code11Matrix.initCheck",  "Bar code type \"{0}\": invalid value for noCheckDigits {1}. Value must be either 1 or 2.",
		new Object[] {getTypeName(), checkDigitMode}));
	}
	}
	
	public void readThinToGapRelation(Attributes attr)
	{
	thinToGapRelation= AttributeHelper.getDoubleAttribute(attr, "thinToGapRelation", 1);
	}

	protected void setDefaultGeometry()
	{
	// 0.0236 inch converted to points at 72 per inch, about 1.699 points.
	narrowBar.width=	0.02360 * 72;
	narrowBar.height=	72;				// 1 inch
	narrowBar.y=		0;

	wideBar.width=		getWideBarWidth();
	wideBar.height=		72;
	wideBar.y=			0;
	}
	
	@SneakyThrows
	protected void checkAndTreatCodeDigits(Attributes attr)
	{
	int
	i;

	for (i = 0; i < codeValue.length(); ++ i)
	if (codeValue.charAt(i) != '-' && !Character.isDigit(codeValue.charAt(i)))
	throw new AttributeException(attr, "codeValue",
		Res.getCodedMessageWithArgs(31219, "layoutnode", "Code11Matrix.checkAndTreatCodeDigits", "Bar code type \"{0}\": invalid codeValue \"{1}\". Value may contain only the digits 0-9 and the ''-'' character.",
		new Object[] {getTypeName(), codeValue}));

	// Values are auto-completed only when exactly the check digits are missing. K is computed
	// after C is appended because the K sum covers the C digit. For example, "123" becomes "123-"
	// and then "123-4".
	if (codeValue.length() == getDigitCount()-2 && checkDigitMode == 2)
	{
	codeValue += computeCCheckDigit(codeValue, getDigitCount()-2);
	codeValue += computeKCheckDigit(codeValue, getDigitCount()-1);
	}
	else if (codeValue.length() == getDigitCount()-1 && checkDigitMode == 1)
	codeValue += computeCCheckDigit(codeValue, getDigitCount()-1);
	
	// Reached with a value that already holds its check digits or with a wrong length; any length
	// other than getDigitCount() fails here.
	if (codeValue.length() != getDigitCount())
	throw new AttributeException(attr, "codeValue",
	    Res.getCodedMessageWithArgs(31220, "layoutnode", "Code11Matrix.checkAndTreatCodeDigits", "Bar code type \"{0}\": invalid codeValue \"{1}\". The value needs to be {2} digits long",
	    new Object[] {getTypeName(), codeValue, getDigitCount()}));
	}

	@SneakyThrows
	protected void checkCheckDigit(Attributes attr)
	{
	char
	ck;

	// K is verified over everything before it, C included, then C is verified over the data digits
	// only, mirroring how they were appended.
	if (checkDigitMode == 2)
	{
	ck= computeKCheckDigit(codeValue, getDigitCount()-1);
	if (codeValue.charAt(getDigitCount()-1) != ck)
	throw new AttributeException(attr, "codeValue",
		Res.getCodedMessageWithArgs(31221, "layoutnode", "Code11Matrix.checkCheckDigit", "Bar code type \"{0}\": invalid K checksum {1} in {2}. Value should be ''{3}''",
		new Object[] {getTypeName(), codeValue.charAt(getDigitCount()-1), codeValue, ck}));
		
	ck= computeCCheckDigit(codeValue, getDigitCount()-2);
	if (codeValue.charAt(getDigitCount()-2) != ck)
	throw new AttributeException(attr, "codeValue",
	    Res.getCodedMessageWithArgs(31222, "layoutnode", "Code11Matrix.checkCheckDigit", "Bar code type \"{0}\": invalid C checksum {1} in {2}. Value should be ''{3}''",
	    new Object[] {getTypeName(), codeValue.charAt(getDigitCount()-2), codeValue, ck}));
	}
	else if (checkDigitMode == 1)
	{
	ck= computeCCheckDigit(codeValue, getDigitCount()-1);
	if (codeValue.charAt(getDigitCount()-1) != ck)
	throw new AttributeException(attr, "codeValue",
	    Res.getCodedMessageWithArgs(31223, "layoutnode", "Code11Matrix.checkCheckDigit", "Bar code type \"{0}\": invalid C checksum {1} in {2}. Value should be ''{3}''",
	    new Object[] {getTypeName(), codeValue.charAt(getDigitCount()-1), codeValue, ck}));
	}
	}

	protected char computeCCheckDigit(String val, int digCnt)
	{
	return computeWeightedChecksum(val, digCnt, 10);
	}

	protected char computeKCheckDigit(String val, int digCnt)
	{
	return computeWeightedChecksum(val, digCnt, 9);
	}

	protected char computeWeightedChecksum(String val, int digCnt, int maxWeight)
	{
	int
	cs,
	i,
	w;

	// Walks right to left from position digCnt-1 with weights cycling 1..maxWeight, and '-' counts
	// as 10. For "123" with maxWeight 10: 3*1 + 2*2 + 1*3 = 10.
	for (cs = 0, i = digCnt-1, w = 0; i >= 0; -- i, ++ w)
	cs += (codeValue.charAt(i) == '-' ? 10 : ((int)codeValue.charAt(i)-(int)'0')) * (1 + (w % maxWeight));
		
	cs %= 11;
	// A remainder of 10 has no single decimal digit, so it is encoded as '-'. For example, 10
	// yields '-' and 26 % 11 = 4 yields '4'.
	return cs == 10 ? '-' : Integer.toString(cs).charAt(0);
	}
	
	public double measureWidth()
	{
	return drawBars(null);
	}
	
	public void paint(Graphics2D g2)
	{
	drawBars(g2);
	}

	protected double drawBars(Graphics2D g2)
	{
	double
	x;
	
	x= getLeftMargin();
	x= drawPattern(g2, x, startStopPattern);
	x += getGapWidth();
	// Every character, including its check digits, is followed by one inter-character gap before
	// the closing framing pattern.
	for (int digit= 0; digit < getDigitCount(); ++ digit)
	{
	int
	d;
	
	d= codeValue.charAt(digit) == '-' ? 10 : (int)codeValue.charAt(digit)-(int)'0';
	x= drawPattern(g2, x, digitPatterns[d]);
	x += getGapWidth();
	}
	x= drawPattern(g2, x, startStopPattern);
	// Adds the left margin again on the right, so the result is the full symbol width with equal
	// quiet zones.
	return x + getLeftMargin();
	}

	protected double drawPattern(Graphics2D g2, double x, BarPattern p)
	{
	for (int j= 0; j < 5; ++ j)
	{
	Rectangle2D.Double
	r;

	// The shared rectangle is repositioned and filled immediately, so reusing it for each element
	// is harmless.
	r= p.get(j) ? wideBar : narrowBar;
	// Even positions are bars and odd positions are spaces; spaces only advance x by the chosen
	// element width.
	if ((j % 2) == 0)
	{
	r.x= x;
	if (g2 != null) g2.fill(r);
	}
	x += r.getWidth();
	}
	return x;
	}
}
