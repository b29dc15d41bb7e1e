package com.torberex.pxml.layoutnode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.torberex.pxml.RunMain;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules the layout jobs rest on: pagination of a MINIPAGE family, page-number totals resolved at
 * the end, and number parsing errors.
 */
public class LayoutRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void paginationKeepsEveryItemOnceInOrderWithPortsPerPage() throws Exception {
        PdfReader reader = LayoutJobsTest.pdf(tmp.getRoot(), "layout-flow.xml");
        List<Integer> items = new ArrayList<>();
        for (int page = 1; page <= 3; page++) {
            String t = LayoutJobsTest.text(reader, page);
            assertTrue("header on page " + page, t.contains("Header"));
            Matcher m = Pattern.compile("Item (\\d+)").matcher(t);
            while (m.find()) {
                items.add(Integer.valueOf(m.group(1)));
            }
        }
        for (int i = 0; i < 30; i++) {
            assertEquals(items.toString(), Integer.valueOf(i + 1), items.get(i));
        }
        assertEquals(30, items.size());
        // noPageTailOnLastPage: the family's last page has no footer
        assertFalse(LayoutJobsTest.text(reader, 3).contains("page 3 of"));
        // the next MINIPAGE family starts on a page of its own
        String last = LayoutJobsTest.text(reader, 4);
        assertTrue(last, last.contains("Extra 12") && !last.contains("Item"));
    }

    @Test
    public void minLengthBlocksShrinkToContentAndFollowingBlocksShareThePage() throws Exception {
        // a length="min" MINIPAGE with a footer takes only its content's length
        PdfReader reader = LayoutJobsTest.pdf(tmp.getRoot(), "layout-min.xml");
        assertEquals(1, reader.getNumberOfPages());
        String t = LayoutJobsTest.text(reader, 1);
        assertTrue(t, t.contains("Para") && t.contains("Foot") && t.contains("Row 2") && t.contains("After"));
        // longer than a page it still flows on, with its header and footer on each page
        StringBuilder rows = new StringBuilder();
        for (int i = 3; i <= 20; i++) {
            rows.append("<WORDBOX text=\"Row ").append(i).append("\"/>");
        }
        reader = LayoutJobsTest.pdf(tmp.getRoot(), "layout-min.xml", "<WORDBOX text=\"Row 2\"/>", "<WORDBOX text=\"Row 2\"/>" + rows);
        assertTrue(reader.getNumberOfPages() >= 2);
        String all = "";
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            t = LayoutJobsTest.text(reader, page);
            assertTrue(t, !t.contains("Row") || t.contains("Foot") && t.contains("Head"));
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
        RunMain r = LayoutJobsTest.run(dir, "layout-flow.xml", "<?ImageWriterStyleSheet filePath=\"img/\" fileType=\"png\"?>",
                "pageWidth=\"200\"", "pageWidth=\"200\" pageSwappingThreshold=\"1\"");
        assertEquals(r.toString(), 0, r.exitCode);
        assertEquals(4, new java.io.File(dir, "img").list().length);
    }

    @Test
    public void numberValueThatDoesNotParseIsAnError() throws Exception {
        RunMain r = LayoutJobsTest.run(tmp.getRoot(), "layout-numbers.xml", "<?PdfWriterStyleSheet writeToFile=\"out.pdf\"?>",
                "value=\"VALUE\"", "value=\"abc\"");
        assertEquals(r.toString(), 1, r.exitCode);
        assertTrue(r.toString(), (r.out + r.err).contains("Failed to parse value \"abc\""));
        r = LayoutJobsTest.run(tmp.getRoot(), "layout-numbers.xml", "<?PdfWriterStyleSheet writeToFile=\"out.pdf\"?>",
                "value=\"VALUE\"", "");
        assertEquals(r.toString(), 1, r.exitCode);
    }
}
