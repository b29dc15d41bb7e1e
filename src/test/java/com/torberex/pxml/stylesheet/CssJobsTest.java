/*
 * Runs the CSS stage end to end. A document from a test resource goes through StyleSheetMain, and
 * the resulting out.xml is parsed back with DOM and checked attribute by attribute through attrs.
 * The last test runs the CSS grammar's Test class on a stylesheet given on standard input and
 * checks the printed parse tree or the syntax error.
 */
package com.torberex.pxml.stylesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberex.pxml.RunMain;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The two CSS jobs, run as a user runs them: the CSSStyleSheet stage through StyleSheetMain, and
 * the parser's own Test main on standard input.
 */
public class CssJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Loads a resource from this class's package on the classpath. A missing resource gives a null
	 * stream, and reading it throws NullPointerException.
	 */
	private String resource(String name) throws Exception {
		try (InputStream in = getClass().getResourceAsStream(name)) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void cssStyleSheetWritesDeclaredPropertiesOnMatchingElementsOnly() throws Exception {
		File dir = tmp.getRoot();
		Files.writeString(new File(dir, "doc.xml").toPath(), resource("css-doc.xml"));
		RunMain r = RunMain.main(dir, "-file", "doc.xml");
		assertEquals(r.toString(), 0, r.exitCode);

		Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(dir, "out.xml")).getDocumentElement();
		// The style element itself must be gone from the output once its rules are applied.
		assertEquals(0, doc.getElementsByTagName("style").getLength());
		NodeList items = doc.getElementsByTagName("item"), paras = doc.getElementsByTagName("para"),
				bs = doc.getElementsByTagName("b"), as = doc.getElementsByTagName("a");
		// item 0: child and first child of doc; item 1 follows a para; item 2 is first in list
		assertEquals("yes|yes|", attrs((Element) items.item(0), "child", "first", "adj"));
		assertEquals("yes||yes", attrs((Element) items.item(1), "child", "first", "adj"));
		assertEquals("|yes|", attrs((Element) items.item(2), "child", "first", "adj"));
		// type + class; #id loses to !important; the style attribute wins over the sheet
		assertEquals("red|12pt", attrs((Element) paras.item(0), "color", "size"));
		assertEquals("black|", attrs((Element) paras.item(1), "color", "size"));
		assertEquals("blue|9pt", attrs((Element) paras.item(2), "color", "size"));
		// general sibling of a para, and a b with no para before it
		assertEquals("yes", attrs((Element) bs.item(0), "gen"));
		assertEquals("", attrs((Element) bs.item(1), "gen"));
		String[] ops = {"has", "eq", "word", "dash", "pre", "suf", "sub"};
		// Each slot matches the name at the same position in ops; an empty slot means the stage
		// did not write that attribute.
		assertEquals("yes|yes|||yes|yes|yes", attrs((Element) as.item(0), ops)); // x="abc"
		assertEquals("yes||yes||||yes", attrs((Element) as.item(1), ops)); // x="a b c"
		assertEquals("yes|||yes|||", attrs((Element) as.item(2), ops)); // x="en-US"
		assertEquals("||||||", attrs((Element) as.item(3), ops)); // no x
	}

	@Test
	public void emptyStyleSheetKeepsInlineStyles() throws Exception {
		File dir = tmp.getRoot();
		// The style element holds only a comment, so the sheet has no rules, yet the para's style
		// attribute must still become a color attribute.
		Files.writeString(new File(dir, "doc.xml").toPath(), "<?xml version=\"1.0\"?>\n<?CSSStyleSheet?>\n"
				+ "<?PrettyPrinterStyleSheet writeToFile=\"out.xml\"?>\n"
				+ "<doc><style type=\"text/css\">/* no rules yet */</style><para style=\"color: blue\">x</para></doc>\n");
		RunMain r = RunMain.main(dir, "-file", "doc.xml");
		assertEquals(r.toString(), 0, r.exitCode);
		Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(dir, "out.xml")).getDocumentElement();
		assertEquals("blue", attrs((Element) doc.getElementsByTagName("para").item(0), "color"));
	}

	/**
	 * DOM getAttribute returns an empty string for an absent attribute, so missing values show as
	 * empty fields. For example, three names with only the first set give "yes||".
	 */
	private static String attrs(Element e, String... names) {
		String[] values = new String[names.length];
		for (int i = 0; i < names.length; i++)
			values[i] = e.getAttribute(names[i]);
		return String.join("|", values);
	}

	@Test
	public void parserTestPrintsTreeOrSyntaxError() throws Exception {
		String main = "com.torberex.pxml.stylesheet.css2parser.Test";
		RunMain ok = RunMain.run(tmp.getRoot(), resource("css-sample.css"), main);
		assertTrue(ok.toString(), ok.out.startsWith("Parse OK"));
		// Each expected piece includes its line breaks and leading spaces. Indentation gives a
		// node's depth in the printed tree, so these strings check nesting as well as tokens.
		for (String line : new String[] {"  Id:@import", "  Id:url(\"base.css\")", "    combinator\n     Id:>",
				"     attrib\n      Id:lang\n      Id:|=\n      Id:en", "     Id:-\n       Id:1.5em", "     prio",
				"     pseudo\n      Id:lang\n      Id:fr", "       Id:Times\n      operator", "  media\n   Id:@media\n   Id:only"})
			assertTrue(line, ok.out.contains(line));

		// The second rule has a child combinator with no selector after it.
		RunMain bad = RunMain.run(tmp.getRoot(), "p { a: 1 }\nq > { b: 2 }\n", main);
		assertTrue(bad.toString(), bad.out.startsWith("Oops.\nEncountered \" \"{\" \"{ \"\" at line 2, column 5."));
		assertTrue(bad.out, bad.out.contains("<IDENT> ..."));
	}
}
