/*
 * Runs the transforming stages end to end and checks what they produce. Each test writes an input
 * document into a fresh temporary folder, usually putting the stages under test in place of a
 * `<?STAGES?>` placeholder, and runs RunMain.main on that folder with "-file". It then checks the
 * exit code, the captured output, or the files the stages wrote. XML output is read back with a
 * namespace-aware DOM parser and queried by XPath through local-name(), so namespace prefixes
 * never matter. PDFs are checked through the external pdftotext and pdftoppm tools, which must be
 * runnable on the path.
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
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The transforming stages (list, FGL data, SVG, margin, box, scope, XSLT and exec), each run from
 * StyleSheetMain on a document of src/test/resources whose STAGES processing instruction is
 * replaced by the stages under test.
 */
public class TransformJobsTest {
    /**
     * JUnit creates and deletes this folder around each test, and every helper resolves names
     * against its root. Files written by one run, such as out.pxml, can therefore be read by later
     * assertions in the same test but never by another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Copies the resource into the temp folder with its STAGES PI replaced, and runs it. */
    RunMain run(String resource, String stages) throws Exception {
        // The copy keeps the resource's relative name, which is the same name later handed to
        // RunMain with "-file".
        File doc = new File(tmp.getRoot(), resource);
        // A relative resource name is looked up beside this class's package on the classpath. A
        // missing resource yields null, so readAllBytes then throws NullPointerException.
        try (InputStream in = getClass().getResourceAsStream(resource)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only the literal `<?STAGES?>` is replaced. Passing "" just removes it, leaving the
            // processing instructions already in the resource to drive the run.
            Files.write(doc.toPath(), text.replace("<?STAGES?>", stages).getBytes(StandardCharsets.UTF_8));
        }
        return RunMain.main(tmp.getRoot(), "-file", resource);
    }

    RunMain runOk(String resource, String stages) throws Exception {
        RunMain r = run(resource, stages);
        // The RunMain's toString is the failure message, so a failing stage shows its run details
        // in the report instead of only the exit code.
        assertEquals(r.toString(), 0, r.exitCode);
        return r;
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    Document parse(String name) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the parsed nodes have no local name, so
        // getDocumentElement().getLocalName() in the tests would give null.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new File(tmp.getRoot(), name));
    }

    /** The text of a PDF in the temp folder, through pdftotext. */
    String pdfText(String name) throws Exception {
        // The "-" argument makes pdftotext write to standard output. The stream is read to its end
        // before waitFor, so the child cannot stall on a full pipe.
        Process p = new ProcessBuilder("pdftotext", new File(tmp.getRoot(), name).getPath(), "-").start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        return text;
    }

    static String xpath(Document d, String expr) throws Exception {
        // evaluate returns the XPath string value: the text of the first matching node, "" when
        // nothing matches, and for count() a number string such as "2".
        return XPathFactory.newInstance().newXPath().evaluate(expr, d);
    }

    @Test
    public void listIntoHtml() throws Exception {
        // The header row is found by id='header'. TR[2] is the first data row, and the ampersand
        // in "Smith & Co" comes back as plain text because XPath yields the unescaped value.
        runOk("transform-list.xml", "<?List2Html fixed-column-width=\"true\"?><?PrettyPrinterStyleSheet writeToFile=\"out.html\"?>");
        Document d = parse("out.html");
        assertEquals("Customers", xpath(d, "/*[local-name()='HTML']/*[local-name()='TITLE']"));
        assertEquals("Balance", xpath(d, "//*[local-name()='TR'][@id='header']/*[2]"));
        assertEquals("right", xpath(d, "//*[local-name()='TR'][2]/*[2]/@ALIGN"));
        assertEquals("60.0%", xpath(d, "//*[local-name()='TR'][2]/*[1]/@WIDTH"));
        assertEquals("Smith & Co", xpath(d, "//*[local-name()='TR'][2]/*[1]"));
    }

