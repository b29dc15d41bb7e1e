package com.torberex.pxml.util.getopt;

/**
 * OptionValueImpl:
 * Utility class to parse command line options and arguments.
 * OptionValueImpl is an implementation of the interface OptionValue for
 * options taking at most one argument.
 * The user should access the value of this token using the method getValue()
 * @see OptionValue
 * @see OptionValueList
 * @see GetOptTokenizer
 */
public class OptionValueImpl implements OptionValue {
    public static final String legalCopyright = "(c) Copyright Example Software Inc.";

    private OptionDescription description;
    /**
     * Null for NO_ARGUMENT options and for OPTIONAL_ARGUMENT options given no value.
     */
    private String value;


    /**
     * Constructor, builds an intance of the OptionValue from an option description
     * and a value.
     * @param description: The OptionDescription of the option that generated this value
     * @param value:       The value of this option
     * @see    OptionDescription
     */
    public OptionValueImpl(OptionDescription description,String value) {
        this.description = description;
        this.value = value;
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
     * @return the String value of this token or null if the value doesn't exists
     * @see    getValueAt()
     */
    @Override
    public String getValue() {
        return value;
    }
    /**
     * @return the nth String value of this token.
     * @param index the position of the argument needed; only 0 returns the value
     * @return the value at the position index or null if the value doesn't exists.
     * @see    getValue()   
     * @see    OptionValueList
     */

    @Override
    public String getValueAt(int index) {
        // Any index but 0, including a negative one, yields null, so this acts like a one-element
        // list.
        return index == 0?value:null;
    }
}
