/*
 * Builds an in-memory TrueType font with sfntly from a java.awt.Font. Each requested code point
 * that the font can display is rendered as an outline at 2048 units per em, turned into quadratic
 * glyph data, and registered in the glyf, loca, hmtx, cmap, hhea, head, maxp, name, post and OS/2
 * tables. Each outline passes through a chain of point sources: FlatteningPathIterator turns
 * cubics into quadratics, ContourStartIterator drops CLOSE segments, QuadSegmentIterator yields
 * points with on-curve flags and an upward y axis, ImpliedPointIterator removes implied on-curve
 * points, and PointSequence buffers the result for encodeGlyph's repeated passes. Per-glyph bounds
 * and counts come back through a shared GlyphBounds, and createFont folds them into font-wide
 * extremes for the table headers. printFontTables and printPath dump a built font or a path for
 * inspection.
 */
package com.torberex.pxml.util.truetype;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.data.WritableFontData;
import com.google.typography.font.sfntly.table.core.FontHeaderTable;
import com.google.typography.font.sfntly.table.core.HorizontalHeaderTable;
import com.google.typography.font.sfntly.table.core.HorizontalMetricsTable;
import com.google.typography.font.sfntly.table.core.MaximumProfileTable;
import com.google.typography.font.sfntly.table.core.NameTable;
import com.google.typography.font.sfntly.table.core.OS2Table;
import com.google.typography.font.sfntly.table.core.PostScriptTable;
import com.google.typography.font.sfntly.table.truetype.Glyph;
import com.google.typography.font.sfntly.table.truetype.GlyphTable;
import com.google.typography.font.sfntly.table.truetype.LocaTable;
import com.google.typography.font.sfntly.table.truetype.SimpleGlyph;
import com.google.typography.font.tools.fontinfo.FontUtils;
import com.google.typography.font.tools.subsetter.CMapTableBuilder;
import com.google.typography.font.tools.subsetter.HorizontalMetricsTableBuilder;

import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.Vector;

/**
 * This class encapsulates the creation of a Truetype font from a
 * Java <code> java.awt.Font </code> using the SFNTLY API.
 */

public class FontCreator
{
	public static final String COPYRIGHT = "(c) Copyright Example Corp.";

	static final boolean ENABLED = true;
	/**
	 * Font units per em. createFont renders the source font at this point size so that, with an
	 * identity transform, AWT outline coordinates and metrics come out directly in font units, one
	 * point per unit.
	 */
	static final int UNITS_PER_EM = 2048;
	static final float DEFAULT_SIZE = 20.0f;

	/**
	 * Builds a plain-style AWT font of the given name already at UNITS_PER_EM size, so the main
	 * overload uses it as is instead of deriving a copy.
	 */
	static public Font createFont (String name, SortedSet uniCodes)
	{
		return createFont (new java.awt.Font (name, java.awt.Font.PLAIN, UNITS_PER_EM), uniCodes);
	}

