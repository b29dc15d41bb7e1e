/*
 * Runs sample PXML documents from the test resources through RunMain and checks the PDF or image
 * files that the writer stage produces. The run helper is the shared entry point. It loads a
 * resource and swaps in the writer PIs and any extra text pairs. It then writes the result as
 * doc.xml into the given folder and runs it. The pdf helper adds a PDF writer, requires a clean
 * exit and opens out.pdf. The text helper extracts a page's text together with the text of its
 * form XObjects. LayoutRulesTest reuses all three static helpers.
 */
package com.torberex.pxml.layoutnode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.lowagie.text.pdf.parser.SimpleTextExtractingPdfContentStreamProcessor;
import com.torberex.pxml.RunMain;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The layout jobs: PxmlLayouter with a writer stage, each run from StyleSheetMain on a document
 * from the test resources whose WRITER processing instruction is replaced.
 */
public class LayoutJobsTest {
    /**
     * As a JUnit rule this gives every test method a fresh directory that is removed afterwards,
     * so doc.xml and out.pdf never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Copies the resource document with the writer PIs into dir and runs it. */
    static RunMain run(File dir, String resource, String writerPis, String... replace) throws Exception {
        // The resource is read whole as UTF-8. getResourceAsStream returns null for an unknown
        // name, so a misspelt resource fails here with a NullPointerException.
        String text;
        try (InputStream in = LayoutJobsTest.class.getResourceAsStream(resource)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Every "<?WRITER?>" placeholder is replaced, so each resource decides where the writer
        // PIs go.
        text = text.replace("<?WRITER?>", writerPis);
        // replace holds search and replacement pairs, applied in order after the writer swap, so a
        // later pair sees the text left by earlier ones. A trailing odd element is ignored: ("a",
        // "b", "c") replaces a with b and skips c.
        for (int i = 0; i + 1 < replace.length; i += 2) {
            text = text.replace(replace[i], replace[i + 1]);
        }
        // The name doc.xml must match the relative -file argument on the next line, which RunMain
        // is given together with dir.
        Files.write(new File(dir, "doc.xml").toPath(), text.getBytes(StandardCharsets.UTF_8));
        return RunMain.main(dir, "-file", "doc.xml");
    }

    /** Runs the document into out.pdf and returns a reader on it. */
    static PdfReader pdf(File dir, String resource, String... replace) throws Exception {
        RunMain r = run(dir, resource, "<?PdfWriterStyleSheet writeToFile=\"out.pdf\"?>", replace);
        // A run must exit with 0. r.toString() is the assertion message, so a failure shows what
        // the run reported.
        assertEquals(r.toString(), 0, r.exitCode);
        // out.pdf is the relative writeToFile name from the PI, looked up in the same folder.
        return new PdfReader(new File(dir, "out.pdf").getPath());
    }

    /** Text of the page, followed by the text of its form XObjects (page-number templates). */
    static String text(PdfReader reader, int page) throws Exception {
        // The page's own text comes first. Form XObject texts follow, each after a newline, so
        // callers search for substrings and not for positions.
        StringBuilder sb = new StringBuilder(new PdfTextExtractor(reader).getTextFromPage(page));
        // The page is expected to have a resources dictionary. It is also the fallback for forms
        // that carry no resources of their own.
        PdfDictionary res = reader.getPageN(page).getAsDict(PdfName.RESOURCES);
        PdfDictionary xobjects = res.getAsDict(PdfName.XOBJECT);
        if (xobjects != null) {
            for (Object key : xobjects.getKeys()) {
                // getPdfObject resolves an indirect reference to the actual stream object.
                PdfObject o = PdfReader.getPdfObject(xobjects.get((PdfName) key));
                // Only streams with subtype Form are processed; image XObjects and other entries
                // are skipped.
                if (o instanceof PRStream && PdfName.FORM.equals(((PRStream) o).getAsName(PdfName.SUBTYPE))) {
                    SimpleTextExtractingPdfContentStreamProcessor p = new SimpleTextExtractingPdfContentStreamProcessor();
                    PdfDictionary formRes = ((PRStream) o).getAsDict(PdfName.RESOURCES);
                    // The form's own resources are preferred for font lookup, and otherwise the
                    // page's resources are used.
                    p.processContent(PdfReader.getStreamBytes((PRStream) o), formRes != null ? formRes : res);
                    sb.append('\n').append(p.getResultantText());
                }
            }
        }
        return sb.toString();
    }

    @Test
    public void textWordsWrappingFontsAndColours() throws Exception {
        PdfReader reader = pdf(tmp.getRoot(), "layout-text.xml");
        String t = text(reader, 1);
        assertTrue(t, t.contains("Plain") && t.contains("Bold red") && t.contains("right aligned"));
        // the 120 point wide box wraps its text over more than one line
        assertTrue(t, t.matches("(?s).*Wrapped[^\\n]*\\n.*lines here.*"));
        // The raw content stream is decoded as ISO-8859-1 so that each byte maps to one character.
        // The PDF operator "1 0 0 rg", which sets the fill colour to red RGB, can then be searched
        // as text.
        String content = new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue("red text colour", content.contains("1 0 0 rg"));
        // The title is read from the document information dictionary.
        assertEquals("Text job", reader.getInfo().get("Title"));
    }

    @Test
    public void boxesOnOnePage() throws Exception {
        PdfReader reader = pdf(tmp.getRoot(), "layout-boxes.xml");
        // All boxes of layout-boxes.xml must fit on a single page.
        assertEquals(1, reader.getNumberOfPages());
        String t = text(reader, 1);
        for (String s : new String[] { "Head", "Foot", "Bordered text", "Node", "Stripe", "PropOne", "PropTwo", "Turned",
                "Only the first line", "Compat content" }) {
            assertTrue(s + " in " + t, t.contains(s));
        }
    }

    @Test
    public void contentFlowsOverPagesWithPageNumbers() throws Exception {
        PdfReader reader = pdf(tmp.getRoot(), "layout-flow.xml");
        // layout-flow.xml gives four pages: three for the first MINIPAGE family and one for the
        // next family.
        assertEquals(4, reader.getNumberOfPages());
        assertTrue(text(reader, 1).contains("page 1 of 4"));
        assertTrue(text(reader, 2).contains("page 2 of 4"));
        // The last of the thirty items lands on page 3.
        assertTrue(text(reader, 3).contains("Item 30"));
    }

    @Test
    public void pageNumberExpressionWithSingleQuotedText() throws Exception {
        // The two pairs swap the double-quoted literals of the page-number expression, written as
        // &quot; inside the XML attribute, for single-quoted ones. The output must not change.
        PdfReader reader = pdf(tmp.getRoot(), "layout-flow.xml", "&quot;page &quot;", "'page '", "&quot; of &quot;", "' of '");
        assertTrue(text(reader, 1).contains("page 1 of 4"));
        assertTrue(text(reader, 2).contains("page 2 of 4"));
    }

    @Test
    public void numberAndDecimalFormats() throws Exception {
        // The value="VALUE" placeholder becomes value="7" before the run.
        String t = text(pdf(tmp.getRoot(), "layout-numbers.xml", "value=\"VALUE\"", "value=\"7\""), 1);
        for (String s : new String[] { "1,234,567.9", "1234,50", "2.13", "2.12", "50.00%", "1,234.500", "NaN" }) {
            assertTrue(s + " in " + t, t.contains(s));
        }
    }

    @Test
    public void referenceBoxShowsInfoNodeAttribute() throws Exception {
        String t = text(pdf(tmp.getRoot(), "layout-reference.xml"), 1);
        // Splitting with limit -1 keeps trailing empty strings, so the piece count minus one is
        // the exact number of matches. Example: "xAyA" split on "A" gives ["x", "y", ""], and 3 -
        // 1 = 2.
        assertEquals(t, 2, t.split("ACME Ltd", -1).length - 1);
        assertTrue(t, t.contains("none"));
    }

    @Test
    public void pdfWriterPageSizeAndRange() throws Exception {
        File dir = tmp.getRoot();
        // fromPage and toPage keep pages 2 to 3 of four, so out.pdf has two pages and its first
        // page is page 2 of the document.
        RunMain r = run(dir, "layout-flow.xml", "<?PdfWriterStyleSheet writeToFile=\"out.pdf\" fromPage=\"2\" toPage=\"3\"?>");
        assertEquals(r.toString(), 0, r.exitCode);
        PdfReader reader = new PdfReader(new File(dir, "out.pdf").getPath());
        assertEquals(2, reader.getNumberOfPages());
        // Width and height are compared in points with a 0.01 tolerance.
        assertEquals(200f, reader.getPageSize(1).getWidth(), 0.01f);
        assertEquals(200f, reader.getPageSize(1).getHeight(), 0.01f);
        assertTrue(text(reader, 1).contains("page 2 of 4"));
    }

    @Test
    public void imageWriterOnePngAndJpegPerPage() throws Exception {
        File dir = tmp.getRoot();
        // The output folders are created beforehand, since filePath only names a directory prefix.
        new File(dir, "png").mkdir();
        new File(dir, "jpg").mkdir();
        RunMain r = run(dir, "layout-flow.xml", "<?ImageWriterStyleSheet filePath=\"png/\" fileType=\"png\" resolution=\"144\"?>");
        assertEquals(r.toString(), 0, r.exitCode);
        // One file is written per page, so the four pages give four files.
        assertEquals(4, new File(dir, "png").list().length);
        // Files are named img plus a four-digit page number starting at 1, so img0004 is the last
        // page.
        BufferedImage img = ImageIO.read(new File(dir, "png/img0004.png"));
        // At resolution 144 a 200-point side becomes 200 / 72 × 144 = 400 pixels.
        assertEquals(400, img.getWidth());
        assertEquals(400, img.getHeight());
        // The second run reuses the same folder and overwrites doc.xml.
        r = run(dir, "layout-text.xml", "<?ImageWriterStyleSheet filePath=\"jpg/\" fileType=\"jpeg\" resolution=\"72\"?>");
        assertEquals(r.toString(), 0, r.exitCode);
        // At resolution 72 pixels equal points, so this checks that the page of layout-text.xml is
        // 300 points wide.
        assertEquals(300, ImageIO.read(new File(dir, "jpg/img0001.jpeg")).getWidth());
    }
}
