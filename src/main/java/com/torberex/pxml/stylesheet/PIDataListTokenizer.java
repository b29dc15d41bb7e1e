/*
 * Splits a text of quoted name/value pairs into successive SAX attribute sets, one set per call to
 * nextAttributesSet, by running a character state machine from the saved position pos. Pairs
 * separated only by whitespace go into the same set, a comma ends a set, and the whole text may be
 * wrapped in one pair of braces, after whose closing brace the rest is ignored. The instance keeps
 * pos and inList between calls, so calls must be made in order on one instance until null comes
 * back.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.Util;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class PIDataListTokenizer {
	public static final String COPYRIGHT = "(c) Copyright Example Vendor";

	/**
	 * Index where the next call starts scanning; it moves only when a set is returned, so after an
	 * exception it still points at the start of the failed set.
	 */
	protected int pos = 0; 
	protected String data;
	protected int length;
	/**
	 * Set by the first '{' and never cleared here; it makes a second '{' an error, makes '}'
	 * legal, and makes reaching the end without '}' an error.
	 */
	protected boolean inList = false;

	
    /**
     * LIST_OPEN also serves as the state after each complete pair, with or without a brace, so a
     * ',', a '}' or another name may follow there.
     */
    protected static final int STATE_START = 1;
    protected static final int STATE_LIST_OPEN = 2;
    protected static final int STATE_ATTR_NAME = 3;
    protected static final int STATE_AFTER_NAME = 4;
    protected static final int STATE_BEFORE_VALUE = 5;
    protected static final int STATE_IN_VALUE = 6;

    
    /**
     * The length is cached once; a null string fails here with a NullPointerException.
     */
    public PIDataListTokenizer(String dataVal) {
        super();
        this.data = dataVal;
        length = data.length();
    }
    
    /**
     * Returns null when pos is past the end or only whitespace remains. Example: for a='1' b="2",
     * c='3' the first call returns {a=1, b=2} with pos just after the comma, the second returns
     * {c=3}, the third returns null.
     */
    public Attributes nextAttributesSet() {
        try {
            if (pos >= length)
                return null;
            
            char c;
            AttributesImpl attrs = null;
            int attrNameBegin = 0;
            int attrNameEnd = 0;
            int attrValBegin = 0;
            int attrValEnd = 0;
            char curQuoteChar = ' ';
            int state = STATE_START;
            // The scan uses a local index so pos changes only at a successful return.
            int p = pos;
            
            for(; p < length; p++) {
                c = data.charAt(p);
                switch (state) {
                    case STATE_START:
                        if (Character.isWhitespace(c))
                            continue;
                        // A name's first character must be a Java identifier start, so a leading
                        // '-' or digit is rejected.
                        if (Character.isJavaIdentifierStart(c)) {
                            attrNameBegin = p;
                            attrs = new AttributesImpl();
                            state = STATE_ATTR_NAME;
                            continue;
                        }
                        if (c == '{') {
                            if (inList)
                                throw new AttributeException(this.getClass().getName(), "", Res.getCodedMessageWithArgs(
                                        33071, "stylesheet", "PIDataListTokenizer.nextAttributesSet", 
                                        "Ecountered '''{'''" + " in list (no nested lists allowed)" +
                                        " at character position {0} in data \"{1}\"",
                                        new Object[] { Integer.valueOf(p), data }));
                            inList = true;
                            attrs = new AttributesImpl();
                            state = STATE_LIST_OPEN;
                            continue;
                        }
                        throw new AttributeException(this.getClass().getName(), "", 
                                Res.getCodedMessageWithArgs(33072, 
                                        "stylesheet", "PIDataListTokenizer.nextAttributesSet", 
                                        "Unexpected character ''{0}''" + " at character position {1} in data \"{2}\"",
                                        new Object[] {Character.valueOf(c), Integer.valueOf(p), data }));
                    case STATE_LIST_OPEN:
                        if (Character.isWhitespace(c))
                            continue;
                        if (Character.isJavaIdentifierStart(c)) {
                            attrNameBegin = p;
                            state = STATE_ATTR_NAME;
                            continue;
                        }
                        // A comma ends the current set, which is empty if it comes right after
                        // '{'; the next call resumes after it in the start state.
                        if (c == ',') {
                            pos = p + 1;
                            return attrs;
                        }
                        // A '}' ends the whole text: pos jumps to the end, so anything after the
                        // brace is ignored and the next call returns null.
                        if (c == '}') {
                            if (!inList)
                                throw new AttributeException(this.getClass().getName(), "",
                                        Res.getCodedMessageWithArgs(33076,
                                                "stylesheet", "PIDataListTokenizer.nextAttributesSet",
                                                "Ecountered unexpected '''{'''" + " character at character position {0} in data \"{1}\"",
                                                new Object[] { Integer.valueOf(p), data }));
                            pos = length;
                            return attrs;
                        }
                        throw new AttributeException(this.getClass().getName(), "",
                                Res.getCodedMessageWithArgs(33077,
                                        "stylesheet", "PIDataListTokenizer.nextAttributesSet",
                                        "Unexpected character ''{0}''" + " at character position {1} in data \"{2}\"",
                                        new Object[] { Character.valueOf(c), Integer.valueOf(p), data }));
                    case STATE_ATTR_NAME:
                        // Names continue with Java identifier parts or '-'; attrNameEnd is the
                        // inclusive index of the last name character.
                        if (!Character.isJavaIdentifierPart(c) && c != '-') {
                            if (Character.isWhitespace(c)) {
                                attrNameEnd = p - 1;
                                state = STATE_AFTER_NAME;
                                continue;
                            }
                            if (c == '=') {
                                attrNameEnd = p - 1;
                                state = STATE_BEFORE_VALUE;
                                continue;
                            }
                            throw new AttributeException(this.getClass().getName(), "", Res.getCodedMessageWithArgs(
                                    33073, "stylesheet",
                                    "PIDataListTokenizer.nextAttributesSet",
                                    "Unexpected character ''{0}''" + " at character position {1} in data \"{2}\"",
                                    new Object[] { Character.valueOf(c), Integer.valueOf(p), data }));
                        }
                        continue;
                    case STATE_AFTER_NAME:
                        if (Character.isWhitespace(c))
                            continue;
                        if (c == '=') {
                            state = STATE_BEFORE_VALUE;
                            continue;
                        }
                        throw new AttributeException(this.getClass().getName(), "",
                                Res.getCodedMessageWithArgs(33074,
                                        "stylesheet", "PIDataListTokenizer.nextAttributesSet",
                                        "Unexpected character ''{0}''" + " at character position {1} in data \"{2}\"",
                                        new Object[] { Character.valueOf(c), Integer.valueOf(p), data }));
                    case STATE_BEFORE_VALUE:
                        if (Character.isWhitespace(c))
                            continue;
                        // Either quote opens a value and only the same character closes it, so the
                        // other quote may appear inside, and the opening quote itself cannot be
                        // escaped.
                        if (c == '"' || c == '\'') {
                            curQuoteChar = c;
                            attrValBegin = p;
                            state = STATE_IN_VALUE;
                            continue;
                        }
                        throw new AttributeException(this.getClass().getName(), "", Res.getCodedMessageWithArgs(
                                33075, "stylesheet",
                                "PIDataListTokenizer.nextAttributesSet",
                                "Unexpected character ''{0}''" + " at character position {1} in data \"{2}\"",
                                new Object[] { Character.valueOf(c), Integer.valueOf(p), data }));
                    case STATE_IN_VALUE:
                        if (c != curQuoteChar)
                            continue;
                        // Example: in a='1' the name spans index 0 to 0, giving "a", and the
                        // quotes sit at 2 and 4, so the value is substring(3, 4), which is "1",
                        // before Util.unescapeXml is applied.
                        attrValEnd = p;
                        state = STATE_LIST_OPEN;
                        AttributeHelper.addAttribute(attrs, data.substring(attrNameBegin, attrNameEnd + 1), 
                                Util.unescapeXml(data.substring(attrValBegin + 1, attrValEnd)));
                        continue;
                }
            }
            
            // Here p equals length, so the positions in these messages point just past the text.
            switch (state) {
                case STATE_START:
                    return null;
                case STATE_LIST_OPEN:
                    // Text may end right after a complete pair only outside braces; inside braces
                    // the closing '}' is required.
                    if (inList)
                        throw new AttributeException(this.getClass().getName(), "",
                                Res.getCodedMessageWithArgs(33078,
                                        "stylesheet",
                                        "PIDataListTokenizer.nextAttributesSet",
                                        "Missing '''{'''"+ " to close list at character position {0} in data \"{1}\"",
                                        new Object[] { Integer.valueOf(p), data }));
                    // pos becomes length + 1, which still makes the next call return null.
                    p = p + 1;
                    pos = p;
                    return attrs;
                case STATE_IN_VALUE:
                // Ending inside a quoted value or inside a name both count as an unfinished pair.
                case STATE_ATTR_NAME:
                    throw new AttributeException(this.getClass().getName(), "",
                            Res.getCodedMessageWithArgs(33079,
                                    "stylesheet",
                                    "PIDataListTokenizer.nextAttributesSet",
                                    "Encountered unfinished attribute declaration at character position {0} in data \"{1}\"",
                                    new Object[] { Integer.valueOf(p), data }));
                case STATE_AFTER_NAME:
                    throw new AttributeException(this.getClass().getName(), "",
                            Res.getCodedMessageWithArgs(33080,
                                    "stylesheet",
                                    "PIDataListTokenizer.nextAttributesSet",
                                    "Missing ''='' character after attribute name at character position {0} in data \"{1}\"",
                                    new Object[] { Integer.valueOf(p), data }));
                case STATE_BEFORE_VALUE:
                    throw new AttributeException(this.getClass().getName(), "", Res.getCodedMessageWithArgs(
                            33081, "stylesheet",
                            "PIDataListTokenizer.nextAttributesSet",
                            "Missing attribute value after ''='' character at character position {0} in data \"{1}\".",
                            new Object[] { Integer.valueOf(p), data }));
                default:
                    throw new CantHappenException("Huh?");
            }
        } catch (Throwable t) {
            // Rethrows whatever was raised, checked or not, unchanged and without a throws clause
            // on this method.
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // as-is; the RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
