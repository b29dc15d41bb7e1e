/*
 * Feeds small documents through a real CSSStyleSheet stage with a SAX parser, and records the
 * value of attribute m that each element arrives with. Each test then reads as a space-separated
 * list of matches.
 */
package com.torberex.pxml.stylesheet;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The selector rules the CSSStyleSheet stage rests on: attribute operators, combinators and the
 * cascade. Each document runs through a CSSStyleSheet stage; the next stage records the
 * attributes each element arrives with.
 */
public class CssSelectorTest {

	/** Returns, per element after the style element, the values of attribute "m", "-" if absent. */
	private static String styled(String css, String body) throws Exception {
		List<String> out = new ArrayList<>();
		// as LoaderStyleSheet does, text reaches the stage as strings
		CSSStyleSheet stage = new CSSStyleSheet(null) {
			@Override
			public void characters(char[] ch, int start, int length) {
				characters(new String(ch, start, length));
			}
		};
		new StyleSheet(stage) {
			@Override
			public void startElementEvent(String uri, String name, String qName, Attributes a) {
				// doc is skipped so the list starts with the first body element. The style element
				// never appears, because the stage consumes it.
				if (!name.equals("doc"))
					out.add(a.getValue("", "m") == null ? "-" : a.getValue("", "m"));
			}
		};
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		XMLReader reader = f.newSAXParser().getXMLReader();
		reader.setContentHandler(stage);
		reader.parse(new InputSource(new StringReader(
				"<doc><style type='text/css'>" + css + "</style>" + body + "</doc>")));
		return String.join(" ", out);
	}

	@Test
	public void attributeOperatorsMatchPerTheirCssMeaning() throws Exception {
		String body = "<a x='en'/><a x='en-US'/><a x='english'/><a x='a en b'/><a/>";
		// The body order is en, en-US, english, "a en b", then an element with no x; [x] matches
		// every element that has x.
		assertEquals("y y y y -", styled("a[x] { m: y }", body));
		assertEquals("y - - - -", styled("a[x=en] { m: y }", body));
		assertEquals("y - - y -", styled("a[x~=en] { m: y }", body));
		// |= matches the value itself or the value followed by a hyphen, so en and en-US match but
		// english does not.
		assertEquals("y y - - -", styled("a[x|=en] { m: y }", body));
		assertEquals("- y - - -", styled("a[x|=\"en-US\"] { m: y }", body));
		assertEquals("y y y - -", styled("a[x^=en] { m: y }", body));
		assertEquals("- - - y -", styled("a[x$=\"n b\"] { m: y }", body));
		assertEquals("- y y - -", styled("a[x*=\"n-\"], a[x*=\"gl\"] { m: y }", body));
		assertEquals("y y - - -", styled("a:lang(en) { m: y }", body.replace(" x=", " lang=")));
	}

	@Test
	public void combinatorsAndFirstChild() throws Exception {
		String body = "<p><b/><i/><s/><i/></p><i/><q><r><i/></r></q>";
		// elements: p b i s i i q r i
		assertEquals("- - y - y - - - y", styled("p i, q i { m: y }", body));
		assertEquals("- - y - y - - - -", styled("p > i { m: y }", body));
		assertEquals("- - y - - - - - -", styled("b + i { m: y }", body));
		assertEquals("- - y - y - - - -", styled("b ~ i { m: y }", body));
		assertEquals("- - - - - y - - -", styled("p ~ i { m: y }", body));
		// p counts as the first child of doc, so the consumed style element is not treated as a
		// sibling. b, r and the i inside r are each first in their parent.
		assertEquals("y y - - - - - y y", styled(":first-child { m: y }", body));
	}

	@Test
	public void cascadeOrdersBySpecificityThenImportanceThenPosition() throws Exception {
		String body = "<p id='i' class='c'/><p class='c'/><p/><p style='m: s'/>";
		assertEquals("c c t s", styled("p.c { m: c } p { m: t }", body));
		assertEquals("t2 t2 t2 s", styled("p { m: t1 } p { m: t2 }", body));
		assertEquals("id c t s", styled("#i { m: id } p.c { m: c } p { m: t }", body));
		// !important on the type rule beats the id rule despite its lower specificity.
		assertEquals("t t t s", styled("#i { m: id } p { m: t !important }", body));
	}

	@Test
	public void declaredValuesKeepTheirText() throws Exception {
		assertEquals("café", styled("p { m: \"café\" }", "<p/>"));
		// Runs of blanks become one blank, and the blanks around the comma are dropped.
		assertEquals("-1em 2px,3pt", styled("p { m: -1em  2px , 3pt }", "<p/>"));
	}
}
