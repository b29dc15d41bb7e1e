/*
 * Emits page-setup processing instructions to a SAX ContentHandler, using two sets of margins held
 * as strings. Both sets default to 1cm on first use, and setLayoutMargins and setPageMargins can
 * replace them before write is called. write takes one of two paths: a scaled sequence of margin,
 * virtual page, boxer header and layouter instructions, or an unscaled path that sends only the
 * layouter instruction. Page sizes and scales are built as text expressions from the page size
 * number, the orientation and the number of scaling levels.
 */
package com.torberex.pxml.stylesheet.standardpipe;

import com.torberex.pxml.shared.AttributeHelper;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class writes the margin, virtual page, boxer and layouter
 * processing instructions to a content handler.
 */
class PageLayoutWriter {

	/**
	 * Margins for text and box layout; they go into the PxmlLayouter instruction and are
	 * subtracted from the page size in the scale expressions.
	 */
	private String layoutTopMargin, layoutBottomMargin;
	private String layoutLeftMargin, layoutRightMargin;
	/**
	 * Margins that appear only in the MarginStyleSheet instruction of the scaled path.
	 */
	private String marginTop, marginBottom;
	private String marginLeft, marginRight;
	/**
	 * Becomes true just before the defaults are applied, so the setters called during defaulting
	 * do not start it again.
	 */
	private boolean initialized;


	/**
	 * Sets all margins to 1cm on first use.
	 */
	private void ensureDefaults() {
		// The flag must be set before setAllMargins runs, because setAllMargins and both setters
		// call ensureDefaults again; without it the calls would recurse until the stack overflows.
		if (!initialized) {
			initialized = true;
			setAllMargins("1cm", "1cm", "1cm", "1cm");
		}
	}

	/**
	 * Gives both margin sets the same four values, in the order top, bottom, left, right.
	 */
	private void setAllMargins(
	                       String newTopMargin,
	                       String newBottomMargin,
	                       String newLeftMargin,
	                       String newRightMargin) {
		ensureDefaults();
		setLayoutMargins(newTopMargin,
			             newBottomMargin,
			             newLeftMargin,
			             newRightMargin);
		setPageMargins(newTopMargin,
			           newBottomMargin,
			           newLeftMargin,
			           newRightMargin);
	}

	/**
	 * The first call applies the 1cm defaults to both sets and then overwrites only the layout
	 * margins, so the page margins stay at 1cm unless setPageMargins is also called.
	 */
	void setLayoutMargins(String newTopMargin,
			              String newBottomMargin,
			              String newLeftMargin,
			              String newRightMargin) {
		ensureDefaults();
		layoutTopMargin = newTopMargin;
		layoutBottomMargin = newBottomMargin;
		layoutLeftMargin = newLeftMargin;
		layoutRightMargin = newRightMargin;
	}

	void setPageMargins(String newTopMargin,
			            String newBottomMargin,
			            String newLeftMargin,
			            String newRightMargin) {
		ensureDefaults();
		marginTop = newTopMargin;
		marginBottom = newBottomMargin;
		marginLeft = newLeftMargin;
		marginRight = newRightMargin;
	}

	public void write(ContentHandler handler,
			          int layoutScaling, int currentPageSize,
			          boolean portrait) throws SAXException {
		ensureDefaults();
		// A scaling of zero or a negative scaling both take the unscaled path.
		if (layoutScaling > 0)
			writeScaledLayout(handler, layoutScaling, currentPageSize, portrait);
		else
			writeUnscaledLayout(handler, currentPageSize, portrait);
	}


	private void writeScaledLayout(ContentHandler handler,
	                               int layoutScaling, int currentPageSize,
			                       boolean portrait) throws SAXException {
		ensureDefaults();
		// Emits MarginStyleSheet, VirtualPageStyleSheet, BoxerStyleSheet and PxmlLayouter in that
		// order, with layoutScaling used as the number of levels.
		writeMargins(handler);
		writeVirtualPage(handler, layoutScaling, currentPageSize, portrait);
		writeBoxerHeader(handler);
		writeLayouter(handler, layoutScaling, currentPageSize, portrait);
	}

	private void writeUnscaledLayout(ContentHandler handler,
			                         int currentPageSize,
			                         boolean portrait) throws SAXException {
		if (!initialized)
			ensureDefaults();
		// With zero levels, computePageSizes orients the page by the portrait flag alone: width
		// then length in portrait, length then width in landscape.
		writeLayouter(handler, 0, currentPageSize, portrait);
	}

	private String[] computeScaleExpressions(int levels,
			                                 int currentPageSize,
			                                 boolean portrait) {
		/* the scales divide the usable page size (page size minus margins)
		   by the combined size u, v of the virtual sheets */
		String u = null, v = null;
		String scaleX = null;
		String scaleY = null;
		boolean rtol = portrait;
		int xMul = 1, yMul = 1;
		// Each level doubles one axis, alternating between them and starting with x in portrait or
		// y in landscape; for example, 3 levels in portrait give xMul 4 and yMul 2.
		for (int l = 1; l <= levels; l++) {
			if (rtol) { rtol = false; xMul *= 2; }
			else { rtol = true; yMul *= 2; }
		}
		if (portrait) {
			u = xMul + "*a" + currentPageSize + "width";
			v = yMul + "*a" + currentPageSize + "length";
		}
		else {
			u = xMul + "*a" + currentPageSize + "length";
			v = yMul + "*a" + currentPageSize + "width";
		}
		// Uses the page size after the orientation swaps of each level, so the usable area matches
		// the layouter's page.
		String w[] = computePageSizes(levels, currentPageSize, portrait);
		final String w0 = w[0];
		final String w1 = w[1];
		// Example for 3 levels, page size 4, portrait: w0 is a4length and w1 is a4width, so scaleY
		// becomes (a4width-top-bottom)/(2*a4length) and scaleX becomes
		// (a4length-left-right)/(4*a4width).
		scaleY = "(" + w1 + "-" + layoutTopMargin + "-" + layoutBottomMargin + ")/(" + v + ")";
		scaleX = "(" + w0 + "-" + layoutLeftMargin + "-" + layoutRightMargin + ")/(" + u + ")";
		return new String[] { scaleX, scaleY };
	}

