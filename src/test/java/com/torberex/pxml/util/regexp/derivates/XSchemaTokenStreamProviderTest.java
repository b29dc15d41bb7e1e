/*
 * Tests the value matchers that XSchemaTokenStreamProvider emits for simple-typed elements. Each
 * test parses a small in-memory schema, opens a token stream for one element and takes the token
 * after its start tag. It then checks candidate strings by calling that matcher's equals on a
 * CDataCharacterValue.
 */
package com.torberex.pxml.util.regexp.derivates;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The value matchers the schema provider emits (with content detail STRINGS) for simple-typed
 * elements, built on the XML character classes: each type matching and failing on chosen strings.
 */
public class XSchemaTokenStreamProviderTest {
    /**
     * One element per built-in type under test. The schema namespace is the default one, so the
     * type names carry no prefix.
     */
    static final String SCHEMA = "<schema xmlns='http://www.w3.org/2001/XMLSchema'>"
        + "<element name='id' type='NCName'/><element name='ref' type='name'/>"
        + "<element name='lang' type='language'/><element name='note' type='normalizedString'/>"
        + "<element name='tok' type='NMTOKEN'/></schema>";

    /** The matcher of the element's content: the token after the start tag. */
    static Object matcher(String element) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the DOM nodes would carry no namespace URI, so the schema
        // elements could not be told apart by namespace.
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(SCHEMA.getBytes(StandardCharsets.UTF_8)));
        XSchemaTokenStreamProvider provider = new XSchemaTokenStreamProvider(doc, "mem:test.xsd", "");
        // STRINGS for element and character content asks for value matchers. Attribute tokens are
        // left out.
        provider.setDetailLevels(XSchemaTokenStreamProvider.ElementTokenDetail.STRINGS,
            XSchemaTokenStreamProvider.CDataTokenDetail.STRINGS, XSchemaTokenStreamProvider.AttributeTokenDetail.NONE);
        DerivateAutomaton.TokenStream stream = provider.open(element);
        // One advance moves past the start-tag token onto the content token, whose value is the
        // matcher.
        stream.advance();
        return stream.current().value();
    }

    static boolean accepts(Object matcher, String value) {
        // equals is called on the matcher, not on the value, so the matcher's own equals does the
        // test.
        return matcher.equals(new XSchemaTokenStreamProvider.CDataCharacterValue(value));
    }

    @Test
    public void namesAndTokens() throws Exception {
        Object ncname = matcher("id");
        // NCName allows an underscore, hyphen, digit or dot after the first character, and
        // non-ASCII letters. A leading digit or a colon fails.
        assertTrue(accepts(ncname, "_item-1.x"));
        assertTrue(accepts(ncname, "\u00e9t\u00e9"));
        assertFalse(accepts(ncname, "1item"));
        assertFalse(accepts(ncname, "a:b"));
        Object name = matcher("ref");
        // Name admits the colon that NCName rejects, but still no leading hyphen.
        assertTrue(accepts(name, "a:b"));
        assertFalse(accepts(name, "-a"));
        Object nmtoken = matcher("tok");
        // NMTOKEN lets a digit come first, but a space splits it.
        assertTrue(accepts(nmtoken, "1-a"));
        assertFalse(accepts(nmtoken, "a b"));
    }

    @Test
    public void languageAndNormalizedString() throws Exception {
        Object lang = matcher("lang");
        // The first subtag takes letters only, up to eight: "toolongtag" has ten and "e1" has a
        // digit. "en-" fails on its empty trailing subtag.
        assertTrue(accepts(lang, "en"));
        assertTrue(accepts(lang, "en-US"));
        assertTrue(accepts(lang, "de-CH-1901"));
        assertFalse(accepts(lang, "en-"));
        assertFalse(accepts(lang, "e1"));
        assertFalse(accepts(lang, "toolongtag"));
        Object note = matcher("note");
        // normalizedString keeps repeated spaces but not a tab.
        assertTrue(accepts(note, "two  spaces"));
        assertFalse(accepts(note, "a\tb"));
    }
}
