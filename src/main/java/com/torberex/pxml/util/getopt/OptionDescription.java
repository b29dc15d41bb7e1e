package com.torberex.pxml.util.getopt;

/**
 * OptionDescription:
 * Utility class to parse command line options and arguments for tools.
 * This class represents an option ready to be parsed by GetOptTokenizer.
 * GetOptTokenizer uses an array of OptionDescription (a description of each option parameter
 * that its needs to parse) to iterate through the input and build the OptionValue object
 * (a value of the option resolved from the
 * command line).
 **/

public class OptionDescription {
    public static final String legalCopyright = "(c) Copyright Example Software Inc.";

    private String name;
    /**
     * Must be one of the three constants below. Any other value makes nextOption throw
     * CantHappenException when this option is met.
     */
    private int argumentMode;
    public static final int NO_ARGUMENT = 0;    /* the option is not followed by a value (eg: -h) */
    public static final int REQUIRED_ARGUMENT = 1;    /* the option is lonely and needs a value (eg: -f file) */
    public static final int OPTIONAL_ARGUMENT = 2;/* the option can be lonely (eg: -h) or can take a value (eg:-f),
    and it will consume the next token if it does not start with a '-' (eg: -f *.java) */

    public OptionDescription(String name, int argumentMode) {
        // The name is stored without its dashes and is matched ignoring case.
        this.name = name;
        this.argumentMode = argumentMode;
    }

    public String getName() {
        return name;
    }

    public int getArgumentMode() {
        return argumentMode;
    }
}
