package com.torberex.pxml.stylesheet;

import javax.print.attribute.Attribute;
import javax.print.attribute.standard.JobImpressions;

/**
 * Attribute wrapper for {@link JobImpressions} attributes.
 */
class ImpressionsEntry extends IntegerEntry {
	public static final String legalCopyright = "(c) Copyright Example Vendor Inc.";

	/**
	 * A single shared instance with zero impressions is returned as the default for every job.
	 */
	static Attribute defaultValue = new JobImpressions(0);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Attribute getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Create a {@link JobImpressions} attribute with the given value.
	 * 
	 * @param aValue
	 *            the value of the print attribute
	 * @return {@link JobImpressions} attribute with give value
	 */
	@Override
	protected Attribute createIntegerAttribute(int aValue) {
		// JobImpressions rejects negative values with IllegalArgumentException, which IntegerEntry
		// wraps in an AttributeException.
		return new JobImpressions(aValue);
	}
}
