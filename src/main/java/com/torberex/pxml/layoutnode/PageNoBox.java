/*
 * Renders a page number as a word box whose final text is usually produced on first paint. init
 * reads this box's attributes before the superclass does. The number comes either from a
 * PageNumberManager built from textExpression, or from this box's position: a named propagating
 * parent's clone count or the document index, plus pageNoOffset, formatted as arabic or roman.
 * textComputed tells whether the text is final; cloning or replacing the manager clears it so the
 * next paint recomputes.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.Util;

import java.awt.Graphics2D;
import java.awt.font.GlyphVector;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

public class PageNoBox extends WordBox implements PageNumberFormatter
{
	public final static String copyright = "(c) Copyright Example Corp.";
	String pageName;
	boolean initEarly;
	String textExpression;
	int format = 0;
	int pageNoOffset = 0;

	public final static int ARABIC = 0;
	public final static int LOWER_ROMAN = 1;
	public final static int UPPER_ROMAN = 2;


	boolean textComputed = false;
	PageNumberManager pageNumberManager;

	public PageNoBox(int order)
	{
		super(order);
	}

	@Override
	public void init(Attributes atts)
	{
		// Parsed before super.init so these fields are already set when the superclass
		// initialisation runs.
		parseInitEarly(atts);
		parseTextExpression(atts);
		parsePageName(atts);
		parsePageNoOffset(atts);
		parsePageNoFormat(atts);
		super.init(atts);
	}

	@Override
	public void parseTextAlignment(Attributes atts)
	{
		alignment = AttributeHelper.getEnum(atts, "textAlignment", new String[]{ "left", "right", "center"}, new int[]{ 2, 1, 4}, 1);
	}

	public void parseInitEarly(Attributes atts)
	{
		initEarly = AttributeHelper.getBoolean(atts, "initEarly", false);
	}

	public void parseTextExpression(Attributes atts)
	{
		textExpression = AttributeHelper.getString(atts, "textExpression", null);
		if (textExpression == null)
			return;
		// A textExpression builds a manager whose getPageNumber value becomes provisional text;
		// readText then skips the text attribute when initEarly is false, because text is no
		// longer null.
		pageNumberManager = new PageNumberManager(this, textExpression, getContext().getDimensionResolver(), atts, "textExpression");
		text = pageNumberManager.getPageNumber();
	}

	public void parsePageName(Attributes atts)
	{
		pageName = AttributeHelper.getString(atts, "pageName", null);
	}

	public void parsePageNoOffset(Attributes atts)
	{
		pageNoOffset = AttributeHelper.getInt(atts, "pageNoOffset", 0);
	}

	@SneakyThrows
	public void parsePageNoFormat(Attributes atts)
	{
		// Matching ignores case and "roman" is an alias of lowerroman; a missing attribute keeps
		// ARABIC, and any other value throws AttributeException, let through undeclared by
		// @SneakyThrows.
		String format = AttributeHelper.getString(atts, "pageNoFormat", null);
		if (format != null)
		{
			if (format.equalsIgnoreCase("arabic"))
				this.format = ARABIC;
			else if (format.equalsIgnoreCase("lowerroman") || format.equalsIgnoreCase("roman"))
				this.format = LOWER_ROMAN;
			else if (format.equalsIgnoreCase("upperroman"))
				this.format = UPPER_ROMAN;
			else
				throw new AttributeException(atts, "pageNoFormat", Res.getMessage(31355, "layoutnode", "PageNoBox.initPageNoFormat", "Invalid page number format \"{0}\" (must be one of : \"arabic\",\"lowerroman\",\"roman\" or \"upperroman\"", new Object[] {format}));
		}
	}

	@Override
	public void readText(Attributes atts)
	{
		// initEarly formats the number now and marks it computed; otherwise the text attribute, or
		// the fixed default, is only provisional until the first paint.
		if (initEarly)
		{
			refreshText();
		}
		else if (text == null)
			text = AttributeHelper.getString(atts, "text", "3999 ");
	}

	@Override
	public LayoutNode cloneNode()
	{
		PageNoBox pb = (PageNoBox)super.cloneNode();
		// A clone starts uncomputed so its first paint formats the number for its own position
		// instead of keeping the source's text.
		pb.textComputed = false;
		return pb;
	}

	public void refreshText()
	{
		textComputed = true;
		text = computeText();
	}

	public String computeText()
	{
		if (textExpression == null)
		{
			return formatPageNumber();
		}
		return pageNumberManager.formatPageNumber(this);
	}

	@Override
	public PageNumberManager getPageNumberManager()
	{
		return pageNumberManager;
	}

	@Override
	public void setPageNumberManager(PageNumberManager pageNumberManager)
	{
		this.pageNumberManager = pageNumberManager;
		textComputed = false;
	}

	String formatPageNumber()
	{
		if (pageName != null)
		{
			// Example: a found parent with cloneCount 2 and pageNoOffset 0 gives "3" in ARABIC;
			// without pageName or a matching parent the document index is used without the +1, so
			// index 4 with offset 1 gives "5".
			PropagatingBox prevPage = PageNumberManager.findPropagatingParent(this, pageName);
			if (prevPage != null)
				return formatNumber(prevPage.cloneCount + 1 + pageNoOffset, format);
		}
		return formatNumber(getDocument().indexOf(this) + pageNoOffset, format);
	}

	static String formatNumber(int count, int format)
	{
		switch (format)
		{
			case LOWER_ROMAN:
				return Util.toRoman(count);
			case UPPER_ROMAN:
				return Util.toRoman(count).toUpperCase();
			default:
				return String.valueOf(count);
		}
	}

	@Override
	public GlyphVector layoutText()
	{
		GlyphVector gv = super.layoutText();
		// When the superclass yields no glyph vector one is built straight from the font, so
		// textBounds is refreshed from whichever vector is returned.
		if (gv == null)
			gv = getFont().createGlyphVector(getFontRenderContext(), text);

		textBounds = gv.getLogicalBounds();
		return gv;
	}

	@Override
	public void paintContent(Graphics2D g2d)
	{
		// The recomputed text can differ in length, so it is laid out again and bounds rebuilt
		// before the superclass paints.
		if (!textComputed)
		{
			refreshText();
			layoutText();
			bounds = createBounds();
		}

		super.paintContent(g2d);
	}
}
