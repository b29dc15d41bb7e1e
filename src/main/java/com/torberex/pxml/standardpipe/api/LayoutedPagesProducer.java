/*
 * Base for stages that pass layouted pages to a LayoutedPagesConsumer. The consumer is held in one
 * field, filled by the constructor or by setConsumer.
 */
package com.torberex.pxml.standardpipe.api;

import java.io.Serializable;

/**
 * Base class for modules that produce layouted pages for a LayoutedPagesConsumer.
 */
public class LayoutedPagesProducer implements Serializable {
	public static final String copyright = "(c) Copyright Example Vendor Inc.";

	private static final long serialVersionUID = 1L;

	protected LayoutedPagesProducer() {}

	LayoutedPagesProducer(LayoutedPagesConsumer consumer) {
		this.consumer = consumer;
	}

	private LayoutedPagesConsumer consumer;

	LayoutedPagesConsumer getConsumer() {
		return consumer;
	}

	/**
	 * FourRpLayouter overrides this to target its layouter, so the field stays unset there.
	 */
	public void setConsumer(LayoutedPagesConsumer consumer) {
		this.consumer = consumer;
	}
}
