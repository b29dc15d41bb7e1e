/*
 * Writes a document, runs the program through RunMain and inspects what it produced. layout runs a
 * body twice, once into doc.pdf and once into a 72 dpi PNG, and returns the single page;
 * assertColor, count, mostly and exactly test its pixels, and png makes two-colour input images.
 * Every run overwrites doc.xml in the same temporary folder, so tests that run several times rely
 * on earlier output files being removed or filtered out.
 */
package com.torberex.pxml.layoutnode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberex.pxml.RunMain;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The drawn-content jobs run as a user runs them: canvas shapes, business graphs, image boxes,
 * an HTML box and the ImageLoaderStyleSheet stage, each laid out into a PDF and into a PNG page
 * at 72 dpi (one point is one pixel, the page has no margins), whose pixels are checked.
 */
public class DrawnContentJobTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Wraps each body in one page-filling LAYOUTNODE; END closes it.
   */
  static final String PAGE = "<PXML xmlns=\"http://www.4js.com/2004/PXML\"><LAYOUTNODE name=\"page\" width=\"max\" length=\"max\">";
  static final String END = "</LAYOUTNODE></PXML>";

  private RunMain run(String pis, String body) throws Exception
  {
    Files.writeString(new File(tmp.getRoot(), "doc.xml").toPath(), "<?xml version=\"1.0\"?>\n" + pis + "\n" + body);
    return RunMain.main(tmp.getRoot(), "-file", "doc.xml");
  }

  /** Lays out the body into a PDF and into a PNG page; returns the page. */
  private BufferedImage layout(String body) throws Exception
  {
    RunMain r = run("<?PxmlLayouter?>\n<?PdfWriterStyleSheet writeToFile=\"doc.pdf\"?>", body);
    assertEquals(r.toString(), 0, r.exitCode);
    byte[] pdf = Files.readAllBytes(new File(tmp.getRoot(), "doc.pdf").toPath());
    assertTrue(new String(pdf, 0, 5, "ISO-8859-1").startsWith("%PDF"));
    r = run("<?PxmlLayouter?>\n<?ImageWriterStyleSheet fileType=\"png\" resolution=\"72\" fileNamePrefix=\"page\"?>", body);
    assertEquals(r.toString(), 0, r.exitCode);
    // Only files named page*.png count, and exactly one is expected.
    File[] pages = tmp.getRoot().listFiles((d, n) -> n.startsWith("page") && n.endsWith(".png"));
    assertEquals(1, pages.length);
    BufferedImage page = ImageIO.read(pages[0]);
    // Deleted after reading so a later layout call in the same test again finds a single page.
    pages[0].delete();
    return page;
  }

  /** Asserts the pixel at x,y has about the given color. */
  private static void assertColor(BufferedImage img, int x, int y, Color expected)
  {
    Color c = new Color(img.getRGB(x, y));
    // Each channel may differ by up to 39 from the expected one, which allows for blended edge
    // pixels.
    assertTrue("at " + x + "," + y + " " + c + " is not " + expected,
        Math.abs(c.getRed() - expected.getRed()) < 40 && Math.abs(c.getGreen() - expected.getGreen()) < 40
            && Math.abs(c.getBlue() - expected.getBlue()) < 40);
  }

  /** Counts the pixels in the rectangle whose color passes the test. */
  private static int count(BufferedImage img, int x0, int y0, int w, int h, IntPredicate test)
  {
    int n = 0;
    for (int y = y0; y < y0 + h; y++)
      for (int x = x0; x < x0 + w; x++)
        if (test.test(img.getRGB(x, y) & 0xFFFFFF))
          n++;
    return n;
  }

  /** A color whose component at the given shift (16 red, 8 green, 0 blue) clearly dominates. */
  private static IntPredicate mostly(int shift)
  {
    // Example for red 0xFF0000 with shift 16: c is 255 and both other channels are 0, so each lead
    // is 255 and the colour passes; white or gray fails because the lead is 0.
    return rgb -> {
      int c = (rgb >> shift) & 255;
      for (int s = 0; s <= 16; s += 8)
        if (s != shift && c - ((rgb >> s) & 255) < 60)
          return false;
      return true;
    };
  }

  private static IntPredicate exactly(Color color)
  {
    // The expected colour is masked the same way, since getRGB of a Color includes alpha 255.
    return rgb -> rgb == (color.getRGB() & 0xFFFFFF);
  }

  private static byte[] png(int w, int h, Color left, Color right) throws Exception
  {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(left);
    g.fillRect(0, 0, w / 2, h);
    g.setColor(right);
    // Using w - w / 2 keeps odd widths covered: for w = 5 the halves are 2 and 3 pixels.
    g.fillRect(w / 2, 0, w - w / 2, h);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  private static final String SP = " selfPlacing=\"true\"";

  @Test
  public void canvasShapesFilledAndUnfilledAndAPathUsedAsClip() throws Exception
  {
    BufferedImage page = layout(PAGE
        + "<CANVASLINE startX=\"10\" startY=\"10\" endX=\"290\" endY=\"10\" lineColor=\"black\" lineWidth=\"4\"/>"
        + "<CANVASPOLYGON xyList=\"0 0 20 0 20 6 0 6\" color=\"red\"/>"
        + "<CANVASOVAL startX=\"50\" startY=\"60\" radius=\"30\" color=\"red\"" + SP + "/>"
        + "<CANVASOVAL startX=\"130\" startY=\"60\" radius=\"30\" fill=\"false\" lineColor=\"blue\" lineWidth=\"4\"" + SP + "/>"
        + "<CANVASARC startX=\"210\" startY=\"60\" radius=\"30\" startDegrees=\"0\" extentDegrees=\"90\" color=\"green\"" + SP + "/>"
        + "<CANVASPOLYGON xyList=\"10 100 90 100 50 160\" color=\"cyan\"" + SP + "/>"
        + "<CANVASPOLYGON xyList=\"110 100 190 100 150 160\" fill=\"false\" lineColor=\"magenta\" lineWidth=\"3\"" + SP + "/>"
        + "<CANVASSHAPE" + SP + "/>"
        + "<CANVASPATH path=\"M 210 100 l 80 0 l -40 60 z\" color=\"green\"" + SP + "/>"
        + "<CANVASPATH path=\"M 0 240 a 40 40 0 0 0 80 0 a 40 40 0 0 0 -80 0 z\" useAsClip=\"true\" fill=\"false\"" + SP + ">"
        + "<CANVASPOLYGON xyList=\"0 190 200 190 200 290 0 290\" color=\"blue\"" + SP + "/></CANVASPATH>"
        + END);
    assertColor(page, 150, 10, Color.black);
    // stacked below the line, which reaches down to y 10
    assertColor(page, 10, 14, Color.red);
    // Ovals are checked at startX, startY, so these are their centres; the unfilled one's outline
    // lies radius 30 above, at y 30, under a stroke 4 wide.
    assertColor(page, 50, 60, Color.red);
    assertColor(page, 130, 60, Color.white);
    assertColor(page, 130, 31, Color.blue);
    // The arc runs from 0 to 90 degrees, so 222,50, right of and above the centre 210,60, is
    // inside and 200,70, left and below, is outside.
    assertColor(page, 222, 50, Color.green);
    assertColor(page, 200, 70, Color.white);
    assertColor(page, 50, 120, Color.cyan);
    // Inside the unfilled magenta triangle nothing is painted; its top edge runs along y 100.
    assertColor(page, 150, 120, Color.white);
    assertColor(page, 150, 100, Color.magenta);
    assertColor(page, 250, 120, Color.green);
    // the blue rectangle shows only inside the clipping circle
    assertColor(page, 40, 240, Color.blue);
    // The clip path's two half-circle arcs between 0,240 and 80,240 form a circle of radius 40
    // around 40,240; 150,240 is inside the blue rectangle but outside that circle.
    assertColor(page, 150, 240, Color.white);
    // 40,195 is 45 from the centre, beyond the radius of 40, though inside the rectangle, whose
    // top is at y 190.
    assertColor(page, 40, 195, Color.white);
  }

  @Test
  public void barPieAndXyGraphsFromTheDocumentsValues() throws Exception
  {
    // The three graphs have no coordinates and are each 300 by 200, so the checks read them as
    // stacked at y 0, 200 and 400, and the last check needs the band from 600 to 700 to be 300 *
    // 100 white pixels.
    BufferedImage page = layout(PAGE
        + "<CATEGORYGRAPH width=\"300\" length=\"200\" title=\"Sales\" domainTitle=\"Quarter\" rangeTitle=\"Units\""
        + " rowCategories=\"2025,2026\" colCategories=\"Q1,Q2,Q3\" values=\"10,20,30,15,25,5\"/>"
        + "<PIEGRAPH width=\"300\" length=\"200\" title=\"Share\" values=\"1,2,3\" titles=\"Apples,Pears,Plums\" colors=\"red,green,blue\"/>"
        + "<XYGRAPH width=\"300\" length=\"200\" title=\"Curves\" xAxisLabel=\"x\" yAxisLabel=\"y\" xValues=\"1,2,3,1,2,3\""
        + " yValues=\"1,4,9,2,4,6\" seriesTitles=\"squares,squares,squares,doubles,doubles,doubles\"/>"
        + END);
    // the bar chart's light gray plot holds red and blue bars of the two series
    assertTrue(count(page, 0, 0, 300, 200, exactly(Color.lightGray)) > 5000);
    assertTrue(count(page, 0, 0, 300, 200, mostly(16)) > 300);
    assertTrue(count(page, 0, 0, 300, 200, mostly(0)) > 300);
    // the pie's sections in the given colors
    assertTrue(count(page, 0, 200, 300, 200, mostly(16)) > 1000);
    // Pears take 2 of 6 and Plums 3 of 6 of the pie, so green and blue must each cover more pixels
    // than red's one sixth.
    assertTrue(count(page, 0, 200, 300, 200, mostly(8)) > 3000);
    assertTrue(count(page, 0, 200, 300, 200, mostly(0)) > 3000);
    // the xy plot with its two series lines
    assertTrue(count(page, 0, 400, 300, 200, exactly(Color.lightGray)) > 5000);
    assertTrue(count(page, 0, 400, 300, 200, mostly(16)) > 50);
    assertTrue(count(page, 0, 400, 300, 200, mostly(0)) > 50);
    // nothing below the third graph
    assertEquals(300 * 100, count(page, 0, 600, 300, 100, exactly(Color.white)));
  }

  @Test
  public void pieGraphWithFewerColorsThanTitlesKeepsTheGivenColors() throws Exception
  {
    BufferedImage page = layout(PAGE
        + "<PIEGRAPH width=\"300\" length=\"200\" values=\"1,1,2\" titles=\"a,b,c\" colors=\"red,blue\"/>"
        + END);
    // the first two sections in the given colors, the third in the plot's own
    assertTrue(count(page, 0, 0, 300, 200, mostly(16)) > 1000);
    // The sections with values 1 and 1 are each a quarter of the pie, checked in red and blue; the
    // third section's colour is not checked.
    assertTrue(count(page, 0, 0, 300, 200, mostly(0)) > 1000);
  }

  @Test
  public void imageBoxesFromAPngFileInlineDataAndAnSvgFile() throws Exception
  {
    Files.write(new File(tmp.getRoot(), "pic.png").toPath(), png(40, 30, Color.red, Color.blue));
    String data = Base64.getEncoder().encodeToString(png(4, 4, Color.green, Color.green));
    Files.writeString(new File(tmp.getRoot(), "pic.svg").toPath(),
        "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"60\">"
            + "<rect width=\"100\" height=\"60\" fill=\"yellow\"/><circle cx=\"50\" cy=\"30\" r=\"20\" fill=\"blue\"/></svg>");
    BufferedImage page = layout(PAGE
        + "<IMAGEBOX file=\"pic.png\" width=\"80\" length=\"60\" y=\"0\"/>"
        + "<IMAGEBOX url=\"data:image/png;base64," + data + "\" width=\"40\" y=\"100\"/>"
        + "<IMAGEBOX file=\"pic.svg\" width=\"200\" length=\"120\" y=\"200\"/>"
        + END);
    // The 40 by 30 picture is stretched to 80 by 60, so x 20 lies in its red left half and x 60 in
    // its blue right half.
    assertColor(page, 20, 30, Color.red);
    assertColor(page, 60, 30, Color.blue);
    // The 4 by 4 inline picture is given only a width of 40, and the checks expect a 40 by 40 box
    // from y 100 to 140: green at 138, white at 145.
    assertColor(page, 20, 120, Color.green);
    assertColor(page, 20, 138, Color.green);
    assertColor(page, 20, 145, Color.white);
    // The 100 by 60 SVG drawn 200 by 120 from y 200 doubles every size: its circle centre 50,30
    // lands at 100,260, while 10,210 and 190,310 are yellow corners.
    assertColor(page, 10, 210, Color.yellow);
    assertColor(page, 100, 260, Color.blue);
    assertColor(page, 190, 310, Color.yellow);
  }

  @Test
  public void htmlBoxWithAParagraphAListAndATableShrinksToItsContent() throws Exception
  {
    String html = "<html><body><p>A paragraph with <b>bold</b> text.</p><ul><li>first</li><li>second</li></ul>"
        + "<table border=\"1\"><tr><th>Name</th><th>Qty</th></tr><tr><td>Apples</td><td>3</td></tr></table></body></html>";
    BufferedImage page = layout(PAGE
        + "<HTMLBOX width=\"300\" content=\"" + html.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"/>"
        + "<CANVASPOLYGON xyList=\"0 0 300 0 300 10 0 10\" color=\"red\"/>"
        + END);
    int redTop = -1;
    // Scans down column 150 for the first pure red row, where the polygon after the HTML box
    // begins.
    for (int y = 0; y < page.getHeight() && redTop < 0; y++)
      if ((page.getRGB(150, y) & 0xFFFFFF) == 0xFF0000)
        redTop = y;
    // the box that follows starts below the HTML content, not at the bottom of the page
    assertTrue("red at " + redTop, redTop > 80 && redTop < 300);
    // Non-white pixels above the red band: all 300 * redTop pixels minus the white ones; more than
    // 500 shows the HTML was drawn.
    int ink = 300 * redTop - count(page, 0, 0, 300, redTop, exactly(Color.white));
    assertTrue("ink " + ink, ink > 500);
  }

  @Test
  public void imageLoaderInlinesTheReferencedImagesAsBase64Data() throws Exception
  {
    File pic = new File(tmp.getRoot(), "pic.png");
    byte[] bytes = png(40, 30, Color.red, Color.blue);
    Files.write(pic.toPath(), bytes);
    // A file: URI from toURI, so the stage reads the picture by URL rather than by a file
    // attribute.
    String body = PAGE + "<IMAGEBOX url=\"" + pic.toURI() + "\" width=\"40\" y=\"0\"/>" + END;
    // This run has only the loader and pretty-printer instructions, so out.xml holds the changed
    // document, not a layout.
    RunMain r = run("<?ImageLoaderStyleSheet?>\n<?PrettyPrinterStyleSheet writeToFile=\"out.xml\"?>", body);
    assertEquals(r.toString(), 0, r.exitCode);
    String out = Files.readString(new File(tmp.getRoot(), "out.xml").toPath());
    assertTrue(out, out.contains("xmlns=\"http://www.4js.com/2004/PXML\""));
    Matcher m = Pattern.compile("data=\"([^\"]*)\"").matcher(out);
    assertTrue(out, m.find());
    // Line breaks in the base64 text are written as &#xa; references; turning them back into
    // newlines and decoding with the MIME decoder, which skips line breaks, must give the original
    // PNG bytes.
    assertTrue(java.util.Arrays.equals(bytes, Base64.getMimeDecoder().decode(m.group(1).replace("&#xa;", "\n"))));

    // the stage's output lays out from the inline data alone
    pic.delete();
    // Drops everything up to the first ?> because run writes its own XML declaration in front of
    // the body.
    BufferedImage page = layout(out.substring(out.indexOf("?>") + 2));
    // The 40 by 30 picture keeps its own size at width 40, so x 10 is in the red half and x 30 in
    // the blue one.
    assertColor(page, 10, 15, Color.red);
    assertColor(page, 30, 15, Color.blue);
  }

  @Test
  public void badDrawnContentIsReportedWithTheProgramsOwnErrors() throws Exception
  {
    String[][] cases = {
        { "<IMAGEBOX file=\"nosuch.png\"/>", "Failed to load image from file \"nosuch.png\"" },
        { "<IMAGEBOX url=\"data:image/png,AAAA\"/>", "Syntax error in data URL" },
        { "<CANVASPATH path=\"M 10 10 X 5 5\"/>", "Unknown command \"X\" in path" },
        { "<CANVASPATH path=\"M 10 10 LL 5 5\"/>", "Invalid command \"LL\" in path" },
        { "<CANVASPATH path=\"M 0 0 h 10\" gradientPaint=\"0 0 red 10 0\"/>", "Invalid number of arguments in gradient paint" },
        { "<CANVASPOLYGON xyList=\"1 2 3\"/>", "Number of items in xyList not a multiple of 2" },
        { "<CATEGORYGRAPH values=\"1,2,3\" colCategories=\"a,b\"/>", "Must have same number of values as row titles" },
        { "<PIEGRAPH values=\"1,2\" titles=\"a\"/>", "Number of sizes and titles differ" },
        { "<XYGRAPH xValues=\"1,2\" yValues=\"1\"/>", "The number of xValues and yValues differ" },
    };
    for (String[] c : cases)
    {
      // Each case reuses doc.xml and expects exit code 1 with the program's message somewhere in
      // its output.
      RunMain r = run("<?PxmlLayouter?>\n<?PdfWriterStyleSheet writeToFile=\"bad.pdf\"?>", PAGE + c[0] + END);
      assertEquals(r.toString(), 1, r.exitCode);
      assertTrue(c[1] + " not in " + r, (r.out + r.err).contains(c[1]));
    }
  }
}
