/*
 * Builds doc.xml from the hlpxml-report.xml resource, preceded by the given processing
 * instructions, and runs StyleSheetMain in the temporary folder. Then it inspects the file those
 * instructions name: the PDF through pdftotext, the RTF as plain text.
 */
package com.torberex.pxml.stylesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberex.pxml.RunMain;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The two high-level PXML jobs as a user runs them: a document with a table, paragraphs, lists,
 * charts and a pivot table through HlPxmlToPxmlStyleSheet and the layouter into a PDF, and the
 * same document through HlPxmlToRtfStyleSheet into an RTF file.
 */
public class HlPxmlJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * instructions must write output through writeToFile. The method only builds the path and does
	 * not check that the file exists.
	 */
	private File run(String instructions, String output) throws Exception {
		File dir = tmp.getRoot();
		String body;
		try (InputStream in = getClass().getResourceAsStream("hlpxml-report.xml")) {
			body = new String(in.readAllBytes(), "UTF-8");
		}
		Files.writeString(new File(dir, "doc.xml").toPath(), "<?xml version=\"1.0\"?>\n" + instructions + "\n" + body);
		RunMain r = RunMain.main(dir, "-file", "doc.xml");
		assertEquals(r.toString(), 0, r.exitCode);
		return new File(dir, output);
	}

	@Test
	public void highLevelPxmlThroughLayouterIntoPdf() throws Exception {
		File pdf = run("<?HlPxmlToPxmlStyleSheet?>\n<?PxmlLayouter?>\n<?PdfWriterStyleSheet writeToFile=\"out.pdf\"?>", "out.pdf");
		// The trailing "-" makes pdftotext write to standard output. That output is read fully
		// before waitFor, so the child cannot block on a full pipe.
		Process p = new ProcessBuilder("pdftotext", "-layout", pdf.getPath(), "-").start();
		String text = new String(p.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(0, p.waitFor());
		// paragraph, table header/body/footer, list labels and the pivot table's totals
		for (String s : new String[] { "Second line, after a line break.", "Item", "Pears", "Total", "ii.",
				"first ordered item", "a nested bullet item", "Q1 Total", "Overall Total" }) {
			assertTrue(s + " in:\n" + text, text.contains(s));
		}
	}

	@Test
	public void highLevelPxmlIntoRtf() throws Exception {
		String rtf = Files.readString(run("<?HlPxmlToRtfStyleSheet writeToFile=\"out.rtf\"?>", "out.rtf").toPath());
		// An RTF file begins with the group and control word {\rtf.
		assertTrue(rtf, rtf.startsWith("{\\rtf"));
		assertTrue(rtf.contains("Apples") && rtf.contains("first ordered item") && rtf.contains("Overall Total"));
	}
}
