/*
 * Attribute-value selector on the "id" attribute that prints as "#value" and reports specificity
 * 0x2710 (10000).
 */
package com.torberex.pxml.stylesheet;

class IdSelector extends AttributeValueSelector
{
 public static final String COPYRIGHT15 = "(c) Copyright Example Corp.";

	public IdSelector(String id)
	{
	 super("id",id);
	}
	
	@Override
	public String toString() { return "#"+value; }

	@Override
	public int getSpecificity() { return 0x2710; }	
}
