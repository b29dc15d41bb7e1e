package com.torberex.pxml.util.getopt;

import com.torberex.pxml.locale.Res;

import java.util.Vector;

/**
 * GetOptTokenizer:
 * Utility class to parse command line options and arguments.
 * To use this class, first create it with the command line arguments and the array of options to process
 * (OptionDescription) that indicates if each option takes a required, optional or no argument.
 * An argument of the form "name=value" is split into the two tokens "name" and "value".
 * An option with a required argument that is followed by several non-option tokens gets a list of
 * values. The method hasMoreOptions() must be called to check if more options are available on the
 * command line and continue with calling the method nextOption() to get the next option on the command line.
 * The method nextOption() will return an instance of the interface OptionValue.
 * The exception GetOptException is thrown if there is a problem generating this token.
 * The OptionValue instance will describe the option using its OptionDescription object and will contain the value
 * set for this option on the command line or null if there was no value.
 * Example of output:
 *   command line: -o0 -o1 arg1 -o2 arg2 -o3 arg3_1 arg3_2
 * That means:
 *   Option o0: no argument, type 0 option:
 * 			getValue() returns null
 *   Option o1: a single string argument, type 1 option:
 * 			getValue() and  getValueAt(0) return "arg1"
 * 			getValueAt(1) returns null
 *   Option o2: an optional string argument, type 2 option:
 * 			getValue() and  getValueAt(0) return "arg2"
 * 			getValueAt(1) returns null
 *   Option o3: 2 strings argument, type 1 option:
 * 			getValue() and  getValueAt(0) return "arg3_1"
 * 			getValueAt(1) return "arg3_2"
 * 			getValueAt(2) returns null
 * 			getSize() returns 2
 * The type of the OptionValue objects are:
 * 	   for no argument and single argument the value will be an OptionValueImpl
 * 	   for multiple arguments the value will be an OptionValueList
 * 
 **/

public class GetOptTokenizer {
    public static final String legalCopyright = "(c) Copyright Example Software Inc.";

    /**
     * Holds one entry per argument, or two for a "name=value" argument. Empty arguments are
     * dropped.
     */
    private Vector tokens;
    /**
     * Index of the next unread token. Only nextOption advances it, and only reset rewinds it.
     */
    private int position = 0;
    private OptionDescription options[];
    /**
     * Contructs a GetOptTokenizer with an array of arguments and an array of OptionDescription
     * @param    argv:                    the input array of parameters (for example, given main(args))
     * @param    options:                 an array of OptionDescription objects
     * @exception GetOptException:            thrown if there is a problem in the grammar of argv

     * @see    OptionDescription
     */
    public GetOptTokenizer(String argv[],OptionDescription options[]) throws GetOptException {
        int index;
        tokens = new Vector();
        for (int i= 0;i< argv.length;i++) {
            // Skipping empty arguments means every stored token has at least one character, which
            // the charAt(0) checks in nextOption rely on.
            if (argv[i].length() != 0) {
                // An '=' at the very start or end would produce an empty token, so "=x" and "x="
                // are rejected outright.
                if (((index = argv[i].indexOf('='))==0) || (index==argv[i].length()-1)) {
                    throw new GetOptException(Res.getCodedMessageWithArgs(
                            36000,
                            "util",
                            "getopt.GetOptTokenizer.GetOptTokenizer",
                            "Invalid ''='' character in option \"{0}\"",
                            new Object[] {argv[i]}
                    ));                    
                }
                if (index > 0) {
                    // Splits at the first '=' only, so "a=b=c" becomes "a" and "b=c".
                    tokens.add(argv[i].substring(0,index));
                    tokens.add(argv[i].substring(index+1));
                }
                else
                    tokens.add(argv[i]);
            }
        }
        this.options = options;
    }

    /**
     * @return true if there are more tokens to process from the arguments that contructed this GetOptTokenizer,
     *        false if not.
     * @see    OptionDescription
     */
    public boolean hasMoreOptions() {
        return position < tokens.size();
    }

    /**
     * @return the next OptionValue following the current one retrieved by previous calls to this method
     * @exception GetOptException:                thrown if there is a problem generating this token
     * @exception com.torberex.pxml.util.CantHappenException:    thrown if there are no more token in the input
     * @see    hasMoreOptions()
     */

