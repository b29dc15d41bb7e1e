/*
 * Runs the real program in a temporary folder through RunMain: each run writes doc.xml with the
 * layouter instruction, one writer instruction and a body, then calls StyleSheetMain -file
 * doc.xml. The bar code body comes from the barcodes.xml resource next to this class, and the
 * output files are read back from the same folder.
 */
package com.torberex.pxml.layoutnode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberex.pxml.RunMain;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.MultiFormatReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The BARCODEBOX job run as a user runs it: a document with one bar code of every code type laid
 * out into a PDF and into PNG pages, and a bad value reported as the program's attribute error.
 */
public class BarCodeJobTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private RunMain run(String writerPI, String body) throws Exception
  {
    File dir = tmp.getRoot();
    Files.writeString(new File(dir, "doc.xml").toPath(),
        "<?xml version=\"1.0\"?>\n<?PxmlLayouter?>\n" + writerPI + "\n" + body);
    return RunMain.main(dir, "-file", "doc.xml");
  }

  private String barcodes() throws Exception
  {
    // The resource is looked up relative to this class's package; if it is missing, in is null and
    // readAllBytes throws NullPointerException.
    try (InputStream in = getClass().getResourceAsStream("barcodes.xml"))
    {
      return new String(in.readAllBytes(), "UTF-8");
    }
  }

  @Test
  public void everyCodeTypeIsLaidOutIntoPdfAndPngAndTheCommonOnesDecode() throws Exception
  {
    RunMain r = run("<?PdfWriterStyleSheet writeToFile=\"barcodes.pdf\"?>", barcodes());
    assertEquals(r.toString(), 0, r.exitCode);
    byte[] pdf = Files.readAllBytes(new File(tmp.getRoot(), "barcodes.pdf").toPath());
    // Only the first bytes are checked: a PDF file starts with "%PDF".
    assertTrue(new String(pdf, 0, 5, "ISO-8859-1").startsWith("%PDF"));

    r = run("<?ImageWriterStyleSheet fileType=\"png\" resolution=\"400\" fileNamePrefix=\"page\"?>", barcodes());
    assertEquals(r.toString(), 0, r.exitCode);
    Set<String> decoded = new TreeSet<>();
    // The folder also holds doc.xml and barcodes.pdf from the first run, so only the .png files
    // are taken; two pages are expected at 400 dpi.
    File[] pages = tmp.getRoot().listFiles((d, n) -> n.endsWith(".png"));
    Map<DecodeHintType, Object> hints = Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    assertEquals(2, pages.length);
    for (File page : pages)
    {
      BufferedImage image = ImageIO.read(page);
      int w = image.getWidth(), h = image.getHeight();
      BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
          new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w))));
      // GenericMultipleBarcodeReader finds several codes on one page and TRY_HARDER makes each
      // search more thorough; each hit is kept as format:text in a sorted set so the failure
      // message lists them in order.
      for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints))
        decoded.add(result.getBarcodeFormat() + ":" + result.getText());
    }
    // Only types ZXing can read are expected; Codabar comes back without its start and stop
    // characters, and Code 32 as the Code 39 text of its base 32 digits.
    for (String expected : new String[] {"EAN_13:4006381333931", "EAN_8:96385074", "UPC_A:036000291452",
        "UPC_E:01234565", "CODE_128:Hello-128", "CODE_39:CODE39W", "CODE_39:3PRM8N", "CODE_93:CODE 93",
        "CODE_93:code93", "CODABAR:123450", "PDF_417:PDF417 test", "QR_CODE:https://example.com"})
      assertTrue(expected + " not in " + decoded, decoded.contains(expected));
  }

  @Test
  public void badValueIsAnAttributeErrorNamingTheElement() throws Exception
  {
    RunMain r = run("<?PdfWriterStyleSheet writeToFile=\"bad.pdf\"?>",
        "<PXML xmlns=\"http://www.4js.com/2004/PXML\"><MINIPAGE width=\"max\" length=\"max\">"
            + "<BARCODEBOX name=\"price\" codeType=\"ean-13\" codeValue=\"4006381333932\"/></MINIPAGE></PXML>");
    // Exit code 1 means failure; the message must show the expected check digit, 1, and the
    // element's path in the document.
    assertEquals(r.toString(), 1, r.exitCode);
    String output = r.out + r.err;
    assertTrue(r.toString(), output.contains("invalid checksum 2 in 4006381333932. Value should be 1"));
    assertTrue(r.toString(), output.contains("/PXML/MINIPAGE/BARCODEBOX"));
  }
}
