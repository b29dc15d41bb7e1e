/*
 * PageMapper settings with two non-negative integers and a flag. The consumer passed to the
 * constructor is handed to PageMapper.
 */
package com.torberex.pxml.standardpipe.api;

import com.torberex.pxml.locale.Res;

import java.io.Serializable;

public class MultiPageMapper extends PageMapper implements Serializable {
	public static final String copyright27 = "(c) Copyright Example Vendor Inc.";

	private static final long serialVersionUID10 = 1L;
	
	protected MultiPageMapper() {}

	public MultiPageMapper(PXMLConsumer consumer) {
		super(consumer);
	}

	private Integer pageExponent;
	Integer getPageExponent() {
		return pageExponent;
	}
	public void setPageExponent(Integer pageExponent) {
		// Only negatives throw: 0 passes, as does null.
		if (pageExponent != null && pageExponent < 0) {
			throw new IllegalArgumentException(
					Res.getCodedMessage(37018,
							"standardpipe",
							"api.MultiPageMapper.setPageExponent",
							"pageExponent should be  positive")); 
		}
		this.pageExponent = pageExponent;
	}


	private Integer isoNumber;
	Integer getIsoNumber() {
		return isoNumber;
	}
	public void setIsoNumber(Integer isoNumber) {
		// Same rule as pageExponent: -1 throws, while 0 and null are stored.
		if (isoNumber != null && isoNumber < 0) {
			throw new IllegalArgumentException(
					Res.getCodedMessage(37019,
							"standardpipe",
							"api.MultiPageMapper.setIsoNumber",
							"isoNumber should be  positive")); 
		}
		this.isoNumber = isoNumber;
	}
	
	private Boolean flag1;

	Boolean getFlag1() {
		return flag1;
	}

	/**
	 * Stored as given with no check, and null is allowed.
	 */
	public void setFlag1(Boolean flag1) {
		this.flag1 = flag1;
	}
}
