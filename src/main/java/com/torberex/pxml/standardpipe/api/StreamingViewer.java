package com.torberex.pxml.standardpipe.api;

import com.torberex.pxml.locale.Res;

import java.io.Serializable;

/**
 * Viewer options. Unlike the renderers it takes no FormatHandler and declares no constructor, so
 * it is built with the implicit public one and every option starts null.
 */
public class StreamingViewer implements LayoutedPagesConsumer, Serializable {

	public static final String copyright = "(c) Copyright Acme Report Systems Inc.";

	private static final long serialVersionUID = 1L;

	/**
	 * The first page to render.
	 */
	private Integer fromPage;

	/**
	 * The last page to render.
	 */
	private Integer toPage;

	/**
	 * The viewing or printing mode.
	 */
	private Mode mode;

	/**
	 * Specifies the host for communicating with the viewer.
	 */
	private String host;

	/**
	 * Specifies the path of an external viewer application.
	 */
	private String path;

	/**
	 * Specifies the number of copies to print. The copies property should be
	 * strictly positive.
	 */
	private Integer copies;

	/**
	 * Specifies the first page to be viewed.
	 */
	private Integer viewFromPage;

	/**
	 * Specifies the last page to be viewed.
	 */
	private Integer viewToPage;

	/**
	 * Whether printed copies are collated.
	 */
	private Boolean collate;

	/**
	 * Specifies the printing orientation either portrait or landscape
	 */
	private Orientation orientation;

	/**
	 * The filename to write the result to.
	 */
	private String outputFile;

	private Boolean autoRotate;

	private Boolean showToolbar;

	private String documentTitle;

	private Integer clientPort;

	private Viewer viewer;

	/**
	 * 
	 * @param value
	 */
	public void setShowToolbar(Boolean value) {
		showToolbar = value;
	}

	Viewer getViewer() {
		return viewer;
	}

