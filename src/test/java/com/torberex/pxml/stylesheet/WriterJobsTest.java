/*
 * Runs each writer of laid-out pages through the command-line entry point and inspects the files
 * they produce: SVG, RTF, Qt C++ source, XLS and XLSX workbooks, and HTML grid tables. Most tests
 * go through runWith, which copies the shared document and its image into a directory, puts the
 * writer processing instructions in place of the WRITER placeholder, and requires exit code 0.
 * PrinterJobsTest reuses runWith, read and parse too. Tests that need a special layout write a
 * small PXML document of their own and call RunMain.main directly.
 */
package com.torberex.pxml.stylesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberex.pxml.RunMain;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The writers of layouted pages, each run from StyleSheetMain on a document with text, a box, an
 * image and several pages (writers-doc.xml; its WRITER processing instruction is replaced).
 */
public class WriterJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes the test document with the given writer PIs into a fresh directory and runs it. */
    static RunMain runWith(File dir, String writerPis) throws Exception {
        for (String name : new String[] { "writers-doc.xml", "writers-image.png" }) {
            try (InputStream in = WriterJobsTest.class.getResourceAsStream(name)) {
                Files.copy(in, new File(dir, name).toPath());
            }
        }
        File doc = new File(dir, "writers-doc.xml");
        String text = new String(Files.readAllBytes(doc.toPath()), StandardCharsets.UTF_8);
        Files.write(doc.toPath(), text.replace("<?WRITER?>", writerPis).getBytes(StandardCharsets.UTF_8));
        RunMain r = RunMain.main(dir, "-file", "writers-doc.xml");
        assertEquals(r.toString(), 0, r.exitCode);
        return r;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static Document parse(File f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(f);
    }

    @Test
    public void svgPagesThroughSplitterAndPrettyPrinter() throws Exception {
        File dir = tmp.getRoot();
        runWith(dir, "<?SVGWriterStyleSheet?><?SVGSplitterStyleSheet writeToDirectory=\"svg\"?>");
        assertTrue(new File(dir, "svg/page00002.svg").exists());
        StringBuilder text = new StringBuilder();
        // Reads pages in order until a file is missing. The name is page0000 followed by i, which
        // matches the five-digit names for pages 1 to 9.
        for (int i = 1; new File(dir, "svg/page0000" + i + ".svg").exists(); i++) {
            Document d = parse(new File(dir, "svg/page0000" + i + ".svg"));
            assertEquals("svg", d.getDocumentElement().getLocalName());
            text.append(d.getDocumentElement().getTextContent());
        }
        assertTrue(text.toString(), text.toString().contains("Alpha") && text.toString().contains("November"));
    }

    @Test
    public void svgDocumentWithPageSet() throws Exception {
        File dir = tmp.getRoot();
        // fromPage="2" leaves out the first page, so the text "Customer list" must be absent while
        // "November" is still there. The font is embedded with the ISO-8859-1 glyph set.
        runWith(dir, "<?SVGWriterStyleSheet embedFonts=\"true\" charsetToEmbed=\"ISO-8859-1\" fromPage=\"2\"?>"
                + "<?PrettyPrinterStyleSheet writeToFile=\"out.svg\"?>");
        Document d = parse(new File(dir, "out.svg"));
        assertTrue(d.getElementsByTagNameNS("http://www.w3.org/2000/svg", "page").getLength() >= 1);
        assertTrue(!d.getDocumentElement().getTextContent().contains("Customer list"));
        assertTrue(d.getDocumentElement().getTextContent().contains("November"));
        // the embedded font holds the charset's glyphs, not only the used ones
        org.w3c.dom.NodeList glyphs = d.getElementsByTagNameNS("http://www.w3.org/2000/svg", "glyph");
        boolean found = false;
        // Looks for a glyph for é (U+00E9), a character in ISO-8859-1 that need not be used in the
        // text.
        for (int i = 0; i < glyphs.getLength(); i++)
            found |= "\u00e9".equals(((org.w3c.dom.Element) glyphs.item(i)).getAttribute("unicode"));
        assertTrue(found);

        File bad = tmp.newFolder();
        Files.write(new File(bad, "d.xml").toPath(), ("<?xml version=\"1.0\"?><?PxmlLayouter?>"
                + "<?SVGWriterStyleSheet embedFonts=\"true\" charsetToEmbed=\"NoSuchCharset\"?>"
                + "<PXML xmlns=\"http://www.4js.com/2004/PXML\"/>").getBytes(StandardCharsets.UTF_8));
        // An unknown charset name must make the run exit non-zero and report the name on standard
        // error.
        RunMain r = RunMain.main(bad, "-file", "d.xml");
        assertTrue(r.toString(), r.exitCode != 0 && r.err.contains("Unsupported charset \"NoSuchCharset\""));
    }

    @Test
    public void rtfFile() throws Exception {
        File dir = tmp.getRoot();
        runWith(dir, "<?RtfWriterStyleSheet writeToFile=\"out.rtf\"?>");
        String rtf = read(new File(dir, "out.rtf"));
        assertTrue(rtf.startsWith("{\\rtf1"));
        assertTrue(rtf.contains("Alpha") && rtf.contains("November") && rtf.contains("\\page"));
        // The shared document's image must come out as an embedded PNG picture.
        assertTrue(rtf.contains("\\pngblip"));
    }

    @Test
    public void rtfJpegOfAnAlphaImageAndCalibriBodyFont() throws Exception {
        File dir = tmp.getRoot();
        java.awt.image.BufferedImage argb = new java.awt.image.BufferedImage(16, 16,
                java.awt.image.BufferedImage.TYPE_INT_ARGB);
        // One half-transparent red pixel: ARGB with alpha 0x80. This gives the PNG an alpha
        // channel, which the jpg image format has to handle.
        argb.setRGB(0, 0, 0x80ff0000);
        javax.imageio.ImageIO.write(argb, "png", new File(dir, "alpha.png"));
        Files.write(new File(dir, "d.xml").toPath(), ("<?xml version=\"1.0\"?><?PxmlLayouter?>"
                + "<?RtfWriterStyleSheet writeToFile=\"out.rtf\" imagesFormat=\"jpg\"?>"
                + "<PXML xmlns=\"http://www.4js.com/2004/PXML\"><MINIPAGE width=\"max\" length=\"max\">"
                + "<IMAGEBOX file=\"alpha.png\" width=\"16\" length=\"16\"/>"
                + "<WORDBOX text=\"Hello\" fontName=\"Calibri\" fontSize=\"12\"/>"
                + "</MINIPAGE></PXML>").getBytes(StandardCharsets.UTF_8));
        RunMain r = RunMain.main(dir, "-file", "d.xml");
        assertEquals(r.toString(), 0, r.exitCode);
        String rtf = read(new File(dir, "out.rtf"));
        // the picture holds JPEG data, which starts with ffd8
        assertTrue(rtf, rtf.matches("(?s).*\\\\jpegblip[^ ]* ffd8.*"));
        // the font the text names is in the font table
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\\\f(\\d+)\\\\fs").matcher(rtf);
        assertTrue(rtf, m.find());
        assertTrue(rtf, rtf.contains("{\\f" + m.group(1) + "\\fnil Calibri}"));
    }

    @Test
    public void qtTextWithBackslashesIsEscaped() throws Exception {
        File dir = tmp.getRoot();
        // In the XML the text is C:\temp\new with single backslashes. The generated C++ string
        // literal must double each one.
        Files.write(new File(dir, "d.xml").toPath(), ("<?xml version=\"1.0\"?><?PxmlLayouter?>"
                + "<?com.torberex.pxml.stylesheet.QtWriterStyleSheet writeToFile=\"out.cpp\"?>"
                + "<PXML xmlns=\"http://www.4js.com/2004/PXML\"><MINIPAGE width=\"max\" length=\"max\">"
                + "<WORDBOX text=\"C:\\temp\\new\"/></MINIPAGE></PXML>").getBytes(StandardCharsets.UTF_8));
        RunMain r = RunMain.main(dir, "-file", "d.xml");
        assertEquals(r.toString(), 0, r.exitCode);
        String cpp = read(new File(dir, "out.cpp"));
        assertTrue(cpp, cpp.contains("\"C:\\\\temp\\\\new\""));
    }

    @Test
    public void xlsAndXlsxHoldTheValues() throws Exception {
        for (String name : new String[] { "out.xls", "out.xlsx" }) {
            File dir = tmp.newFolder();
            runWith(dir, "<?XLSWriterStyleSheet writeToFile=\"" + name + "\"?>");
            StringBuilder cells = new StringBuilder();
            try (Workbook wb = WorkbookFactory.create(new File(dir, name))) {
                DataFormatter fmt = new DataFormatter();
                // Numeric cells are written as their double value, so 1234.5 matches whatever
                // display format the cell has. A hyperlink's address follows "->", and "|" ends
                // every cell so that contains checks whole cell values.
                for (Sheet s : wb)
                    for (Row r : s)
                        for (Cell c : r)
                            cells.append(c.getCellTypeEnum() == org.apache.poi.ss.usermodel.CellType.NUMERIC
                                    ? "" + c.getNumericCellValue() : fmt.formatCellValue(c))
                                    .append(c.getHyperlink() == null ? "" : "->" + c.getHyperlink().getAddress()).append('|');
            }
            String all = cells.toString();
            assertTrue(name + ": " + all, all.contains("November|") && all.contains("1234.5|"));
            // links to a URL and to the cell named by an id
            assertTrue(name + ": " + all, all.contains("Alpha->http://example.com/|") && all.contains("Charlie->bravo|"));
        }
    }

    @Test
    public void xlsxRepeatedIdAddsNoBlankName() throws Exception {
        File dir = tmp.getRoot();
        // Two word boxes share the id bravo, and the workbook must end up with exactly one defined
        // name, called bravo.
        Files.write(new File(dir, "d.xml").toPath(), ("<?xml version=\"1.0\"?><?PxmlLayouter?>"
                + "<?XLSWriterStyleSheet writeToFile=\"out.xlsx\"?>"
                + "<PXML xmlns=\"http://www.4js.com/2004/PXML\"><MINIPAGE width=\"max\" length=\"max\">"
                + "<WORDBOX text=\"Bravo\" id=\"bravo\"/><WORDBOX text=\"Delta\" id=\"bravo\"/>"
                + "</MINIPAGE></PXML>").getBytes(StandardCharsets.UTF_8));
        RunMain r = RunMain.main(dir, "-file", "d.xml");
        assertEquals(r.toString(), 0, r.exitCode);
        try (Workbook wb = WorkbookFactory.create(new File(dir, "out.xlsx"))) {
            // the first cell keeps the name; the repeated id leaves no blank name behind
            assertEquals(1, wb.getNumberOfNames());
            assertEquals("bravo", wb.getNameAt(0).getNameName());
        }
    }

    @Test
    public void htmlGridTableCells() throws Exception {
        File dir = tmp.getRoot();
        runWith(dir, "<?GridWriterStyleSheet?><?PrettyPrinterStyleSheet writeToFile=\"out.html\"?>");
        Document d = parse(new File(dir, "out.html"));
        assertEquals("html", d.getDocumentElement().getLocalName());
        StringBuilder cells = new StringBuilder();
        org.w3c.dom.NodeList tds = d.getElementsByTagNameNS("http://www.w3.org/1999/xhtml", "td");
        // Cell texts are trimmed and joined with "|". A match on "|Alpha|" needs a cell holding
        // exactly Alpha that is not the first cell.
        for (int i = 0; i < tds.getLength(); i++)
            cells.append(tds.item(i).getTextContent().trim()).append('|');
        assertTrue(cells.toString(), cells.toString().contains("|Alpha|") && cells.toString().contains("|November|"));
        // The namespace wildcard counts table elements in any namespace, and there must be more
        // than one.
        assertTrue(d.getElementsByTagNameNS("*", "table").getLength() > 1);
    }

    @Test
    public void htmlGridWithImageBelowTheSnappingStep() throws Exception {
        // a 1pt image snaps to zero height on the 2pt grid and still gets a raster
        File dir = tmp.getRoot();
        // This document is written directly rather than through runWith, so the image it refers to
        // is copied here by hand.
        try (InputStream in = WriterJobsTest.class.getResourceAsStream("writers-image.png")) {
            Files.copy(in, new File(dir, "writers-image.png").toPath());
        }
        Files.write(new File(dir, "dot.xml").toPath(), ("<?xml version=\"1.0\"?>"
                + "<?PxmlLayouter pageWidth=\"300\" pageHeight=\"200\"?><?GridWriterStyleSheet?>"
                + "<?PrettyPrinterStyleSheet writeToFile=\"out.html\"?><PXML xmlns=\"http://www.4js.com/2004/PXML\">"
                + "<MINIPAGE width=\"max\" length=\"max\"><WORDBOX text=\"Alpha\"/>"
                + "<IMAGEBOX file=\"writers-image.png\" width=\"1\" length=\"1\"/><WORDBOX text=\"Bravo\"/></MINIPAGE></PXML>")
                .getBytes(StandardCharsets.UTF_8));
        RunMain r = RunMain.main(dir, "-file", "dot.xml");
        assertEquals(r.toString(), 0, r.exitCode);
        String html = read(new File(dir, "out.html"));
        assertTrue(html, html.contains("Alpha") && html.contains("Bravo"));
    }

    @Test
    public void qtDrawingOperationsPerPage() throws Exception {
        File dir = tmp.getRoot();
        runWith(dir, "<?com.torberex.pxml.stylesheet.QtWriterStyleSheet writeToFile=\"out.cpp\"?>");
        String cpp = read(new File(dir, "out.cpp"));
        // One paint function per page, numbered from 0, so the two-page document gives paintPage0
        // and paintPage1.
        assertTrue(cpp.contains("static void paintPage0(QPainter &painter)"));
        assertTrue(cpp.contains("static void paintPage1(QPainter &painter)"));
        assertTrue(cpp.contains("painter.drawText(") && cpp.contains("\"Alpha\""));
        assertTrue(cpp.contains("pen.setDashPattern(dashes);")); // the dashed border
        assertTrue(cpp.contains("int DocPainter::getCountPages()"));
    }
}
