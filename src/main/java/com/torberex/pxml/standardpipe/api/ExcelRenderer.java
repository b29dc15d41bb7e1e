/*
 * Holds the settings for rendering layouted pages into a spreadsheet, with output passed to the
 * FormatHandler held by FormatProducer. The setters check the page range as values arrive. The
 * package-private getters return the stored values, which are null where never set.
 */
package com.torberex.pxml.standardpipe.api;

import com.torberex.pxml.locale.Res;

import java.io.Serializable;

public class ExcelRenderer extends FormatProducer implements
		LayoutedPagesConsumer, Serializable {
	public static final String copyright21 = "(c) Copyright Example Vendor Inc.";

	private static final long serialVersionUID4 = 1L;

	protected ExcelRenderer() {}

	public ExcelRenderer(FormatHandler consumer) {
		super(consumer);
	}

	/**
	 * Spreadsheet formats accepted by setOutputFormat. A null format is also stored without a
	 * check.
	 */
	public enum OutputFormat {
		XLS, XLSX
	}

	/**
	 * Starting page; may be null.
	 */
	private Integer fromPage;

	Integer getFromPage() {
		return fromPage;
	}

	/**
	 * Null clears the start. Otherwise negatives are rejected, 0 is accepted, and the value is
	 * checked against the toPage already set: with toPage 3, a fromPage of 5 throws and a fromPage
	 * of 3 passes.
	 */
	public void setFromPage(Integer fromPage) {
		if (fromPage != null) {
			if (fromPage < 0) {
				throw new IllegalArgumentException(
						Res.getCodedMessage(37050,
								"standardpipe",
								"api.ExcelRenderer.setFromPage",
								"fromPage should be positive")); 
			}
			if (toPage != null && fromPage > toPage) {
				throw new IllegalArgumentException(
						Res.getCodedMessage(37051,
								"standardpipe",
								"api.ExcelRenderer.setFromPage",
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
	 * Mirrors setFromPage from the other side: with fromPage 5 already set, toPage 4 throws and
	 * toPage 5 is stored. The order in which the two ends are set decides which setter reports a
	 * bad range.
	 */
	public void setToPage(Integer toPage) {
		if (toPage != null) {
			if (toPage < 0) {
				throw new IllegalArgumentException(
						Res.getCodedMessage(37052,
								"standardpipe",
								"api.ExcelRenderer.setToPage",
								"toPage should be positive")); 
			}
			if (fromPage != null && fromPage > toPage) {
				throw new IllegalArgumentException(
						Res.getCodedMessage(37053,
								"standardpipe",
								"api.ExcelRenderer.setToPage",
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
	 * The six flags are stored as given, null included, with no check and no link to one another.
	 */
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
	
	private Boolean flag6;

	Boolean getFlag6() {
		return flag6;
	}

	public void setFlag6(Boolean flag6) {
		this.flag6 = flag6;
	}
	
	/* Output format: XLS or XLSX */
	private OutputFormat format;

	public OutputFormat getOutputFormat() {
		return format;
	}

	public void setOutputFormat(OutputFormat format) {
		this.format = format;
	}
}
