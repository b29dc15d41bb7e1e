/*
 * Provides the page-ranges print attribute from text, with page 1 as the shared default.
 */
package com.torberex.pxml.stylesheet;

import java.util.Locale;

import javax.print.attribute.Attribute;
import javax.print.attribute.standard.PageRanges;

class PageRangesProperty extends TextEntryAttribute
{
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    static Attribute defaultAttribute = new PageRanges(1);

    @Override
    public Attribute getDefaultValue()
    {
        return defaultAttribute;
    }

    @Override
    protected Attribute createLocalizedAttribute(String text, Locale locale)
    {
        // Parsing is left to PageRanges, which throws IllegalArgumentException on malformed text;
        // the locale is not used.
        return new PageRanges(text);
    }
}
