package com.torberex.pxml.stylesheet;

import java.util.Locale;

import javax.print.attribute.Attribute;
import javax.print.attribute.standard.JobName;

/**
PxML attribute to set the job name attribute.
*/
class NameAttribute extends TextEntryAttribute
{
    /**
    This is the copyright string for this class.
    */
	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";

    /**
     * One shared default: an empty job name. A null locale means JobName uses the default locale.
     */
    static Attribute defaultValue = new JobName("", null);
    
    @Override
    public Attribute getDefaultValue() { return defaultValue; }
    
	@Override
	protected Attribute createLocalizedAttribute(String name, Locale locale) {
		// toPrintAttribute always passes Locale.getDefault().
		return new JobName(name, locale);

	}
    
}