	/**
	 * Converts the given font to a TrueType font containing the glyphs of
	 * the given code points (all displayable ones below 0xFFFF if null).
	 */
	static public Font createFont (java.awt.Font font, SortedSet uniCodes)
	{
		// Rescales only when needed: for example, a 20-point font is derived to 2048 points, which
		// keeps its family and style while making one point equal one font unit.
		java.awt.Font f = (font.getSize () == UNITS_PER_EM) ?
			font :
			font.deriveFont ((float) UNITS_PER_EM);

		AffineTransform transform = new AffineTransform ();
		// All outline, metric and bounds queries below share this unscaled context, so their
		// numbers stay in the same font-unit space. Fractional metrics keep advances from being
		// rounded to whole pixels.
		FontRenderContext frc = new FontRenderContext
			(transform,
			 false, // antialiased
			 true); // fractional metrics

		FontFactory fontFactory = FontFactory.getInstance ();
		Font.Builder fontBuilder = fontFactory.newFontBuilder ();
		GlyphTable.Builder glyfBuilder = (GlyphTable.Builder) fontBuilder.newTableBuilder (Tag.glyf);
		// Glyph builders are kept in glyph-index order. Entry i here must match entry i of
		// hmtxList and the value i stored in characterMap, because hmtx and cmap refer to glyphs
		// by that position.
		List glyphBuilders = new Vector ();

		// -- Glyph 0: The unknown character glyph.
		//
		int missingGlyphIndex = f.getMissingGlyphCode ();
		// Glyph 0 is the font's own missing-glyph shape. It is encoded first so that it takes
		// index 0, the index that unmapped characters resolve to.
		GlyphVector unknownGV = f.createGlyphVector (frc, new int [] { missingGlyphIndex });
		GlyphBounds b = new GlyphBounds ();
		Shape outline = unknownGV.getGlyphOutline (0);
		// encodeGlyph fills b with this glyph's bounds, contour count and point count. The same b
		// is reused for every glyph, so its values must be read before the next encodeGlyph call.
		WritableFontData wfd = encodeGlyph (outline,  b, 0, 0);
		Glyph.Builder gb = glyfBuilder.glyphBuilder (wfd);
		glyphBuilders.add (gb);

		Vector hmtxList = new Vector ();

		GlyphMetrics gm = unknownGV.getGlyphMetrics (0);
		HorizontalMetricsTableBuilder.LongHorMetric hmtx0 = new HorizontalMetricsTableBuilder.LongHorMetric
			((int) gm.getAdvanceX (),
			 (int) gm.getLSB ());

		hmtxList.add (hmtx0);

		// abc sums the advance widths and numShown counts glyphs with a nonzero advance. Together
		// they give the OS/2 average width: for example, advances 1000, 0 and 1200 give 2200 / 2 =
		// 1100.
		long abc = (long) gm.getAdvanceX ();
		int numShown = (gm.getAdvanceX ()==0)?0:1;
		
		int xMin = 0;
		int xMax = 0;
		int yMin = 0;
		int yMax = 0;
		int complexity0 = 0;
		int complexity1 = 0;
		int pointCount0 = 0;
		int pointCount1 = 0;

		// Font-wide extremes start from glyph 0 and are widened in the loop. The variables ending
		// in 0 track minimums and those ending in 1 track maximums of the contour and point
		// counts.
		xMin = b.minX;
		xMax = b.maxX;
		yMin = b.minY;
		yMax = b.maxY;

		complexity0 = complexity1 = b.contourCount;
		pointCount0 = pointCount1 = b.pointCount;

		int missingGlyphWidth = b.maxX - b.minX;
		int maxAdvanceX = (int) gm.getAdvanceX ();
		int maxAdvanceY = (int) gm.getAdvanceY ();
		int maxLSB = (int) gm.getLSB ();
		int minLSB = (int) gm.getLSB ();
		int maxRSB = (int) gm.getRSB ();
		// maxEndPointX is the farthest ink extent (LSB plus ink width) and minRSB the smallest
		// right side bearing (advance minus LSB minus ink width). For example, advance 1200, LSB
		// 100 and width 900 give an end of 1000 and a bearing of 200.
		int maxEndPointX = (int) gm.getLSB () + missingGlyphWidth;
		int minRSB = (int) gm.getAdvanceX () - (int) gm.getLSB () - missingGlyphWidth;

		// -- Glyphs and character map entries for every displayable code point.
		// 
		int glyphIndex = 1;
		// firstCode and lastCode stay -1 when no code point is displayable. Otherwise they hold
		// the first and last displayable code in iteration order.
		int firstCode = -1;
		int lastCode = -1;
		OS2UnicodeBits.RangeCursor rc = new OS2UnicodeBits.RangeCursor ();
		// currentURC remembers the last Unicode range bit that was set, so a run of consecutive
		// code points in one range calls setBit only once. ulUnicodeRange collects the four 32-bit
		// words later written to OS/2.
		int currentURC = -1;
		int [] ulUnicodeRange = new int [4];

		HashMap characterMap = new HashMap ();

		Vector handledCodes = new Vector ();
		// With no set given, every code point from 0 to 0xFFFE is tried, because CodePointIterator
		// stops before 0xFFFF. Elements of a given set are cast to Integer, so the set must hold
		// only Integers.
		for (Iterator t = (uniCodes==null ? (Iterator) new CodePointIterator() : uniCodes.iterator ()); t.hasNext (); ) {
			Integer value = (Integer) t.next ();
			int unicode = value.intValue ();

			
			// The code point is narrowed to a char, so only its low 16 bits reach canDisplay and
			// createGlyphVector.
			char c = (char) unicode;

			// An undisplayable code point gets no glyph, cmap entry or metrics, and glyphIndex
			// does not advance for it.
			if (!f.canDisplay (c)) {
				continue;
			}
			
			if (firstCode < 0) {
				firstCode = unicode;
			}
			lastCode = unicode;
			
			int selectUniRange = rc.bitFor (unicode);
			if (selectUniRange != currentURC) {
				currentURC = selectUniRange;
				OS2UnicodeBits.setBit (currentURC, ulUnicodeRange);
			}

			// Maps the code point to the glyph about to be appended. handledCodes keeps the same
			// order, which the post table's name indices rely on later.
			characterMap.put (value, new Integer (glyphIndex));
			handledCodes.add (value);

			// Reuses unknownGV for the current character; only the first glyph of the vector is
			// encoded and measured.
			unknownGV = f.createGlyphVector (frc, ""+c);
			
			WritableFontData encodedGlyph = encodeGlyph (unknownGV.getGlyphOutline (0), b, unicode, glyphIndex);
			
			// The ink width comes from the bounds encodeGlyph just stored in b; it feeds the
			// right-bearing and extent figures below.
			int glyphWidth = b.maxX - b.minX;

			Glyph.Builder cgb = glyfBuilder.glyphBuilder (encodedGlyph);
			glyphBuilders.add (cgb);

			gm = unknownGV.getGlyphMetrics (0);
			HorizontalMetricsTableBuilder.LongHorMetric advWidth = new HorizontalMetricsTableBuilder.LongHorMetric
				((int) gm.getAdvanceX (),
				 (int) gm.getLSB ());
			hmtxList.add (advWidth);
			
			abc += (long) gm.getAdvanceX ();
			if (gm.getAdvanceX ()!=0.0f) {
				numShown++;
			}

			// Widens the font bounding box and the count extremes with this glyph. The box later
			// becomes the head bounds, the hhea ascender and descender, and the OS/2 Win ascent
			// and descent.
			if (b.minX < xMin) {
				xMin = b.minX;
			}
			if (b.maxX > xMax) {
				xMax = b.maxX;
			}
			if (b.minY < yMin) {
				yMin = b.minY;
			}
			if (b.maxY > yMax) {
				yMax = b.maxY;
			}
			if (b.contourCount < complexity0) {
				complexity0 = b.contourCount;
			}
			if (b.contourCount > complexity1) {
				complexity1 = b.contourCount;
			}
			if (b.pointCount < pointCount0) {
				pointCount0 = b.pointCount;
			}
			if (b.pointCount > pointCount1) {
				pointCount1 = b.pointCount;
			}

			// These track the largest advance, LSB and RSB and the smallest LSB. Casting to int
			// truncates fractional metrics toward zero, so an advance of 1229.6 counts as 1229.
			if (gm.getAdvanceX () > maxAdvanceX) {
				maxAdvanceX = (int) gm.getAdvanceX ();
			}

			if (gm.getAdvanceY () > maxAdvanceY) {
				maxAdvanceY = (int) gm.getAdvanceY ();
			}

			if (gm.getLSB () > maxLSB) {
				maxLSB = (int) gm.getLSB ();
			}

			if (gm.getLSB () < minLSB) {
				minLSB = (int) gm.getLSB ();
			}

			if (gm.getRSB () > maxRSB) {
				maxRSB = (int) gm.getRSB ();
			}
			
			int endPointX = (int) gm.getLSB () + glyphWidth;
			if (endPointX > maxEndPointX) {
				maxEndPointX = endPointX;
			}

			int rsb = (int) gm.getAdvanceX () - (int) gm.getLSB () - glyphWidth;
			if (rsb < minRSB) {
				minRSB = rsb;
			}
			
			// Glyph indices advance only for displayed characters, so they stay dense: the n-th
			// displayable code point gets glyph n.
			glyphIndex++;
		}
		
		HorizontalHeaderTable.Builder hheadBuilder = (HorizontalHeaderTable.Builder)
			fontBuilder.newTableBuilder (Tag.hhea);

		hheadBuilder.setTableVersion (0x00010000); // default
		// AWT metrics of the 2048-point font. Here only its leading is used, for the line gap;
		// later its ascent, descent and leading shape the OS/2 typo values.
		FontMetrics fontMetrics = Toolkit.getDefaultToolkit ().getFontMetrics (f);
		// Ascender and descender come from the ink bounding box of all encoded glyphs, not from
		// AWT ascent and descent. yMin is negative for ink below the baseline, because encoded y
		// points up.
		hheadBuilder.setAscender (yMax);
		hheadBuilder.setDescender (yMin);
		hheadBuilder.setLineGap (fontMetrics.getLeading ());
		hheadBuilder.setMinLeftSideBearing (minLSB);  
		hheadBuilder.setMinRightSideBearing (minRSB); 
		hheadBuilder.setXMaxExtent (maxEndPointX); 
		hheadBuilder.setCaretSlopeRise (10000);
		// Italic fonts get a run over a rise of 10000. The radian constant is 20 degrees, so 10000
		// * tan(20°) = 3639.7, which truncates to 3639.
		hheadBuilder.setCaretSlopeRun (font.isItalic () ? (int) (10000.0 * Math.tan (0.3490658529996091)/* 20 degrees */) : 0);
		hheadBuilder.setCaretOffset (0);	

		// Builds the cmap from characterMap, which maps each displayed code point to its glyph
		// index.
		CMapTableBuilder cmapBuilder = new CMapTableBuilder (fontBuilder, characterMap);
		cmapBuilder.build ();
		
		// Build order matters here. The glyph builders must be attached before generateLocaList
		// can compute offsets, and maxp's glyph count is read from the loca builder that is filled
		// from that list.
		glyfBuilder.setGlyphBuilders (glyphBuilders);
		HorizontalMetricsTableBuilder htmxBuilder = new HorizontalMetricsTableBuilder (fontBuilder, hmtxList);
		htmxBuilder.build ();
		List locaList = glyfBuilder.generateLocaList ();
		
		LocaTable.Builder locaBuilder = (LocaTable.Builder)
			fontBuilder.newTableBuilder (Tag.loca);
		
		locaBuilder.setLocaList (locaList);

		MaximumProfileTable.Builder maxpBuilder = (MaximumProfileTable.Builder)
			fontBuilder.newTableBuilder (Tag.maxp);

		maxpBuilder.setTableVersion (1);

		// numGlyphs equals 1 plus the number of displayed characters, as the assert in the post
		// section checks.
		maxpBuilder.setNumGlyphs (locaBuilder.numGlyphs ());
		
		// Starts from empty data; the setters below fill in the fields one by one.
		FontHeaderTable.Builder headBuilder = (FontHeaderTable.Builder)
			fontBuilder.newTableBuilder
			(Tag.head,
			 WritableFontData.createWritableFontData (0));

		headBuilder.setTableVersion (0x00010000);
		headBuilder.setFontRevision (0x00010000);
		headBuilder.setCheckSumAdjustment (0x00000000);
		// This is the fixed magic number that the TrueType head table format requires.
		headBuilder.setMagicNumber (0x5F0F3CF5);
		headBuilder.setFlags (EnumSet.of
			(FontHeaderTable.Flags.BaselineAtY0, 
			 FontHeaderTable.Flags.LeftSidebearingAtX0, 
			 FontHeaderTable.Flags.ForcePPEMToInteger,
			 FontHeaderTable.Flags.FontDataLossless 
				));
		headBuilder.setUnitsPerEm (UNITS_PER_EM);
		
		Calendar cal = Calendar.getInstance ();
		cal.set (1904, Calendar.JANUARY, 1, 0, 0, 0);
		// Whole seconds from the calendar's instant to now. Creation and modification get the same
		// value, measured in the default time zone.
		long fn1 = (System.currentTimeMillis() - cal.getTimeInMillis()) / 1000;
		long fn2 = fn1;

		headBuilder.setCreated  (fn1); // The number of seconds since 12:00 midnight, January 1, 1904
		headBuilder.setModified (fn2); // The number of seconds since 12:00 midnight, January 1, 1904
		
		Rectangle2D maxBounds = f.getMaxCharBounds (frc);

		headBuilder.setXMin (xMin);
		headBuilder.setYMin (yMin);
		headBuilder.setXMax (xMax);
		headBuilder.setYMax (yMax);

		FontHeaderTable.IndexToLocFormat locaFormat = FontHeaderTable.IndexToLocFormat.longOffset;

		// macStyle and, further down, the subfamily name, fsSelection, weight class and panose all
		// follow f's bold and italic flags.
		EnumSet macStyles = EnumSet.noneOf (FontHeaderTable.MacStyle.class);
		if (f.isBold ()) {
			macStyles.addAll (EnumSet.of (FontHeaderTable.MacStyle.Bold));
		}
		if (f.isItalic ()) {
			macStyles.addAll (EnumSet.of (FontHeaderTable.MacStyle.Italic));
		}

		headBuilder.macStyle (macStyles);
		headBuilder.setLowestRecPPEM (9);
		headBuilder.setFontDirectionHint (FontHeaderTable.FontDirectionHint.FullyMixed);
		headBuilder.setIndexToLocFormat (locaFormat);
		headBuilder.setGlyphdataFormat (0);

		// Only the point and contour maxima are measured. pointCount1 and complexity1 are the
		// largest per-glyph counts seen.
		maxpBuilder.maxPoints (pointCount1);
		maxpBuilder.setMaxContours (complexity1);

		// No estimates are given for the remaining maximum profile values.
		maxpBuilder.setMaxCompositeContours (0);
		maxpBuilder.setMaxZones (2);  
		maxpBuilder.setMaxTwilightPoints (0);
		maxpBuilder.setMaxStorage (0);
		maxpBuilder.setMaxFunctionDefs (0);
		maxpBuilder.setMaxStackElements (0);
		maxpBuilder.setMaxSizeOfInstructions (0);
		maxpBuilder.setMaxComponentElements (0);
		maxpBuilder.setMaxComponentDepth (0);

		NameTable.Builder nameTableBuilder = (NameTable.Builder)
		    fontBuilder.newTableBuilder (Tag.name);

		// Each nameBuilder call selects one record by platform, encoding, language and name id;
		// setName then fills that record's text.
		NameTable.NameEntryBuilder namingTable = nameTableBuilder.nameBuilder
			(Font.PlatformId.Windows.value (),
			 Font.WindowsEncodingId.UnicodeUCS2.value (),
			 NameTable.WindowsLanguageId.English_UnitedStates.value (),
			 NameTable.NameId.CopyrightNotice.value ());
		namingTable.setName ("Generated from a java.awt.Font. For copyright refer to the copyright of the source font");

		namingTable = nameTableBuilder.nameBuilder
			(Font.PlatformId.Windows.value (),
			 Font.WindowsEncodingId.UnicodeUCS2.value (),
			 NameTable.WindowsLanguageId.English_UnitedStates.value (),
			 NameTable.NameId.FontFamilyName.value ());
		namingTable.setName (f.getFamily ());

		namingTable = nameTableBuilder.nameBuilder
			(Font.PlatformId.Windows.value (),
			 Font.WindowsEncodingId.UnicodeUCS2.value (),
			 NameTable.WindowsLanguageId.English_UnitedStates.value (),
			 NameTable.NameId.FontSubfamilyName.value ());

		// Subfamily text: bold italic gives "italic bold", and neither style gives "regular".
		String str = null;
		if (f.isItalic ()) {
			str = "italic";
		}
		if (f.isBold ()) {
			str = ((str==null) ? "bold" : str + " bold");
		}
		if (str==null) {
			str = "regular";
		}
		namingTable.setName (str);
		
		namingTable = nameTableBuilder.nameBuilder
			(Font.PlatformId.Windows.value (),
			 Font.WindowsEncodingId.UnicodeUCS2.value (),
			 NameTable.WindowsLanguageId.English_UnitedStates.value (),
			 NameTable.NameId.UniqueFontIdentifier.value());

		// Family plus style suffixes: for example, family Dialog in bold italic gives "Dialog
		// italic bold". The same string serves as both the unique identifier and the full name.
		str = f.getFamily ();
		if (f.isItalic ()) {
			str += " italic";
		}
		if (f.isBold ()) {
			str += " bold";
		}
		namingTable.setName (str);

		namingTable = nameTableBuilder.nameBuilder
			(Font.PlatformId.Windows.value (),
			 Font.WindowsEncodingId.UnicodeUCS2.value (),
			 NameTable.WindowsLanguageId.English_UnitedStates.value (),
			 NameTable.NameId.FullFontName.value ());
		namingTable.setName (str);

		namingTable = nameTableBuilder.nameBuilder
			(Font.PlatformId.Windows.value (),
			 Font.WindowsEncodingId.UnicodeUCS2.value (),
			 NameTable.WindowsLanguageId.English_UnitedStates.value (),
			 NameTable.NameId.VersionString.value ());
		namingTable.setName ("Version 1.00");
		
		namingTable = nameTableBuilder.nameBuilder
			(Font.PlatformId.Windows.value (),
			 Font.WindowsEncodingId.UnicodeUCS2.value (),
			 NameTable.WindowsLanguageId.English_UnitedStates.value (),
			 NameTable.NameId.PostscriptName.value ());
		namingTable.setName (f.getPSName ());

		// The PostScript name also gets a Macintosh Roman record besides the Windows one.
		namingTable = nameTableBuilder.nameBuilder
			(Font.PlatformId.Macintosh.value (),
			 Font.MacintoshEncodingId.Roman.value (),
			 NameTable.MacintoshLanguageId.English.value (),
			 NameTable.NameId.PostscriptName.value ());
		namingTable.setName (f.getPSName ());

		PostScriptTable.Builder pstBuilder = (PostScriptTable.Builder) fontBuilder.newTableBuilder (Tag.post);

		// The post table is written by hand as raw bytes in the format 2.0 layout. offset advances
		// by the byte count that each write returns.
		WritableFontData pstData = WritableFontData.createWritableFontData (0);
		
		int offset = 0;
		offset += pstData.writeFixed (offset, 0x00020000);  // Version 2.0 post table.
		offset += pstData.writeFixed (offset, (f.isItalic ()) ? 0xFFEC0000 : 0);  // -20 degrees for italic
		
		LineMetrics lm = f.getLineMetrics ("g", frc);
		
		// Java2D underline offsets grow downward from the baseline while TrueType y grows upward,
		// hence the sign flip: an AWT offset of 150 becomes -150.
		offset += pstData.writeShort (offset, (int) -lm.getUnderlineOffset ());
		offset += pstData.writeShort (offset, (int) lm.getUnderlineThickness ());
		
		// Fixed pitch
		//
		Rectangle2D iBounds = f.getStringBounds ("i", frc);
		Rectangle2D wBounds = f.getStringBounds ("W", frc);
		// The font is treated as fixed pitch when "i" and "W" measure the same width: 1 for fixed,
		// 0 otherwise.
		offset += pstData.writeULong (offset, iBounds.getWidth() == wBounds.getWidth() ? 1 : 0);
		
		offset += pstData.writeULong (offset, 0);	// Minimum memory.
		offset += pstData.writeULong (offset, 0);	// Maximum memory.
		offset += pstData.writeULong (offset, 0);	// Minimum memory.
		offset += pstData.writeULong (offset, 0);	// Maximum memory.

		// Number of glyphs.
		//
		offset += pstData.writeUShort (offset, locaBuilder.numGlyphs ());
		
		// The glyph count must be one more than the number of handled codes, because glyph 0 has
		// no code point. The name index list below relies on this.
		assert (handledCodes.size()+1 == locaBuilder.numGlyphs());
		
		offset += pstData.writeUShort (offset, 0);   // Glyph 0 is named ".notdef".
		
		// Glyph name indices: standard Macintosh names where available,
		// otherwise custom names stored after the index list.
		//
		Vector glyphNames = new Vector ();
		// Writes one name index per displayed glyph, in glyph order 1..n. The index is 0 when
		// MacGlyphNames finds no entry for the character, a standard index when its name is one of
		// the standard set, and a custom index otherwise.
		for (int i=0; i<handledCodes.size(); i++) {
			int unicode = ((Integer) handledCodes.get(i)).intValue ();

			int gl = MacGlyphNames.macIndexOf ((char) unicode);

			if (gl < 0) {
				offset += pstData.writeUShort (offset, 0);
			} else {
				int std = MacGlyphNames.standardIndexOf (gl);
				if (std < 0) {
					// Custom names are indexed after the 258 standard Macintosh names.
					//
					offset += pstData.writeUShort (offset, 258 + glyphNames.size ());
					// Custom indices count up from 258 in first-seen order: the first two such
					// characters get 258 and 259. glyphNames keeps their names in that order, so
					// index 258 + k matches the k-th stored string.
					glyphNames.add (MacGlyphNames.macNameOf (gl));
				} else {
					offset += pstData.writeUShort (offset, std);
				}
			}
		}

		// Custom names follow as Pascal strings: a length byte, then one byte per char. Each char
		// is cast to a byte, so only its low 8 bits are kept.
		for (int i=0; i<glyphNames.size(); i++) {
			String n = (String) glyphNames.get (i);
			
			offset += pstData.writeByte (offset, (byte) n.length ());
			for (int k=0; k<n.length(); k++) {
				offset += pstData.writeByte (offset, (byte) n.charAt(k));
			}
		}
		
		pstBuilder.setData (pstData);
		
		OS2Table.Builder os2BUilder = (OS2Table.Builder)
			fontBuilder.newTableBuilder
			(Tag.OS_2,
			 WritableFontData.createWritableFontData
			 (
				0));

		// OS/2 version 3 carries the x-height, cap-height, default char, break char and context
		// fields set below.
		os2BUilder.setTableVersion (3);
		// Average of the nonzero advances. It is 0 when every glyph had zero advance, which avoids
		// a division by zero.
		os2BUilder.setXAvgCharWidth (numShown==0?0:(int) (abc / numShown));
		os2BUilder.setUsWeightClass (f.isBold() ? 700 : 400);
		os2BUilder.setUsWidthClass (5);
		// The embedding permission is a single bit, placed at the position of
		// PreviewAndPrintEmbedding in OS2Table's EmbeddingFlags enum.
		os2BUilder.setFsType (1 << OS2Table.EmbeddingFlags.PreviewAndPrintEmbedding.ordinal ());

		// The sub- and superscript sizes and offsets and the strikeout values are fixed font-unit
		// constants, not measured from the source font.
		os2BUilder.setYSubscriptXSize (1434);
		os2BUilder.setYSubscriptYSize (1331);
		os2BUilder.setYSubscriptXOffset (0);
		os2BUilder.setYSubscriptYOffset (50);

		os2BUilder.setYSuperscriptXSize (1434);
		os2BUilder.setYSuperscriptYSize (1331);
		os2BUilder.setYSuperscriptXOffset (0);
		os2BUilder.setYSuperscriptYOffset (50);

		os2BUilder.setYStrikeoutSize (102);
		os2BUilder.setYStrikeoutPosition (530);

		os2BUilder.setSFamilyClass (0x0805);
		// Only entries 2 and 7 of the panose array vary: entry 2 with bold, entry 7 with the
		// bold/italic combination. All other entries are constant.
		byte [] panose = {
			(byte) 0x00,
			(byte) 0x00,
			(byte) (f.isBold() ? 0x08 : 0x06),
			(byte) 0x00,
			(byte)  0x06,
			(byte) 0x00,
			(byte) 0x00,
			(byte) ((f.isItalic() && f.isBold()) ?
					0x0A :
					(f.isBold() ? 0x03 : (f.isItalic() ? 0x09 : 0x02))),
			(byte) 0x00,
			(byte) 0x00,
		};

		os2BUilder.setPanose (panose);

		os2BUilder.setUlUnicodeRange1 (ulUnicodeRange [0]);
		os2BUilder.setUlUnicodeRange2 (ulUnicodeRange [1]);
		os2BUilder.setUlUnicodeRange3 (ulUnicodeRange [2]);
		os2BUilder.setUlUnicodeRange4 (ulUnicodeRange [3]);
		
		// The vendor id is set from an empty array.
		os2BUilder.setAchVendId (new byte [0]);
		
		EnumSet fs = null;

		// Note: plain/regular itself is a unique state.
		//
		if (f.isBold() || f.isItalic()) {
			fs = EnumSet.noneOf (OS2Table.FsSelection.class);
			if (f.isBold()) {
				fs.addAll (EnumSet.of (OS2Table.FsSelection.BOLD));
			}
			if (f.isItalic()) {
				fs.addAll (EnumSet.of (OS2Table.FsSelection.ITALIC));
			}
		} else {
			fs = EnumSet.of (OS2Table.FsSelection.REGULAR);
		}

		os2BUilder.fsSelection (fs);
		
		// Both receive -1 when no code point was displayable.
		os2BUilder.setUsFirstCharIndex (firstCode);
		os2BUilder.setUsLastCharIndex (lastCode);
		
		// Splits the em in the proportion of AWT descent to ascent + descent + leading. For
		// example, ascent 1800, descent 400 and leading 48 give 400 / 2248 = 0.178, so the typo
		// ascender is (int)(2048 * 0.822) = 1683 and the typo descender is -364.
		float descFrac = (fontMetrics.getDescent () / 
						  (float) (fontMetrics.getAscent () + 
								   fontMetrics.getDescent () +
								   fontMetrics.getLeading ()));
		os2BUilder.setSTypoAscender  ((int) (UNITS_PER_EM * (1.0f - descFrac)));
		os2BUilder.setSTypoDescender ((int) (-UNITS_PER_EM * descFrac));
		os2BUilder.setSTypoLineGap   (fontMetrics.getLeading ());

		// Win ascent and descent reuse the ink bounding box, with the descent made positive.
		os2BUilder.setUsWinAscent  (yMax);
		os2BUilder.setUsWinDescent (-yMin);

		// Derive the code page ranges from the Unicode ranges.
		//
		EnumSet eSet = os2BUilder.ulUnicodeRange ();
		int cpr0 = 0;
		int cpr1 = 0;

		// eSet reads back the Unicode range bits set above, so it must come after
		// setUlUnicodeRange1..4. Each code page bit below is set when its named range is present.
		if (eSet.contains (OS2Table.UnicodeRange.BasicLatin)) {
			cpr0 |= 1;
		}
		if (eSet.contains (OS2Table.UnicodeRange.Latin1Supplement)) {
			cpr0 |= 2;
		}
		if (eSet.contains (OS2Table.UnicodeRange.Cyrillic)) {
			cpr0 |= 4;
		}
		if (eSet.contains (OS2Table.UnicodeRange.GreekAndCoptic)) {
			cpr0 |= 8;
		}
		if (eSet.contains (OS2Table.UnicodeRange.Hebrew)) {
			cpr0 |= 0x20;
		}
		
		if (eSet.contains (OS2Table.UnicodeRange.Arabic)) {
			cpr0 |= 0x40;
		}

		if (eSet.contains (OS2Table.UnicodeRange.Thai)) {
			cpr0 |= 0x10000;
		}
		
		// Hiragana and Katakana set the same bit, and CJK ideographs set two bits.
		if (eSet.contains (OS2Table.UnicodeRange.Hiragana)) {
			cpr0 |= 0x20000;
		}
		
		if (eSet.contains (OS2Table.UnicodeRange.Katakana)) {
			cpr0 |= 0x20000;
		}

		if (eSet.contains (OS2Table.UnicodeRange.CJKUnifiedIdeographs)) {
			cpr0 |= 0x40000;
			cpr0 |= 0x100000;
		}

		os2BUilder.setUlCodePageRange1 (cpr0);
		// The second code page word stays 0.
		os2BUilder.setUlCodePageRange2 (cpr1);
		
		os2BUilder.setSxHeight (1062);
		os2BUilder.setSCapHeight (1467);
		os2BUilder.setUsDefaultChar (0);
		os2BUilder.setUsBreakChar ((int) (' '));
		os2BUilder.setUsMaxContext (0);

		// Serialize the builders' current values into their table data.
		//
		hheadBuilder.setData (hheadBuilder.data ());
		headBuilder.setData (headBuilder.data());
		maxpBuilder.setData (maxpBuilder.data());
		os2BUilder.setData (os2BUilder.data()); 
		
		return fontBuilder.build ();
	}
	
