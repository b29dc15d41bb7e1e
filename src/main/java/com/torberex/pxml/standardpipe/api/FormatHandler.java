package com.torberex.pxml.standardpipe.api;

/**
 * Marker interface for the handlers a FormatProducer passes its output to.
 */
public interface FormatHandler {
}
