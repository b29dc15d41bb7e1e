/*
 * Turns unit names and paper-size names into lengths measured in points (72 per inch), mostly
 * through unitToPoints. Each instance keeps its own screen and printer resolution, which the pixel
 * units use. Everything else is static: the ISO series formulas and a paper table that a static
 * block builds once when the class loads. unitToPoints first checks the fixed unit names. It then
 * tries names ending in "width" or "length" against the paper table, using the same longest-prefix
 * alias match that the media-type lookups use. The inner UnitResolver passes each variable name to
 * its enclosing instance, so the current resolution settings apply when a unit is resolved.
 */
package com.torberex.pxml.util.expressionparser;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.util.CantHappenException;

import java.awt.PageAttributes;
import java.awt.PageAttributes.MediaType;
import java.io.Serializable;
import java.util.Vector;

import javax.print.attribute.standard.MediaSizeName;

/**
* Resolve dimension unit-expressions and lengths.
*/

public class DimensionResolver implements Serializable {
	public static final String copyright=
		"(c) Copyright Example Vendor Inc.";

	/**
	 * Bound to this instance, so pixel units are resolved with this object's DPI fields as they
	 * stand when the lookup happens, not as they were at construction.
	 */
	protected VariableResolver variableResolver= new UnitResolver();

	/**
	 * With the default of 72 the screen scale is exactly 1.0. The constructor replaces this value
	 * when it can find a real resolution.
	 */
	public double screenDpiX= 72;
	public double screenDpiY= 72;

	/**
	 * Stays at 300 unless setPrnDpi is called or the public fields are written directly.
	 */
	public double prnDpiX= 300;
	public double prnDpiY= 300;

	public DimensionResolver() {
		// A positive global resolution takes priority. Otherwise the AWT toolkit is asked, but
		// only when a display exists. In headless mode the default of 72 stays. X and Y always get
		// the same value here.
		if (StyleSheetMain.screenResolution > 0)
			screenDpiX= screenDpiY= StyleSheetMain.screenResolution;
		else
		if (!java.awt.GraphicsEnvironment.isHeadless()) {
			int res= java.awt.Toolkit.getDefaultToolkit().getScreenResolution();
			screenDpiX= screenDpiY= res;
		}
	}

	public VariableResolver getVariableResolver() { return variableResolver; }

	public double getScreenScaleX() {
		// Multiplier from points to screen pixels: at 96 dpi this gives 96 / 72 = 1.333.
		return screenDpiX / 72.0d;
	}
	
	public double getScreenScaleY() {
		return screenDpiY / 72.0d;
	}
	
	/**
	 * No checks are made. A zero DPI makes the matching conversions divide by zero, which yields
	 * Infinity or NaN rather than an exception.
	 */
	public void setPrnDpi(double x, double y) {
		prnDpiX= x;
		prnDpiY= y;
	}

	public void setScreenDpi(double x, double y) {
		screenDpiX= x;
		screenDpiY= y;
	}

	//-------------------------------------------------------------------------------

	public double prnXToPoints(double prnX) {
		// Pixels times 72 over dpi: 300 printer pixels at 300 dpi gives 72 points, one inch.
		return prnX * 72 / prnDpiX;
	}
	public double prnYToPoints(double prnY) {
		return prnY * 72 / prnDpiY;
	}
	public double scrXToPoints(double scrX) {
		return scrX * 72 / screenDpiX;
	}
	public double scrYToPoints(double scrY) {
		return scrY * 72 / screenDpiY;
	}
	
	//-------------------------------------------------------------------------------
	