	/**
	 * Prints head, maxp, hhea, OS/2, hmtx and post fields of a built font to standard output,
	 * followed by per-glyph metrics and contour points for a few sample characters. OS/2 fields
	 * that depend on the table version are printed only when the version has them.
	 */
	static public void printFontTables (Font f)
	{
		FontHeaderTable headerTable =
			(FontHeaderTable) f.getTable (Tag.head);
		System.out.println("INFO: FontHeaderTable.flags()=" + 
						   headerTable.flags ());
		System.out.println("INFO: FontHeaderTable.fontDirectionHint()=" + 
						   headerTable.fontDirectionHint ());
		System.out.println("INFO: FontHeaderTable.fontRevision()=" + 
						   headerTable.fontRevision ());
		System.out.println("INFO: FontHeaderTable.glyphdataFormat()=" + 
						   headerTable.glyphdataFormat ()); 
		System.out.println("INFO: FontHeaderTable.indexToLocFormat()=" + 
						   headerTable.indexToLocFormat ());
		System.out.println("INFO: FontHeaderTable.lowestRecPPEM()=" + 
						   headerTable.lowestRecPPEM ());
		System.out.println("INFO: FontHeaderTable.macStyle()=" + 
						   headerTable.macStyle ());
		System.out.println("INFO: FontHeaderTable.magicNumber()=" + 
						   headerTable.magicNumber ());
		System.out.println("INFO: FontHeaderTable.modified()=" + 
						   new Date (headerTable.modified ()));
		System.out.println("INFO: FontHeaderTable.tableVersion()=" + 
						   headerTable.tableVersion ());
		System.out.println("INFO: FontHeaderTable.unitsPerEm()=" + 
						   headerTable.unitsPerEm ());
		System.out.println("INFO: FontHeaderTable.xMax()=" + 
						   headerTable.xMax());
		System.out.println("INFO: FontHeaderTable.xMin()=" + 
						   headerTable.xMin ());
		System.out.println("INFO: FontHeaderTable.yMax()=" + 
						   headerTable.yMax ());
		System.out.println("INFO: FontHeaderTable.yMin()=" + 
						   headerTable.yMin ());

		MaximumProfileTable maxpTable =
			(MaximumProfileTable) f.getTable (Tag.maxp);
		System.out.println("INFO: MaximumProfileTable.maxComponentDepth()=" + 
						   maxpTable.maxComponentDepth ());
		System.out.println("INFO: MaximumProfileTable.maxComponentElements()=" + 
						   maxpTable.maxComponentElements ());
		System.out.println("INFO: MaximumProfileTable.maxCompositeContours()=" + 
						   maxpTable.maxCompositeContours ());
		System.out.println("INFO: MaximumProfileTable.maxCompositePoints()=" + 
						   maxpTable.maxCompositePoints ());
		System.out.println("INFO: MaximumProfileTable.maxContours()=" + 
						   maxpTable.maxContours ());
		System.out.println("INFO: MaximumProfileTable.maxFunctionDefs()=" + 
						   maxpTable.maxFunctionDefs ());
		System.out.println("INFO: MaximumProfileTable.maxPoints()=" + 
						   maxpTable.maxPoints ());
		System.out.println("INFO: MaximumProfileTable.maxSizeOfInstructions()=" + 
						   maxpTable.maxSizeOfInstructions ());
		System.out.println("INFO: MaximumProfileTable.maxStackElements()=" + 
						   maxpTable.maxStackElements ());
		System.out.println("INFO: MaximumProfileTable.maxStorage()=" + 
						   maxpTable.maxStorage ());
		System.out.println("INFO: MaximumProfileTable.maxTwilightPoints()=" + 
						   maxpTable.maxTwilightPoints ());
		System.out.println("INFO: MaximumProfileTable.maxZones()=" + 
						   maxpTable.maxZones ());
		System.out.println("INFO: MaximumProfileTable.numGlyphs()=" + 
						   maxpTable.numGlyphs ());
		System.out.println("INFO: MaximumProfileTable.tableVersion()=" + 
						   maxpTable.tableVersion ());

		HorizontalHeaderTable hTable =
			(HorizontalHeaderTable) f.getTable (Tag.hhea);
		System.out.println("INFO: HorizontalHeaderTable.advanceWidthMax()=" + 
						   hTable.advanceWidthMax ());
		System.out.println("INFO: HorizontalHeaderTable.ascender()=" + 
						   hTable.ascender ());
		System.out.println("INFO: HorizontalHeaderTable.caretOffset()=" + 
						   hTable.caretOffset ()); 
		System.out.println("INFO: HorizontalHeaderTable.caretSlopeRise()=" + 
						   hTable.caretSlopeRise ()); 
		System.out.println("INFO: HorizontalHeaderTable.caretSlopeRun()=" + 
						   hTable.caretSlopeRun ()); 
		System.out.println("INFO: HorizontalHeaderTable.descender()=" + 
						   hTable.descender ());
		System.out.println("INFO: HorizontalHeaderTable.lineGap()=" + 
						   hTable.lineGap ());
		System.out.println("INFO: HorizontalHeaderTable.metricDataFormat()=" + 
						   hTable.metricDataFormat ());
		System.out.println("INFO: HorizontalHeaderTable.minLeftSideBearing()=" + 
						   hTable.minLeftSideBearing ());
		System.out.println("INFO: HorizontalHeaderTable.minRightSideBearing()=" + 
						   hTable.minRightSideBearing ());
		System.out.println("INFO: HorizontalHeaderTable.numberOfHMetrics()=" + 
						   hTable.numberOfHMetrics ());
		System.out.println("INFO: HorizontalHeaderTable.tableVersion()=" + 
						   hTable.tableVersion ());
		System.out.println("INFO: HorizontalHeaderTable.xMaxExtent()=" + 
						   hTable.xMaxExtent ());

		OS2Table os2Table =
			(OS2Table) f.getTable (Tag.OS_2);
		System.out.println("INFO: OS2Table.achVendId()=" + 
						   (new String(os2Table.achVendId ())));
		System.out.println("INFO: OS2Table.fsSelection()=" + 
						   os2Table.fsSelection ());
		System.out.println("INFO: OS2Table.numberOfPoints()=" + 
						   os2Table.fsType ());
		System.out.println("INFO: OS2Table.panose()=" + 
						   os2Table.panose ());
		if (os2Table.tableVersion() >= 3) {
			System.out.println("INFO: OS2Table.sCapHeight()=" + 
							   os2Table.sCapHeight ());
		}
		System.out.println("INFO: OS2Table.sFamilyClass()=" + 
						   os2Table.sFamilyClass ());
		System.out.println("INFO: OS2Table.sTypoAscender()=" + 
						   os2Table.sTypoAscender ());
		System.out.println("INFO: OS2Table.sTypoDescender()=" + 
						   os2Table.sTypoDescender ());
		System.out.println("INFO: OS2Table.sTypoLineGap()=" + 
						   os2Table.sTypoLineGap ());
		if (os2Table.tableVersion() >= 3) {
			System.out.println("INFO: OS2Table.sxHeight()=" + 
							   os2Table.sxHeight ());
		}
		System.out.println("INFO: OS2Table.tableVersion()=" + 
						   os2Table.tableVersion ());
		if (os2Table.tableVersion() >= 1) {
			System.out.println("INFO: OS2Table.ulCodePageRange()=" + 
							   os2Table.ulCodePageRange ());
		}
		if (os2Table.tableVersion() >= 1) {
			System.out.println("INFO: OS2Table.ulCodePageRange1()=" + 
							   os2Table.ulCodePageRange1 ());
		}
		if (os2Table.tableVersion() >= 1) {
			System.out.println("INFO: OS2Table.ulCodePageRange2()=" + 
							   os2Table.ulCodePageRange2 ());
		}
		System.out.println("INFO: OS2Table.ulUnicodeRange()=" + 
						   os2Table.ulUnicodeRange ());
		System.out.println("INFO: OS2Table.ulUnicodeRange1()=" + 
						   os2Table.ulUnicodeRange1 ());
		System.out.println("INFO: OS2Table.ulUnicodeRange2()=" + 
						   os2Table.ulUnicodeRange2 ());
		System.out.println("INFO: OS2Table.ulUnicodeRange3()=" + 
						   os2Table.ulUnicodeRange3 ());
		System.out.println("INFO: OS2Table.ulUnicodeRange4()=" + 
						   os2Table.ulUnicodeRange4 ());
		if (os2Table.tableVersion() >= 3) {
			System.out.println("INFO: OS2Table.usBreakChar()=" + 
							   os2Table.usBreakChar ());
		}
		if (os2Table.tableVersion() >= 3) {
			System.out.println("INFO: OS2Table.usDefaultChar()=" + 
							   os2Table.usDefaultChar ());
		}
		System.out.println("INFO: OS2Table.usFirstCharIndex()=" + 
						   os2Table.usFirstCharIndex ());
		System.out.println("INFO: OS2Table.usLastCharIndex()=" + 
						   os2Table.usLastCharIndex ());

		if (os2Table.tableVersion() >= 3) {
			System.out.println("INFO: OS2Table.usMaxContext()=" + 
							   os2Table.usMaxContext ());
		}

		System.out.println("INFO: OS2Table.usWeightClass()=" + 
						   os2Table.usWeightClass ());
		System.out.println("INFO: OS2Table.usWidthClass()=" + 
						   os2Table.usWidthClass ());
		System.out.println("INFO: OS2Table.usWinAscent()=" + 
						   os2Table.usWinAscent ());
		System.out.println("INFO: OS2Table.usWinDescent()=" + 
						   os2Table.usWinDescent ());
		System.out.println("INFO: OS2Table.xAvgCharWidth()=" + 
						   os2Table.xAvgCharWidth ());
		System.out.println("INFO: OS2Table.yStrikeoutPosition()=" + 
						   os2Table.yStrikeoutPosition ());
		System.out.println("INFO: OS2Table.yStrikeoutSize()=" + 
						   os2Table.yStrikeoutSize ());
		System.out.println("INFO: OS2Table.ySubscriptXOffset()=" + 
						   os2Table.ySubscriptXOffset ());
		System.out.println("INFO: OS2Table.ySubscriptXSize()=" + 
						   os2Table.ySubscriptXSize ());
		System.out.println("INFO: OS2Table.ySubscriptYOffset()=" + 
						   os2Table.ySubscriptYOffset ());
		System.out.println("INFO: OS2Table.ySubscriptYSize()=" + 
						   os2Table.ySubscriptYSize ());
		System.out.println("INFO: OS2Table.ySuperscriptXOffset()=" + 
						   os2Table.ySuperscriptXOffset ());
		System.out.println("INFO: OS2Table.ySuperscriptXSize()=" + 
						   os2Table.ySuperscriptXSize ());
		System.out.println("INFO: OS2Table.ySuperscriptYOffset()=" + 
						   os2Table.ySuperscriptYOffset ());
		System.out.println("INFO: OS2Table.ySuperscriptYSize()=" + 
						   os2Table.ySuperscriptYSize ());
		
		HorizontalMetricsTable hmTable =
			(HorizontalMetricsTable) f.getTable (Tag.hmtx);
		System.out.println("INFO: HorizontalMetricsTable.numberOfHMetrics()=" + 
						   hmTable.numberOfHMetrics ());
		System.out.println("INFO: HorizontalMetricsTable.numberOfLSBs()=" + 
						   hmTable.numberOfLSBs ());
		
		char [] testString = { 'O', 'A', 'g', 'i', 'W' };
		
		System.out.println("INFO: Metric information for the characters \"" +
						   new String (testString) + "\":");

		LocaTable locaTable =
			(LocaTable) f.getTable(Tag.loca);

		GlyphTable glyfTable = (GlyphTable) f.getTable (Tag.glyf);

		for (int i=0; i<testString.length; i++) {
			int glyphId = glyphIdFor (f, testString [i]);
			
			// Glyph id 0 means the cmap has no entry for the character, so the character is
			// skipped.
			if (glyphId == 0) {
				continue;
			}
			
			System.out.println("INFO: Character '" +
							   testString [i] + "', glyph id=" + glyphId + ":");

			System.out.println("INFO: HorizontalMetricsTable.advanceWidth(glyphId)=" + 
							   hmTable.advanceWidth (glyphId));
			System.out.println("INFO: HorizontalMetricsTable.leftSideBearing(glyphId)=" + 
							   hmTable.leftSideBearing (glyphId));

			// The glyph's bytes are located through loca's offset and length for the id.
			Glyph glyph = glyfTable.glyph
				(locaTable.glyphOffset (glyphId),
				 locaTable.glyphLength (glyphId));

			System.out.println("INFO: Glyph.glyphType()=" + glyph.glyphType ());
			System.out.println("INFO: Glyph.instructionSize()=" +
							   glyph.instructionSize ());
			System.out.println("INFO: Glyph.numberOfCountours()=" +
							   glyph.numberOfContours ());
			System.out.println("INFO: Glyph.xMax()=" +
							   glyph.xMax ());
			System.out.println("INFO: Glyph.xMin()=" +
							   glyph.xMin ());
			System.out.println("INFO: Glyph.yMax()=" + 
							   glyph.yMax ());
			System.out.println("INFO: Glyph.yMin()=" + 
							   glyph.yMin ());

			if (glyph.glyphType() == Glyph.GlyphType.Simple) {
				SimpleGlyph simpleGlyph = (SimpleGlyph) glyph;
				for (int j=0; j<simpleGlyph.numberOfContours(); j++) {
					System.out.println("INFO: SimpleGlyph contour no "+ j +
									   ", contourEndPoint=" + simpleGlyph.contourEndPoint (j) + ":");
					for (int k=0; k<simpleGlyph.numberOfPoints (j); k++) {
						System.out.println("INFO: SimpleGlyph point no "+ k +
										   ": x=" + simpleGlyph.xCoordinate (j, k) +
										   ", y=" + simpleGlyph.yCoordinate (j, k) +
										   ", onCurve=" + simpleGlyph.onCurve (j, k));
					}
				}
			}
		}

		PostScriptTable psTable =
			(PostScriptTable) f.getTable (Tag.post);

		System.out.println("INFO: PostScriptTable.isFixedPitch()=" + 
						   psTable.isFixedPitch ());
		System.out.println("INFO: PostScriptTable.isiFxedPitchRaw()=" + 
						   psTable.isFixedPitchRaw ());
		System.out.println("INFO: PostScriptTable.italicAngle()=" + 
						   psTable.italicAngle ());
		System.out.println("INFO: PostScriptTable.maxMemType1()=" + 
						   psTable.maxMemType1 ());
		System.out.println("INFO: PostScriptTable.maxMemType42()=" + 
						   psTable.maxMemType42 ());
		System.out.println("INFO: PostScriptTable.minMemType1()=" + 
						   psTable.minMemType1 ());
		System.out.println("INFO: PostScriptTable.minMemType42()=" + 
						   psTable.minMemType42 ());
		System.out.println("INFO: PostScriptTable.underlinePosition()=" + 
						   psTable.underlinePosition ());
		System.out.println("INFO: PostScriptTable.version()=" + 
						   psTable.version ());
		System.out.println("INFO: PostScriptTable.numberOfGlyphs()=" + 
						   psTable.numberOfGlyphs ());

		for (int i=0; i<psTable.numberOfGlyphs(); i++) {
			System.out.println("INFO: PostScriptTable.glyphName("+i+")=" + 
							   psTable.glyphName (i));

		}
	}

