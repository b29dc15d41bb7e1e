package com.torberex.pxml.standardpipe.api;

import com.torberex.pxml.locale.Res;

import java.io.Serializable;

/**
 * Configures RTF output. Null leaves any option unset, and a setter that throws keeps the previous
 * value.
 */
public class RTFRenderer extends FormatProducer implements LayoutedPagesConsumer, Serializable {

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
	 * The maximum image resolution; must be strictly positive.
	 */
	private Integer maximumImageResolution;
	
	/**
	 * Sets the image format used in the RTF document. It can be png or jpg
	 * format.
	 */
	private ImageFormat imageFormat;
	
	/**
	 * The memory threshold; must be strictly positive.
	 */
	private Integer memoryThreshold;
	
	/**
	 * Sets the output format version to generate, either RTF or OORTF.
	 */
	private OutputFormat outputFormat;
	
	protected RTFRenderer() {

	}
	
	/**
	 * @param consumer 
	 */
	public RTFRenderer(FormatHandler consumer) {
		super(consumer);
	}
	
	/**
	 * @return fromPage
	 */
	Integer getFromPage() {
		return fromPage;
	}
	
	
	/**
	 * @param newFromPage
	 */
	public void setFromPage(Integer newFromPage) {
		// Null clears the bound and skips the checks. Zero passes; negatives throw.
		if (newFromPage!=null) {
	    	if (newFromPage < 0) {
	    		throw new IllegalArgumentException(Res.getCodedMessage(37038, "standardpipe",
    					"api.RTFRenderer.setFromPage", "fromPage should be positive"));
	    	}	    	
	    	// Checked against the current toPage, so widening 5..8 to 10..12 needs the upper bound
	    	// moved first.
	    	if ((this.toPage != null) && (newFromPage > toPage)) {
	    		throw new IllegalArgumentException(Res.getCodedMessage(37039, "standardpipe",
    					"api.RTFRenderer.setFromPage", "fromPage should be less or equal to toPage"));
	    	}
		}
		this.fromPage = newFromPage;
	}
	
	
	/**
	 * @return toPage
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
	    		throw new IllegalArgumentException(Res.getCodedMessage(37040, "standardpipe",
    					"api.RTFRenderer.setToPage", "toPage should be positive"));
	    	}
	    	// Equal bounds pass. Only a fromPage greater than the new toPage throws.
	    	if ((this.fromPage != null) && (this.fromPage > newToPage)) {
	    		throw new IllegalArgumentException(Res.getCodedMessage(37041, "standardpipe",
    					"api.RTFRenderer.setToPage", "fromPage should be less or equal to toPage"));
	    	}
		}
		this.toPage = newToPage;
	}
	
	/**
	 * @return maximumImageResolution
	 */
    Integer getMaximumImageResolution() {
		return maximumImageResolution;
	}
	
    /**
     * @param newMaximumImageResolution
     */
	public void setMaximumImageResolution(Integer newMaximumImageResolution) {
		// Zero and negatives throw. Null clears the limit.
		if (newMaximumImageResolution != null && newMaximumImageResolution <= 0) {
			throw new IllegalArgumentException(Res.getCodedMessage(37042, "standardpipe",
					"api.RTFRenderer.setMaximumImageResolution", "resolution should be strictly positive"));
		}
	    this.maximumImageResolution = newMaximumImageResolution;
	}
	
	
	/**
	 * 
	 * @return imageFormat
	 */
	ImageFormat getImageFormat() {
		return imageFormat;
	}
	
	/**
	 * @param imageFormat
	 */
	public void setImageFormat(ImageFormat imageFormat) {
		// No check here; null leaves the image format unset.
		this.imageFormat = imageFormat;
	}
	
	/**
	 * @return memoryThreshold
	 */
	Integer getMemoryThreshold() {
		return memoryThreshold;
	}
	/**
	 * @param newMemoryThreshold
	 */
	public void setMemoryThreshold(Integer newMemoryThreshold) {
		// Same strictly positive rule as the resolution: 1 is the smallest accepted value.
		if (newMemoryThreshold != null && newMemoryThreshold <= 0) {
			throw new IllegalArgumentException(Res.getCodedMessage(37043, "standardpipe",
					"api.RTFRenderer.setMemoryThreshold", "memoryThreshold should be strictly positive"));
		}
	  this.memoryThreshold = newMemoryThreshold;
	}
	/**
	 * @return outputFormat
	 */
	public OutputFormat getOutputFormat() {
		return outputFormat;
	}
	/**
	 * @param outputFormat
	 */
	public void setOutputFormat(OutputFormat outputFormat) {
		this.outputFormat = outputFormat;
	}

	/**
	 * Constant names are lowercase and are used as they stand.
	 */
	public enum ImageFormat {
		png,
		jpg;
	}
	
	public enum OutputFormat {
		RTF,
		OORTF;
	}

}
