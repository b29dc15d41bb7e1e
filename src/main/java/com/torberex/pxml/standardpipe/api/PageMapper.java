/*
 * Abstract pipeline stage that is both a PXMLProducer, which forwards to a consumer, and a
 * PXMLConsumer, so it can sit between other stages. It stores four margin expressions as strings.
 * Each setter checks its argument by evaluating it once with a fresh DimensionResolver, then keeps
 * the original text rather than the computed number. An expression that fails to evaluate raises
 * IllegalArgumentException wrapping the ExpressionException, and the stored margin keeps its
 * previous value.
 */
package com.torberex.pxml.standardpipe.api;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.util.expressionparser.DimensionResolver;
import com.torberex.pxml.util.expressionparser.ExpressionException;
import com.torberex.pxml.util.expressionparser.ExpressionParser;

import java.io.Serializable;

public abstract class PageMapper extends PXMLProducer implements PXMLConsumer, Serializable {

	public static final String copyright = "(c) Copyright Acme Report Systems Inc.";
	
	private static final long serialVersionUID = 1L;
	/**
	 * defines the margins for the page mapper.
	 */
	private String topMargin;
	/**
	 * defines the margins for the page mapper.
	 */
	private String bottomMargin;
	/**
	 * defines the margins for the page mapper.
	 */
	private String leftMargin;
	/**
	 * defines the margins for the page mapper
	 */
	private String rightMargin;

	protected PageMapper() {
	}

	/**
	 * 
	 * @param consumer
	 */
	PageMapper(PXMLConsumer consumer) {
		super(consumer);
	}

	/**
	 * 
	 * @return left margin
	 */
	String getLeftMargin() {
		return leftMargin;
	}

	/**
	 * 
	 * @param newLeftMargin
	 */
	public void setLeftMargin(String newLeftMargin) {
		// The evaluation result is discarded: the call only proves that the expression parses and
		// resolves. A new resolver is created on each call, so no state carries over between
		// setters.
		try {
			DimensionResolver dimensionResolver = new DimensionResolver();
			ExpressionParser.evalNumeric(newLeftMargin, dimensionResolver, dimensionResolver.getVariableResolver());
		} catch (ExpressionException e) {
			// Reuses the PXMLLayouter message code and key, so a failure here reports the same
			// code and key as the layouter's left-margin setter.
			throw new IllegalArgumentException(Res.getCodedMessage(37032, "standardpipe",
					"api.PXMLLayouter.setLeftMargin", "Invalid expression"), e);
		}
		this.leftMargin = newLeftMargin;
	}

	/**
	 * 
	 * @return top margin
	 */
	String getTopMargin() {
		return topMargin;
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
			// Again uses the PXMLLayouter top-margin code. The right and bottom setters below
			// follow the same pattern with codes 37034 and 37035.
			throw new IllegalArgumentException(Res.getCodedMessage(37033, "standardpipe",
					"api.PXMLLayouter.setTopMargin", "Invalid expression"), e);
		}
		this.topMargin = newTopMargin;
	}

	/**
	 * 
	 * @return right margin
	 */
	String getRightMargin() {
		return rightMargin;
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
	 * @return bottom margin
	 */
	String getBottomMargin() {
		return bottomMargin;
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

}