	/**
	 * Looks up a code point's glyph id through the font's Unicode cmap, obtained from FontUtils.
	 */
	static int glyphIdFor (Font f, int code)
	{
		return FontUtils.getUCSCMap (f).glyphId (code);
	}
	
	/**
	 * Encodes one Java2D outline as TrueType simple-glyph bytes and reports its bounds, contour
	 * count and point count through b. The outline passes through the point-source chain once into
	 * a PointSequence, which is then rewound for each later pass: counting, bounds, contour end
	 * points, flags, x deltas and y deltas.
	 */
	static WritableFontData encodeGlyph (Shape q, GlyphBounds b, int unicode, int glyphIndex)
	{
		WritableFontData wfd = WritableFontData.createWritableFontData (0);
		
		AffineTransform at = new AffineTransform ();
		PathIterator m = q.getPathIterator (at);

		QuadSegmentIterator si = new QuadSegmentIterator (m);
		GlyphPointSource pointIterator = new ImpliedPointIterator (si);
		PointSequence reducedPoints = new PointSequence (pointIterator);
		
		// b is reset here because the caller reuses one GlyphBounds for every glyph.
		b.pointCount = 0;
		b.contourCount = 0;

		// Count the contours and points of the quadratic outline.
		//
		for (; !reducedPoints.isDone (); reducedPoints.next()) {
			// contourIndex counts from 0, so the last point's index plus 1 is the contour count.
			b.contourCount = reducedPoints.contourIndex () + 1;
			b.pointCount++;
		}
		
		// An outline without points, such as a blank character, yields empty data and a zero
		// bounding box. createFont still registers it as a glyph with its own metrics.
		if (b.pointCount==0) {
			b.minX = 0;
			b.maxX = 0;
			b.minY = 0;
			b.maxY = 0;
			return wfd;
		}
		
		int current = 0;

		// - Number of contours:
		//
		current += wfd.writeShort (current, b.contourCount);
		
		reducedPoints.rewind ();
		// Bounds come from the path rebuilt from the reduced points, so they are in the same
		// upward-y integer units as the encoded coordinates. getBounds gives the smallest
		// enclosing integer rectangle, and building the path consumes the sequence, hence the
		// later rewinds.
		Rectangle bx = buildPath (reducedPoints).getBounds ();
		
		b.maxX = bx.x + bx.width;
		b.maxY = bx.y + bx.height;
		b.minX = bx.x;
		b.minY = bx.y;
		
		// - Minimum X
		//
		current += wfd.writeShort (current, b.minX);
		
		// - Minimum Y
		//
		current += wfd.writeShort (current, b.minY);

		// - Max X
		//
		current += wfd.writeShort (current, b.maxX);
		
		// - Max Y: 
		//
		current += wfd.writeShort (current, b.maxY);
		
		assert (b.contourCount > 0);
		
		// - The end point index of each contour, counted over all points
		//   of the glyph.
		//
		int _point = 0;
		// End points are global point indices. Each contour's last index is written when the next
		// contour begins, and once more after the loop: for example, contours of 4 and 3 points
		// give 3 and 6.
		int currentContour = -1;
		
		for (reducedPoints.rewind(); !reducedPoints.isDone (); reducedPoints.next()) {
			if (reducedPoints.contourIndex() != currentContour) {
				// The first change, to contour 0, has no preceding contour, so nothing is written
				// then.
				if (reducedPoints.contourIndex()>0) {
					// uint16
					current += wfd.writeShort (current, _point-1);
				}
				currentContour = reducedPoints.contourIndex();
			}
			_point++;
		}
		
		// _point is positive here because b.pointCount was nonzero; this writes the last contour's
		// end point.
		if (_point > 0) {
			// uint16
			current += wfd.writeShort (current, _point-1);
		}
		
		// No instructions.
		//
		// uint16
		int instructionCount = 0;
		current += wfd.writeShort (current, instructionCount);
		
		/*
		 * Flags are run-length encoded: a flag is written once the next
		 * differing flag is seen (or at the end), with a repeat count if
		 * it applies to several points.
		 */
		
		FlagRunEncoder encoder = new FlagRunEncoder ();
		
		// Per-point flags use the glyf flag bits, with 0x01 meaning on-curve. For x, 0x10 alone
		// means the same x as before (no byte), 0x12 a positive one-byte delta and 0x02 a negative
		// one; y uses 0x20, 0x24 and 0x04 the same way. A delta beyond ±255 sets none of these
		// bits and is written as 16 bits.
		for (reducedPoints.rewind(); !reducedPoints.isDone (); reducedPoints.next()) {
			// uint8
			int flag = 0;
			if (reducedPoints.onCurve()) {
				flag |= 0x01;
			}
			
			int dx = reducedPoints.deltaX();
			
			if (dx==0) {
				flag |= 0x10;
			} else if ((dx > 0) && (dx <= 255)) {
				flag |= 0x12; // Positive 8-bit value.
			} else if ((dx < 0) && (dx >= -255)) {
				flag |= 0x02; // Negative 8-bit value.
			}

			int dy = reducedPoints.deltaY ();
			if (dy==0) {
				flag |= 0x20;
			} else if ((dy > 0) && (dy <= 255)) {
				flag |= 0x22 + 0x02;  // Positive 8-bit value.
			} else if ((dy < 0) && (dy >= -255)) {
				flag |= 0x04;  // Negative 8-bit value.
			}

			// The encoder holds flags back, so the bytes it returns may belong to an earlier
			// point; the offset still advances by exactly what was written.
			current += encoder.writeFlag (wfd, current, flag);
		}
		
		// Write the last remaining info:
		//
		current += encoder.flush (wfd, current);
		
		/* 
		 * All X coordinates are written before the Y coordinates.
		 */
		reducedPoints.rewind();
		
		// Each x delta is written in the form its flag announced. Zero deltas write nothing;
		// one-byte deltas write the magnitude, with the sign carried by the flag, so -40 writes
		// 40; larger deltas write a signed 16-bit value, such as 300.
		for (; !reducedPoints.isDone (); reducedPoints.next()) {
			int dx = reducedPoints.deltaX ();
			
			if (dx==0) {
				continue;
			} else if ((dx > 0) && (dx <= 255)) {
				// Positive 8-bit value.
				//
				int bb = dx;
				
				current += wfd.writeByte (current, (byte) (bb&255));
			} else if ((dx < 0) && (dx >= -255)) {
				// Negative 8-bit value.
				//
				int bb = (-dx);
				
				current += wfd.writeByte (current, (byte) (bb&255));
			} else {
				// 16-bit value
				//
				current += wfd.writeShort (current, dx);
			}
		}
		
		reducedPoints.rewind();
		
		// Y deltas follow the same rules as x deltas and must come after all x deltas to match the
		// glyf layout.
		for (; !reducedPoints.isDone (); reducedPoints.next()) {
			int dy = reducedPoints.deltaY ();
			
			if (dy==0) {
				continue;
			} else if ((dy > 0) && (dy <= 255)) {
				// Positive 8-bit value.
				int bb = dy;
				
				current += wfd.writeByte (current, (byte) (bb&255));
			} else if ((dy < 0) && (dy >= -255)) {
				// Negative 8-bit value.
				int bb = (-dy);
				
				current += wfd.writeByte (current, (byte) (bb&255));
			} else {
				// 16-bit value
				current += wfd.writeShort (current, dy);
			}
		}

		// Pad to a multiple of 4 bytes.
		//
		if ((current % 4)!=0) {
			// For example, 45 bytes written get 3 bytes of padding, giving 48.
			wfd.writePadding (current, 4 - (current % 4));
			current += (4 - (current % 4));
		}

		return wfd;
	}

