/*
 * Holds the settings for rendering layouted pages as HTML, with output sent to a FormatHandler
 * through FormatProducer. The page range is validated as it is set. The flags and the two string
 * options are stored as given, null included.
 */
package com.torberex.pxml.standardpipe.api;

import com.torberex.pxml.locale.Res;

import java.io.Serializable;

public class HTMLRenderer extends FormatProducer implements LayoutedPagesConsumer, Serializable {
	public static final String copyright24 = "(c) Copyright Example Vendor Inc.";

	private static final long serialVersionUID7 = 1L;

	protected HTMLRenderer() {}

	public HTMLRenderer(FormatHandler consumer) {
		super(consumer);
	}

	/** fromPage
	 * Starting page; may be null.
	 */
	private Integer fromPage;
	Integer getFromPage() {
		return fromPage;
	}
	/**
	 * Null is always accepted. A non-null start must be 0 or more and no larger than a toPage
	 * already set, so toPage 2 followed by fromPage 3 throws.
	 */
	public void setFromPage(Integer fromPage) {
		if ( fromPage != null ) {
			if ( fromPage < 0 ) {
				throw new IllegalArgumentException(
						Res.getCodedMessage(37003,
								"standardpipe",
								"api.HTMLRenderer.setFromPage",
								"fromPage should be positive")); 
			}
			if ( toPage != null && fromPage > toPage ) {
				throw new IllegalArgumentException(
						Res.getCodedMessage(37004,
								"standardpipe",
								"api.HTMLRenderer.setFromPage",
								"fromPage should be less or equal to toPage")); 
			}
		}
		this.fromPage = fromPage;
	}
	
	/** toPage
	 * Ending page; may be null.
	 */
	private Integer toPage;
	Integer getToPage() {
		return toPage;
	}
	/**
	 * Checks against the current fromPage, so the pair must be set in an order where each step
	 * stays valid. With fromPage 4, toPage 4 passes and toPage 3 throws.
	 */
	public void setToPage(Integer toPage) {
		if ( toPage != null ) {
			if ( toPage < 0 ) {
				throw new IllegalArgumentException(
						Res.getCodedMessage(37005,
								"standardpipe",
								"api.HTMLRenderer.setToPage",
								"toPage should be positive")); 
			}
			if ( fromPage != null && fromPage > toPage ) {
				throw new IllegalArgumentException(
						Res.getCodedMessage(37006,
								"standardpipe",
								"api.HTMLRenderer.setToPage",
								"fromPage should be less or equal to toPage")); 
			}
		}
		this.toPage = toPage;
	}
	
	private Boolean flag1;
	Boolean getFlag1() {
		return flag1;
	}
	/**
	 * Each flag holds true, false or null, and none of them is validated.
	 */
	public void setFlag1(Boolean flag1) {
		this.flag1 = flag1;
	}

	private String stringOption1;
	String getStringOption1() {
		return stringOption1;
	}
	/**
	 * The option text is not checked, so empty and null strings are stored as they are.
	 */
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
	
	private Boolean flag4;
	Boolean getFlag4() {
		return flag4;
	}
	public void setFlag4(Boolean flag4) {
		this.flag4 = flag4;
	}
	
	private Boolean flag5;
	Boolean getFlag5() {
		return flag5;
	}
	public void setFlag5(Boolean flag5) {
		this.flag5 = flag5;
	}
	
}