    public OptionValue nextOption() throws GetOptException {
        // Callers must check hasMoreOptions first. Reading past the end is treated as a
        // programming error, not as a GetOptException.
        if (!hasMoreOptions()) {
            throw new com.torberex.pxml.util.CantHappenException(Res.getCodedMessage(
                    36001,
                    "util",
                    "getopt.GetOptTokenizer.nextOption",
                    "Internal error: Invalid usage"
            ));
        }
        String token = (String)tokens.get(position);
        if ((token.length() >0) && (token.charAt(0)=='-')) {
            if (token.length() <= 1)
                throw new GetOptException(Res.getCodedMessageWithArgs(
                        36003,
                        "util",
                        "getopt.GetOptTokenizer.nextOption",
                        "Invalid option \"{0}\". Expected option name to follow ''-''",
                        new Object[] {token}
                ));
            else {
                String name;
                // "-name" and "--name" look up the same option, and "---x" looks up "-x".
                if (token.charAt(1) != '-') 
                    name = token.substring(1);
                else {
                    if (token.length() <= 2) {
                        throw new GetOptException(Res.getCodedMessageWithArgs(
                                36004,
                                "util",
                                "getopt.GetOptTokenizer.nextOption",
                                "Invalid option \"{0}\". Expected option name to follow \"--\"",
                                new Object[] {token}
                        ));
                    }
                    else
                        name = token.substring(2);
                }
                int tmp=0;
                int index=0 ;
                // Matching ignores case and needs exactly one hit. Zero hits, or two descriptions
                // that differ only in case, both give "Unknown option".
                for (int i=0;i<options.length;i++) {
                    if (options[i].getName().equalsIgnoreCase(name)) {
                        tmp++;
                        index = i;
                    }
                }
                if (tmp != 1) {
                    throw new GetOptException(Res.getCodedMessageWithArgs(
                            36005,
                            "util",
                            "getopt.GetOptTokenizer.nextOption",
                            "Unknown option \"{0}\"",
                            new Object[] {name}
                    ));
                }
                // The option token is consumed before any value is read.
                position++;
                switch (options[index].getArgumentMode()) {
                    case OptionDescription.NO_ARGUMENT:
                        return new OptionValueImpl(options[index],null);
                    case OptionDescription.OPTIONAL_ARGUMENT:
                        String value;
                        if (position >= tokens.size()) {
                            return new OptionValueImpl(options[index],null);
                        }
                        value = (String)tokens.get(position);
                        // A following token that starts with '-', including one like "-5", is left
                        // for the next call, and the option gets no value.
                        if (value.charAt(0) == '-') {
                            return new OptionValueImpl(options[index],null);
                        }
                        position ++;
                        return new OptionValueImpl(options[index],value);
                    case OptionDescription.REQUIRED_ARGUMENT:
                        if (position >= tokens.size()) {
                            throw new GetOptException(Res.getCodedMessageWithArgs(
                                    36006,
                                    "util",
                                    "getopt.GetOptTokenizer.nextOption",
                                    "Missing required argument for option \"{0}\".",
                                    new Object[] {token}
                            ));
                        }
                        value = (String)tokens.get(position);
                        // Here a following '-' token is an error instead, and the message quotes
                        // the option token with its dashes.
                        if (value.charAt(0) == '-') {
                            throw new GetOptException(Res.getCodedMessageWithArgs(
                                    36007,
                                    "util",
                                    "getopt.GetOptTokenizer.nextOption",
                                    "Missing required argument for option \"{0}\".",
                                    new Object[] {token}
                            ));
                        }
                        position++;
                        // A single value yields an OptionValueImpl; a second non-option token
                        // switches to an OptionValueList.
                        String nextValue = position < tokens.size()?
                                (String)tokens.get(position) : null;
                        if ((nextValue == null) || (nextValue.charAt(0) == '-'))
                            return new OptionValueImpl(options[index],value);
                        else {
                            OptionValueList list = new OptionValueList(options[index],value);
                            list.addValue(nextValue);
                            position++;
                            // i and position advance together. Every token up to the next '-'
                            // token is collected, so "-f a b c -g" gives [a, b, c] and leaves
                            // position on "-g".
                            for (int i=position;i < tokens.size();i++) {
                                nextValue = (String)tokens.get(position);
                                if (
                                        nextValue.charAt(0) == '-')
                                    break;
                                list.addValue(nextValue);
                                position++;
                            }
                            return list;
                        }
                    default:
                        // Reached only when an argument mode is not one of the three
                        // OptionDescription constants.
                        throw new com.torberex.pxml.util.CantHappenException(Res.getCodedMessage(
                                36008,
                                "util",
                                "getopt.GetOptTokenizer.nextOption",
                                "Internal error: Invalid usage"
                        ));
                }

            }
        }
        else {
            // Every token read here must start an option, so a bare argument not consumed as a
            // value is rejected.
            throw new GetOptException(Res.getCodedMessageWithArgs(
                    36002,
                    "util",
                    "getopt.GetOptTokenizer.nextOption",
                    "Invalid option \"{0}\". Expected ''-'' to start option",
                    new Object[] {token}
            ));
        }
    }

    /**
     * Reset the iteration at the beginning of the list and starts processing the input again.
     */

    public void reset() {
        // Rewinds to the first token and reuses the token list built by the constructor unchanged.
        position = 0;
    }
}