	public double unitToPoints(String unit) throws UnknownUnitException {
		// Matching is exact and case-sensitive, and the fixed names are checked before any paper
		// lookup. "k" and "m" return bare scale factors of one thousand and one million, not
		// lengths.
		if (unit.equals("k")) return  1000;
		if (unit.equals("m")) return  1000000;
		if (unit.equals("point") || unit.equals("pt")) return  1;
		// Each pixel unit is worth 72 / dpi points at call time; at the default 300 printer dpi
		// one prnpixelsx is 0.24 points.
		if (unit.equals("prnpixelsx")) return  72 / prnDpiX;
		if (unit.equals("prnpixelsy")) return  72 / prnDpiY;
		if (unit.equals("scrpixelsx")) return  72 / screenDpiX;
		if (unit.equals("scrpixelsy")) return  72 / screenDpiY;
		if (unit.equals("pc") || unit.equals("pica")) return  PICA;
		if (unit.equals("in") || unit.equals("inch")) return  POINTS_PER_INCH;
		if (unit.equals("bp") || unit.equals("bigpoint")) return  BIG_POINT;
		if (unit.equals("cm")) return  CM;
		if (unit.equals("mm")) return  MM;
		if (unit.equals("didot") || unit.equals("dd")) return  DIDOT;
		if (unit.equals("cicero") || unit.equals("cc")) return  CICERO;
		if (unit.equals("sp")) return  SCALED_POINT;

		// For example, "a4width" ends in "width". Its longest matching alias is "a4", so the
		// result is the A4 short side: 210 whole millimetres times MM, about 595.28 points.
		boolean wd=	 unit.endsWith("width");
		if (wd || unit.endsWith("length")) {
			// The rest of the name only has to start with an alias. If nothing matches, sz is null
			// and control falls through to the exception.
			PaperSize sz= findPaperSizeByName(unit);
			if (sz != null) {
				if (wd) return  sz.width;
				else return  sz.length;
			}
		}
		// Reached for every name that is neither a fixed unit nor a width or length with a known
		// paper prefix.
		throw new UnknownUnitException(unit);
	}

	/**
	 * Points per unit. A point is 1/72 inch here, so BIG_POINT equals POINT. CM is 72 / 2.54. MM
	 * is CM / 10. CICERO is twelve DIDOT. SCALED_POINT is 2 to the power -16.
	 */
	public static final double BIG_POINT=1.0;
	public static final double PICA=12.0d;
	public static final double POINTS_PER_INCH=72.0;
	public static final double POINT=1.0;
	public static final double CM=28.346456692913385;
	public static final double MM=2.8346456692913384;
	public static final double DIDOT=1.070008643042351; 
	public static final double CICERO=12.840103716508212; 
	public static final double SCALED_POINT=1.52587890625e-05;

	//-------------------------------------------------------------------------------
	//ISO paper-series

	public static double aSeriesLong=  Math.sqrt(Math.sqrt(2.0)) * 1000;
	/**
	 * A-series size 0 in millimetres: 1000 times the fourth root of 2 by 1000 over it. The product
	 * is 1,000,000 mm², so size 0 has an area of one square metre, about 1189.2 by 840.9.
	 */
	public static double aSeriesShort= 1000 / Math.sqrt(Math.sqrt(2.0));
	/**
	 * B-series size 0 is 1414.2 by 1000 mm.
	 */
	public static double bSeriesLong=  Math.sqrt(2.0) * 1000;
	public static double bSeriesShort= 1000;
	/**
	 * C-series size 0 is 2^(3/8) by 2^(-1/8) metres, about 1296.8 by 917.0 mm.
	 */
	public static double cSeriesLong=  Math.pow(2.0, 3.0/8.0) * 1000;
	public static double cSeriesShort= Math.pow(2.0, -1.0/8.0) * 1000;

	/**
	* Return the long side in millimetres of a paper-size in a series
	* @param series one of A,B,C,J
	* @param clicks size number in the series; each step halves the sheet.
	*/

	public static int seriesWidth(char series, int clicks) {
		// A sheet's long side equals the short side of the next larger size, so each step recurses
		// down to size 0. Zero or negative clicks use the size-0 value directly. Trace for A4:
		// seriesHeight(3) → seriesWidth(2) → seriesHeight(1) → seriesWidth(0)/2 = 1189/2 = 594,
		// then 594/2 = 297 mm.
		if (clicks > 0) return seriesHeight(series, clicks -1);
		switch (series) {
			case 'A':
				// Adding 0.5 before the int cast rounds these positive values to the nearest whole
				// millimetre: 1189.207 becomes 1189.
				return (int) (aSeriesLong + 0.5);
			case 'B':
				return (int) (bSeriesLong + 0.5);
			case 'C':
				return (int) (cSeriesLong + 0.5);
			case 'J':
				return (int) (jSeriesLong + 0.5);
		}
		// An unknown series letter gives 0 rather than an exception.
		return 0;
	}
	
	/**
	* Return the short side in millimetres of a paper-size in a series
	* @param series one of A,B,C,J
	* @param clicks size number in the series; each step halves the sheet.
	*/
	
