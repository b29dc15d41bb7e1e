package com.torberex.pxml.standardpipe.api;

/**
 * Marker interface for modules that consume layouted pages.
 */
public interface LayoutedPagesConsumer {
}
