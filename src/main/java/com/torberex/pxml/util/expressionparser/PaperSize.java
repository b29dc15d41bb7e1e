/*
 * Holds one paper size as public final fields set once by the constructor; nothing is computed or
 * checked, and the aliases array is kept as the caller's own reference rather than a copy.
 */
package com.torberex.pxml.util.expressionparser;

import java.awt.PageAttributes;

import javax.print.attribute.standard.MediaSizeName;

/**
 * One entry of DimensionResolver's paper size table: its name aliases, its sides in points
 * (short side first) and the matching AWT media type and javax.print media name (either may be null).
 */
public class PaperSize {
	public final String[] aliases;
	public final double width;
	/**
	 * The constructor does not check that it is at least width.
	 */
	public final double length;
	public final PageAttributes.MediaType mediaType;
	public final MediaSizeName mediaSizeName;

	public PaperSize(String[] aliases, double width, double length,
			PageAttributes.MediaType mediaType, MediaSizeName mediaSizeName) {
		this.aliases= aliases;
		this.width= width;
		this.length= length;
		this.mediaType= mediaType;
		this.mediaSizeName= mediaSizeName;
	}
}