	/**
	 * Run-length encodes glyph point flags. One flag is held back and equal followers raise
	 * repeatCount; a different flag or a full count writes the held flag out.
	 */
	static class FlagRunEncoder
	{
		// uint8
		final int REPEAT_FLAG = 8;

		int flags;
		int repeatCount = 0;
		boolean started = false;

		/** Returns the number of bytes written. Call flush() after the last flag.
		 */
		
		public int writeFlag (WritableFontData wfd, int current, int flag)
		{
			// The first flag is only held. Nothing is written until a different flag arrives, the
			// run fills up, or flush is called.
			if (!started) {
				started = true;
				
				flags = flag;
				
				return 0;
			}

			// Counts stop at 255 so the repeat byte fits. For example, 257 equal flags write the
			// flag with count 255, covering 256 points, and then hold the 257th.
			if ((flag != flags) || (repeatCount >= 255)) {
				int res = flush (wfd, current);
				
				flags = flag;
				
				return res;
			}

			repeatCount++;
			return 0;
		}

		/**
		 * Writes the held flag. Flags A, A, A, B write A with count 2 when B arrives, and B is
		 * written here by the final flush.
		 */
		public int flush (WritableFontData wfd, int current)
		{
			if (!started) {
				return 0;
			}
			
			int mCurrent = 0;
			
			// REPEAT_FLAG, bit 0x08, tells a reader that the next byte repeats this flag that many
			// more times, so count 2 covers three points.
			if (repeatCount > 0) {
				flags |= REPEAT_FLAG;
				
				mCurrent += wfd.writeByte (current, (byte) flags);
				
				mCurrent += wfd.writeByte (current + mCurrent, (byte) (repeatCount & 255));
				repeatCount = 0;
			} else {
				mCurrent += wfd.writeByte (current + mCurrent, (byte) flags);
			}
			
			return mCurrent;
		}
	}

