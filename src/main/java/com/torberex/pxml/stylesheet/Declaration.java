package com.torberex.pxml.stylesheet;

class Declaration {
	public final static String copyright = "(c) Copyright Example Corp.";

	public String property      = null;
	public String value         = null;
	boolean important   = false;
	
	/**
	 * @param propertyStr
	 * @param exprStr
	 * @param isImportant 
	 */
	public Declaration(String propertyStr, String exprStr, boolean isImportant) {
		this.property = propertyStr;
		this.value = exprStr;
		this.important = isImportant;
	}

	/**
	 * @return Returns the property.
	 */
	public String getProperty() {
		return property;
	}
	/**
	 * @return Returns the value.
	 */
	public String getValue() {
		return value;
	}
	/**
	 * @return Returns the important.
	 */
	public boolean isImportant() {
		return important;
	}
	
	@Override
	public String toString() {
		// Renders CSS syntax, e.g. property "color" and value "red" marked important give
		// "color:red !important;".
		return property + ":" + value + (important ? " !important;" : ";");
	}
}