	public static int seriesHeight(char series, int clicks) {
		// Integer division truncates, so an odd side loses its half millimetre: A1's 841 mm halves
		// to 420 for A2.
		if (clicks > 0) return seriesWidth(series, clicks -1) / 2;
		switch (series) {
			case 'A':
				return (int) (aSeriesShort + 0.5);
			case 'B':
				return (int) (bSeriesShort + 0.5);
			case 'C':
				return (int) (cSeriesShort + 0.5);
			case 'J':
				return (int) (jSeriesShort + 0.5);
		}
		return 0;
	}
	
	public static double aSeriesWidthMm(int clicks) {
		// Multiplies the whole-millimetre side by MM, so the value returned is in points, e.g. 297
		// mm gives about 841.89.
		return seriesWidth('A', clicks) * MM;
	}
	public static double aSeriesHeightMm(int clicks) {
		return seriesHeight('A', clicks) * MM;
	}
	public static double bSeriesWidthMm(int clicks) {
		return seriesWidth('B', clicks) * MM;
	}
	public static double bSeriesHeightMm(int clicks) {
		return seriesHeight('B', clicks) * MM;
	}
	public static double cSeriesWidthMm(int clicks) {
		return seriesWidth('C', clicks) * MM;
	}
	public static double cSeriesHeightMm(int clicks) {
		return seriesHeight('C', clicks) * MM;
	}
	
	/* Japanese standard */

	public static double square(double d) {
		return d * d;
	}

	/**
	 * Sides of size 0 in this series: about 1456.5 by 1029.9 mm. Their product is 1.5 × 1,000,000
	 * mm², one and a half times the A-series area.
	 */
	public static double jSeriesLong= Math.sqrt(1.5 * Math.sqrt(2.0)) * 1000;

	public static double jSeriesShort= 1000 * Math.sqrt(1.5) / Math.sqrt(Math.sqrt(2.0));

	/**
	 * level works like clicks in seriesWidth: each step down is half the previous sheet.
	 */
	public static double jSeriesWidthMm(int level) {
		return seriesWidth('J', level) * MM;
	}
	public static double jSeriesHeightMm(int level) {
		return seriesHeight('J', level) * MM;
	}
	
	//-------------------------------------------------------------------------------

	public static PageAttributes.MediaType getMediaType(String size)
			throws com.torberex.pxml.shared.AttributeException {
		// A name that matches no alias is rejected the same way as an entry whose MediaType is
		// null, such as na5x7, na8x10 or the fanfolds. Both end in the AttributeException.
		PaperSize sz= findPaperSizeByName(size);
		if (sz != null && sz.mediaType != null)
			return sz.mediaType;
		throw new com.torberex.pxml.shared.AttributeException(
				"DimensionResolver",
				"mediaType",
				Res.getCodedMessageWithArgs(
						35408,
						"util",
						"expressionparser.DimensionResolver.getMediaType",
						"Unknown media type \"{0}\"",
						new Object[] {size}));
	}

	public static MediaSizeName getMediaSizeName(String size)
			throws com.torberex.pxml.shared.AttributeException {
		// Entries built with a null MediaSizeName also end here: iso4a0, iso2a0, C7 to C10, the
		// invite envelope and both fanfolds.
		PaperSize sz= findPaperSizeByName(size);
		if (sz != null && sz.mediaSizeName != null)
			return sz.mediaSizeName;
		throw new com.torberex.pxml.shared.AttributeException(
				"DimensionResolver",
				"mediaSizeName",
				Res.getCodedMessageWithArgs(
						35409,
						"util",
						"expressionparser.DimensionResolver.getMediaSizeName",
						"Unknown media type \"{0}\"",
						new Object[] {size}));
	}

	/**
	 * Scans the whole table each call, using a case-sensitive prefix match. The aliases are all
	 * lowercase, so a capitalised name never matches. For "b5length" both "b" and "b5" match, and
	 * "b5" wins. When two aliases are equally long, strict greater-than keeps the earlier entry.
	 * The result is null when nothing matches, and a null name throws from startsWith.
	 */
	private static PaperSize findPaperSizeByName(String name) {
		// the longest matching alias wins, so "a10" is not taken for "a1"
		PaperSize best= null;
		int bestLength= -1;
		for (int i= 0; i < paperSizes.size(); ++i) {
			PaperSize candidate= (PaperSize) paperSizes.elementAt(i);
			for (int x= 0; x < candidate.aliases.length; ++x) {
				if (name.startsWith(candidate.aliases[x]) && candidate.aliases[x].length() > bestLength) {
					best= candidate;
					bestLength= candidate.aliases[x].length();
				}
			}
		}
		return best;
	}