	/**
	 * 
	 * @param viewer
	 */
	public void setViewer(Viewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * 
	 * @return showToolbar
	 */
	Boolean getShowToolbar() {
		return showToolbar;
	}

	/**
	 * @return documentTitle
	 */
	String getDocumentTitle() {
		return documentTitle;
	}

	/**
	 * 
	 * @param value
	 */
	public void setDocumentTitle(String value) {
		this.documentTitle = value;
	}

	/**
	 * @return clientPort
	 */
	Integer getClientPort() {
		return clientPort;
	}

	/**
	 * 
	 * @param port
	 */
	public void setClientPort(Integer port) {
		// Both ends pass: 0 and 65535 are accepted, while 65536 throws. Null clears the port.
		if (port != null && (port < 0 || port > 65535)) {
			throw new IllegalArgumentException(Res.getCodedMessage(37044, "standardpipe",
					"api.SVGViewer.setClientPort", "port should in range 0..65535"));
		}

		this.clientPort = port;
	}

	/**
	 * @return mode
	 */
	Mode getMode() {
		return mode;
	}

	/**
	 * 
	 * @param mode
	 */
	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * @return host
	 */
	String getHost() {
		return host;
	}

	/**
	 * 
	 * @param newHost
	 */
	public void setHost(String newHost) {
		this.host = newHost;
	}

	/**
	 * @return path
	 */
	String getPath() {
		return path;
	}

	/**
	 * 
	 * @param newPath
	 */
	public void setPath(String newPath) {
		this.path = newPath;
	}

	/**
	 * @return copies
	 */
	Integer getCopies() {
		return copies;
	}

	/**
	 * 
	 * @param newCopies
	 */
	public void setCopies(Integer newCopies) {
		// At least one copy is required; 0 throws. Null clears the count.
		if (newCopies != null && newCopies <= 0) {
			throw new IllegalArgumentException(Res.getCodedMessage(37045, "standardpipe",
					"api.SVGViewer.setCopies", "copies should be  positive"));
		}
		this.copies = newCopies;
	}

	/**
	 * @return viewFromPage
	 */
	Integer getViewFromPage() {
		return viewFromPage;
	}

	/**
	 * 
	 * @param newFromPage
	 */
	public void setViewFromPage(Integer newFromPage) {
		// The view range is checked only against viewToPage, never against fromPage or toPage. A
		// view range of 20..30 with a render range of 1..5 is accepted.
		if (newFromPage != null) {
			if (newFromPage < 0) {
				throw new IllegalArgumentException(Res.getCodedMessage(37046, "standardpipe",
						"api.SVGViewer.setFromPage", "fromPage should be positive"));
			}
			if ((this.viewToPage != null) && (newFromPage > this.viewToPage)) {
				throw new IllegalArgumentException(Res.getCodedMessage(37047, "standardpipe",
						"api.SVGViewer.setFromPage", "fromPage should be less or equal to toPage"));
			}
		}
		this.viewFromPage = newFromPage;
	}

	/**
	 * @return viewToPage
	 */
	Integer getViewToPage() {
		return viewToPage;
	}

	/**
	 * 
	 * @param newToPage
	 */
	public void setViewToPage(Integer newToPage) {
		if (newToPage != null) {
			if (newToPage < 0) {
				throw new IllegalArgumentException(Res.getCodedMessage(37048, "standardpipe",
						"api.SVGViewer.setToPage", "toPage should be positive"));
			}
			// Equal bounds pass. Only a current viewFromPage above the new value throws.
			if ((this.viewFromPage != null) && (this.viewFromPage > newToPage)) {
				throw new IllegalArgumentException(Res.getCodedMessage(37049, "standardpipe",
						"api.SVGViewer.setToPage", "fromPage should be less or equal to toPage"));
			}
		}
		this.viewToPage = newToPage;
	}

	/**
	 * @return collate
	 */
	Boolean getCollate() {
		return collate;
	}

	/**
	 * 
	 * @param newCollate
	 */
	public void setCollate(Boolean newCollate) {
		this.collate = newCollate;
	}

	/**
	 * @return orientation
	 */
	Orientation getOrientation() {
		return orientation;
	}

	/**
	 * 
	 * @param newOrientation
	 */
	public void setOrientation(Orientation newOrientation) {
		this.orientation = newOrientation;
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
		// Render range, checked only against toPage. The order rule matches the renderers:
		// widening 5..8 to 10..12 needs setToPage first.
		if (newFromPage != null) {
			if (newFromPage < 0) {
				throw new IllegalArgumentException(Res.getCodedMessage(37007, "standardpipe",
						"api.ImageRenderer.setFromPage", "fromPage should be positive"));
			}

			if ((this.toPage != null) && (newFromPage > this.toPage)) {
				throw new IllegalArgumentException(Res.getCodedMessage(37008, "standardpipe",
						"api.ImageRenderer.setFromPage", "fromPage should be less or equal to toPage"));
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
		if (newToPage != null) {
			if (newToPage < 0) {
				throw new IllegalArgumentException(Res.getCodedMessage(37009, "standardpipe",
						"api.ImageRenderer.setToPage", "toPage should be positive"));
			}
			// Equal bounds pass. Only a current fromPage above the new toPage throws.
			if ((this.fromPage != null) && (this.fromPage > newToPage)) {
				throw new IllegalArgumentException(Res.getCodedMessage(37010, "standardpipe",
						"api.ImageRenderer.setToPage", "fromPage should be less or equal to toPage"));
			}
		}
		this.toPage = newToPage;
	}

	/**
	 * 
	 * @return autoRotate
	 */
	Boolean getAutoRotate() {
		return autoRotate;
	}

	/**
	 * 
	 * @param newAutoRotate
	 */
	public void setAutoRotate(Boolean newAutoRotate) {
		this.autoRotate = newAutoRotate;
	}

	/**
	 * @return outputFile
	 */
	String getOutputFile() {
		return outputFile;
	}

	/**
	 * 
	 * @param outputFile
	 */
	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	/**
	 * setMode accepts any constant or null. Nothing here ties a mode to copies, collate or
	 * orientation.
	 */
	public enum Mode {
		Preview,
		ShowPrintDialog,
		PrintOnDefaultPrinter,
		PrintOnNamedPrinter;
	}
	
	public enum Viewer {
		GDC, 
		GRV;
	}

	/**
	 * Lowercase constant names are used as they stand.
	 */
	public enum Orientation {
		landscape,
		portrait;
	}
}
