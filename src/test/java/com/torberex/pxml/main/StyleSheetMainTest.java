/*
 * Drives StyleSheetMain through RunMain, each test in its own temporary folder. A run is judged by
 * its exit code, its output and error text, and the out.xml that the PrettyPrinter instruction in
 * DOC writes. writeDoc and out put the document in place and read that result.
 */
package com.torberex.pxml.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torberex.pxml.RunMain;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line start: version, help, bad option, a document by file and by URL whose
 * processing instruction appends the PrettyPrinter, a missing file, and standard input (which
 * stops at the licence negotiation).
 */
public class StyleSheetMainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The &amp; entity and the empty second line element let the tests see that escaping and
     * self-closed tags survive the pretty printer.
     */
    static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<?PrettyPrinterStyleSheet writeToFile=\"out.xml\"?>\n"
        + "<report title=\"Demo\"><line n=\"1\">Fish &amp; chips</line><line n=\"2\"/></report>\n";

    File writeDoc() throws Exception {
        File doc = tmp.newFile("doc.xml");
        Files.write(doc.toPath(), DOC.getBytes(StandardCharsets.UTF_8));
        return doc;
    }

    /**
     * Throws NoSuchFileException when the run wrote no out.xml, so a test calling it fails there.
     */
    String out() throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "out.xml").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void versionByShortAndLongOption() throws Exception {
        for (String opt : new String[] { "-V", "-version" }) {
            RunMain r = RunMain.main(tmp.getRoot(), opt);
            assertEquals(r.toString(), 0, r.exitCode);
            assertTrue(r.toString(), r.out.startsWith("greportwriter 2.50.18 build-141868\nGenero Report Writer\n"));
        }
    }

    @Test
    public void helpByShortAndLongOption() throws Exception {
        for (String opt : new String[] { "-h", "-help" }) {
            RunMain r = RunMain.main(tmp.getRoot(), opt);
            assertEquals(r.toString(), 0, r.exitCode);
            // Help goes to standard output with exit code 0. In the bad-option case, usage goes to
            // standard error with code 1.
            assertTrue(r.toString(), r.out.startsWith("usage : java StyleSheetMain -url source|-stdin|-file file"));
        }
    }

    @Test
    public void badOptionPrintsUsageOnStderrAndFails() throws Exception {
        RunMain r = RunMain.main(tmp.getRoot(), "-nosuchoption");
        assertEquals(r.toString(), 1, r.exitCode);
        assertEquals(r.toString(), "", r.out);
        assertTrue(r.toString(), r.err.contains("Unknown option \"nosuchoption\""));
        assertTrue(r.toString(), r.err.contains("usage : java StyleSheetMain"));
    }

    @Test
    public void fileRunsThePrettyPrinterOfItsProcessingInstruction() throws Exception {
        writeDoc();
        RunMain r = RunMain.main(tmp.getRoot(), "-file", "doc.xml");
        assertEquals(r.toString(), 0, r.exitCode);
        // The processing instruction is dropped from the written document, children are indented
        // four spaces per level, and the empty element stays self-closed.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<report title=\"Demo\">\n"
            + "    <line n=\"1\">Fish &amp; chips</line>\n"
            + "    <line n=\"2\"/>\n"
            + "</report>\n", out());
        assertFalse(r.toString(), r.err.contains("Failed to initialize logging"));
    }

    @Test
    public void urlRunsTheSameChain() throws Exception {
        File doc = writeDoc();
        RunMain r = RunMain.main(tmp.getRoot(), "-url", doc.toURI().toString());
        assertEquals(r.toString(), 0, r.exitCode);
        assertTrue(out(), out().contains("<line n=\"1\">Fish &amp; chips</line>"));
        assertFalse(r.toString(), r.err.contains("Exception"));
    }

    @Test
    public void brokenDocumentByUrlFails() throws Exception {
        File doc = tmp.newFile("bad.xml");
        // The root element is never closed, so the parser reports an unbalanced structure and the
        // run exits with 1.
        Files.write(doc.toPath(), "<?PrettyPrinterStyleSheet?>\n<a>".getBytes(StandardCharsets.UTF_8));
        RunMain r = RunMain.main(tmp.getRoot(), "-url", doc.toURI().toString());
        assertEquals(r.toString(), 1, r.exitCode);
        assertTrue(r.toString(), r.err.contains("XML document structures must start and end within the same entity"));
    }

    @Test
    public void missingFileGivesFileNotFoundAndFails() throws Exception {
        RunMain r = RunMain.main(tmp.getRoot(), "-file", "nothere.xml");
        assertEquals(r.toString(), 1, r.exitCode);
        // The message has no space after the colon and names the path as it was given.
        assertTrue(r.toString(), r.err.contains("FileNotFoundException :nothere.xml"));
    }

    @Test
    public void stdinStopsAtTheLicenceNegotiation() throws Exception {
        // run is used here because it takes the text to feed on standard input.
        RunMain r = RunMain.run(tmp.getRoot(), DOC, "StyleSheetMain", "-stdin");
        assertEquals(r.toString(), 1, r.exitCode);
        // The prefix matches any code starting with GS-3314. out.xml must stay absent because the
        // document is never processed.
        assertTrue(r.toString(), r.err.contains("WRT ERROR: (GS-3314"));
        assertFalse(new File(tmp.getRoot(), "out.xml").exists());
    }
}
