/*
 * Print request attribute set that also accepts layouted pages. On top of the inherited attributes
 * it stores only a printer name, which may be null.
 */
package com.torberex.pxml.standardpipe.api;

import java.io.Serializable;

import javax.print.attribute.HashPrintRequestAttributeSet;

public class Printer extends HashPrintRequestAttributeSet implements LayoutedPagesConsumer, Serializable {

	public static final String copyright = "(c) Copyright Acme Report Systems Inc.";

	private static final long serialVersionUID = 1L;
	
	/**
	 * The name of the printer.
	 */
	private String printerName;


	/**
	 * 
	 * @return printerName
	 */
	public String getPrinterName() {
		return printerName;
	}

	/**
	 * 
	 * @param printerName
	 */
	public void setPrinterName(String printerName){
		this.printerName=printerName;
	}


}
