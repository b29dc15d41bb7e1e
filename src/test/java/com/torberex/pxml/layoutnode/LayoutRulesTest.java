/*
 * Checks layout rules through whole runs. Most tests reuse the run, pdf and text helpers of
 * LayoutJobsTest on resource documents. The layout helper here instead writes an inline PXML body
 * onto a fixed 400 x 400 page. The words helper reads back each word's box through the external
 * pdftotext command, so the tests that use it need that command on the PATH. The two helpers share
 * the temporary folder, and words always reads the out.pdf written by the latest layout call.
 */
package com.torberex.pxml.layoutnode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.torberex.pxml.RunMain;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules the layout jobs rest on: pagination of a MINIPAGE family, propagating boxes filled side by
 * side, the length a MINIPAGE gives its children, page-number totals resolved at the end, and
 * number parsing errors.
 */
public class LayoutRulesTest {
    /**
     * Each test gets a fresh folder, deleted when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void paginationKeepsEveryItemOnceInOrderWithPortsPerPage() throws Exception {
        PdfReader reader = LayoutJobsTest.pdf(tmp.getRoot(), "layout-flow.xml");
        List<Integer> items = new ArrayList<>();
        // Only pages 1 to 3 belong to the first family; page 4 is checked separately below.
        for (int page = 1; page <= 3; page++) {
            String t = LayoutJobsTest.text(reader, page);
            assertTrue("header on page " + page, t.contains("Header"));
            // Items are collected in reading order across the pages. Any repeat, gap or reordering
            // at a page break therefore shifts the list and fails the index check at the first
            // wrong position.
            Matcher m = Pattern.compile("Item (\\d+)").matcher(t);
            while (m.find()) {
                items.add(Integer.valueOf(m.group(1)));
            }
        }
        // Indexes 0 to 29 must hold 1 to 30. items.get throws if fewer were found, and the size
        // check after the loop catches extra items.
        for (int i = 0; i < 30; i++) {
            assertEquals(items.toString(), Integer.valueOf(i + 1), items.get(i));
        }
        assertEquals(30, items.size());
        // noPageTailOnLastPage: the family's last page has no footer
        assertFalse(LayoutJobsTest.text(reader, 3).contains("page 3 of"));
        // the next MINIPAGE family starts on a page of its own
        String last = LayoutJobsTest.text(reader, 4);
        // Page 4 must hold only the next family's content, with no items carried over.
        assertTrue(last, last.contains("Extra 12") && !last.contains("Item"));
    }

    @Test
    public void minLengthBlocksShrinkToContentAndFollowingBlocksShareThePage() throws Exception {
        // a length="min" MINIPAGE with a footer takes only its content's length
        PdfReader reader = LayoutJobsTest.pdf(tmp.getRoot(), "layout-min.xml");
        // The block, its footer and the content placed after it all share one page.
        assertEquals(1, reader.getNumberOfPages());
        String t = LayoutJobsTest.text(reader, 1);
        assertTrue(t, t.contains("Para") && t.contains("Foot") && t.contains("Row 2") && t.contains("After"));
        // longer than a page it still flows on, with its header and footer on each page
        StringBuilder rows = new StringBuilder();
        // Rows 3 to 20 are built to push the block past a page.
        for (int i = 3; i <= 20; i++) {
            rows.append("<WORDBOX text=\"Row ").append(i).append("\"/>");
        }
        // The pair keeps Row 2 and inserts the eighteen new rows right after it.
        reader = LayoutJobsTest.pdf(tmp.getRoot(), "layout-min.xml", "<WORDBOX text=\"Row 2\"/>", "<WORDBOX text=\"Row 2\"/>" + rows);
        assertTrue(reader.getNumberOfPages() >= 2);
        String all = "";
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            t = LayoutJobsTest.text(reader, page);
            // && binds tighter than ||, so a page either has no rows or shows both Foot and Head.
            // Pages with no rows, such as one holding only "After", are exempt.
            assertTrue(t, !t.contains("Row") || t.contains("Foot") && t.contains("Head"));
            // All page texts are joined so the final check can confirm that the last row and the
            // following content were not lost.
            all += t;
        }
        assertTrue(all, all.contains("Row 20") && all.contains("After"));
    }

    @Test
    public void pageNumbersPhysicalTotalAndLogicalFamilyNumbers() throws Exception {
        PdfReader reader = LayoutJobsTest.pdf(tmp.getRoot(), "layout-flow.xml");
        // the physical total counts the pages of both families and is known only at the end
        assertTrue(LayoutJobsTest.text(reader, 2).contains("page 2 of 4"));
        // logical numbers count the pages of the named family; the physical one keeps counting
        String t = LayoutJobsTest.text(reader, 4);
        assertTrue(t, t.contains("part 1/1 sheet iv"));
    }

    @Test
    public void pagesSpooledToDiskStillReachTheWriter() throws Exception {
        java.io.File dir = tmp.getRoot();
        new java.io.File(dir, "img").mkdir();
        // The pair adds pageSwappingThreshold="1" next to pageWidth in the layouter PI; four page
        // images must still be written.
        RunMain r = LayoutJobsTest.run(dir, "layout-flow.xml", "<?ImageWriterStyleSheet filePath=\"img/\" fileType=\"png\"?>",
                "pageWidth=\"200\"", "pageWidth=\"200\" pageSwappingThreshold=\"1\"");
        assertEquals(r.toString(), 0, r.exitCode);
        // One image is expected per page.
        assertEquals(4, new java.io.File(dir, "img").list().length);
    }

    @Test
    public void htmlBoxOnPagesSpooledToDiskIsDrawnAsWithoutSpooling() throws Exception {
        // the table border is painted through child graphics (create, translate, clip, dispose)
        String html = "<HTMLBOX width=\"150\" content=\"&lt;table border=1&gt;&lt;tr&gt;&lt;td&gt;c1&lt;/td&gt;&lt;td&gt;c2&lt;/td&gt;&lt;/tr&gt;&lt;/table&gt;\"/>";
        java.awt.image.BufferedImage[] first = new java.awt.image.BufferedImage[2];
        // Two runs differ only in the threshold: run 0 leaves pageWidth as it is, and run 1 adds
        // pageSwappingThreshold="1". Both replace Item 1 with the HTML box.
        for (int i = 0; i < 2; i++) {
            File img = new File(tmp.getRoot(), "img" + i);
            img.mkdir();
            RunMain r = LayoutJobsTest.run(tmp.getRoot(), "layout-flow.xml", "<?ImageWriterStyleSheet filePath=\"img" + i + "/\" fileType=\"png\"?>",
                "<WORDBOX text=\"Item 1\"/>", html, "pageWidth=\"200\"", i == 0 ? "pageWidth=\"200\"" : "pageWidth=\"200\" pageSwappingThreshold=\"1\"");
            assertEquals(r.toString(), 0, r.exitCode);
            String[] pages = img.list();
            // File.list gives no defined order, so the names are sorted to pick the first page's
            // image.
            java.util.Arrays.sort(pages);
            first[i] = javax.imageio.ImageIO.read(new File(img, pages[0]));
        }
        // the spooled page replays the box's recording in the same place; only glyph smoothing may differ
        int differ = 0;
        // The comparison is pixel by pixel over the first image's size; getRGB would throw if the
        // second image were smaller.
        for (int y = 0; y < first[0].getHeight(); y++) {
            for (int x = 0; x < first[0].getWidth(); x++) {
                differ += first[0].getRGB(x, y) != first[1].getRGB(x, y) ? 1 : 0;
            }
        }
        // The tolerance of 300 differing pixels allows for glyph smoothing only.
        assertTrue(differ + " pixels differ", differ < 300);
    }

    @Test
    public void numberValueThatDoesNotParseIsAnError() throws Exception {
        // value="abc" does not parse; the run must exit with 1 and name the value in its standard
        // output or error text.
        RunMain r = LayoutJobsTest.run(tmp.getRoot(), "layout-numbers.xml", "<?PdfWriterStyleSheet writeToFile=\"out.pdf\"?>",
                "value=\"VALUE\"", "value=\"abc\"");
        assertEquals(r.toString(), 1, r.exitCode);
        assertTrue(r.toString(), (r.out + r.err).contains("Failed to parse value \"abc\""));
        // Replacing the attribute with an empty string removes it altogether, and a missing value
        // must fail with exit code 1 too.
        r = LayoutJobsTest.run(tmp.getRoot(), "layout-numbers.xml", "<?PdfWriterStyleSheet writeToFile=\"out.pdf\"?>",
                "value=\"VALUE\"", "");
        assertEquals(r.toString(), 1, r.exitCode);
    }

    /** Lays out the PXML body on a 400 x 400 page into out.pdf; returns the run. */
    RunMain layout(String body) throws Exception {
        // The layouter and writer PIs come before the root element, so every body gets the same
        // 400 x 400 page and out.pdf.
        String doc = "<?xml version=\"1.0\"?><?PxmlLayouter pageWidth=\"400\" pageHeight=\"400\"?>"
            + "<?PdfWriterStyleSheet writeToFile=\"out.pdf\"?><PXML xmlns=\"http://www.4js.com/2004/PXML\">" + body + "</PXML>";
        Files.write(new File(tmp.getRoot(), "doc.xml").toPath(), doc.getBytes(StandardCharsets.UTF_8));
        RunMain r = RunMain.main(tmp.getRoot(), "-file", "doc.xml");
        // Every layout must succeed; the run is returned so that callers can inspect its output.
        assertEquals(r.toString(), 0, r.exitCode);
        return r;
    }