	private String[] computePageSizes(int levels,
			                          int currentPageSize,
			                          boolean portrait) {
		String w0 = null, w1 = null;
		// Each level swaps the orientation, so an even count keeps the base orientation and an odd
		// count flips it; portrait with page size 4 gives a4width, a4length for 0 levels and
		// a4length, a4width for 1 level.
		if (( portrait && (levels % 2) == 0) ||
			(!portrait && (levels % 2) != 0)) {
			w0 = "a" + currentPageSize + "width";
			w1 = "a" + currentPageSize + "length";
		}
		else
		{
			w0 = "a" + currentPageSize + "length";
			w1 = "a" + currentPageSize + "width";
		}
		return new String[] { w0, w1 };
	}


	private void writeBoxerHeader(ContentHandler handler) throws SAXException {
		// The boxer instruction carries empty data.
		handler.processingInstruction("BoxerStyleSheet", "");
	}


	private void writeVirtualPage(ContentHandler handler,
			                      int levels,
			                      int currentPageSize,
			                      boolean portrait) throws SAXException {
		String scaleX = null;
		String scaleY = null;
		String pageWidth = null, pageHeight = null;

 	    /*---------------------------------------------------
 	    // VirtualPage instruction
 	    //---------------------------------------------------
 	    // Attributes are
 	    //
 	    // scaleX, scaleY: scale expressions
 	    // pageWidth, pageHeight: The size of the
 	    //      virtual page.
 	    //------------------------------------------------*/
		AttributesImpl atts = new AttributesImpl();

		String scale[] = computeScaleExpressions(levels, currentPageSize, portrait);
		scaleX = scale[0];
		scaleY = scale[1];
		AttributeHelper.addAttribute(atts, "scaleX", scaleX);
		AttributeHelper.addAttribute(atts, "scaleY", scaleY);

		// The virtual page keeps the physical sheet orientation whatever the number of levels,
		// unlike the layouter page from computePageSizes.
		if (portrait) {
			pageWidth = "a" + currentPageSize + "width";
			pageHeight = "a" + currentPageSize + "length";
		}
		else {
			pageWidth = "a" + currentPageSize + "length";
			pageHeight = "a" + currentPageSize + "width";
		}
		AttributeHelper.addAttribute(atts, "pageWidth", pageWidth);
		AttributeHelper.addAttribute(atts, "pageHeight", pageHeight);

		// PipeConfiguratorStyleSheet.toAttributeString turns the attribute list into the
		// instruction's data string.
		String data = PipeConfiguratorStyleSheet.toAttributeString(atts);
		handler.processingInstruction("VirtualPageStyleSheet", data);
	}


	private void writeMargins(ContentHandler handler) throws SAXException {
		/*----------------------------------------------------
		// Margin Instruction
		// attributes:
		//   -topMargin, leftMargin, rightMargin, bottomMargin
		----------------------------------------------------*/
		AttributesImpl atts = new AttributesImpl();
		// Uses the page margins, not the layout margins.
		AttributeHelper.addAttribute(atts, "topMargin", marginTop);
		AttributeHelper.addAttribute(atts, "leftMargin", marginLeft);
		AttributeHelper.addAttribute(atts, "rightMargin", marginRight);
		AttributeHelper.addAttribute(atts, "bottomMargin", marginBottom);

		String data = PipeConfiguratorStyleSheet.toAttributeString(atts);
		handler.processingInstruction("MarginStyleSheet", data);
	}


	private void writeLayouter(ContentHandler handler,
			                      int levels,
			                      int currentPageSize,
			                      boolean portrait) throws SAXException {
		String pageWidth = null, pageHeight = null;

		/*--------------------------------
		// finally layouter
		//
		// Attributes are
		//
		// pageWidth, pageHeight: size of
		//      page.
		// topMargin, bottomMargin, leftMargin, rightMargin:
		//     margin values for text and box layout.
		---------------------------------*/
		AttributesImpl atts = new AttributesImpl();
		String[] w = computePageSizes(levels, currentPageSize, portrait);

		pageWidth = w[0];
		pageHeight = w[1];

		AttributeHelper.addAttribute(atts, "pageWidth", pageWidth);
		AttributeHelper.addAttribute(atts, "pageHeight", pageHeight);
		// These are the layout margins, the same values subtracted in the scale expressions.
		AttributeHelper.addAttribute(atts, "topMargin", layoutTopMargin);
		AttributeHelper.addAttribute(atts, "leftMargin", layoutLeftMargin);
		AttributeHelper.addAttribute(atts, "rightMargin", layoutRightMargin);
		AttributeHelper.addAttribute(atts, "bottomMargin", layoutBottomMargin);

		handler.processingInstruction("PxmlLayouter",
				         PipeConfiguratorStyleSheet.toAttributeString(atts));
	}

}
