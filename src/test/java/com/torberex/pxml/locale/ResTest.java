/*
 * Checks Res message formatting through its static methods, with the default texts passed in each
 * call. The expected strings show the "(GS-n) " code prefix, MessageFormat placeholders and
 * quoting.
 */
package com.torberex.pxml.locale;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Message texts: the code prefix, argument substitution (an array or loose arguments), quoting,
 * and the fallback when a text cannot be formatted. No message bundle is shipped, so the default
 * texts are used.
 */
public class ResTest {
    @Test
    public void codedMessagesArePrefixedAndFilled() {
        // Arguments may be passed loose or as one Object[]; both forms fill {0} and {1}.
        assertEquals("(GS-42) Value \"a\" in 3 places",
            Res.getCodedMessageWithArgs(42, "util", "test.key", "Value \"{0}\" in {1} places", "a", 3));
        assertEquals("(GS-7) Value b",
            Res.getCodedMessageWithArgs(7, "util", "test.key", "Value {0}", new Object[] { "b" }));
        // UnknownUnitException builds its message through the same coded form, with code 35466.
        assertEquals("(GS-35466) Unknown PXML unit \"furlong\"",
            new com.torberex.pxml.util.expressionparser.UnknownUnitException("furlong").getMessage());
    }

    @Test
    public void quotesFollowMessageFormat() {
        // '' yields one quote and '{0}' stays literal, even though no arguments are given.
        assertEquals("it's {0}", Res.getLocalizedMessage("util", "test.key", "it''s '{0}'"));
    }

    @Test
    public void unformattableTextIsReturnedRaw() {
        // {x} is not a valid MessageFormat argument index, so the raw text is returned instead of
        // an exception.
        assertEquals("broken {x} text", Res.formatMessage("util", "test.key", "broken {x} text", new Object[] { "a" }));
    }
}
