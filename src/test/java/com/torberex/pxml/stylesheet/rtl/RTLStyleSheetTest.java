/*
 * Runs report data through the RTL stages of the pipe and checks the PXML that the last stage
 * prints. Each test copies the designs into a fresh temporary folder and writes a data file whose
 * processing instructions name the stages in order. It then runs that file in-process through
 * RunMain with "-file". The pretty printer stage writes out.pxml, which output() parses
 * namespace-aware so that assertReport can query it by local name and namespace. The tests change
 * the data, a design or one stage attribute, and check the exit code, the error text or the parsed
 * report.
 */
package com.torberex.pxml.stylesheet.rtl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.torberex.pxml.RunMain;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The RTL part of the report pipe, run from StyleSheetMain: report data through
 * FGLReportToRTLInput (or AnyXMLToRTLInput), ScopeExtender and RTLStyleSheet, printed as PXML.
 * The designs and data are in src/test/resources/com/torberex/pxml/stylesheet/rtl.
 */
public class RTLStyleSheetTest {
    /**
     * The instructions run in the order written, each stage reading the output of the one before.
     * Only this chain sets autoCreate4GLVariables and reads variable names in lower case. out.pxml
     * is written relative to the run's folder, the tmp root, which is where output() reads it.
     */
    static final String FGL_STAGES = "<?FGLReportToRTLInputStyleSheet reportName=\"orders\"?>"
        + "<?ScopeExtenderStyleSheet styleURL=\"orders.4rp\" ignoreUnmatchedInput=\"true\" variableValueNamesAreInLowerCase=\"true\"?>"
        + "<?RTLStyleSheet styleURL=\"orders.4rp\" ignoreUnmatchedInput=\"true\" autoCreate4GLVariables=\"true\" variableValueNamesAreInLowerCase=\"true\"?>"
        + "<?PrettyPrinterStyleSheet writeToFile=\"out.pxml\"?>";

    /**
     * unmatchedInputFailsWithoutIgnore finds the RTLStyleSheet instruction here by exact string
     * replace, so changing its attributes or spacing makes that replace silently do nothing.
     */
    static final String ANY_STAGES = "<?AnyXMLToRTLInputStyleSheet?>"
        + "<?ScopeExtenderStyleSheet styleURL=\"orders-any.4rp\" ignoreUnmatchedInput=\"true\"?>"
        + "<?RTLStyleSheet styleURL=\"orders-any.4rp\" ignoreUnmatchedInput=\"true\"?>"
        + "<?PrettyPrinterStyleSheet writeToFile=\"out.pxml\"?>";