	public static MediaSizeName getClosestMediaSizeName(double width, double height) {
		// Returns null when the nearest entry has no MediaSizeName, for example a fanfold size.
		return findClosestPaperSize(width, height).mediaSizeName;
	}

	public static PaperSize findClosestPaperSize(double width, double height) {
		// The swap puts the shorter side in width, so landscape and portrait inputs compare alike.
		if (width > height) {
			double temp= width;
			width= height;
			height= temp;
		}

		int ind= 0;
		double widthDif= Double.MAX_VALUE;
		double heightDif= Double.MAX_VALUE;
		for (int i= 0; i < paperSizes.size(); ++i) {
			PaperSize candidate= (PaperSize) paperSizes.elementAt(i);
			double w= Math.abs(width-candidate.width);
			double h= Math.abs(height-candidate.length);

			// A candidate is taken only when both side differences beat the best so far, not when
			// some combined distance is smaller. For 600 by 840 points, A4 (595.28 by 841.89) wins
			// with differences of 4.72 and 1.89, and no later entry beats both. Equal sizes keep
			// the earlier entry, so ledger wins over tabloid and letter wins over "a".
			if (w < widthDif && h < heightDif) {
				widthDif= w;
				heightDif= h;
				ind= i;
			}
		}
		// The first entry always beats Double.MAX_VALUE, so ind is valid unless the inputs are
		// NaN, in which case index 0 comes back.
		return (PaperSize) paperSizes.elementAt(ind);
	}

	/**
	 * Holds PaperSize objects in the raw Vector, hence the casts. The order of the entries decides
	 * both alias ties and closest-size ties.
	 */
	static Vector paperSizes= new Vector();
	static {
		// Static initialisers run in textual order, so the series fields declared above are
		// already set when the table is built from them.
		initPaperSizes();
	}

