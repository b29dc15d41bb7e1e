package com.torberex.pxml.stylesheet;

import javax.print.attribute.Attribute;
import javax.print.attribute.standard.JobPriority;

/**
PxML attribute to set the job priority.
*/
class PriorityAttribute extends IntegerEntry
{
    /**
    This is the copyright string for this class.
    */
	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";

    /**
     * JobPriority accepts 1 to 100, 1 being the lowest, and throws IllegalArgumentException
     * outside that range.
     */
    static Attribute defaultValue = new JobPriority(1);

    @Override
    public Attribute getDefaultValue() { return defaultValue; }

    @Override
    protected Attribute createIntegerAttribute(int n) {
        return new JobPriority(n);
    }
}
