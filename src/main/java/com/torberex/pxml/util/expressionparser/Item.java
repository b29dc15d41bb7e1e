package com.torberex.pxml.util.expressionparser;

/**
 * Base class for a NumericItem or a StringItem.
 */

public class Item {
    public static final String legalCopyright = "(c) Copyright Example Software Inc.";
    
    public String name;
    public String type;
    public String caption;
    public String isoValue;
    
    /**
     * Field order here is name, type, caption, isoValue; the subclasses pass these through
     * unchanged.
     */
    public Item(String name,String type,String caption, String isoValue) {
        this.name = name;
        this.type = type;
        this.caption = caption;
        this.isoValue = isoValue;
    }

    /**
     * StringItem keeps this default, and NumericItem overrides it to report an empty isoValue.
     */
    public boolean isNull() {
        return false; // By default, they aren't null.
        // The NumericItem is the special case that can be null.
    }
    
}