	static void printPath (Shape path)
	{
		printPath (path.getPathIterator (new AffineTransform ()));
	}

	/**
	 * Prints each path segment to standard error. p is a running point count: 1 for each move or
	 * line, 2 for a quad, 3 for a cubic.
	 */
	static void printPath (PathIterator pi)
	{
		int count = 0; 
		while (!pi.isDone()) {
			double [] coords = new double [6];
			
			int code = pi.currentSegment (coords);
			switch (code) {
			case PathIterator.SEG_MOVETO:
				count ++;
				
				System.err.println ("DEBUG MOVETO "+coords[0]+","+coords[1]+", (p="+count+")");
				break;
				
			case PathIterator.SEG_LINETO:
				count ++;
				
				System.err.println ("DEBUG LINETO "+coords[0]+","+coords[1]+", (p="+count+")");
				break;

			case PathIterator.SEG_CLOSE:
				System.err.println ("DEBUG CLOSE");
				break;
				
			case PathIterator.SEG_CUBICTO:
				count += 3;
				System.err.println ("DEBUG CUBICTO "+
									coords[0]+","+coords[1]+" "+
									coords[2]+","+coords[3]+" "+
									coords[4]+","+coords[5]+", (p="+count+")");
				break;
				
			case PathIterator.SEG_QUADTO:
				count += 2;
				System.err.println ("DEBUG QUADTO "+coords[0]+","+coords[1]+" "+
									coords[2]+","+coords[3]+", (p="+count+")");
				break;
			
			default:
				System.err.println ("DEBUG HUH ?");
			}
			
			pi.next ();
		}
	}
	
	/**
	 * Converts a PointSequence to a GeneralPath. 
	 *
	 */
	
	static GeneralPath buildPath (PointSequence gps)
	{
		GeneralPath gp = new GeneralPath ();
		
		// Each appendContour call consumes one contour, so the loop ends when the sequence is
		// exhausted. The caller must rewind before this call and again afterwards.
		for (; !gps.isDone(); ) {
			appendContour (gp, gps);
		}
		return gp;
	}

	/**
	 * Appends the contour starting at the current point as move, line and quadratic segments, and
	 * advances the sequence past it.
	 */
	static void appendContour (GeneralPath gp, PointSequence gps)
	{
		assert (!gps.isDone());
		
		// The contour ends where contourIndex changes. ax and ay keep its first point for a
		// closing curve.
		int currentIndex = gps.contourIndex();

		int ax = gps.x();
		int ay = gps.y();
		
		gp.moveTo (ax, ay);
		
		for (gps.next(); !gps.isDone() && (gps.contourIndex() == currentIndex); ) {
			
			int cx = gps.x();
			int cy = gps.y();
			
			if (gps.onCurve()) {
				gp.lineTo (cx, cy);
			} else {
				// An off-curve point needs the point after it to fix where the curve ends.
				gps.next();
				
				if (gps.isDone()) {
					// No point follows, so the curve ends at the contour's first point.
					gp.quadTo (cx, cy, ax, ay);
				} else {
					int px = gps.x();
					int py = gps.y();
					
					if (gps.onCurve()) {
						gp.quadTo (cx, cy, px , py);
					} else {
						// Two off-curve points imply an on-curve point halfway.
						//
						gp.quadTo (cx, cy, (int) (cx + (px - cx) / 2.0), (int) (cy + (py - cy) / 2.0));
						
						// Off-curve (0,0) followed by off-curve (100,50) ends the curve at
						// (50,25). retreat makes the second off-curve point current again after
						// the loop's next(), so it starts the following curve.
						gps.retreat ();
					}
				}
			}
			
			gps.next();
		}

		gp.closePath();
	}

	/**
	 * Adds one step of pushback to a GlyphPointSource. next remembers the point it leaves, and
	 * unread makes that point current again. Only one point can be pushed back at a time.
	 */
	static class PeekingPointIterator
		implements GlyphPointSource
	{
		public static final String COPYRIGHT ="(c) Copyright Example Corp.";

		GlyphPointSource source;
		/**
		 * peeked means the current point is the remembered one rather than source's. The peek
		 * fields hold that point as it was before the last next().
		 */
		boolean peeked = false;
		int peekX, peekY;
		boolean peekDone;
		boolean peekOnCurve;
		int peekContour;

		public PeekingPointIterator (GlyphPointSource source_)
		{
			source = source_;
		}

		/**
		 * Makes the point that was current before the last call to next()
		 * current again. Calling this method is only permitted immediately
		 * after that next() call.
		 */
		
		public void unread ()
		{
			assert (!peeked);
			
			peeked = true;
		}

		@Override
		public boolean isDone ()
		{
			return peeked ? peekDone : source.isDone();
		}

		@Override
		public void next ()
		{
			// After unread, source is already one point ahead, so next only switches back to it.
			if (peeked) {
				peeked = false;
			} else {
				// Remembers the point being left, if there is one, so that unread can restore it;
				// peekDone records whether there was none.
				if (!source.isDone()) {
					peekX = source.x();
					peekY = source.y();
					peekOnCurve = source.onCurve();
					peekContour = source.contourIndex();
				}
				peekDone = source.isDone();
				source.next();
			}
		}

		@Override
		public int x ()
		{
			if (peeked) {
				return peekX;
			}
			return source.x();
		}

		@Override
		public int y ()
		{
			if (peeked) {
				return peekY;
			}
			return source.y();
		}

		@Override
		public boolean onCurve ()
		{
			if (peeked) {
				return peekOnCurve;
			}
			return source.onCurve();
		}

		@Override
		public int contourIndex ()
		{
			if (peeked) {
				return peekContour;
			}
			return source.contourIndex();
		}
	}

	/**
	 * lastX and lastY hold the previous point, and atStart is true when that point was on-curve or
	 * no step has been made yet. The implied-point check therefore applies only to an on-curve
	 * point that follows an off-curve one.
	 */
	static class ImpliedPointIterator implements GlyphPointSource
	{
		public static final String COPYRIGHT ="(c) Copyright Example Corp.";

		PeekingPointIterator source;
		int lastX, lastY;
		boolean atStart = true;

		public ImpliedPointIterator (GlyphPointSource source_)
		{
			source = new PeekingPointIterator (source_);
		}
	
		@Override
		public boolean isDone ()
		{
			return source.isDone();
		}
	
		/**
		 * Advances to the next point. An on-curve point lying exactly halfway
		 * between two off-curve points is implied by them and therefore
		 * skipped.
		 */
		
		@Override
		public void next ()
		{
			
			source.next ();

			if (!atStart && !source.isDone() && source.onCurve()) {
				int nx = source.x();
				int ny = source.y();

				source.next ();

				// Off-curve point again after the on-curve one?
				//
				if (!source.isDone() && !source.onCurve()) {
					// The midpoint is truncated toward zero: off-curve (0,0) and (101,101) give
					// (50,50), so an on-curve point at (50,50) is dropped, as is (50,100) between
					// (0,0) and (100,200).
					int mx = (int) (lastX + (source.x () - lastX) / 2.0);
					int my = (int) (lastY + (source.y () - lastY) / 2.0);

					// If the implied point coincides with the on-curve one,
					// it can be skipped.
					//
					if ((mx == nx) && (my == ny)) {
						// The following off-curve point becomes the current point and the previous
						// point for the next step.
						lastX = source.x();
						lastY = source.y();
						atStart = false;
						return;
					}
				}

				// The point is not implied, so step back to make the on-curve point current.
				source.unread ();
			}

			if (!source.isDone()) {
				lastX = source.x();
				lastY = source.y();
				atStart = source.onCurve();
			}
		}

		@Override
		public int x ()
		{
			return source.x();
		}

		@Override
		public int y ()
		{
			return source.y();
		}

		@Override
		public boolean onCurve ()
		{
			return source.onCurve();
		}

		@Override
		public int contourIndex ()
		{
			return source.contourIndex();
		}
	}

	/**
	 * QuadSegmentIterator reads from an input path iterator and provides access to
	 * the points on the path. As the name suggests, it reduces all segments
	 * to "quadratic" segments, i.e. only having one off-curve point, except
	 * for lines, whose points are on-curve only.
	 */

	static class QuadSegmentIterator
		implements GlyphPointSource
	{
		public static final String COPYRIGHT ="(c) Copyright Example Corp.";

		/**
		 * Incremented on each MOVETO, so the first contour gets index 0.
		 */
		int contourIndex = -1;

		/**
		 * Points of the current segment: one for a move or line, two (control, end) for a
		 * quadratic.
		 */
		int [] xs;
		int [] ys;
		int segmentCount = 0;
		int segmentIndex = 0;

		PathIterator source;

		public QuadSegmentIterator (PathIterator source_)
		{
			xs = new int [3];
			ys = new int [3];

			// Cubic segments are turned into quadratics with a flatness of one font unit, then
			// CLOSE segments are dropped. Only MOVETO, LINETO and QUADTO reach loadSegment as a
			// result.
			source = new ContourStartIterator (new FlatteningPathIterator (source_, 1.0));

			// An empty outline leaves segmentCount at 0, so isDone is true at once.
			if (!source_.isDone()) {
				loadSegment ();
			}
		}

		void loadSegment ()
		{
			segmentIndex = 0;

			double [] coords = new double [6];
			
			// Coordinates are truncated to int font units.
			switch (source.currentSegment (coords)) {
			case PathIterator.SEG_MOVETO:
				++contourIndex;

				xs [0] = (int) coords [0];
				ys [0] = (int) coords [1];
				segmentCount = 1;
				break;

			case PathIterator.SEG_LINETO:
				xs [0] = (int) coords [0];
				ys [0] = (int) coords [1];
				segmentCount = 1;
				break;

			case PathIterator.SEG_QUADTO:
				xs [0] = (int) coords [0];
				ys [0] = (int) coords [1];
				xs [1] = (int) coords [2];
				ys [1] = (int) coords [3];

				segmentCount = 2;
				break;

			case PathIterator.SEG_CUBICTO:
				assert (false);
				segmentCount = 0;
				break;

			case PathIterator.SEG_CLOSE:
				assert (false);
				segmentCount = 0;
				break;
			}
		}

		@Override
		public boolean isDone ()
		{
			return !hasMoreInSegment();
		}

		boolean hasMoreInSegment ()
		{
			// A QUADTO holds more than one point, so check whether points
			// remain in the current segment:
			//
			if (segmentIndex + 1 < segmentCount) {
				return true;
			}

			return !source.isDone();
		}

		@Override
		public void next ()
		{
			if (segmentIndex + 1 < segmentCount) {
				++segmentIndex;
			} else {
				source.next();      // Pick up new point 
				if (!source.isDone()) {
					loadSegment ();
				}
			}
		}

		@Override
		public int x ()
		{
			return xs [segmentIndex];
		}

		@Override
		public int y ()
		{
			// The Java2D y axis points down, the TrueType one points up.
			//
			return - ys [segmentIndex];
		}

		@Override
		public boolean onCurve ()
		{
			return isCurrentOnCurve();
		}

		/**
		 * Within a quadratic, index 0 is the control point (off-curve) and index 1 the end point.
		 * Move and line points are always on-curve.
		 */
		public boolean isCurrentOnCurve ()
		{
			return ((segmentCount == 1) ||
					((segmentCount == 2) && (segmentIndex == 1)) ||
					((segmentCount == 3) && (segmentIndex == 2)));
		}

		@Override
		public int contourIndex ()
		{
			return contourIndex;
		}
	}