    /**
     * Each test gets a new root folder, so one test never reads another test's out.pxml or edited
     * design.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The name resolves against this class's package, the rtl resource folder; a missing resource
     * leaves in null and the test fails at readAllBytes.
     */
    static String resource(String name) throws Exception {
        try (InputStream in = RTLStyleSheetTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    void write(String name, String text) throws Exception {
        Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes the designs and runs the data, headed by the stages, from StyleSheetMain. */
    RunMain run(String data, String stages) throws Exception {
        // Both designs are rewritten on every call, undoing any edit, which is why the tests that
        // change a design write their files themselves instead of calling run.
        write("orders.4rp", resource("orders.4rp"));
        write("orders-any.4rp", resource("orders-any.4rp"));
        // The stage instructions sit between the XML declaration and the root element, so they are
        // read before any data.
        write("data.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + stages + "\n" + data);
        // The result carries exitCode and err; its toString is used as the assertion message so
        // that a failure shows the run's output.
        return RunMain.main(tmp.getRoot(), "-file", "data.xml");
    }

    Document output() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getLocalName returns null and getNamespaceURI has nothing to
        // report, so every check in assertReport needs it.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new File(tmp.getRoot(), "out.pxml"));
    }

    static String xpath(Document d, String expr) throws Exception {
        // evaluate returns the string value, so counts come back as text: 60 matching nodes give
        // "60", which is why row counts are passed as strings.
        return XPathFactory.newInstance().newXPath().evaluate(expr, d);
    }

    /** The report written from either data form: header, page number, title, one line per row, total. */
    void assertReport(Document d, String rows) throws Exception {
        assertEquals("PXML", d.getDocumentElement().getLocalName());
        assertEquals("http://www.4js.com/2004/PXML", d.getDocumentElement().getNamespaceURI());
        assertEquals("anyPageHeader", xpath(d, "/*/*[local-name()='MINIPAGE']/*[1]/@port"));
        assertEquals("anyPageFooter", xpath(d, "/*/*/*[local-name()='PAGENOBOX']/@port"));
        // Word boxes with no port attribute are the body lines; the title is the first of them,
        // and the total is the last.
        String lines = "/*/*/*[local-name()='WORDBOX'][not(@port)]";
        assertEquals("ORDERS OF DECEMBER", xpath(d, lines + "[1]/@text"));
        // Row lines are told apart by " x " in their text, as in "12 x 0.4 = 4.8"; the count is
        // compared as its XPath string.
        assertEquals(rows, xpath(d, "count(//*[local-name()='WORDBOX'][contains(@text,' x ')])"));
        assertEquals("Plum 3: 12 x 0.4 = 4.8", xpath(d, lines + "[4]/@text"));
        assertEquals("Total: 2888.4", xpath(d, lines + "[last()]/@text"));
        // nothing of the RTL language or the input reaches the output
        assertEquals("0", xpath(d, "count(//*[namespace-uri()!='http://www.4js.com/2004/PXML'])"));
    }

    @Test
    public void fglReportDataIntoPxml() throws Exception {
        RunMain r = run(resource("orders-fgl.xml"), FGL_STAGES);
        // Checking the exit code first keeps a failed run from surfacing only as a missing
        // out.pxml.
        assertEquals(r.toString(), 0, r.exitCode);
        assertReport(output(), "60");
    }

    @Test
    public void arbitraryXmlIntoPxml() throws Exception {
        RunMain r = run(resource("orders-any.xml"), ANY_STAGES);
        assertEquals(r.toString(), 0, r.exitCode);
        assertReport(output(), "60");
    }

    /** A part with minOccurs="0" that does not occur is left out; the rest is written. */
    @Test
    public void optionalPartNotInData() throws Exception {
        // (?m) lets ^ match at every line start, so each line beginning with exactly two spaces
        // and <OnEveryRow> is removed together with its newline; other indentation in the resource
        // would not match.
        String data = resource("orders-fgl.xml").replaceAll("(?m)^  <OnEveryRow>.*\n", "");
        RunMain r = run(data, FGL_STAGES);
        assertEquals(r.toString(), 0, r.exitCode);
        Document d = output();
        // No " x " line is left, yet the last body line is still the total, so the rest of the
        // report is written without the optional part.
        assertEquals("0", xpath(d, "count(//*[local-name()='WORDBOX'][contains(@text,' x ')])"));
        assertEquals("Total: 2888.4", xpath(d, "/*/*/*[local-name()='WORDBOX'][last()]/@text"));
    }

    /** An expression naming a variable that has no value stops the run with its name. */
    @Test
    public void unknownVariableInExpression() throws Exception {
        // Only the design is changed, so the expression names total.summ, which nothing in the
        // data supplies.
        write("orders.4rp", resource("orders.4rp").replace("{total.sum}", "{total.summ}"));
        // Unlike run, no newline follows the stages; the instructions still come before the root
        // element.
        write("data.xml", "<?xml version=\"1.0\"?>\n" + FGL_STAGES + resource("orders-fgl.xml"));
        RunMain r = RunMain.main(tmp.getRoot(), "-file", "data.xml");
        assertNotEquals(r.toString(), 0, r.exitCode);
        assertTrue(r.toString(), r.err.contains("total.summ"));
    }

    /** Input the design does not match fails the stage unless ignoreUnmatchedInput is set. */
    @Test
    public void unmatchedInputFailsWithoutIgnore() throws Exception {
        String data = resource("orders-any.xml").replace("<summary", "<note/><summary");
        // Only the RTLStyleSheet instruction loses ignoreUnmatchedInput; ScopeExtenderStyleSheet
        // keeps it, so just that one setting differs between the two runs.
        RunMain r = run(data, ANY_STAGES.replace("<?RTLStyleSheet styleURL=\"orders-any.4rp\" ignoreUnmatchedInput=\"true\"?>",
                                                 "<?RTLStyleSheet styleURL=\"orders-any.4rp\"?>"));
        assertNotEquals(r.toString(), 0, r.exitCode);
        assertTrue(r.toString(), r.err.contains("Expected:"));
        // The same data with the attribute restored gives the full report, so the failure above
        // comes from the attribute alone.
        r = run(data, ANY_STAGES);
        assertEquals(r.toString(), 0, r.exitCode);
        assertReport(output(), "60");
    }

    /** A part the design requires exactly three times matches data that has it three times. */
    @Test
    public void partWithEqualMinAndMaxOccursMatchesThatManyTimes() throws Exception {
        // replace changes every part declared with these bounds, and each of them must now occur
        // exactly three times.
        write("orders-any.4rp", resource("orders-any.4rp").replace("minOccurs=\"0\" maxOccurs=\"unbounded\"",
                                                                   "minOccurs=\"3\" maxOccurs=\"3\""));
        // Removes every order line whose item ends in a number from 4 to 9 or of two or more
        // digits: "Plum 3" stays, "Melon 60" goes. The assertion expects three rows to be left.
        String data = resource("orders-any.xml").replaceAll("(?m)^  <order item=\"\\w+ ([4-9]|\\d\\d+)\".*\n", "");
        // Written directly because run would restore the original design.
        write("data.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + ANY_STAGES + "\n" + data);
        RunMain r = RunMain.main(tmp.getRoot(), "-file", "data.xml");
        assertEquals(r.toString(), 0, r.exitCode);
        assertReport(output(), "3");
    }
}
