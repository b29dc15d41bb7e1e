/*
 * Tests AttributeHelper's typed readers on attribute sets built by atts. Missing attributes give
 * the caller's default, accepted spellings are parsed, and bad or missing required values raise
 * AttributeException. failure catches that exception and returns it so its accessors and message
 * can be compared.
 */
package com.torberex.pxml.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The attribute readers the stages use: defaults for missing attributes, accepted spellings, and
 * the AttributeException (element name, attribute, coded message) for bad values.
 */
public class AttributeReadersTest {
    /**
     * Takes name and value pairs in order. An odd count throws ArrayIndexOutOfBoundsException when
     * the last, missing value is read.
     */
    static AttributesImpl atts(String... nameValues) {
        AttributesImpl a = new AttributesImpl();
        for (int i = 0; i < nameValues.length; i += 2)
            AttributeHelper.addAttribute(a, nameValues[i], nameValues[i + 1]);
        return a;
    }

    /**
     * Any other exception fails the assertion with its text. fail throws AssertionError, which the
     * catch does not take, so the last return only satisfies the compiler.
     */
    static AttributeException failure(Runnable r) {
        try {
            r.run();
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof AttributeException);
            return (AttributeException) e;
        }
        fail("no AttributeException");
        return null;
    }

    @Test
    public void missingAttributesGiveTheDefaults() {
        AttributesImpl a = atts("name", "box1");
        assertEquals(5, AttributeHelper.getIntAttribute(a, "size", 5));
        assertNull(AttributeHelper.getIntegerAttribute(a, "size", null));
        assertNull(AttributeHelper.getBooleanObjectAttribute(a, "flag", null));
        assertEquals(2.5, AttributeHelper.getDoubleAttribute(a, "ratio", 2.5), 0);
        assertEquals("dflt", AttributeHelper.getStringAttribute(a, "text", "dflt"));
        assertEquals(3, AttributeHelper.getIntOption(a, "mode", new String[] { "on", "off" }, new int[] { 1, 2 }, 3));
    }

    @Test
    public void valuesAreParsed() {
        // The double reader accepts surrounding blanks and exponent form: " 2.5e1 " gives 25.0.
        // "Y" reads as true and "f" as false.
        AttributesImpl a = atts("size", "-5", "ratio", " 2.5e1 ", "flag", "Y", "off", "f", "mode", "off", "list", "a,,b ");
        assertEquals(-5, AttributeHelper.getIntAttribute(a, "size", 0));
        assertEquals(25.0, AttributeHelper.getDoubleAttribute(a, "ratio", 0), 0);
        assertTrue(AttributeHelper.getBooleanAttribute(a, "flag", false));
        assertFalse(AttributeHelper.getBooleanAttribute(a, "off", true));
        // "off" is the second option name, so the second entry of the value table, 2, is returned.
        assertEquals(2, AttributeHelper.getIntOption(a, "mode", new String[] { "on", "off" }, new int[] { 1, 2 }, 3));
        // "a,,b " gives two entries, so the empty piece between the commas is dropped.
        assertEquals(2, AttributeHelper.getStringArrayAttribute(a, "list", null).length);
    }

    @Test
    public void badValuesThrowWithElementAttributeAndCode() {
        AttributesImpl a = atts("name", "box1", "size", "x", "flag", "yes", "mode", "middle");
        AttributeException e = failure(() -> AttributeHelper.getIntAttribute(a, "size", 0));
        // getAttributeName returns the element's name attribute, box1, and getAttributeValue
        // returns the attribute being read, size.
        assertEquals("box1", e.getAttributeName());
        assertEquals("size", e.getAttributeValue());
        assertEquals("(GS-32701) Invalid value \"x\" (must be integer)", e.getMessage());
        assertEquals("(GS-32703) Invalid value \"yes\" (must be boolean)",
            failure(() -> AttributeHelper.getBooleanAttribute(a, "flag", false)).getMessage());
        assertEquals("(GS-32705) Invalid option value \"middle\" (must be one of: on,off)",
            failure(() -> AttributeHelper.getIntOption(a, "mode", new String[] { "on", "off" }, new int[] { 1, 2 }, 3)).getMessage());
        // kind is absent and the mandatory reader has no default, so it throws GS-32706 instead of
        // returning.
        assertEquals("(GS-32706) Required option value (must be one of: on,off)",
            failure(() -> AttributeHelper.getMandatoryIntOption(a, "kind", new String[] { "on", "off" }, new int[] { 1, 2 })).getMessage());
        assertEquals("(GS-32700) attribute path must be specified",
            failure(() -> AttributeHelper.requireAttributeIfMissing(a, "path", null)).getMessage());
    }
}
