/*
 * Settings holder for an SVG output stage, with a page range, a grayscale flag and a title; the
 * FormatHandler goes to FormatProducer through the constructor. The two page setters check the new
 * bound against whichever bound is already set, so the order of calls matters. To move the range
 * from 1..2 to 5..8, set toPage to 8 first (1 > 8 is false) and then fromPage to 5. Doing it the
 * other way round throws, because 5 > 2.
 */
package com.torberex.pxml.standardpipe.api;

import com.torberex.pxml.locale.Res;

import java.io.Serializable;

public class SVGRenderer extends FormatProducer implements LayoutedPagesConsumer, Serializable {

	public static final String copyright = "(c) Copyright Acme Report Systems Inc.";

	private static final long serialVersionUID = 1L;

	/**
	 * Specifies the first page to output.
	 */
	private Integer fromPage;
	
	/**
	 * Specifies the last page to output.
	 */
	private Integer toPage;
	
	/**
	 * Whether the output is rendered in grayscale.
	 */
	private Boolean grayscale;
	
	/**
	 * The title of the SVG output.
	 */
	private String title;
	
	
	protected SVGRenderer() {

	}
	
	/**
	 * @param consumer
	 */
	public SVGRenderer(FormatHandler consumer) {
		super(consumer);
	}
	
	/**
	 *@return fromPage
	 */
	Integer getFromPage() {
		return fromPage;
	}

	/**
	 * @param newFromPage
	 */
	public void setFromPage(Integer newFromPage) {
		if (newFromPage!=null) {
		    // Zero is allowed; only negative values throw. The messages reuse codes 37007 to 37010
		    // with ImageRenderer keys, not SVGRenderer ones.
		    if (newFromPage < 0) {
				throw new IllegalArgumentException(Res.getCodedMessage(37007, "standardpipe",
						"api.ImageRenderer.setFromPage", "fromPage should be positive"));
		    }
		    
		    // A null bound on either side skips the cross-check, and equal bounds pass, so
		    // fromPage = toPage = 3 is accepted.
		    if ((this.toPage != null) && (newFromPage > this.toPage)) {
				throw new IllegalArgumentException(Res.getCodedMessage(37008, "standardpipe",
						"api.ImageRenderer.setFromPage", "fromPage should be less or equal to toPage"));
		    }
		}
		this.fromPage = newFromPage;
	}
	
	/**
	 *@return toPage
	 */
	Integer getToPage() {
		return toPage;
	}
	
	/**
	 * @param newToPage
	 */
	public void setToPage(Integer newToPage) {
		if (newToPage!=null) {
	    	if (newToPage < 0) {
	    		throw new IllegalArgumentException(Res.getCodedMessage(37009, "standardpipe",
    					"api.ImageRenderer.setToPage", "toPage should be positive"));
	    	}
	    	if ((this.fromPage != null) && (this.fromPage > newToPage)) {
	    		throw new IllegalArgumentException(Res.getCodedMessage(37010, "standardpipe",
    					"api.ImageRenderer.setToPage", "fromPage should be less or equal to toPage"));
	    	}
		}
		this.toPage = newToPage;
	}
	
	/**
	 * @return grayscale
	 */
	Boolean getGrayscale() {
		return grayscale;
	}
	
	/**
	 * 
	 * @param newGrayscale
	 */
	public void setGrayscale(Boolean newGrayscale) {
		this.grayscale = newGrayscale;
	}
	
	/**
	 * @return title
	 */
	String getTitle() {
		return title;
	}
	/**
	 * 
	 * @param newTitle
	 */
	public void setTitle(String newTitle) {
		this.title = newTitle;
	}
	
	
}
