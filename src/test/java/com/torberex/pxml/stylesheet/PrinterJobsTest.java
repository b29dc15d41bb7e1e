/*
 * Covers the printer stage in two ways: jobs sent to a real CUPS queue, and PostScript written to
 * a file. It also checks error messages for bad attributes and the PrinterInfo listing. Tests that
 * need the queue named by QUEUE first check with lpstat and are skipped through assumeTrue when
 * the queue is missing. For the queue tests, the shared WriterJobsTest.runWith runs the document,
 * and then newestPdf is polled in ~/PDF until a PDF newer than the start time appears. That PDF's
 * text is then read with pdftotext.
 */
package com.torberex.pxml.stylesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.torberex.pxml.RunMain;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PrinterStyleSheet and PrinterInfo. The jobs on a real printer need the CUPS PDF queue "PDF"
 * (printer-driver-cups-pdf, output in ~/PDF) and are skipped without it.
 */
public class PrinterJobsTest {
    static final String QUEUE = "PDF";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Short-circuiting matters here: exitValue is read only after waitFor reports that the process
     * ended within 10 seconds. Any exception, such as lpstat not being installed, counts as no
     * queue.
     */
    static boolean cupsQueueExists() {
        try {
            Process p = new ProcessBuilder("lpstat", "-p", QUEUE).redirectErrorStream(true).start();
            return p.waitFor(10, TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null when the directory is missing (listFiles gives null) or holds no .pdf file.
     * Otherwise it picks the .pdf with the greatest modification time.
     */
    static File newestPdf(File dir) {
        File newest = null;
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                if (f.getName().endsWith(".pdf") && (newest == null || f.lastModified() > newest.lastModified()))
                    newest = f;
        return newest;
    }

    @Test
    public void printJobLandsAsPdfInTheCupsQueue() throws Exception {
        printsToTheCupsQueue("<?PrinterStyleSheet printerName=\"" + QUEUE + "\" jobName=\"writers-test\" mediaSizeName=\"iso-a4\"?>");
    }

    @Test
    public void mediaTraysPrintThroughLprToTheDefaultQueue() throws Exception {
        // no printerName: lpr prints to the default queue (.ci/run makes it PDF)
        printsToTheCupsQueue("<?PrinterStyleSheet mediaTrayNumbers=\"2\"?>");
    }

    /**
     * The stage passes the whole printer processing instruction, which replaces the WRITER
     * placeholder in the shared writers document.
     */
    private void printsToTheCupsQueue(String printer) throws Exception {
        assumeTrue(cupsQueueExists());
        File out = new File(System.getProperty("user.home"), "PDF");
        // The start mark is set one second before now, so a PDF whose coarse modification time
        // falls just before the run still counts as new.
        long start = System.currentTimeMillis() - 1000;
        WriterJobsTest.runWith(tmp.getRoot(), printer);
        File pdf = null;
        // Polls every 500 ms for at most 60 rounds, about 30 seconds. It stops as soon as the
        // newest PDF is at least as recent as start.
        for (int i = 0; i < 60 && (pdf == null || pdf.lastModified() < start); i++) {
            Thread.sleep(500);
            pdf = newestPdf(out);
        }
        assertTrue("no new PDF in " + out, pdf != null && pdf.lastModified() >= start);
        // With "-" as the output file, pdftotext writes the text to standard output. "Alpha" and
        // "November" come from the shared writers document.
        Process p = new ProcessBuilder("pdftotext", pdf.getPath(), "-").start();
        String text = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(text, text.contains("Alpha") && text.contains("November"));
    }

    @Test
    public void postScriptToFileAndAttributeErrors() throws Exception {
        File dir = tmp.newFolder();
        WriterJobsTest.runWith(dir, "<?PrinterStyleSheet writeToFile=\"out.ps\" sides=\"one-sided\" copies=\"2\"?>");
        String ps = WriterJobsTest.read(new File(dir, "out.ps"));
        // The file must be PostScript (it starts with %!PS) and must reach a second page marker.
        assertTrue(ps.startsWith("%!PS"));
        assertTrue(ps.contains("%%Page: 2"));

        // a value a print attribute does not take, and a printer that does not exist
        for (String pi : new String[] { "copies=\"many\"", "printerName=\"NoSuchPrinter\"" }) {
            // Each bad case gets its own folder and a document with an empty PXML root, so only
            // the attribute can make the run fail. The run must exit non-zero, and the expected
            // message is chosen by the case's prefix.
            File d = tmp.newFolder();
            String doc = "<?xml version=\"1.0\"?><?PxmlLayouter?><?PrinterStyleSheet " + pi
                    + "?><PXML xmlns=\"http://www.4js.com/2004/PXML\"/>";
            java.nio.file.Files.write(new File(d, "d.xml").toPath(), doc.getBytes("UTF-8"));
            RunMain r = RunMain.main(d, "-file", "d.xml");
            assertNotEquals(r.toString(), 0, r.exitCode);
            assertTrue(r.toString(), (r.out + r.err).contains(pi.startsWith("copies")
                    ? "Invalid value 'many' for attribute copies" : "Printer NoSuchPrinter not found"));
        }
    }

    @Test
    public void printerInfoListsQueueOrNoService() throws Exception {
        // CUPS_SERVER points at port 1 on the loopback address, where no CUPS server answers.
        // PrinterInfo must then report zero print services and still exit 0, while still listing
        // the PostScript stream service.
        RunMain none = RunMain.run(tmp.getRoot(), Collections.singletonMap("CUPS_SERVER", "127.0.0.1:1"), null,
                "PrinterInfo");
        assertEquals(none.toString(), 0, none.exitCode);
        assertTrue(none.out, none.out.contains("Found 0 print services"));
        assertTrue(none.out, none.out.contains("PSStreamPrintService"));

        assumeTrue(cupsQueueExists());
        RunMain r = RunMain.run(tmp.getRoot(), null, "PrinterInfo");
        assertEquals(r.toString(), 0, r.exitCode);
        assertTrue(r.out, r.out.contains("Printer : " + QUEUE));
        assertTrue(r.out, r.out.contains("=mediaSizeName") && r.out.contains("Service is usable for PXML printing"));
    }
}
