package com.torberex.pxml.stylesheet;

import javax.print.attribute.Attribute;
import javax.print.attribute.standard.JobKOctets;

/**
PxML attribute to set the job size in kilo-octets.
*/
class KOctetsAttribute extends IntegerEntry
{
    /**
    This is the copyright string for this class.
    */
	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";

    /**
     * One shared instance is returned by getDefaultValue: a job size of 0.
     */
    static Attribute defaultValue = new JobKOctets(0);

    @Override
    public Attribute getDefaultValue() { return defaultValue; }

    @Override
    protected Attribute createIntegerAttribute(int n) {
        // JobKOctets throws IllegalArgumentException for negative n.
        return new JobKOctets(n);
    }
    
}
