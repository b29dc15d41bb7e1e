package com.torberex.pxml.standardpipe.api;

import com.torberex.pxml.locale.Res;

import java.io.Serializable;

/**
 * Configures PDF output for laid-out pages. Every option may stay null, and a setter that
 * validates throws IllegalArgumentException before assigning, so the previous value is kept.
 */
public class PDFRenderer extends FormatProducer implements LayoutedPagesConsumer, Serializable {

	public static final String copyright = "(c) Copyright Acme Report Systems Inc.";

	private static final long serialVersionUID = 1L;

	/**
	 * The filename to write the result to.
	 */
	private String fileName;
	
	/**
	 * Specifies the first page of the layouted report to be rendered.
	 */
	private Integer fromPage;
	
	/**
	 * Specifies the last page of the layouted report to be rendered.
	 */
	private Integer toPage;
	
	/**
	 * Whether the PDF output is compressed.
	 */
	private Boolean compression;
	
	/**
	 * A double value between 0.0 and 1.0 to set the jpeg quality for jpeg
	 * images rendering.
	 */
	private Double jpegQuality;
	
	/**
	 * The maximum image resolution; must be strictly positive.
	 */
	private Integer maximumImageResolution;
	
	protected PDFRenderer() {
	}

	/**
	 * Constructor
	 * 
	 * @param handler
	 */
	public PDFRenderer(FormatHandler handler) {
		super(handler);
	}
	
	/**
	 * @return fileName
	 */
	String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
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
		
	    // Null clears the bound and skips every check. Zero is accepted; only negatives throw.
	    if (newFromPage!=null) {
		    if (newFromPage < 0) {
				throw new IllegalArgumentException(Res.getCodedMessage(37024, "standardpipe",
						"api.PDFRenderer.setFromPage", "fromPage should be positive"));
		    }
		    
		    // This is compared with the toPage already set, so order matters. With 5..8 set,
		    // moving to 10..12 needs setToPage(12) before setFromPage(10), or toPage cleared
		    // first.
		    if ((this.toPage != null) && (newFromPage > this.toPage)) {
				throw new IllegalArgumentException(Res.getCodedMessage(37025, "standardpipe",
						"api.PDFRenderer.setFromPage", "fromPage should be less or equal to toPage"));
		    }
	    } 
		this.fromPage = newFromPage;
	}
	
	Integer getToPage() {
		return toPage;
	}
	
	/**
	 * @param newToPage
	 */
	public void setToPage(Integer newToPage) {
		if (newToPage!=null) {
			if (newToPage < 0) {
				throw new IllegalArgumentException(Res.getCodedMessage(37026, "standardpipe",
						"api.PDFRenderer.setToPage", "toPage should be positive"));
			}
			
			// This mirrors the setFromPage check. Equal bounds such as 3..3 pass.
			if ((this.fromPage != null) && (this.fromPage > newToPage)) {
				throw new IllegalArgumentException(Res.getCodedMessage(37027, "standardpipe",
						"api.PDFRenderer.setToPage", "fromPage should be less or equal to toPage"));
			}
		}
		this.toPage = newToPage;
	}
	
	
	Boolean getCompression() {
		return compression;
	}
	
	/**
	 * @param compression
	 */
	public void setCompression(
			Boolean compression) {
		this.compression = compression;
	}
	
	/**
	 * @return jpegQuality
	 */
	Double getJpegQuality() {
		return jpegQuality;
	}
	
	/**
	 * @param newJpegQuality
	 */
	public void setJpegQuality(Double newJpegQuality) {
		// Both ends are accepted: 0.0 and 1.0 pass, 1.01 throws. Null clears the quality.
		if ((newJpegQuality != null) && ((newJpegQuality<0) || (newJpegQuality>1))) {
			throw new IllegalArgumentException(Res.getCodedMessage(37028, "standardpipe",
					"api.PDFRenderer.setJPEGQuality", "quality should be between 0 and 1"));
		}
		this.jpegQuality = newJpegQuality;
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
		// Zero is rejected here, unlike the page bounds. Null clears the limit.
		if (newMaximumImageResolution != null && newMaximumImageResolution <= 0) {
			throw new IllegalArgumentException(Res.getCodedMessage(37029, "standardpipe",
					"api.PDFRenderer.setMaximumImageResolution", "resolution should be strictly positive"));
		}
	    this.maximumImageResolution = newMaximumImageResolution;
	}

}
