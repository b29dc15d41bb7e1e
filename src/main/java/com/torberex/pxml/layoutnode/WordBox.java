/*
 * Holds a single piece of text taken from the "text" attribute. The text can be resolved through
 * the context translator and then trimmed according to the "trimText" option, and getText returns
 * the result.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.Util;

import org.xml.sax.Attributes;

public class WordBox
extends AbstractTextBox
{
	public static final String COPYRIGHT =
		"(c) Copyright Example Vendor Inc.";

	public WordBox(int i)
	{ super(i); }

	int	trimMode;
	boolean	localizeText;
	String	text;

	static final int	TRIM_NONE = 0;
	static final int	TRIM_LEFT = 1;
	static final int	TRIM_RIGHT = 2;
	static final int	TRIM_BOTH = 3;
	static final int	TRIM_COMPRESS = 4;

	@Override
	public void init(Attributes atts)
	{
		// The trim mode and localize flag must be read before readText, because readText uses both
		// of them.
		readTrimText(atts);
		readLocalizeText(atts);
		readText(atts);
		super.init(atts);
	}

	@Override
	public String getText()
	{ return text; }

	protected void readTrimText(Attributes atts)
	{
		// A missing or unmatched attribute value leaves TRIM_NONE, so the text is used as given.
		trimMode = AttributeHelper.getIntOption(atts, "trimText",
		                        new String[] {"left", "right", "both", "compress"},
		                        new int[] {TRIM_LEFT, TRIM_RIGHT, TRIM_BOTH, TRIM_COMPRESS},
		                        TRIM_NONE );
	}

	protected void readLocalizeText(Attributes atts)
	{
		localizeText = AttributeHelper.getBooleanAttribute(atts, "localizeText", false);
	}

	protected void readText(Attributes atts)
	{
		text = AttributeHelper.getStringAttribute(atts, "text", "");

		// Localization runs before trimming, so the trim mode applies to the translated text.
		if ( localizeText )
			text = getContext().getTranslator().resolve( text );

		if ( trimMode == TRIM_LEFT )
			text = Util.stripLeadingSpaces( text );
		else if ( trimMode == TRIM_RIGHT )
			text = Util.stripTrailingSpaces( text );
		else if ( trimMode == TRIM_COMPRESS )
			text = Util.collapseSpaces( text );
		else if ( trimMode == TRIM_BOTH )
			text = text.trim();
	}
}
