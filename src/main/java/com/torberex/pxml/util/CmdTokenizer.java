package com.torberex.pxml.util;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;

/**
 * A tokenizer for processing instruction data.
 * It splits a String into white space separated texts. Sections in
 * single or double quotes are returned as one token without the quotes.
 * Use <code>nextToken()</code> iterator to tokenize the String.
 *
 *
 * @see java.util.StringTokenizer
 */
public class CmdTokenizer {
    /**
     * copyright.
     */
    public final static String copyright =
		"(c) Copyright Sample Vendor Inc.";

    /**
     * The constant input.
     */
    String input;
    /**
     * The position in the input
     */
    int position = 0;

    /**
     * The value <code>input.length()</code>
     */
    int length;
    /**
     * The constructor.
     * @param inputString A String that should be tokenized.
     */
    public CmdTokenizer(String inputString) {
        super();
        input = inputString;
        // A null input throws NullPointerException here.
        this.length = inputString.length();
    }

    /**
     * Get the next token of the String handed over to the
     * constructor. Moves <code>position</code> behind
     * the end of the token. Tokens are separated by whitespace, but 
     * quoted sections are returned as strings without the quotes.
     * <p> Skips whitespace characters before the token.
     * <p> Returns <code>null</code> if all characters in <code>input</code> have been
     * processed.
     * @return  string or null if no more tokens left.
     */
    public String nextToken() throws AttributeException {
        if (position >= length) return null;
        // scroll over white space
        while (position < length) {
            // Only space and tab separate tokens; newlines stay inside tokens.
            if (input.charAt(position) != ' '
                &&input.charAt(position) != '\t') break;
            position++;
        }
        if (position >= length) return null;
        // A quote counts only at the start of a token, so a'b is one token. Inside quotes the
        // other quote kind is literal, and there is no escape. An empty pair gives an empty token,
        // unlike the null that marks the end.
        if (input.charAt(position) == '\''
        	|| input.charAt(position) == '\"') {
            // take over until the closing quote
            char cl = input.charAt(position);
            int i = position+1;
            if (i >= length)
                throw new AttributeException(
                		this.getClass().getName(), "", 
                		Res.getCodedMessageWithArgs(
                				34213, "util",
                				"CmdTokenizer.nextToken",
                				"Unmatched quote at end of string \"{0}\"}",
                				new Object[] { input }));
                 
            while (i < length) {
                if (input.charAt(i) == cl) break;
                i++;
            }
            if  (i >= length)
                throw new AttributeException(
                		getClass().getName(), "",
                		Res.getCodedMessageWithArgs(
                				34214, "util",
                				"CmdTokenizer.nextToken",
                				"Unmatched quote in string \"{0}\" at position{1}",
                				new Object[] { input, position }));
            String str = input.substring(position+1, i);
            // Skips the closing quote. No separator is needed after it, so 'a'b gives a and b.
            position = i+1;
            return str;
        }
        // take over until the next white space
        int i = position;
        while (i < length) {
            if (input.charAt(i) == ' ' || input.charAt(i) == '\t') break;
            i++;
        }
        String str = input.substring(position, i);
        // Skips the separator as well. position may pass length, which the first check in
        // nextToken handles.
        position = i+1;
        return str;
   }

   /**
     * Return all tokens of the input.
     */
    public String[] tokenize() throws AttributeException {
    	// Two passes: the first counts and the second collects. Both restart at 0, ignoring
    	// earlier nextToken calls, and position ends at the end of the input. a "b c" 'd' yields
    	// a, b c and d.
    	position = 0;
    	int tokenCount = 0;
    	while (nextToken() != null) {
    		tokenCount++;
    	}
    	String result[] = new String[tokenCount];
    	position = 0;
    	for (int i = 0; i < tokenCount; i++) {
    		result[i] = nextToken();
    	}
    	return result;
    }
}
