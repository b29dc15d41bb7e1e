/*
 * Empty marker type accepted as the consumer of a PXMLProducer.
 */
package com.torberex.pxml.standardpipe.api;

public interface PXMLConsumer {
}
