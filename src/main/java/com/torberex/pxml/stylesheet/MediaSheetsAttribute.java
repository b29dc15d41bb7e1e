package com.torberex.pxml.stylesheet;

import javax.print.attribute.Attribute;
import javax.print.attribute.standard.JobMediaSheets;

/**
PxML attribute to set the number of media sheets of the job.
*/
class MediaSheetsAttribute extends IntegerEntry
{
    /**
    This is the copyright string for this class.
    */
	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";

    /**
     * One shared instance is returned by getDefaultValue: a sheet count of 0.
     */
    static Attribute defaultValue = new JobMediaSheets(0);

    @Override
    public Attribute getDefaultValue() { return defaultValue; }

    @Override
    protected Attribute createIntegerAttribute(int n) {
        // JobMediaSheets throws IllegalArgumentException for negative n.
        return new JobMediaSheets(n);
    }

}
