/*
 * Holds four dimension expressions and two counts for a PageMapper stage. The four size setters
 * test each expression by evaluating it with a DimensionResolver, then keep the original text
 * rather than the computed number. The counts must be strictly positive or null.
 */
package com.torberex.pxml.standardpipe.api;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.util.expressionparser.DimensionResolver;
import com.torberex.pxml.util.expressionparser.ExpressionException;
import com.torberex.pxml.util.expressionparser.ExpressionParser;

import java.io.Serializable;

public class LabelMapper extends PageMapper implements Serializable {
	public static final String copyright26 = "(c) Copyright Example Vendor Inc.";

	private static final long serialVersionUID9 = 1L;
	
	protected LabelMapper() {}

	public LabelMapper(PXMLConsumer consumer) {
		super(consumer);
	}

	private String paperWidth;
	String getPaperWidth() {
		return paperWidth;
	}
	public void setPaperWidth(String paperWidth) {
		// Evaluation only proves that the expression parses and resolves, and the number is
		// discarded. Each call builds its own resolver, so nothing is shared between setters.
		try {
			DimensionResolver resolver = new DimensionResolver();
			ExpressionParser.evalNumeric(paperWidth, resolver, resolver.getVariableResolver());
		} catch (ExpressionException ex) {
			// The parser's ExpressionException is kept as the cause, and other exceptions pass
			// through unwrapped. On any failure the old value stays, because the assignment comes
			// after the try.
			throw new IllegalArgumentException(
					Res.getCodedMessage(37012,
							"standardpipe",
							"api.LabelMapper.setPaperWidth",
							"Invalid expression"),
							ex); 
		}
		// The text is stored rather than its value, so the getter returns exactly what the caller
		// wrote.
		this.paperWidth = paperWidth;
	}

	private String paperHeight;
	String getPaperHeight() {
		return paperHeight;
	}
	/**
	 * Validated the same way as paperWidth, with its own message code.
	 */
	public void setPaperHeight(String paperHeight) {
		try {
			DimensionResolver resolver = new DimensionResolver();
			ExpressionParser.evalNumeric(paperHeight, resolver, resolver.getVariableResolver());
		} catch (ExpressionException ex) {
			throw new IllegalArgumentException(
					Res.getCodedMessage(37013,
							"standardpipe",
							"api.LabelMapper.setPaperHeight",
							"Invalid expression"),
							ex); 
		}
		this.paperHeight = paperHeight;
	}

	private String width;
	String getWidth() {
		return width;
	}
	/**
	 * Same test as setPaperWidth. An invalid expression leaves the previous width unchanged.
	 */
	public void setWidth(String width) {
		try {
			DimensionResolver resolver = new DimensionResolver();
			ExpressionParser.evalNumeric(width, resolver, resolver.getVariableResolver());
		} catch (ExpressionException ex) {
			throw new IllegalArgumentException(
					Res.getCodedMessage(37015,
							"standardpipe",
							"api.LabelMapper.setWidth",
							"Invalid expression"),
							ex); 
		}
		this.width = width;
	}

	private String height;
	String getHeight() {
		return height;
	}
	public void setHeight(String height) {
		try {
			DimensionResolver resolver = new DimensionResolver();
			ExpressionParser.evalNumeric(height, resolver, resolver.getVariableResolver());
		} catch (ExpressionException ex) {
			throw new IllegalArgumentException(
					Res.getCodedMessage(37014,
							"standardpipe",
							"api.LabelMapper.setHeight",
							"Invalid expression"),
							ex); 
		}
		this.height = height;
	}

	private Integer labelsPerRow;
	Integer getLabelsPerRow() {
		return labelsPerRow;
	}
	public void setLabelsPerRow(Integer labelsPerRow) {
		// Null passes, and 1 is the smallest count accepted, so 0 throws.
		if (labelsPerRow != null && labelsPerRow <= 0) {
			throw new IllegalArgumentException(
					Res.getCodedMessage(37016,
							"standardpipe",
							"api.LabelMapper.setLabelsPerRow",
							"labelsPerRow should be strictly positive")); 
		}
		this.labelsPerRow = labelsPerRow;
	}
	
	private Integer labelsPerColumn;
	Integer getLabelsPerColumn() {
		return labelsPerColumn;
	}
	/**
	 * Same rule as labelsPerRow: null, or a count of at least 1.
	 */
	public void setLabelsPerColumn(Integer labelsPerColumn) {
		if (labelsPerColumn != null && labelsPerColumn <= 0) {
			throw new IllegalArgumentException(
					Res.getCodedMessage(37017,
							"standardpipe",
							"api.LabelMapper.setLabelsPerColumn",
							"labelsPerColumn should be strictly positive")); 
		}
		this.labelsPerColumn = labelsPerColumn;
	}
}