    @Test
    public void propagatingBoxesKeepChildrenThatFitAndCloneForTheOthers() throws Exception {
        // three 150-point logical pages in swapped boxes on a 400-point sheet: a row of two, then one
        StringBuilder lines = new StringBuilder();
        for (int i = 1; i <= 30; i++) {
            lines.append("<WORDBOX text=\"line ").append(i).append("\"/>");
        }
        layout("<PROPAGATINGBOX width=\"max\" length=\"max\"><PROPAGATINGBOX layoutDirection=\"swapped\" swapX=\"swapped\" width=\"min\" length=\"max\">"
            + "<PROPAGATINGBOX width=\"150\" length=\"150\"><MINIPAGE width=\"max\" length=\"max\">" + lines
            + "</MINIPAGE></PROPAGATINGBOX></PROPAGATINGBOX></PROPAGATINGBOX>");
        // -layout keeps the horizontal placement of text, and "-" sends it to standard output.
        Process p = new ProcessBuilder("pdftotext", "-layout", "out.pdf", "-").directory(tmp.getRoot()).start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // pdftotext ends every page with a form feed, and split drops the trailing empty piece, so
        // one piece means a single sheet.
        assertEquals(text, 1, text.split("\f").length);
        assertTrue(text, Pattern.compile("line 1 +line 11\n(.*\n)*line 21\n").matcher(text).find());
    }

