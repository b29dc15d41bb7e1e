/*
 * Holds the settings for rendering layouted pages as images. Unlike the other renderers it does
 * not extend FormatProducer, so it holds no output handler, and its only constructor is the
 * implicit public one. The page range, resolution and format have rules. The flags and string
 * options are stored as given.
 */
package com.torberex.pxml.standardpipe.api;

import com.torberex.pxml.locale.Res;

import java.io.Serializable;

public class ImageRenderer implements LayoutedPagesConsumer, Serializable {
	public static final String copyright = "(c) Copyright Example Vendor Inc.";

	private static final long serialVersionUID = 1L;

	/**
	 * The constant names are lowercase, so a format string built from them reads jpg, png, bmp or
	 * gif.
	 */
	public enum ImageFormat {
		jpg, png, bmp, gif
	}

	/**
	 * Starting page; may be null.
	 */
	private Integer fromPage;

	Integer getFromPage() {
		return fromPage;
	}

	/**
	 * Zero is accepted and only negatives are rejected. A non-null value must not exceed the
	 * toPage already set, and null always passes.
	 */
	public void setFromPage(Integer fromPage) {
		if (fromPage != null) {
			if (fromPage < 0) {
				throw new IllegalArgumentException(
						Res.getCodedMessage(37007,
								"standardpipe",
								"api.ImageRenderer.setFromPage",
								"fromPage should be positive")); 
			}
			if (toPage != null && fromPage > toPage) {
				throw new IllegalArgumentException(
						Res.getCodedMessage(37008,
								"standardpipe",
								"api.ImageRenderer.setFromPage",
								"fromPage should be less or equal to toPage")); 
			}
		}
		this.fromPage = fromPage;
	}

	/**
	 * Ending page; may be null.
	 */
	private Integer toPage;

	Integer getToPage() {
		return toPage;
	}

	/**
	 * With fromPage 2 set, toPage 1 throws and toPage 2 passes. The check only runs against values
	 * already stored.
	 */
	public void setToPage(Integer toPage) {
		if (toPage != null) {
			if (toPage < 0) {
				throw new IllegalArgumentException(
						Res.getCodedMessage(37009,
								"standardpipe",
								"api.ImageRenderer.setToPage",
								"toPage should be positive")); 
			}
			if (fromPage != null && fromPage > toPage) {
				throw new IllegalArgumentException(
						Res.getCodedMessage(37010,
								"standardpipe",
								"api.ImageRenderer.setToPage",
								"fromPage should be less or equal to toPage")); 
			}
		}
		this.toPage = toPage;
	}

	private Boolean flag1;

	Boolean getFlag1() {
		return flag1;
	}

	public void setFlag1(Boolean flag1) {
		this.flag1 = flag1;
	}

	private Boolean flag2;

	Boolean getFlag2() {
		return flag2;
	}

	public void setFlag2(Boolean flag2) {
		this.flag2 = flag2;
	}

	private Boolean flag3;

	Boolean getFlag3() {
		return flag3;
	}

	public void setFlag3(Boolean flag3) {
		this.flag3 = flag3;
	}

	private String format;

	String getFormat() {
		return format;
	}

	/**
	 * Stores the constant's name, for example png. A null argument throws NullPointerException
	 * from toString instead of clearing the format.
	 */
	public void setFormat(ImageFormat format) {
		this.format = format.toString();
	}

	/**
	 * Any string, null included, is stored without being checked against ImageFormat.
	 */
	public void setFormat(String format) {
		this.format = format;
	}

	private Integer resolution;

	Integer getResolution() {
		return resolution;
	}

	public void setResolution(Integer resolution) {
		// The value must be strictly positive: 0 and -5 throw, 1 passes, and null is allowed.
		if (resolution != null && resolution <= 0) {
			throw new IllegalArgumentException(
					Res.getCodedMessage(37011,
							"standardpipe",
							"api.ImageRenderer.setResolution",
							"resolution should be strictly positive")); 
		}

		this.resolution = resolution;
	}

	Boolean flag4;

	Boolean getFlag4() {
		return flag4;
	}

	public void setFlag4(Boolean flag4) {
		this.flag4 = flag4;
	}

	private String stringOption1;

	String getStringOption1() {
		return stringOption1;
	}

	public void setStringOption1(String option) {
		this.stringOption1 = option;
	}

	private String stringOption2;

	String getStringOption2() {
		return stringOption2;
	}

	public void setStringOption2(String option) {
		this.stringOption2 = option;
	}

	Boolean flag5;

	Boolean getFlag5() {
		return flag5;
	}

	public void setFlag5(Boolean flag5) {
		this.flag5 = flag5;
	}
}
