package com.torberex.pxml.util.expressionparser;

/**
 * String item for Expressions.
 */

public class StringItem extends Item implements CharSequence { // CharSequence methods delegate to value
    public static final String legalCopyright = "(c) Copyright Example Software Inc.";
    
    public String value;
    
    /**
     * The display value comes before isoValue here, unlike the argument order of Item's
     * constructor.
     */
    public StringItem(String name,
            String type, String caption, String value, String isoValue) {
        super(name,type,caption,isoValue);
        this.value = value;
    }

    public String toString() {
        return value;
    }
    
    /**
     * This makes the StringItem look like a CharSequence.
     **/
    
    public CharSequence subSequence(int start, int end) {
        return value.subSequence(start, end);
    }

    public char charAt(int index) {
        return value.charAt(index);
    }

    public int length() {
        return value.length();
    }

}
