package com.torberex.pxml.stylesheet;

import java.util.Date;

import javax.print.attribute.Attribute;
import javax.print.attribute.standard.JobHoldUntil;

/**
 * Attribute wrapper for {@link JobHoldUntil} attributes.
 */
class DateEntry extends DateTimeEntry {
	public static final String legalCopyright = "(c) Copyright Example Vendor Inc.";

	/**
	 * Built once at class load, so the default hold-until time is when the class loaded, not when
	 * each job is submitted.
	 */
	static Attribute defaultValue = new JobHoldUntil(new Date());

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Attribute getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Create an {@link JobHoldUntil} attribute with the given value.
	 * 
	 * @param aValue
	 *            the value of the attribute to create
	 * @return {@link JobHoldUntil} attribute with give value
	 */
	protected Attribute createDateAttribute(Date aValue) {
		return new JobHoldUntil(aValue);
	}
}