	/**
	 * Dimensions are in points. The series entries pass the short side (the series height) first
	 * and the long side second.
	 */
	private static void initPaperSizes() {
		// The two largest sizes are fixed point values and have no MediaSizeName.
		paperSizes.add( new PaperSize(
				new String[] {"iso4a0"},
				4767.8740157480315, 6740.787401574803,
				MediaType.ISO_4A0, null));
		paperSizes.add( new PaperSize(
				new String[] {"iso2a0"},
				3370.3937007874015, 4767.8740157480315,
				MediaType.ISO_2A0, null));

		paperSizes.add( new PaperSize(
				new String[] {"isoa0", "a0", "dina0"},
				aSeriesHeightMm(0), aSeriesWidthMm(0),
				MediaType.ISO_A0, MediaSizeName.ISO_A0));
		paperSizes.add( new PaperSize(
				new String[] {"isoa1", "a1", "dina1"},
				aSeriesHeightMm(1), aSeriesWidthMm(1),
				MediaType.ISO_A1, MediaSizeName.ISO_A1));
		paperSizes.add( new PaperSize(
				new String[] {"isoa2", "a2", "dina2"},
				aSeriesHeightMm(2), aSeriesWidthMm(2),
				MediaType.ISO_A2, MediaSizeName.ISO_A2));
		paperSizes.add( new PaperSize(
				new String[] {"isoa3", "a3", "dina3"},
				aSeriesHeightMm(3), aSeriesWidthMm(3),
				MediaType.ISO_A3, MediaSizeName.ISO_A3));
		paperSizes.add( new PaperSize(
				new String[] {"isoa4", "a4", "dina4"},
				aSeriesHeightMm(4), aSeriesWidthMm(4),
				MediaType.ISO_A4, MediaSizeName.ISO_A4));
		paperSizes.add( new PaperSize(
				new String[] {"isoa5", "a5", "dina5"},
				aSeriesHeightMm(5), aSeriesWidthMm(5),
				MediaType.ISO_A5, MediaSizeName.ISO_A5));
		paperSizes.add( new PaperSize(
				new String[] {"isoa6", "a6", "dina6"},
				aSeriesHeightMm(6), aSeriesWidthMm(6),
				MediaType.ISO_A6, MediaSizeName.ISO_A6));
		paperSizes.add( new PaperSize(
				new String[] {"isoa7", "a7", "dina7"},
				aSeriesHeightMm(7), aSeriesWidthMm(7),
				MediaType.ISO_A7, MediaSizeName.ISO_A7));
		paperSizes.add( new PaperSize(
				new String[] {"isoa8", "a8", "dina8"},
				aSeriesHeightMm(8), aSeriesWidthMm(8),
				MediaType.ISO_A8, MediaSizeName.ISO_A8));
		paperSizes.add( new PaperSize(
				new String[] {"isoa9", "a9", "dina9"},
				aSeriesHeightMm(9), aSeriesWidthMm(9),
				MediaType.ISO_A9, MediaSizeName.ISO_A9));
		// Names like "a10width" also start with "a1" and "a", so the longest-alias rule is what
		// selects this entry.
		paperSizes.add( new PaperSize(
				new String[] {"isoa10", "a10", "dina10"},
				aSeriesHeightMm(10), aSeriesWidthMm(10),
				MediaType.ISO_A10, MediaSizeName.ISO_A10));

		paperSizes.add( new PaperSize(
				new String[] {"isob0", "b0", "dinb0"},
				bSeriesHeightMm(0), bSeriesWidthMm(0),
				MediaType.ISO_B0, MediaSizeName.ISO_B0));
		paperSizes.add( new PaperSize(
				new String[] {"isob1", "b1", "dinb1"},
				bSeriesHeightMm(1), bSeriesWidthMm(1),
				MediaType.ISO_B1, MediaSizeName.ISO_B1));
		paperSizes.add( new PaperSize(
				new String[] {"isob2", "b2", "dinb2"},
				bSeriesHeightMm(2), bSeriesWidthMm(2),
				MediaType.ISO_B2, MediaSizeName.ISO_B2));
		paperSizes.add( new PaperSize(
				new String[] {"isob3", "b3", "dinb3"},
				bSeriesHeightMm(3), bSeriesWidthMm(3),
				MediaType.ISO_B3, MediaSizeName.ISO_B3));
		paperSizes.add( new PaperSize(
				new String[] {"isob4", "b4", "dinb4"},
				bSeriesHeightMm(4), bSeriesWidthMm(4),
				MediaType.ISO_B4, MediaSizeName.ISO_B4));
		paperSizes.add( new PaperSize(
				new String[] {"isob5", "b5", "dinb5"},
				bSeriesHeightMm(5), bSeriesWidthMm(5),
				MediaType.ISO_B5, MediaSizeName.ISO_B5));
		paperSizes.add( new PaperSize(
				new String[] {"isob6", "b6", "dinb6"},
				bSeriesHeightMm(6), bSeriesWidthMm(6),
				MediaType.ISO_B6, MediaSizeName.ISO_B6));
		paperSizes.add( new PaperSize(
				new String[] {"isob7", "b7", "dinb7"},
				bSeriesHeightMm(7), bSeriesWidthMm(7),
				MediaType.ISO_B7, MediaSizeName.ISO_B7));
		paperSizes.add( new PaperSize(
				new String[] {"isob8", "b8", "dinb8"},
				bSeriesHeightMm(8), bSeriesWidthMm(8),
				MediaType.ISO_B8, MediaSizeName.ISO_B8));
		paperSizes.add( new PaperSize(
				new String[] {"isob9", "b9", "dinb9"},
				bSeriesHeightMm(9), bSeriesWidthMm(9),
				MediaType.ISO_B9, MediaSizeName.ISO_B9));
		paperSizes.add( new PaperSize(
				new String[] {"isob10", "b10", "dinb10"},
				bSeriesHeightMm(10), bSeriesWidthMm(10),
				MediaType.ISO_B10, MediaSizeName.ISO_B10));

		// These entries only take "jisb" aliases, so a plain "b4" resolves to the ISO B4 entry
		// instead.
		paperSizes.add( new PaperSize(
				new String[] {"jisb0"},
				jSeriesHeightMm(0), jSeriesWidthMm(0),
				MediaType.JIS_B0, MediaSizeName.JIS_B0));
		paperSizes.add( new PaperSize(
				new String[] {"jisb1"},
				jSeriesHeightMm(1), jSeriesWidthMm(1),
				MediaType.JIS_B1, MediaSizeName.JIS_B1));
		paperSizes.add( new PaperSize(
				new String[] {"jisb2"},
				jSeriesHeightMm(2), jSeriesWidthMm(2),
				MediaType.JIS_B2, MediaSizeName.JIS_B2));
		paperSizes.add( new PaperSize(
				new String[] {"jisb3"},
				jSeriesHeightMm(3), jSeriesWidthMm(3),
				MediaType.JIS_B3, MediaSizeName.JIS_B3));
		paperSizes.add( new PaperSize(
				new String[] {"jisb4"},
				jSeriesHeightMm(4), jSeriesWidthMm(4),
				MediaType.JIS_B4, MediaSizeName.JIS_B4));
		paperSizes.add( new PaperSize(
				new String[] {"jisb5"},
				jSeriesHeightMm(5), jSeriesWidthMm(5),
				MediaType.JIS_B5, MediaSizeName.JIS_B5));
		paperSizes.add( new PaperSize(
				new String[] {"jisb6"},
				jSeriesHeightMm(6), jSeriesWidthMm(6),
				MediaType.JIS_B6, MediaSizeName.JIS_B6));
		paperSizes.add( new PaperSize(
				new String[] {"jisb7"},
				jSeriesHeightMm(7), jSeriesWidthMm(7),
				MediaType.JIS_B7, MediaSizeName.JIS_B7));
		paperSizes.add( new PaperSize(
				new String[] {"jisb8"},
				jSeriesHeightMm(8), jSeriesWidthMm(8),
				MediaType.JIS_B8, MediaSizeName.JIS_B8));
		paperSizes.add( new PaperSize(
				new String[] {"jisb9"},
				jSeriesHeightMm(9), jSeriesWidthMm(9),
				MediaType.JIS_B9, MediaSizeName.JIS_B9));
		paperSizes.add( new PaperSize(
				new String[] {"jisb10"},
				jSeriesHeightMm(10), jSeriesWidthMm(10),
				MediaType.JIS_B10, MediaSizeName.JIS_B10));


		paperSizes.add( new PaperSize(
				new String[] {"isoc0", "c0", "dinc0"},
				cSeriesHeightMm(0), cSeriesWidthMm(0),
				MediaType.ISO_C0, MediaSizeName.ISO_C0));
		paperSizes.add( new PaperSize(
				new String[] {"isoc1", "c1", "dinc1"},
				cSeriesHeightMm(1), cSeriesWidthMm(1),
				MediaType.ISO_C1, MediaSizeName.ISO_C1));
		paperSizes.add( new PaperSize(
				new String[] {"isoc2", "c2", "dinc2"},
				cSeriesHeightMm(2), cSeriesWidthMm(2),
				MediaType.ISO_C2, MediaSizeName.ISO_C2));
		paperSizes.add( new PaperSize(
				new String[] {"isoc3", "c3", "dinc3"},
				cSeriesHeightMm(3), cSeriesWidthMm(3),
				MediaType.ISO_C3, MediaSizeName.ISO_C3));
		paperSizes.add( new PaperSize(
				new String[] {"isoc4", "c4", "dinc4"},
				cSeriesHeightMm(4), cSeriesWidthMm(4),
				MediaType.ISO_C4, MediaSizeName.ISO_C4));
		paperSizes.add( new PaperSize(
				new String[] {"isoc5", "c5", "dinc5"},
				cSeriesHeightMm(5), cSeriesWidthMm(5),
				MediaType.ISO_C5, MediaSizeName.ISO_C5));
		paperSizes.add( new PaperSize(
				new String[] {"isoc6", "c6", "dinc6"},
				cSeriesHeightMm(6), cSeriesWidthMm(6),
				MediaType.ISO_C6, MediaSizeName.ISO_C6));
		
		// Sizes 7 to 10 pass a null MediaSizeName, so getMediaSizeName rejects them.
		paperSizes.add( new PaperSize(
				new String[] {"isoc7", "c7", "dinc7"},
				cSeriesHeightMm(7), cSeriesWidthMm(7),
				MediaType.ISO_C7, null));
		paperSizes.add( new PaperSize(
				new String[] {"isoc8", "c8", "dinc8"},
				cSeriesHeightMm(8), cSeriesWidthMm(8),
				MediaType.ISO_C8, null));
		paperSizes.add( new PaperSize(
				new String[] {"isoc9", "c9", "dinc9"},
				cSeriesHeightMm(9), cSeriesWidthMm(9),
				MediaType.ISO_C9, null));
		paperSizes.add( new PaperSize(
				new String[] {"isoc10", "c10", "dinc10"},
				cSeriesHeightMm(10), cSeriesWidthMm(10),
				MediaType.ISO_C10, null));

		// 311.81 by 623.62 points is 110 by 220 mm. "dlwidth" picks this entry over the one-letter
		// "d" alias because its alias is longer.
		paperSizes.add( new PaperSize(
				new String[] {"designatedlong", "isodesignatedlong", "dl", "dinlang"},
				311.81102362204723, 623.6220472440945,
				MediaType.ISO_DESIGNATED_LONG, MediaSizeName.ISO_DESIGNATED_LONG));
			
		// Sizes from here on are written as inches times 72.
		paperSizes.add( new PaperSize(
				new String[] {"executive"},
				7.25 * 72, 10.5 * 72,
				MediaType.EXECUTIVE, MediaSizeName.EXECUTIVE));
		paperSizes.add( new PaperSize(
				new String[] {"folio", "germanlegalfanfold"},
				8.5 * 72, 13 * 72,
				MediaType.FOLIO, MediaSizeName.FOLIO));
		paperSizes.add( new PaperSize(
				new String[] {"invoice", "statement"},
				72 * 5.5, 72 * 8.5,
				MediaType.INVOICE, MediaSizeName.INVOICE));
		// This entry has the same size as tabloid below. Because it comes first,
		// findClosestPaperSize returns ledger for that size.
		paperSizes.add( new PaperSize(
				new String[] {"ledger", "11x7"},
				11 * 72d, 17 * 72,
				MediaType.LEDGER, MediaSizeName.LEDGER));
		paperSizes.add( new PaperSize(
				new String[] {"tabloid"},
				11 * 72, 17 * 72,
				MediaType.TABLOID, MediaSizeName.TABLOID));
		paperSizes.add( new PaperSize(
				new String[] {"naletter", "letter", "note" },
				8.5 * 72d, 11 * 72d,
				MediaType.NA_LETTER, MediaSizeName.NA_LETTER));
		paperSizes.add( new PaperSize(
				new String[] {"nalegal", "legal" },
				8.5 * 72, 14 * 72.0D,
				MediaType.NA_LEGAL, MediaSizeName.NA_LEGAL));
		paperSizes.add( new PaperSize(
				new String[] {"quarto"},
				609.4488188976378, 779.5275590551181,
				MediaType.QUARTO, MediaSizeName.QUARTO));
		// A one-letter alias catches any name that starts with its letter when no longer alias
		// fits: "awidth" gives 612 points, and "cwidth" gives 1224.
		paperSizes.add( new PaperSize(
				new String[] {"a"},
				8.5 * 72d, 11 * 72d,
				MediaType.A, MediaSizeName.A));
		paperSizes.add( new PaperSize(
				new String[] {"b"},
				11 * 72d, 17 * 72d,
				MediaType.B, MediaSizeName.B));
		paperSizes.add( new PaperSize(
				new String[] {"c"},
				17f * 72, 22 * 72d,
				MediaType.C, MediaSizeName.C));
		paperSizes.add( new PaperSize(
				new String[] {"d"},
				22f * 72, 34 * 72d,
				MediaType.D, MediaSizeName.D));
		paperSizes.add( new PaperSize(
				new String[] {"e"},
				34f * 72, 44 * 72d,
				MediaType.E, MediaSizeName.E));
		// Built with a null MediaType, so getMediaType rejects this size and na8x10 as well.
		paperSizes.add( new PaperSize(
				new String[] {"na5x7", "5x7"},
				5 * 72d, 7 * 72d, null,
				MediaSizeName.NA_5X7));
		paperSizes.add( new PaperSize(
				new String[] {"na10x15envelope", "10x15envelope"},
				10 * 72d, 15 * 72d,
				MediaType.NA_10X15_ENVELOPE, MediaSizeName.NA_10X15_ENVELOPE));
		paperSizes.add( new PaperSize(
				new String[] {"na10x14envelope", "10x14envelope"},
				10 * 72d, 14 * 72d,
				MediaType.NA_10X14_ENVELOPE, MediaSizeName.NA_10X14_ENVELOPE));
		paperSizes.add( new PaperSize(
				new String[] {"na10x13envelope", "10x13envelope"},
				10 * 72d, 13 * 72d,
				MediaType.NA_10X13_ENVELOPE, MediaSizeName.NA_10X13_ENVELOPE));
		paperSizes.add( new PaperSize(
				new String[] {"na9x12envelope", "9x12envelope"},
				9 * 72d, 12 * 72d,
				MediaType.NA_9X12_ENVELOPE, MediaSizeName.NA_9X12_ENVELOPE));
		paperSizes.add( new PaperSize(
				new String[] {"na9x11envelope", "9x11envelope"},
				9 * 72d, 11 * 72d,
				MediaType.NA_9X11_ENVELOPE, MediaSizeName.NA_9X11_ENVELOPE));
		paperSizes.add( new PaperSize(
				new String[] {"na8x10", "8x10"},
				8 * 72d, 10 * 72d, null,
				MediaSizeName.NA_8X10));
		paperSizes.add( new PaperSize(
				new String[] {"na7x9envelope", "7x9envelope"},
				7 * 72d, 9 * 72d,
				MediaType.NA_7X9_ENVELOPE, MediaSizeName.NA_7X9_ENVELOPE));
		paperSizes.add( new PaperSize(
				new String[] {"na6x9envelope", "6x9envelope"},
				6 * 72d, 9 * 72d,
				MediaType.NA_6X9_ENVELOPE, MediaSizeName.NA_6X9_ENVELOPE));
		paperSizes.add( new PaperSize(
				new String[] {"nanumber9envelope", "number9envelope","env9"},
				3 * 72d, 8 * 72d,
				MediaType.NA_NUMBER_9_ENVELOPE, MediaSizeName.NA_NUMBER_9_ENVELOPE));
		paperSizes.add( new PaperSize(
				new String[] {"nanumber10envelope", "number10envelope", "env10"},
				4 * 72d, 9 * 72d,
				MediaType.NA_NUMBER_10_ENVELOPE, MediaSizeName.NA_NUMBER_10_ENVELOPE));
		paperSizes.add( new PaperSize(
				new String[] {"nanumber11envelope", "number11envelope", "env11"},
				4 * 72d, 10 * 72d,
				MediaType.NA_NUMBER_11_ENVELOPE, MediaSizeName.NA_NUMBER_11_ENVELOPE));
		paperSizes.add( new PaperSize(
				new String[] {"nanumber12envelope", "number12envelope", "env12"},
				4 * 72d, 11 * 72d,
				MediaType.NA_NUMBER_12_ENVELOPE, MediaSizeName.NA_NUMBER_12_ENVELOPE));
		paperSizes.add( new PaperSize(
				new String[] {"nanumber14envelope", "number14envelope", "env14"},
				5 * 72d, 11 * 72d,
				MediaType.NA_NUMBER_14_ENVELOPE, MediaSizeName.NA_NUMBER_14_ENVELOPE));
		// A 220 mm square with no MediaSizeName.
		paperSizes.add( new PaperSize(
				new String[] {"envinvite", "inviteenvelope", "invite"},
				623.6220472440945, 623.6220472440945,
				MediaType.INVITE_ENVELOPE, null));
		paperSizes.add( new PaperSize(
				new String[] {	"envitaly", "italyenvelope", "italy"}, 
				311.81102362204723, 651.9685039370079, 
				MediaType.ITALY_ENVELOPE, MediaSizeName.ITALY_ENVELOPE));
		paperSizes.add( new PaperSize(
				new String[] {	"envmonarch", "monarchenvelope", "monarch"},
				3 * 72d, 7 * 72d,
				MediaType.MONARCH_ENVELOPE, MediaSizeName.MONARCH_ENVELOPE));
		paperSizes.add( new PaperSize(
				new String[] {	"envpersonal", "personalenvelope", "personal"},
				3 * 72d, 6 * 72d,
				MediaType.PERSONAL_ENVELOPE, MediaSizeName.PERSONAL_ENVELOPE));
		// Neither media value is set, so these sizes can serve only as unit lengths or
		// closest-size matches.
		paperSizes.add( new PaperSize(
				new String[] {"usstandardfanfold", "usstdfanfold" },
				14.875d * 72d, 11d * 72d, null, null));
		paperSizes.add( new PaperSize(
				new String[] {"germanstandardfanfold", "germanstdfanfold"},
				8.5d * 72d, 12d * 72d, null, null));
	}
	
	//-------------------------------------------------------------------------------
	
	/**
	* Class that implements VariableResolver to resolve each unit as a multiple (or
	* division for unit less than 1.0) of a point.
	*/
	
	class UnitResolver implements VariableResolver, java.io.Serializable {
		public static final String copyright= "(c) Copyright Example Vendor Inc.";

		/**
		 * Because this inner class is not static, unitToPoints here belongs to the enclosing
		 * DimensionResolver. Every variable name is treated as a unit, and an unknown name
		 * propagates UnknownUnitException.
		 */
		@Override
		public double getNumericValue(String unit) throws UnknownUnitException {
			return unitToPoints(unit);
		}
		@Override
		public String getStringValue(String name) {
			// Always throws, so string-valued variables cannot be resolved through this resolver.
			throw new CantHappenException("huh?");
		}
	}
}
