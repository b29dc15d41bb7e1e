package com.torberex.pxml.util.getopt;

/**
 * GetOptException exception class:
 * This exception is thrown by the methods of GetOptTokenizer when there is an error parsing the command line
 * or when an unknown, missing or illegal option is detected. Refer to the GetOptTokenizer java-docs for more
 * information.
 **/

public class GetOptException extends Exception {
    /**
     * This is a checked exception, so every caller of the tokenizer must handle or declare it.
     */
    public static final String legalCopyright = "(c) Copyright Example Software Inc.";

    private static final long serialVersionUID = 1L;

    /**
     * Construct the exception with a message.
     */
    public GetOptException(String message) {
        super(message);
    }

}
