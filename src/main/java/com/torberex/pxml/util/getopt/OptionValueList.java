package com.torberex.pxml.util.getopt;

import java.util.Vector;

/**
 * OptionValueList:
 * Utility class to parse command line options and arguments.
 * OptionValueList is an implementation of the interface OptionValue for
 * options taking a list of arguments.
 * The methods getValue() and getValueAt(0) will return the
 * first value of this list.
 * To get all items in a list use getSize() to know how many items are in the list
 * and getValueAt(int n)to get a specific item.
 * @see OptionValue
 * @see GetOptTokenizer
 */
public class OptionValueList implements OptionValue {
    public static final String legalCopyright = "(c) Copyright Example Software Inc.";

    private OptionDescription description;
    /**
     * Holds at least one entry from construction onward, kept in command-line order.
     */
    private Vector values;

    /**
     * Constructor, builds an intance of the OptionValueList from an option description
     * and a value.
     * @param description: The OptionDescription of the option that generated this value
     * @param value:       The value of this option
     * @see    OptionDescription
     */
    public OptionValueList(OptionDescription description,String value) {
        this.description = description;
        values = new Vector();
        addValue(value);
    }
    /**
     * Add another String value to the end of the list
     * @param value: The value to be added
     */
    public void addValue(String value) {
        values.add(value);
    }
    /**
     * @return the OptionDescription represented by this OptionValue
     * @see    OptionDescription
     */
    @Override
    public OptionDescription getDescription() {
        return description;
    }
    /**
     * @return the first String value of this token or null if the value doesn't exists
     * @see    getValueAt()
     */
    @Override
    public String getValue() {
        // getValueAt(0) always exists here, because the constructor adds the first value.
        return getValueAt(0);
    }
    /**
     * @return the size of the list of this token
     */

    public int getSize() {
        return values.size();
    }
    /**
     * @return the nth String value of this token.
     * @param index the position of the argument needed
     * @return the value at the position index or null if the value doesn't exists
     * @see    getValue()   
     * @see    OptionValueList
     */
    @Override
    public String getValueAt(int index) {
        // A negative index is not checked and makes Vector.get throw
        // ArrayIndexOutOfBoundsException. An index at or past the end gives null.
        return index < values.size()?(String)values.get(index):null;
    }


}
