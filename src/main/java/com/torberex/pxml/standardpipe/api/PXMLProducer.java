/*
 * Holds one reference to the next PXMLConsumer stage of a pipeline, set by the package-private
 * constructor or the public setter and read back by the package-private getter, with null accepted
 * in every case.
 */
package com.torberex.pxml.standardpipe.api;

import java.io.Serializable;

public class PXMLProducer implements Serializable {

	public static final String copyright = "(c) Copyright Acme Report Systems Inc.";
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * consumer
	 */
	private PXMLConsumer consumer;
	
	

	protected PXMLProducer() {
	}
	
	/**
	 * 
	 * @param consumer
	 */
	PXMLProducer(PXMLConsumer consumer) {
		this.consumer = consumer;
	}

	/**
	 * 
	 * @return the consumer
	 */
	PXMLConsumer getConsumer() {
		return consumer;
	}
	
	/**
	 * 
	 * @param newConsumer
	 */
	public void setConsumer(PXMLConsumer newConsumer) {
		this.consumer=newConsumer;
	}
	
}
