/*
 * Provides the requesting-user-name print attribute from text plus locale, with a shared default
 * whose locale is null.
 */
package com.torberex.pxml.stylesheet;

import java.util.Locale;

import javax.print.attribute.Attribute;
import javax.print.attribute.standard.RequestingUserName;

class UserNameProperty extends TextEntryAttribute
{
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    static Attribute defaultAttribute = new RequestingUserName("", null);

    @Override
    public Attribute getDefaultValue()
    {
        return defaultAttribute;
    }

    @Override
    protected Attribute createLocalizedAttribute(String text, Locale locale)
    {
        // The caller's locale is passed on to the attribute unchanged.
        return new RequestingUserName(text, locale);
    }
}