    /** The word boxes of out.pdf: text to {xMin, yMin, xMax, yMax}. */
    java.util.Map<String, double[]> words() throws Exception {
        // -bbox writes one word element per word, carrying its box in points.
        Process p = new ProcessBuilder("pdftotext", "-bbox", "out.pdf", "-").directory(tmp.getRoot()).start();
        // The reluctant groups stop at the first closing quote; the pattern relies on the
        // attributes appearing in this order.
        Matcher m = Pattern.compile("xMin=\"(.*?)\" yMin=\"(.*?)\" xMax=\"(.*?)\" yMax=\"(.*?)\">(.*?)</word>")
            .matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        java.util.Map<String, double[]> words = new java.util.HashMap<>();
        while (m.find()) {
            // The map is keyed by word text, so a word that occurs twice keeps only its last box.
            words.put(m.group(5), new double[] { Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)),
                Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4)) });
        }
        return words;
    }

    @Test
    public void borderBoxWithoutAlignmentLinesUpOnItsFirstChildsBaseline() throws Exception {
        // "Big" is 20 points high. "Boxed" sits in a BORDERBOX with no alignment set, and "Free"
        // follows; its leading space leaves "Free" as the extracted word.
        layout("<MINIPAGE width=\"max\" length=\"max\"><LAYOUTNODE layoutDirection=\"leftToRight\" width=\"max\" length=\"min\">"
            + "<WORDBOX text=\"Big\" fontSize=\"20\"/><BORDERBOX><WORDBOX text=\"Boxed\"/></BORDERBOX><WORDBOX text=\" Free\"/></LAYOUTNODE></MINIPAGE>");
        java.util.Map<String, double[]> w = words();
        // Index 1 is yMin. Both words use the default font size, so equal tops mean a shared
        // baseline.
        assertEquals(w.get("Free")[1], w.get("Boxed")[1], 0.01);
    }

    @Test
    public void elementWithVisibleFalseIsNotPainted() throws Exception {
        layout("<MINIPAGE width=\"max\" length=\"max\"><WORDBOX text=\"Shown\"/><LAYOUTNODE visible=\"false\" width=\"max\" length=\"min\">"
            + "<WORDBOX text=\"Hidden\"/></LAYOUTNODE><WORDBOX text=\"After\"/></MINIPAGE>");
        java.util.Map<String, double[]> w = words();
        assertTrue(w.keySet().toString(), w.containsKey("Shown") && w.containsKey("After"));
        // The hidden node must leave no text, while the word after it is still painted.
        assertFalse(w.keySet().toString(), w.containsKey("Hidden"));
    }

    @Test
    public void justifiedTextFillsTheWrappedLinesOfAParagraphFollowedByANewline() throws Exception {
        // &#10; is an XML character reference for a newline, so the text becomes one wrapped
        // paragraph followed by "End".
        layout("<MINIPAGE width=\"max\" length=\"max\"><WORDWRAPBOX width=\"150\" textAlignment=\"justified\""
            + " text=\"one two three four five six seven eight nine ten eleven twelve&#10;End\"/></MINIPAGE>");
        java.util.Map<String, double[]> w = words();
        // the first line is a wrapped line of the paragraph: it reaches the right edge
        double right = 0;
        for (double[] b : w.values()) {
            // Words whose yMin matches that of "one" form the first line, and their largest xMax
            // is where that line ends.
            if (Math.abs(b[1] - w.get("one")[1]) < 0.01) {
                right = Math.max(right, b[2]);
            }
        }
        // The first line must end within one point of 150, the box width.
        assertEquals(150, right, 1);
        // the line after the newline stays left aligned
        assertEquals(0, w.get("End")[0], 0.01);
    }

    @Test
    public void shrinkingKeepsTheDrawnSizeOfAnImageAndTheDefaultSizeOfAGraph() throws Exception {
        // A blank 200 x 100 PNG is written next to doc.xml so that file="img.png" can be found as
        // a relative path.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(200, 100, java.awt.image.BufferedImage.TYPE_INT_RGB), "png",
            new File(tmp.getRoot(), "img.png"));
        // the 200 x 100 image drawn 100 x 50 into a 100 x 100 box
        layout("<MINIPAGE width=\"max\" length=\"max\"><IMAGEBOX file=\"img.png\" width=\"100\" length=\"100\" fill=\"preserveAspectRatio\""
            + " shrinkWidth=\"true\" shrinkLength=\"true\"/><WORDBOX text=\"Below\"/></MINIPAGE>");
        // "Below" must start at least 50 points down, the drawn height of the image, not higher.
        assertTrue(words().get("Below")[1] >= 50);
        // a graph sized "min" keeps its default 150mm x 100mm
        layout("<MINIPAGE width=\"max\" length=\"max\"><PIEGRAPH width=\"min\" length=\"min\" values=\"1,2\" titles=\"a,b\"/>"
            + "<WORDBOX text=\"Below\"/></MINIPAGE>");
        // 100 mm is 100 / 25.4 × 72 ≈ 283.5 points, so "Below" must start under the full default
        // graph height.
        assertTrue(words().get("Below")[1] >= 283);
    }

    @Test
    public void maxChildOfAMiniPageGetsTheLengthBetweenHeaderAndFooter() throws Exception {
        // Header and footer take 20 points each, leaving 360 of the 400 points for the max child.
        RunMain r = layout("<MINIPAGE width=\"max\" length=\"max\"><LAYOUTNODE port=\"anyPageHeader\" width=\"max\" length=\"20\"/>"
            + "<LAYOUTNODE port=\"anyPageFooter\" width=\"max\" length=\"20\"/><LAYOUTNODE width=\"max\" length=\"max\"><WORDBOX text=\"Body\"/></LAYOUTNODE></MINIPAGE>");
        // The run's output must carry no "Overfull" report.
        assertFalse(r.toString(), (r.out + r.err).contains("Overfull"));
    }
}