	/**
	 * Wraps a PathIterator and replaces its cubic segments by quadratic
	 * approximations (see Bezier.flatten).
	 */

	static class FlatteningPathIterator
		implements PathIterator
	{
		public static final String COPYRIGHT ="(c) Copyright Example Corp.";
		PathIterator source;
		/**
		 * pending is the flattened replacement for a cubic segment; while it is non-null, segments
		 * are read from it instead of from source.
		 */
		PathIterator pending = null;

		double flatness;
		
		/**
		 * coords has 8 slots so that a cubic's 6 values can be shifted to make room for its start
		 * point. lastX and lastY track the pen position that supplies that start point.
		 */
		double [] coords = new double [8];

		// Current point
		//
		double lastX = 0;
		double lastY = 0;

		public FlatteningPathIterator (PathIterator source_,
									   double flatness_)
		{
			source = source_;
			flatness = flatness_;

			if (!source_.isDone()) {
				switch (source_.currentSegment (coords)) {
				case PathIterator.SEG_MOVETO:
				case PathIterator.SEG_LINETO:
					lastX = coords[0];
					lastY = coords[1];
					break;

				case PathIterator.SEG_QUADTO:
					lastX = coords[2];
					lastY = coords[3];
					break;

				case PathIterator.SEG_CUBICTO:
					lastX = coords[4];
					lastY = coords[5];
					break;
				}
			}
		}

		@Override
		public boolean isDone ()
		{
			if (pending==null) {
				return source.isDone();
			} else {
				assert (!pending.isDone());
				return false;
			}
		}

		@Override
		public int currentSegment (double [] coords_)
		{
			if (pending!=null) {
				return pending.currentSegment (coords_);
			} else {
				return source.currentSegment (coords_);
			}
		}

		@Override
		public int currentSegment (float [] coords_)
		{
			assert (false);

			if (pending!=null) {
				return pending.currentSegment (coords_);
			} else {
				return source.currentSegment (coords_);
			}
		}

		@Override
		public void next ()
		{
			// Continue a pending flattened segment first.
			//
			if (pending!=null) {
				pending.next ();
				if (!pending.isDone()) {
					return;
				}
				pending = null;
			}

			// The source advances only after the flattened cubic has been used up.
			source.next ();
			if (source.isDone()) {
				return;
			}

			switch (source.currentSegment (coords)) {
			case PathIterator.SEG_MOVETO:
			case PathIterator.SEG_LINETO:
				lastX = coords[0];
				lastY = coords[1];
				break;

			case PathIterator.SEG_QUADTO:
				lastX = coords[2];
				lastY = coords[3];
				break;

			case PathIterator.SEG_CUBICTO:
				// Shifts the cubic's six coordinates right by two slots, so coords holds start,
				// control1, control2 and end in the order CubicBezier expects.
				for (int i=7; i>=2; --i) {
					coords[i] = coords[i - 2];
				}

				coords [0] = lastX;    // Start point of the cubic.
				coords [1] = lastY;

				lastX = coords [6];
				lastY = coords [7];

				pending = Bezier.flatten (coords, flatness);
				pending.next ();      // Skip the initial MOVETO of the flattened path.

				assert (!pending.isDone());

				// Fall back to a straight line.
				//
				if (pending.isDone()) {
					Line2D l = new Line2D.Double
						(coords [0], coords [1], coords [6], coords [7]);
					pending = l.getPathIterator (new AffineTransform());

					pending.next ();
				}
				break;
			}
		}

		@Override
		public int getWindingRule ()
		{
			return source.getWindingRule ();
		}
	}

	/**
	 * The ContourStartIterator drops CLOSE segments from the input path and
	 * makes sure that every contour starts with a MOVETO, inserting one at
	 * the last move position where a contour lacks it.
	 */

	static class ContourStartIterator
		implements PathIterator
	{
		public static final String COPYRIGHT ="(c) Copyright Example Corp.";
		PathIterator source;
		/**
		 * pending means a synthesized MOVETO at lastMove is current, ahead of source's current
		 * segment.
		 */
		boolean pending = false;
		double [] lastMove = new double []  { 0, 0 };

		public ContourStartIterator (PathIterator source_)
		{
			source = source_;
			// A path that does not begin with MOVETO gets one at (0,0), lastMove's initial value.
			if (!source_.isDone() &&
				(source_.currentSegment (new double [6]) != PathIterator.SEG_MOVETO)) {
				pending = true;
			}
		}

		@Override
		public boolean isDone ()
		{
			if (pending) {
				return false;
			}
			return source.isDone();
		}

		@Override
		public int currentSegment (double [] coords_)
		{
			if (pending) {
				coords_ [0] = lastMove [0];
				coords_ [1] = lastMove [1];

				return PathIterator.SEG_MOVETO;
			} else {
				return source.currentSegment (coords_);
			}
		}

		@Override
		public int currentSegment (float [] coords_)
		{
			assert false;
			double [] dc = new double [6];
			int segmentType = currentSegment (dc);

			for (int i=0; i<6; i++) {
				coords_ [i] = (float) dc [i];
			}
			return segmentType;
		}

		@Override
		public void next ()
		{
			// The synthesized MOVETO is consumed. Source's current segment, not yet reported,
			// comes next.
			if (pending) {
				pending = false;
				return;
			}

			source.next ();

			if (isDone ()) {
				return;
			}

			double [] coords = new double [6];
			int code = source.currentSegment (coords);

			// Skip CLOSE segments.
			//
			int skipCount = 0;
			while ((code == PathIterator.SEG_CLOSE) && !source.isDone ()) {
				source.next ();
				// A trailing CLOSE ends the path, so no MOVETO is synthesized for it.
				if (source.isDone()) {
					return;
				}
				code = source.currentSegment (coords);
				skipCount++;
			}

			if (source.isDone()) {
				return;
			}

			// A contour following a CLOSE without its own MOVETO gets one.
			//
			if ((skipCount > 0) && (code != PathIterator.SEG_MOVETO)) {
				pending = true;
			}

			// lastMove changes only here, when next() lands on a MOVETO; a synthesized MOVETO uses
			// that position.
			if (code == PathIterator.SEG_MOVETO) {
				lastMove [0] = coords [0];
				lastMove [1] = coords [1];
			}
		}

		@Override
		public int getWindingRule ()
		{
			return source.getWindingRule();
		}
	}

	/**
	 * Output of encodeGlyph: the bounding box in font units with y pointing up, plus the contour
	 * and point counts.
	 */
	static class GlyphBounds
	{
		public static final String COPYRIGHT ="(c) Copyright Example Corp.";
		public int minX, maxX, minY, maxY, contourCount, pointCount;
	}

	/**
	 * Approximates cubic Bezier curves by quadratic ones.
	 */

	static class Bezier
	{
		public static final String COPYRIGHT ="(c) Copyright Example Corp.";

		/**
		 * Returns the path iterator, which holds the quadratic approximation
		 * of the cubic curve.
		 */

		public static PathIterator flatten (double [] coords, double flatness)
		{
			// The path begins at the cubic's start point, so the caller must skip this MOVETO; the
			// remaining segments are quadTo or lineTo.
			GeneralPath p = new GeneralPath ();
			p.moveTo (coords [0], coords [1]);

			// The flatness is squared once so that flattenCubic can compare squared distances
			// without square roots: 1.0 stays 1.0, and 0.5 becomes 0.25.
			flattenCubic (new CubicBezier (coords),
						  flatness * flatness, p);

			return p.getPathIterator (new AffineTransform());
		}

		/**
		 * Intersects the line through a1 and a2 with the line through b1 and b2.
		 * Returns null if the lines are parallel.
		 */

		static Point2D.Double intersect
			(Point2D.Double a1,
			 Point2D.Double a2,
			 Point2D.Double b2,
			 Point2D.Double b1,
			 Point2D.Double result)
		{
			// a1 and b1 are the anchors: line A runs from a1 toward a2, and line B from b1 toward
			// b2.
			double ax = a1.getX();
			double ay = a1.getY();
			double bx = b1.getX();
			double by = b1.getY();

			double dax = a2.getX() - ax;
			double dbx = b2.getX() - bx;

			// Two vertical lines never meet in a single point.
			if ((dax == 0.0) && (dbx == 0.0)) {
				return null;    // Don't intersect.
			}

			if (result==null) {
				result = new Point2D.Double (0.0, 0.0);
			}

			if (dax==0.0) {
				// Vertical line A.
				//
				double m2 = (b2.getY() - by) / dbx;

				result.x = ax;
				result.y = m2 * (ax - bx) + by;
			} else if (dbx==0.0) {
				// Vertical line B.
				//
				double m1 = (a2.getY() - ay) / dax;

				result.x = bx;
				result.y = m1 * (bx - ax) + ay;
			} else {
				double m1 = (a2.getY() - ay) / dax;
				double m2 = (b2.getY() - by) / dbx;
				if ((m1 - m2)==0.0) {
					return null;  // Parallel lines.
				}
				// Solves m1(x - ax) + ay = m2(x - bx) + by for x. For example, y = x through (0,0)
				// and y = -x + 6 through (6,0) meet at x = 3, y = 3.
				result.x = (-m2 * bx + by + m1 * ax - ay) / (m1 - m2);
				result.y = m1 * (result.x - ax) + ay;
			}

			return result;
		}

		/**
		 * Returns the middle point between a and b in result.
		 */

		static Point2D.Double midpoint
			(Point2D.Double a,
			 Point2D.Double b,
			 Point2D.Double result)
		{
			if (result==null) {
				result = new Point2D.Double (0.0, 0.0);
			}
			result.x = (a.getX() + b.getX()) / 2;
			result.y = (a.getY() + b.getY()) / 2;

			return result;
		}

		/*
		 * Splits the cubic P0..P3 at t=0.5 into two cubics, using the midpoints
		 * M01 = (P0+P1)/2
		 * M12 = (P1+P2)/2
		 * M23 = (P2+P3)/2
		 * M012 = (M01+M12)/2
		 * M123 = (M12+M23)/2
		 * M0123 = (M012+M123)/2
		 */

