package com.torberex.pxml.util.getopt;

/**
 * OptionValue:
 * Utility class to parse command line options and arguments.
 * This interface expose the method needed by clients of an option resolver.
 * Depending on the options, the returned descriptor could be of two types:
 * OptionValueImpl for options with at most one argument or of type
 * OptionValueList for options with several arguments.
 */
public interface OptionValue {

    /**
     * @return the OptionDescription represented by this OptionValue
     * @see    OptionDescription
     */
    public  OptionDescription getDescription();
    /**
     * @return the String value of the current OptionValue or null if the value doesn't exists
     * @see    getValueAt()
     * @see    OptionValueImpl
     */
    public String getValue();
    /**
     * @return the nth String value of the list (if listImpl). If implementation has a single item, and the value is zero, it will return the single item
     * @param index the position of the argument needed 
     * @return the value at the position index or null if the value doesn't exists
     * @see    getValue()   
     * @see    OptionValueList
     */

    public String getValueAt(int index);
}
