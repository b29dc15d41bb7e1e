/*
 * Drives the whole pipe from a single PipeConfiguratorStyleSheet instruction into each output
 * device and reads each result back with an outside tool: pdftotext for PDF, Apache POI for XLS
 * and XLSX, ImageIO for PNG, and plain text for SVG, HTML and RTF. run writes both designs and a
 * data file headed by the configurator instruction into a temporary folder, then runs it
 * in-process; runOk adds the success check for the FGL data. Some tests depend on the host:
 * pdftotext on the path, a printer named PDF known to lpstat, and a second JVM started on a free
 * port.
 */
package com.torberex.pxml.stylesheet.standardpipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.torberex.pxml.RunMain;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The report pipe from its start: report data headed by a PipeConfiguratorStyleSheet instruction,
 * run by StyleSheetMain, into each output device; the page mappings; the configurator's own
 * errors; and the standardpipe.api example program. The designs (orders.4rp for FGL report data,
 * orders-any.4rp for arbitrary XML) and the data are in
 * src/test/resources/com/torberex/pxml/stylesheet/rtl: a title, a page header with the page
 * number, one line per order with computed amounts, and a total.
 */
public class PipeConfiguratorTest {
    /**
     * The leading slash makes the path absolute, so this class reads the rtl test resources even
     * though it sits in another package.
     */
    static final String RESOURCES = "/com/torberex/pxml/stylesheet/rtl/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String resource(String name) throws Exception {
        try (InputStream in = PipeConfiguratorTest.class.getResourceAsStream(RESOURCES + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    File file(String name) {
        return new File(tmp.getRoot(), name);
    }

    void write(String name, String text) throws Exception {
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the FGL report data (or arbitrary XML) under a configurator with the given attributes. */
    RunMain run(String data, String design, String attributes) throws Exception {
        write("orders.4rp", resource("orders.4rp"));
        write("orders-any.4rp", resource("orders-any.4rp"));
        // outputFileName is always "out", and tests look for out.pdf, out.svg and so on in the tmp
        // root. The attributes are pasted in verbatim, so callers must pass well-formed attribute
        // text with escaped quotes.
        write("data.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?PipeConfiguratorStyleSheet reportFileName=\""
            + design + "\" preview=\"false\" outputFileName=\"out\" " + attributes + "?>\n" + resource(data));
        return RunMain.main(tmp.getRoot(), "-file", "data.xml");
    }

    RunMain runOk(String attributes) throws Exception {
        RunMain r = run("orders-fgl.xml", "orders.4rp", attributes);
        assertEquals(r.toString(), 0, r.exitCode);
        return r;
    }

    /**
     * Builds "pdftotext [options] file -", where "-" sends the text to standard output. pdftotext
     * must be on the path or start() throws. The exit code is not checked.
     */
    static String pdfText(File pdf, String... options) throws Exception {
        String[] cmd = new String[options.length + 3];
        cmd[0] = "pdftotext";
        System.arraycopy(options, 0, cmd, 1, options.length);
        cmd[options.length + 1] = pdf.getPath();
        cmd[options.length + 2] = "-";
        Process p = new ProcessBuilder(cmd).start();
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The report's content, read back from the text of a document. */
    static void assertReportText(String text) {
        // The title, one early row, one later row and the total, each matched as a literal
        // substring.
        assertTrue(text, text.contains("ORDERS OF DECEMBER"));
        assertTrue(text, text.contains("Plum 3: 12 x 0.4 = 4.8"));
        assertTrue(text, text.contains("Melon 60: 60 x 3.2 = 192"));
        assertTrue(text, text.contains("Total: 2888.4"));
    }

    /** A page of the text: the page header first, the page number in the footer last. */
    static boolean isPage(String pageText, int page) {
        // A page counts as page n only if it begins with the "Orders report" header and its last
        // line is n. For example, page 2 must end in "\n2", so text ending in "12" does not pass.
        return pageText.trim().startsWith("Orders report") && pageText.trim().endsWith("\n" + page);
    }

    static int count(String text, String part) {
        // The limit of -1 keeps trailing empty strings, so pieces minus one is the count even when
        // the text ends with part: "aXbX" split on X gives three pieces, two occurrences.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void intoPdf() throws Exception {
        runOk("outputDevice=\"PDF\"");
        String text = pdfText(file("out.pdf"));
        assertReportText(text);
        // split without a limit drops trailing empty strings, so a form feed after the last page
        // does not add an empty third page.
        String[] pages = text.split("\f");
        assertEquals(text, 2, pages.length);
        assertTrue(text, isPage(pages[0], 1));
        assertTrue(text, isPage(pages[1], 2));
    }

    @Test
    public void arbitraryXmlIntoPdf() throws Exception {
        RunMain r = run("orders-any.xml", "orders-any.4rp", "processArbitraryXMLInput=\"true\" outputDevice=\"PDF\"");
        assertEquals(r.toString(), 0, r.exitCode);
        assertReportText(pdfText(file("out.pdf")));
    }

    @Test
    public void intoSvg() throws Exception {
        runOk("outputDevice=\"SVG\"");
        String svg = read("out.svg");
        // Accepts both an unprefixed svg element and a prefixed one.
        assertTrue(svg, svg.contains("<svg") || svg.contains(":svg"));
    }

    @Test
    public void intoImages() throws Exception {
        runOk("outputDevice=\"Image\" imageFileType=\"png\"");
        // The image device writes files named image*.png in the root, and the two-page report must
        // give at least two of them.
        File[] images = tmp.getRoot().listFiles((d, n) -> n.startsWith("image") && n.endsWith(".png"));
        assertTrue(images.length >= 2);
        // ImageIO.read returns null for a file it cannot decode, which fails the test here.
        assertTrue(ImageIO.read(images[0]).getWidth() > 0);
    }

    @Test
    public void intoXls() throws Exception {
        runOk("outputDevice=\"XLS\"");
        org.apache.poi.ss.usermodel.Workbook wb = org.apache.poi.ss.usermodel.WorkbookFactory.create(file("out.xls"));
        assertReportText(cellsText(wb));
    }

    @Test
    public void intoXlsx() throws Exception {
        runOk("outputDevice=\"XLSX\"");
        org.apache.poi.ss.usermodel.Workbook wb = org.apache.poi.ss.usermodel.WorkbookFactory.create(file("out.xlsx"));
        assertReportText(cellsText(wb));
    }

    /**
     * Joins every cell of every sheet, one per line, so assertReportText can search the workbook
     * as text; each expected phrase must therefore sit within a single cell.
     */
    static String cellsText(org.apache.poi.ss.usermodel.Workbook wb) {
        StringBuilder b = new StringBuilder();
        for (org.apache.poi.ss.usermodel.Sheet sheet : wb)
            for (org.apache.poi.ss.usermodel.Row row : sheet)
                for (org.apache.poi.ss.usermodel.Cell cell : row)
                    b.append(cell.toString()).append('\n');
        return b.toString();
    }

    @Test
    public void intoHtml() throws Exception {
        runOk("outputDevice=\"HTML\"");
        assertReportText(read("out.html"));
    }

    @Test
    public void intoRtf() throws Exception {
        runOk("outputDevice=\"RTF\"");
        String rtf = read("out.rtf");
        // In Java source "{\\rtf" is the RTF header "{\rtf".
        assertTrue(rtf.startsWith("{\\rtf"));
        assertTrue(rtf, rtf.contains("Total: 2888.4"));
    }

    @Test
    public void intoPrinter() throws Exception {
        // The test is skipped unless lpstat reports a printer named PDF; the printed files are
        // expected in the PDF folder under the user's home.
        assumeTrue(new ProcessBuilder("lpstat", "-p", "PDF").start().waitFor() == 0);
        File dir = new File(System.getProperty("user.home"), "PDF");
        // Going back one second still accepts a file stamped just before the run on coarse
        // timestamps.
        long start = System.currentTimeMillis() - 1000;
        runOk("outputDevice=\"Printer\" printerName=\"PDF\" printerJobName=\"report-pipe-test\"");
        File pdf = null;
        // Polls up to 60 times, 500 ms apart, about 30 seconds in all. listFiles gives null while
        // the folder does not exist. Only a file that is new and contains the total is taken, so
        // older prints in that folder never satisfy the test.
        for (int i = 0; i < 60 && pdf == null; i++) {
            Thread.sleep(500);
            File[] files = dir.listFiles((d, n) -> n.endsWith(".pdf"));
            for (File f : files == null ? new File[0] : files)
                if (f.lastModified() >= start && pdfText(f).contains("Total: 2888.4"))
                    pdf = f;
        }
        assertTrue("no printed report in " + dir, pdf != null);
    }

    /** Labels: the logical pages are scaled into a grid on the label paper. */
    @Test
    public void labels() throws Exception {
        // Four A6 labels in a 2 by 2 grid on an A4 sheet.
        runOk("outputDevice=\"PDF\" logicalPageMapping=\"labels\" labelPaperWidth=\"a4width\" labelPaperHeight=\"a4length\" "
            + "labelLabelsPerRow=\"2\" labelLabelsPerColumn=\"2\" labelWidth=\"a6width\" labelHeight=\"a6length\"");
        String text = pdfText(file("out.pdf"));
        assertReportText(text);
        // the report's three label pages land on one sheet of four labels
        assertEquals(text, 1, text.split("\f").length);
        assertEquals(text, 3, count(text, "Orders report"));
    }

    /** ISO multi-page: two logical A4 pages on one A4 sheet (page exponent 1). */
    @Test
    public void isoMultiPage() throws Exception {
        runOk("outputDevice=\"PDF\" logicalPageMapping=\"multipage\" ISOPageExponent=\"1\"");
        String text = pdfText(file("out.pdf"));
        assertReportText(text);
        assertEquals(text, 1, text.split("\f").length);
        // One sheet holding two page headers means both logical pages were placed on it.
        assertEquals(text, 2, count(text, "Orders report"));
    }

    /** The configurator's own errors stop the run before any output. */
    @Test
    public void configuratorErrors() throws Exception {
        // The labels mapping given without any label sizes must fail, and the message must carry
        // GS-33804 and the quoted mapping name.
        RunMain r = run("orders-fgl.xml", "orders.4rp", "outputDevice=\"PDF\" logicalPageMapping=\"labels\"");
        assertNotEquals(r.toString(), 0, r.exitCode);
        assertTrue(r.toString(), r.err.contains("GS-33804") && r.err.contains("\"labels\""));

        // Reuses the data.xml written by run above and changes only the design's version
        // attribute: 3.0 must give GS-33802 with "Old file format", and 5.1 must give GS-33803.
        for (String version : new String[] { "3.0", "5.1" }) {
            write("orders.4rp", resource("orders.4rp").replace("version=\"5.0\"", "version=\"" + version + "\""));
            r = RunMain.main(tmp.getRoot(), "-file", "data.xml");
            assertNotEquals(r.toString(), 0, r.exitCode);
            assertTrue(r.toString(), version.equals("3.0") ? r.err.contains("GS-33802") && r.err.contains("Old file format")
                                                            : r.err.contains("GS-33803"));
        }
        // None of the three failing runs may have produced out.pdf.
        assertFalse(file("out.pdf").exists());
    }

    static final String EXAMPLE = "com.torberex.pxml.standardpipe.api.examples.ReportToPdf";

    /** The library example: the report through FourRpProcessor from a Java caller into a PDF. */
    @Test
    public void libraryExampleIntoPdf() throws Exception {
        write("orders-any.4rp", resource("orders-any.4rp"));
        write("orders.xml", resource("orders-any.xml"));
        // The cast picks the RunMain.run overload whose second parameter is a String. The example
        // gets the design, the data and the output file, in that order.
        RunMain r = RunMain.run(tmp.getRoot(), (String) null, EXAMPLE, "orders-any.4rp", "orders.xml", "out.pdf");
        assertEquals(r.toString(), 0, r.exitCode);
        assertReportText(pdfText(file("out.pdf")));
    }

    /** The same job through RemoteConnection reaches a -listen daemon, which stops at its licence check. */
    @Test
    public void remoteConnectionStopsAtTheDaemonsLicenceCheck() throws Exception {
        // Binding port 0 has the system pick a free port. The socket is closed at once so the
        // daemon can bind that port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File log = file("daemon.log");
        // Starts StyleSheetMain in a new headless JVM on this test's class path, listening on the
        // chosen port, with the tmp root as its folder and stdout and stderr merged into
        // daemon.log.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "StyleSheetMain", "-listen", "" + port)
            .directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log);
        // the project's stand-in for the licence program, which always refuses
        pb.environment().put("GREDIR", new File("stubs").getAbsolutePath());
        Process daemon = pb.start();
        try {
            write("orders-any.4rp", resource("orders-any.4rp"));
            write("orders.xml", resource("orders-any.xml"));
            RunMain r = null;
            // The daemon may not be listening yet, so the client is retried up to 20 times, 500 ms
            // apart. The loop stops at the first exit code 0, and r keeps the last result for the
            // assertion.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(500);
                r = RunMain.run(tmp.getRoot(), (String) null, EXAMPLE, "orders-any.4rp", "orders.xml", "out.pdf", "localhost:" + port);
                if (r.exitCode == 0)
                    break;
            }
            // The client side ends with 0 even though the job fails in the daemon; the failure
            // shows only in the daemon's log.
            assertEquals(r.toString(), 0, r.exitCode);
            String text = "";
            // The log is read again every 500 ms, for up to about 10 seconds, until the failure
            // line appears.
            for (int i = 0; i < 20 && !text.contains("Failed to start job"); i++) {
                Thread.sleep(500);
                text = read("daemon.log");
            }
            assertTrue(text, text.contains("Failed to start job") && text.contains("Cannot get license information"));
            assertFalse(file("out.pdf").exists());
        } finally {
            // Runs in finally so the daemon never outlives the test, even when an assertion fails;
            // the wait is bounded to 10 seconds.
            daemon.destroy();
            daemon.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