		static CubicBezier [] subdivide (CubicBezier source, CubicBezier [] result)
		{
			if (result==null) {
				result = new CubicBezier [] {
					new CubicBezier(), new CubicBezier()
				};
			}

			// The midpoints are written straight into the result curves' points, and m_12 is
			// parked in result[0].start as scratch. That is why the start and end assignments
			// below must come after m_0123 is computed.
			Point2D.Double m_01 = midpoint
				(source.start,
				 source.control1,
				 result [0].control1);

			Point2D.Double m_12 = midpoint
				(source.control1,
				 source.control2,
				 result [0].start);

			Point2D.Double m_23 = midpoint
				(source.control2,
				 source.end,
				 result [1].control2);

			Point2D.Double m_0123 = midpoint
				(midpoint (m_01, m_12, result[0].control2),
				 midpoint (m_12, m_23, result[1].control1),
				 result[0].end);

			// Initialize start/end points of the subdivided curve.
			//
			result [0].start.x = source.start.x;
			result [0].start.y = source.start.y;
			result [1].start.x = m_0123.x;
			result [1].start.y = m_0123.y;
			result [1].end.x = source.end.x;
			result [1].end.y = source.end.y;

			return result;
		}

		static int indent = 0;

		static void printIndent ()
		{
			for (int i=0; i<indent; i++) {
				System.err.print (" ");
			}
		}
		
		/**
		 * Approximates the cubic by quadratics appended to result. If the tangent lines at both
		 * ends meet at an apex, the quadratic with that apex as its control point is compared with
		 * the cubic at t = 0.5, and the curve is halved until the two are close enough.
		 */
		static void flattenCubic
			(CubicBezier c, 
			 double flatness_sq, 
			 GeneralPath result)
		{

			// Compute the intersection of the "hull" lines. if not found,
			// the segment can be added as a straight line segment.
			//
			Point2D.Double apex = intersect
				(c.start, c.control1,
				 c.control2, c.end, 
				 null);

			if (apex==null) { // lines are parallel
				result.lineTo (c.end.getX(), c.end.getY());
			} else {
				// g = (P0 + P3 + 4·apex − 3·(P1 + P2)) / 8 is the gap between the quadratic's
				// midpoint and the cubic's midpoint. For example, the cubic (0,0), (2,2), (4,2),
				// (6,0) has apex (3,3) and g = (0,0), so one quadTo to (6,0) with control (3,3) is
				// exact.
				double gx = c.start.getX() + c.end.getX() + 4.0 * apex.getX() - 3.0 * (c.control1.getX() + c.control2.getX());
				double gy = c.start.getY() + c.end.getY() + 4.0 * apex.getY() - 3.0 * (c.control1.getY() + c.control2.getY());

				gx *= 0.125;
				gy *= 0.125;

				// When the squared gap exceeds flatness_sq, the curve is split at t = 0.5 and each
				// half is flattened in turn, so segments are appended from start to end.
				if ((gx*gx + gy*gy) > flatness_sq) {
					CubicBezier [] subdivided = subdivide (c, null);

					CubicBezier s0 = subdivided [0];
					CubicBezier s1 = subdivided [1];

					// Keep the original end points exactly.
					//
					s0.start.x = c.start.x;    
					s0.start.y = c.start.y;

					flattenCubic (s0, flatness_sq, result);

					s1.end.x = c.end.x;
					s1.end.y = c.end.y;

					flattenCubic (s1, flatness_sq, result);
				} else {
					result.quadTo (apex.getX(), apex.getY(), c.end.getX(), c.end.getY());
				}
			}
		}

		static class CubicBezier
		{
			public static final String COPYRIGHT ="(c) Copyright Example Corp.";
			public Point2D.Double start;
			public Point2D.Double control1;
			public Point2D.Double control2;
			public Point2D.Double end;

			public CubicBezier ()
			{
				start = new Point2D.Double (0.0, 0.0);
				control1 = new Point2D.Double (0.0, 0.0);
				control2 = new Point2D.Double (0.0, 0.0);
				end = new Point2D.Double (0.0, 0.0);
			}

			public CubicBezier (double [] coords)
			{
				start = new Point2D.Double (coords [0], coords [1]);
				control1 = new Point2D.Double (coords [2], coords [3]);
				control2 = new Point2D.Double (coords [4], coords [5]);
				end = new Point2D.Double (coords [6], coords [7]);
			}

			public Point2D.Double pointAt (double t, Point2D.Double result)
			{
				if (result==null) {
					result = new Point2D.Double (0.0, 0.0);
				}
				double tSq = t * t;
				double tCb = tSq * t;
				
				// Power-basis form of the cubic. The coefficients sum to the end point, so t = 1
				// gives end and t = 0 gives start.
				result.x	= (-start.getX() + 3.0 * control1.getX() - 3.0 * control2.getX() + end.getX()) * tCb +
					(3.0 * start.getX() - 6.0 * control1.getX() + 3.0 * control2.getX()) * tSq +
					(-3.0 * start.getX() + 3.0 * control1.getX()) * t +
					start.getX();
				
				result.y	= (-start.getY() + 3.0 * control1.getY() - 3.0 * control2.getY() + end.getY()) * tCb +
					(3.0 * start.getY() - 6.0 * control1.getY() + 3.0 * control2.getY()) * tSq +
					(-3.0 * start.getY() + 3.0 * control1.getY()) * t +
					start.getY();
				
				return result;
			}

			@Override
			public String toString()
			{
				return
					"cubic bezier p0="+start.getX()+","+start.getY()+
					", p1="+control1.getX()+", "+control1.getY()+
					", p2="+control2.getX()+", "+control2.getY()+
					", p3="+end.getX()+", "+end.getY();
			}
		}

		static class QuadraticBezier
		{
			public static final String COPYRIGHT ="(c) Copyright Example Corp.";
			public Point2D.Double start;
			public Point2D.Double control;
			public Point2D.Double end;

			public QuadraticBezier (Point2D.Double start_,
									Point2D.Double control_,
									Point2D.Double end_)
			{
				start = start_;
				control = control_;
				end = end_;
			}

			public Point2D.Double pointAt (double t, Point2D.Double result)
			{
				if (result==null) {
					result = new Point2D.Double (0.0, 0.0);
				}
				double tSq = t * t;     // t^2

				// Power-basis form of the quadratic: start (0,0), control (3,3) and end (6,0) at t
				// = 0.5 give (3, 1.5).
				result.x = (start.getX() - 2.0 * control.getX() + end.getX()) * tSq +
					(-2.0 * start.getX() + 2.0 * control.getX()) * t +
					start.getX();
				result.y = (start.getY() - 2.0 * control.getY() + end.getY()) * tSq +
					(-2.0 * start.getY() + 2.0 * control.getY()) * t +
					start.getY();

				return result;
			}
		}
	}

	/**
	 * A cursor over glyph points: next advances, isDone tells whether no point is current, and
	 * the accessors read the current point. y points up, and contourIndex counts contours from 0.
	 */
	static interface GlyphPointSource
	{
		boolean isDone ();
		void next ();

		int x ();
		int y ();
		
		boolean onCurve ();
		int contourIndex ();
	}

	static class CodePointIterator
		implements Iterator
	{
		public static final String COPYRIGHT ="(c) Copyright Example Corp.";

		/**
		 * The next value to hand out. Values run from 0 up to 0xFFFE, because hasNext stops at
		 * 0xFFFF.
		 */
		int codePoint = 0;
		
		@Override
		public boolean hasNext ()
		{
			return (codePoint < 0xFFFF);
		}
		
		public Integer nextCodePoint ()
		{
			return new Integer (codePoint++);
		}
		
		@Override
		public void remove ()
		{
			assert (false);
		}
		
		@Override
		public Object next ()
		{
			return nextCodePoint ();
		}
		
	}

	static class PointSequence
		implements GlyphPointSource
	{
		public static final String COPYRIGHT ="(c) Copyright Example Corp.";
		
		static class PointRecord
		{
			public static final String COPYRIGHT ="(c) Copyright Example Corp.";
			int x, y;
			boolean onCurve;
			int contourIndex;

			public PointRecord (int x_, int y_, boolean onCurve_, int contourIndex_)
			{
				x = x_;
				y = y_;
				onCurve = onCurve_;
				contourIndex = contourIndex_;
			}
		}

		/**
		 * Buffered points in traversal order. index is the cursor, so rewind supports the repeated
		 * passes that encodeGlyph makes.
		 */
		Vector points = new Vector ();
		int index = 0;

		/**
		 * Copies the points from 'source', dropping the last point of a
		 * contour when it repeats the contour's first point.
		 */
		
		public PointSequence (GlyphPointSource source)
		{
			int contourIndex = 0;  
			int lastContourIndex = 0;
			
			for (; !source.isDone(); source.next()) {
				// When the contour changes, the contour starting at points index contourIndex is
				// checked against its first point. For example, (0,0), (100,0), (100,100), (0,0)
				// keeps three points, while a one-point contour is left alone.
				if (source.contourIndex() != lastContourIndex) {
					if (points.size() > contourIndex + 1) {
						PointRecord lr = (PointRecord) points.get (points.size()-1);
						PointRecord fr = (PointRecord) points.get (contourIndex);
						if ((lr.x == fr.x) &&
							(lr.y == fr.y) &&
							(lr.onCurve == fr.onCurve)) {
							points.remove (points.size()-1);
						}
					}
					
					// contourIndex here is the position in points where the new contour starts,
					// not a contour number.
					contourIndex = points.size();
					lastContourIndex = source.contourIndex();
				}
				points.add (new PointRecord (source.x(), source.y(), source.onCurve(), source.contourIndex()));
			}

			// The last contour gets the same check after the loop.
			if (points.size() > contourIndex + 1) {
				PointRecord lr = (PointRecord) points.get (points.size()-1);
				PointRecord fr = (PointRecord) points.get (contourIndex);
				if ((lr.x == fr.x) &&
					(lr.y == fr.y) &&
					(lr.onCurve == fr.onCurve)) {
					points.remove (points.size()-1);
				}
			}
		}

		public void rewind ()
		{
			index = 0;
		}

		@Override
		public boolean isDone ()
		{
			return index >= points.size();
		}

		@Override
		public void next ()
		{
			++index;
		}

		/**
		 * Steps back one point; appendContour uses this after inserting an implied midpoint.
		 */
		public void retreat ()
		{
			assert (index > 0);
			if (index > 0) {
				--index;
			}
		}

		/**
		 * Deltas are relative to the previous point, even across contours, and the first point's
		 * delta is its absolute position, as glyf coordinates require.
		 */
		public int deltaX ()
		{
			assert (!isDone());    // Index valid?
			return (index==0) ?
				((PointRecord) points.get (index)).x: 
				((PointRecord) points.get (index)).x - ((PointRecord) points.get (index-1)).x;
		}

		public int deltaY ()
		{
			assert (!isDone());  // Index valid?
			return (index==0) ?
				((PointRecord) points.get (index)).y: 
				((PointRecord) points.get (index)).y - ((PointRecord) points.get (index-1)).y;
		}

		@Override
		public int x ()
		{
			assert (!isDone()); // index valid?
			return ((PointRecord) points.get (index)).x;
		}

		@Override
		public int y ()
		{
			assert (!isDone());  // index valid?
			return ((PointRecord) points.get (index)).y;
		}

		@Override
		public boolean onCurve ()
		{
			assert (!isDone());
			return ((PointRecord) points.get (index)).onCurve;
		}

		@Override
		public int contourIndex ()
		{
			assert (!isDone());
			return ((PointRecord) points.get (index)).contourIndex;
		}
	}

}
