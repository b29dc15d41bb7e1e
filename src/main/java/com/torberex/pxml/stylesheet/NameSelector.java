package com.torberex.pxml.stylesheet;

/**
This simple selector is used in the CSS for PxML to select elements having a specific tag name.
*/
class NameSelector extends SimpleSelector
{
	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";

	String name;
	
	public NameSelector(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public boolean matches(PathElement path) { 
		// Exact, case-sensitive comparison against the element's tag name.
		return path.tagName.equals(name); 
	}
	
	@Override
	public int getSpecificity() { 
		// A tag-name step adds 1 to a selector's specificity.
		return 1; 
	}
}