    @Test
    public void listIntoPxml() throws Exception {
        runOk("transform-list.xml", "<?List2Pxml?><?PrettyPrinterStyleSheet writeToFile=\"out.pxml\"?>");
        Document d = parse("out.pxml");
        // The LIST element opens the PXML root and its page; headers, footer and rows are inside.
        assertEquals("PXML", d.getDocumentElement().getLocalName());
        // MINIPAGE is checked as a direct child of the root, named PAGE.
        assertEquals("PAGE", xpath(d, "/*/*[local-name()='MINIPAGE']/@name"));
        assertEquals("2", xpath(d, "count(//*[local-name()='NUMBERFORMATBOX'])"));
        assertEquals("Jones", xpath(d, "//*[local-name()='PROPAGATINGBOX'][@name='LINE']//*[@text='Jones']/@text"));

        // The same list is now laid out and written as PDF, so the box element classes must
        // resolve at run time.
        RunMain r = runOk("transform-list.xml", "<?List2Pxml?><?PxmlLayouter?><?PdfWriterStyleSheet writeToFile=\"out.pdf\"?>");
        // CLIPPINGBOX, RULEBOX and PLACERBOX are element classes of their own
        assertTrue(r.toString(), !(r.out + r.err).contains("ClassNotFoundException"));
        String text = pdfText("out.pdf");
        // The expected words include the page label "Page:" and the number as printed, "12,50".
        for (String word : new String[] { "Customers", "Balance", "Smith", "Jones", "Page:", "12,50" })
            assertTrue(text, text.contains(word));
        // the column titles come before the rows, the rows in order
        assertTrue(text, text.indexOf("Name") < text.indexOf("Smith") && text.indexOf("Smith") < text.indexOf("Jones"));

        // a list without a TITLE element gets an empty title
        String list;
        // The raw resource is read again because run() only swaps the placeholder and cannot drop
        // the TITLE element.
        try (InputStream in = getClass().getResourceAsStream("transform-list.xml")) {
            list = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Files.write(new File(tmp.getRoot(), "untitled.xml").toPath(), list.replace("<TITLE text=\"Customers\"/>", "")
                .replace("<?STAGES?>", "<?List2Pxml?><?PxmlLayouter?><?PdfWriterStyleSheet writeToFile=\"untitled.pdf\"?>")
                .getBytes(StandardCharsets.UTF_8));
        // This bypasses run(), so the exit code is asserted here by hand.
        r = RunMain.main(tmp.getRoot(), "-file", "untitled.xml");
        assertEquals(r.toString(), 0, r.exitCode);
        assertTrue(pdfText("untitled.pdf").contains("Jones"));
    }

    @Test
    public void listIntoRemittanceSlips() throws Exception {
        // With no stages given, the resource's own processing instructions decide the output,
        // including out.pxml.
        runOk("transform-remittance.xml", "");
        Document d = parse("out.pxml");
        // The parenthesised paths index over the whole document in order, so [1] and [2] pick a
        // field from the first and second of the two slips.
        assertEquals("2", xpath(d, "count(//*[local-name()='IMAGEBOX'])"));
        assertEquals("Anna Berg Berg AG", xpath(d, "(//*[@name='Empfaenger'])[1]/*/@text"));
        assertEquals("Example GmbH", xpath(d, "(//*[@name='Kontoinhaber/Einzahler'])[2]/*/@text"));
        assertEquals("101", xpath(d, "(//*[@name='Nr.'])[2]/*/@text"));
        // the slip's field container takes the swapped layout like its fields
        assertEquals("swapped", xpath(d, "//*[local-name()='IMAGEBOX']/*/@swapX"));
    }

    @Test
    public void fglDataIntoList() throws Exception {
        // The resource's own instructions write out.xml.
        runOk("transform-fgldata.xml", "");
        Document d = parse("out.xml");
        assertEquals("Open orders", xpath(d, "//*[local-name()='TITLE']/@text"));
        // alias wins over name; char(n) is a string, money a number; widths from the types
        assertEquals("Customer", xpath(d, "//*[local-name()='COLUMNDESCRIPTION'][2]/@title"));
        assertEquals("string numeric", xpath(d, "concat(//*[local-name()='COLUMNDESCRIPTION'][2]/@type,' ',//*[local-name()='COLUMNDESCRIPTION'][3]/@type)"));
        // The relative width is a column's share of all the widths. The Customer column gets 20
        // out of a total of 37, about 0.5405, compared within 1e-9.
        assertEquals(20.0 / 37, Double.parseDouble(xpath(d, "//*[local-name()='COLUMNDESCRIPTION'][2]/@relative-width")), 1e-9);
        assertEquals("Jones", xpath(d, "//*[local-name()='ROW'][2]/*[2]/@text"));
    }

    @Test
    public void fglDataMoneyWithoutScaleAndOtherRecords() throws Exception {
        // money(8) gives the precision only; a record of another type in the list is skipped
        String text;
        try (InputStream in = getClass().getResourceAsStream("transform-fgldata.xml")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Two edits are made to a valid file: the money type loses its scale, and a record of type
        // "note" is put first in the list.
        Files.write(new File(tmp.getRoot(), "fgl.xml").toPath(), text.replace("money(8,2)", "money(8)")
                .replace("<LIST name=\"orders\">", "<LIST name=\"orders\"><RECORD type=\"note\"><FIELD value=\"x\"/></RECORD>")
                .getBytes(StandardCharsets.UTF_8));
        RunMain r = RunMain.main(tmp.getRoot(), "-file", "fgl.xml");
        assertEquals(r.toString(), 0, r.exitCode);
        Document d = parse("out.xml");
        // 8/37 is about 0.216: the money column's share comes from the precision 8 alone, with the
        // same total of 37 as the unedited file.
        assertEquals(8.0 / 37, Double.parseDouble(xpath(d, "//*[local-name()='COLUMNDESCRIPTION'][3]/@relative-width")), 1e-9);
        // The note record adds neither a ROW nor a COL under ROWLIST, so only the two orders
        // remain.
        assertEquals("2", xpath(d, "count(//*[local-name()='ROW'])"));
        assertEquals("0", xpath(d, "count(//*[local-name()='ROWLIST']/*[local-name()='COL'])"));
        assertEquals("Jones", xpath(d, "//*[local-name()='ROW'][2]/*[2]/@text"));
    }

    @Test
    public void svgIntoPxml() throws Exception {
        runOk("transform-pic.svg", "");
        Document d = parse("out.pxml");
        assertEquals("200scrpixelsx", xpath(d, "/*/@width"));
        assertEquals("6", xpath(d, "count(//*[local-name()='CANVASPATH'])"));
        // The translation appears as the last two matrix values, 100 and 20, with the identity in
        // the first four.
        assertEquals("matrix 1.0 0.0 0.0 1.0 100.0 20.0", xpath(d, "//*[local-name()='TRANSFORMNODE']/@transformInstructions"));
        // the use element draws the circle kept in defs
        assertEquals("red", xpath(d, "(//*[local-name()='CANVASPATH'])[6]/@color"));
        assertEquals("Hello SVG", xpath(d, "//*[local-name()='WORDBOX']/@text"));

        // SVG inside a PXML page, laid out into a PDF
        runOk("transform-svg-in-pxml.xml", "<?SvgToPxmlStyleSheet?><?PxmlLayouter pageWidth=\"10cm\" pageHeight=\"8cm\"?><?PdfWriterStyleSheet writeToFile=\"out.pdf\"?>");
        // the shapes and the text keep their SVG coordinates: nothing is pushed off the page
        assertTrue(pdfText("out.pdf").contains("Hello SVG"));
        // the blue rectangle at 10..90 x 10..50 (one SVG pixel is one point at 72 dpi)
        Process p = new ProcessBuilder("pdftoppm", "-png", "-r", "72", "-singlefile", "out.pdf", "page").directory(tmp.getRoot()).start();
        assertEquals(0, p.waitFor());
        java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(new File(tmp.getRoot(), "page.png"));
        // The 0xffffff mask strips the alpha byte that getRGB puts in the top bits.
        assertEquals(0x0000ff, png.getRGB(50, 30) & 0xffffff);
        assertEquals(0xffffff, png.getRGB(120, 30) & 0xffffff);
    }

    @Test
    public void svgViewBoxOriginAndUniformScale() throws Exception {
        // The viewBox origin is 50 50 and its size is 100 by 60, against a canvas of 200 by 120.
        Files.write(new File(tmp.getRoot(), "vb.svg").toPath(), ("<?xml version=\"1.0\"?><?SvgToPxmlStyleSheet?>"
                + "<?PrettyPrinterStyleSheet writeToFile=\"out.pxml\"?>"
                + "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"120\" viewBox=\"50 50 100 60\">"
                + "<g transform=\"scale(2)\"><rect width=\"10\" height=\"10\"/></g></svg>").getBytes(StandardCharsets.UTF_8));
        RunMain r = RunMain.main(tmp.getRoot(), "-file", "vb.svg");
        assertEquals(r.toString(), 0, r.exitCode);
        Document d = parse("out.pxml");
        // canvas size over the viewBox size (its third and fourth values), whatever the origin
        assertEquals("200scrpixelsx/(100scrpixelsx)", xpath(d, "/*/@scaleX"));
        assertEquals("120scrpixelsx/(60scrpixelsx)", xpath(d, "/*/@scaleY"));
        // scale with one value scales both axes
        assertEquals("matrix 2.0 0.0 0.0 2.0 0.0 0.0", xpath(d, "//*[local-name()='TRANSFORMNODE'][@selfPlacing='true']/@transformInstructions"));
    }

    @Test
    public void svgSplitIntoFilesAndIndex() throws Exception {
        // The index names each page twice, once when it is viewable and once when it is printable.
        runOk("transform-split.svg", "");
        // page 1 uses the group its defs hold, so it is printable once both are met
        assertEquals("VIEWABLE page00001\nPRINTABLE page00001\nVIEWABLE page00002\nPRINTABLE page00002\n", read("out/index.txt"));
        Document page = parse("out/page00001.svg");
        // href is matched by local name, so the check holds whether the attribute carries a
        // namespace or not.
        assertEquals("g1.svg#g1", xpath(page, "//*[local-name()='use']/@*[local-name()='href']"));
        assertEquals("i1.png", xpath(page, "//*[local-name()='image']/@*[local-name()='href']"));
        assertTrue(xpath(page, "//*[local-name()='style']").contains("url(\"./SansSerif0.ttf\")"));
        assertEquals("blue", xpath(parse("out/g1.svg"), "//*[local-name()='rect']/@fill"));
        // The extracted image is read back and must be 2 pixels wide.
        assertEquals(2, javax.imageio.ImageIO.read(new File(tmp.getRoot(), "out/i1.png")).getWidth());
        // Loading the extracted TTF with java.awt.Font shows it is a parsable font, and the glyph
        // count shows it was subset to the used letters.
        java.awt.Font font = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new File(tmp.getRoot(), "out/SansSerif0.ttf"));
        assertEquals(4, font.getNumGlyphs()); // .notdef plus A, B, C
    }

    @Test
    public void svgSplitterStructureErrors() throws Exception {
        String ok = new String(getClass().getResourceAsStream("transform-split.svg").readAllBytes(), StandardCharsets.UTF_8);
        // Each case is a fragment to replace in the valid file, its replacement, and the message
        // code the run must report.
        String[][] cases = {
            { "<g id=\"g1\">", "<g>", "GS-33161" },                 // group in defs without id
            { "font id=\"SansSerif0\"", "font id=\"SansSerif\"", "GS-33167" }, // no style digit
        };
        for (String[] c : cases) {
            // The same bad.svg is overwritten on each pass, so every case starts from the valid
            // text with one change.
            Files.write(new File(tmp.getRoot(), "bad.svg").toPath(), ok.replace(c[0], c[1]).getBytes(StandardCharsets.UTF_8));
            RunMain r = RunMain.main(tmp.getRoot(), "-file", "bad.svg");
            assertEquals(r.toString(), 1, r.exitCode);
            assertTrue(r.toString(), (r.out + r.err).contains(c[2]));
        }
    }

    @Test
    public void marginBoxerDecoratorAndVirtualPage() throws Exception {
        String pp = "<?PrettyPrinterStyleSheet writeToFile=\"out.xml\"?>";
        runOk("transform-pxml.xml", "<?MarginStyleSheet topMargin=\"2cm\" bottomMargin=\"1.5cm\" leftMargin=\"1cm\" rightMargin=\"1cm\"?>" + pp);
        Document d = parse("out.xml");
        // The header takes the 2cm top margin and the footer the 1.5cm bottom margin, and exactly
        // one footer exists.
        assertEquals("2cm 1.5cm 1", xpath(d, "concat(/*/*/*[@port='anyPageHeader']/@width,' ',/*/*/*[@port='anyPageFooter']/@width,' ',count(/*/*/*[@port='anyPageFooter']))"));
        // The 1cm left and right margins sit one level deeper, in the MARGIN SS 2 element that
        // wraps the page.
        assertEquals("1cm", xpath(d, "/*/*/*[@name='MARGIN SS 2']/*[@port='anyPageHeader']/@width"));
        assertEquals("Page", xpath(d, "/*/*/*[@name='MARGIN SS 2']/*[local-name()='MINIPAGE']/@name"));

        runOk("transform-pxml.xml", "<?BoxerStyleSheet verticalGap=\"5\"?>" + pp);
        d = parse("out.xml");
        // The verticalGap attribute becomes the length of a gap element inside the vertical box.
        assertEquals("5", xpath(d, "/*/*[@name='BOXER SS vBox']/*[@name='BOXER SS verticalGap']/@length"));
        assertEquals("PROPAGATINGBOX", xpath(d, "local-name(/*/*/*[@name='BOXER SS 2'])"));

        runOk("transform-pxml.xml", "<?BoxDecoratorStyleSheet?>" + pp);
        d = parse("out.xml");
        // box attributes and the position move to the BORDERBOX; borderStyle="none" alone adds none
        assertEquals("1pt 2pt 3pt 1cm", xpath(d, "concat(//*[local-name()='BORDERBOX']/@borderWidth,' ',//*[local-name()='BORDERBOX']/@marginWidth,' ',//*[local-name()='BORDERBOX']/@paddingTopWidth,' ',//*[local-name()='BORDERBOX']/@x)"));
        // The boxed element's own x is now empty because the position moved to its BORDERBOX.
        assertEquals("", xpath(d, "//*[@name='boxed']/@x"));
        assertEquals("1", xpath(d, "count(//*[local-name()='BORDERBOX'])"));

        runOk("transform-pxml.xml", "<?VirtualPageStyleSheet pageWidth=\"10cm\" scale=\"0.5\"?>" + pp);
        d = parse("out.xml");
        // The virtual page takes the given width, a length of "min", and the one scale 0.5 on both
        // axes.
        assertEquals("10cm min 0.5 0.5", xpath(d, "concat(/*/*/@width,' ',/*/*/@length,' ',/*/*/@scaleX,' ',/*/*/@scaleY)"));
        assertEquals("Page", xpath(d, "/*/*[@name='VIRTUAL PAGE SS 1']/*/@name"));
    }

    @Test
    public void testStyleSheetPrintsLayoutNodes() throws Exception {
        RunMain r = runOk("transform-layout.xml", "");
        // each node: its class, then the chosen fields and expressions, indented by depth
        assertTrue(r.out, java.util.regex.Pattern.compile(
            "\n        LAYOUTNODE \\{\n          width=(3\\.00cm|85\\.04point)\n          name=\"box\"\n          1\\+2\\*3=7\\.0\n            WORDBOX \\{\n")
            .matcher(r.out).find());
        // The output must begin with the root's fully qualified class name.
        assertTrue(r.out, r.out.startsWith("com.torberex.pxml.layoutnode.LayoutTreeRoot {"));
    }

    @Test
    public void scopeHoldsBackReportUntilItEnds() throws Exception {
        runOk("transform-report.xml", "");
        Document d = parse("out.xml");
        // The Scope element becomes the document root of the output.
        assertEquals("Scope", d.getDocumentElement().getLocalName());
        // Print comes out at once as ScopePrint, the held-back Report after it
        assertEquals("ScopePrint Report", xpath(d, "concat(local-name(/*/*[1]),' ',local-name(/*/*[2]))"));
        // The held-back Report keeps its Group, with one OnEveryRow inside.
        assertEquals("1", xpath(d, "count(/*/*[2]/*[local-name()='Group']/*[local-name()='OnEveryRow'])"));
    }

    @Test
    public void xsltAppliedAndMissingStyleUrl() throws Exception {
        // The stylesheet is copied under the name that the styleURL attribute gives.
        Files.copy(getClass().getResourceAsStream("transform-style.xsl"), new File(tmp.getRoot(), "style.xsl").toPath());
        runOk("transform-items.xml", "<?XsltStyleSheet styleURL=\"style.xsl\" greeting=\"hi\"?><?PrettyPrinterStyleSheet writeToFile=\"out.xml\"?>");
        // the style's namespace declaration (xmlns:ex) is written once, so out.xml reads back
        Document d = parse("out.xml");
        assertEquals("hi", xpath(d, "/out/@greeting"));
        assertEquals("2", xpath(d, "count(/out/entry)"));

        // Without styleURL the stage fails, and the run ends with exit code 1 and code GS-32700.
        RunMain r = run("transform-items.xml", "<?XsltStyleSheet greeting=\"hi\"?><?PrettyPrinterStyleSheet writeToFile=\"bad.xml\"?>");
        assertEquals(r.toString(), 1, r.exitCode);
        assertTrue(r.toString(), (r.out + r.err).contains("(GS-32700) attribute styleURL must be specified"));
    }

    @Test
    public void execRunsCommandWithAttributesInEnvironment() throws Exception {
        // The entity &gt; is decoded when the processing instruction is parsed, so the shell sees
        // `>` and writes the echo into env.txt. GREETING, an attribute beside commandLine, is what
        // $GREETING expands to.
        runOk("transform-items.xml", "<?ExecStyleSheet commandLine=\"sh -c 'echo $GREETING &gt; env.txt'\" GREETING=\"hello from pxml\"?>");
        assertEquals("hello from pxml\n", read("env.txt"));

        // `1&gt;&amp;2` decodes to `1>&2`, so "oops" goes to standard error. Exit status 3 fails
        // the stage, and its message includes the process output.
        RunMain r = run("transform-items.xml", "<?ExecStyleSheet commandLine=\"sh -c 'echo oops 1&gt;&amp;2; exit 3'\"?>");
        assertEquals(r.toString(), 1, r.exitCode);
        assertTrue(r.toString(), (r.out + r.err).contains("returned non zero exit code: 3, Process output:oops"));
    }
}
