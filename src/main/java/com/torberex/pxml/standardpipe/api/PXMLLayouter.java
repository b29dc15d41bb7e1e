package com.torberex.pxml.standardpipe.api;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.util.expressionparser.DimensionResolver;
import com.torberex.pxml.util.expressionparser.ExpressionException;
import com.torberex.pxml.util.expressionparser.ExpressionParser;

import java.io.Serializable;

/**
 * Consumes PXML and passes laid-out pages to the LayoutedPagesConsumer given to the constructor.
 * Page size and margins are kept as dimension expressions, not as numbers.
 */
public class PXMLLayouter extends LayoutedPagesProducer implements PXMLConsumer, Serializable {

	public static final String copyright = "(c) Copyright Acme Report Systems Inc.";

	private static final long serialVersionUID = 1L;

	/**
	 * The pageWidth and pageLength properties defines the dimensions of the
	 * report pages.
	 */
	private String pageWidth;
	
	/**
	 * the pageWidth and pageLength properties defines the dimensions of the
	 * report pages.
	 */
	private String pageLength;
	
	/**
	 * will define the margins for the report pages.
	 */
	private String leftMargin;
	
	/**
	 * will define the margins for the report pages.
	 */
	private String topMargin;
	
	/**
	 * will define the margins for the report pages.
	 */
	private String rightMargin;
	
	/**
	 * will define the margins for the report pages.
	 */
	private String bottomMargin;
	
	/**
	 * specifies the report header.
	 */
	private String header;
	
	
	/**
	 * specifies the report footer.
	 */
	private String footer;
	
	
	/**
	 * specifies the watermark.
	 */
	private String watermark;
	
	/**
	 * the title of the report.
	 */
	private String title;
	
	/**
	 * the subject of the report.
	 */
	private String subject;
	
	/**
	 * whether the report pages are fitted to the paper format.
	 */
	private Boolean autoFit;
	
	protected PXMLLayouter() {

	}
	
	/**
	 * @param consumer 
	 */
	public PXMLLayouter(LayoutedPagesConsumer consumer) {
		super(consumer);
	}

	/**
	 * 
	 * @param newPageWidth
	 */
	public void setPageWidth(String newPageWidth) {
		// The expression is evaluated only to validate it. The numeric result is discarded and the
		// text is stored. A new DimensionResolver is built on each call, so no state carries over
		// between setters.
		try {
			DimensionResolver dimensionResolver = new DimensionResolver();
			ExpressionParser.evalNumeric(newPageWidth, dimensionResolver, dimensionResolver.getVariableResolver());
		} catch (ExpressionException e) {
			// The field is assigned after the try, so an invalid expression leaves the previous
			// value in place. The parser exception is kept as the cause.
			throw new IllegalArgumentException(Res.getCodedMessage(37030, "standardpipe",
					"api.PXMLLayouter.setPageWidth", "Invalid expression"), e);
		}
		this.pageWidth = newPageWidth;
	}

	/**
	 * 
	 * @param newPageLength
	 */
	public void setPageLength(String newPageLength) {
		// Same validation as setPageWidth, with its own message code 37031.
		try {
			DimensionResolver expr = new DimensionResolver();
			ExpressionParser.evalNumeric(newPageLength, expr, expr.getVariableResolver());
		} catch (ExpressionException e) {
			throw new IllegalArgumentException(Res.getCodedMessage(37031, "standardpipe",
					"api.PXMLLayouter.setPageLength", "Invalid expression"), e);
		}
		this.pageLength = newPageLength;
	}

	/**
	 * 
	 * @param newLeftMargin
	 */
	public void setLeftMargin(String newLeftMargin) {
		// Margins follow the same pattern. Each has its own message code, 37032 to 37035, so the
		// failing property can be told apart.
		try {
			DimensionResolver dimensionResolver = new DimensionResolver();
			ExpressionParser.evalNumeric(newLeftMargin, dimensionResolver, dimensionResolver.getVariableResolver());
		} catch (ExpressionException e) {
			throw new IllegalArgumentException(Res.getCodedMessage(37032, "standardpipe",
					"api.PXMLLayouter.setLeftMargin", "Invalid expression"), e);
		}
		this.leftMargin = newLeftMargin;
	}

	/**
	 * 
	 * @param newTopMargin
	 */
	public void setTopMargin(String newTopMargin) {
		try {
			DimensionResolver dimensionResolver = new DimensionResolver();
			ExpressionParser.evalNumeric(newTopMargin, dimensionResolver, dimensionResolver.getVariableResolver());
		} catch (ExpressionException e) {
			throw new IllegalArgumentException(Res.getCodedMessage(37033, "standardpipe",
					"api.PXMLLayouter.setTopMargin", "Invalid expression"), e);
		}
		this.topMargin = newTopMargin;
	}

	/**
	 * 
	 * @param newRightMargin
	 */
	public void setRightMargin(String newRightMargin) {
		try {
			DimensionResolver dimensionResolver = new DimensionResolver();
			ExpressionParser.evalNumeric(newRightMargin, dimensionResolver, dimensionResolver.getVariableResolver());
		} catch (ExpressionException e) {
			throw new IllegalArgumentException(Res.getCodedMessage(37034, "standardpipe",
					"api.PXMLLayouter.setRightMargin", "Invalid expression"), e);
		}
		this.rightMargin = newRightMargin;
	}

	/**
	 * 
	 * @param newBottomMargin
	 */
	public void setBottomMargin(String newBottomMargin) {
		try {
			DimensionResolver dimensionResolver = new DimensionResolver();
			ExpressionParser.evalNumeric(newBottomMargin, dimensionResolver, dimensionResolver.getVariableResolver());
		} catch (ExpressionException e) {
			throw new IllegalArgumentException(Res.getCodedMessage(37035, "standardpipe",
					"api.PXMLLayouter.setBottomMargin", "Invalid expression"), e);
		}
		this.bottomMargin = newBottomMargin;
	}

	/**
	 * 
	 * @param header
	 */
	public void setHeader(String header) {
		// Header, footer, watermark, title and subject are stored without checks. Null and empty
		// strings are accepted.
		this.header = header;
	}

	/**
	 * 
	 * @param footer
	 */
	public void setFooter(String footer) {
		this.footer = footer;
	}
	
	/**
	 * 
	 * @param watermark
	 */
	public void setWatermark(String watermark) {
	  this.watermark=watermark;
	}

	/**
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 
	 * @param subject
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	String getFooter() {
		return footer;
	}

	/**
	 * 
	 * @param autoFit
	 */
	public void setAutoFit(Boolean autoFit) {
		// Null leaves the choice unset rather than false.
		this.autoFit = autoFit;
	}

	/**
	 * Returns the expression text as given, not an evaluated length.
	 */
	String getPageWidth() {
		return pageWidth;
	}

	String getPageLength() {
		return pageLength;
	}

	String getBottomMargin() {
		return bottomMargin;
	}

	String getTopMargin() {
		return topMargin;
	}

	String getLeftMargin() {
		return leftMargin;
	}

	String getRightMargin() {
		return rightMargin;
	}

	String getHeader() {
		return header;
	}
	
	String getWatermark() {
	  return watermark;
	}

	String getTitle() {
		return title;
	}

	String getSubject() {
		return subject;
	}

	Boolean getAutoFit() {
		return autoFit;
	}
}
