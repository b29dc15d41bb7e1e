/*
 * Runs HlPxmlToPxmlStyleSheet with a pretty printer after it and checks its rules by regex over
 * the PXML it writes. The rules document is processed once before all tests, and its text is kept
 * in the static out. run overwrites out on every successful run and all() searches whatever out
 * holds, so a test that runs its own document restores out afterwards.
 */
package com.torberex.pxml.stylesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberex.pxml.RunMain;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules HlPxmlToPxmlStyleSheet applies, read from the PXML it writes through
 * PrettyPrinterStyleSheet: table column widths, list labels, field widths from types and formats,
 * pivot and chart aggregation, and the document errors it reports.
 */
public class HlPxmlRulesTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static String out;

	static RunMain run(String name, String body) throws Exception {
		File dir = tmp.newFolder(name);
		Files.writeString(new File(dir, "doc.xml").toPath(), "<?xml version=\"1.0\"?>\n<?HlPxmlToPxmlStyleSheet?>\n"
				+ "<?PrettyPrinterStyleSheet writeToFile=\"out.xml\"?>\n" + body);
		RunMain r = RunMain.main(dir, "-file", "doc.xml");
		if (r.exitCode == 0) {
			// &quot; is turned back into plain quotes so patterns such as width("M") can be
			// written literally.
			out = Files.readString(new File(dir, "out.xml").toPath()).replace("&quot;", "\"");
		}
		return r;
	}

	@BeforeClass
	public static void runRulesDocument() throws Exception {
		try (InputStream in = HlPxmlRulesTest.class.getResourceAsStream("hlpxml-rules.xml")) {
			RunMain r = run("rules", new String(in.readAllBytes(), "UTF-8"));
			assertEquals(r.toString(), 0, r.exitCode);
		}
	}

	/**
	 * Collects the first capture group of every match, in document order, so each regex needs
	 * exactly one group.
	 */
	static List<String> all(String regex) {
		List<String> found = new ArrayList<>();
		for (Matcher m = Pattern.compile(regex).matcher(out); m.find();) {
			found.add(m.group(1));
		}
		return found;
	}

	@Test
	public void tableColumnsShareTheRestAfterFixedWidthsAndRules() {
		// The pWidth values add up to 1 + 3 = 4, so the first proportional column gets (1.0/4.0)
		// of what remains after the 2cm column and the two 1pt rules. The pWidth 3 column is
		// written as rest.
		List<String> widths = all("width=\"([^\"]*)\" length=\"min\" alignment=\"near\" swapX=\"true\" class=\"grwColVBox\"");
		// fWidth 2cm, pWidth 1 and 3 with a 1pt rule; the last column takes the rest; colspan 1
		// adds the second column and the rule between them
		assertEquals("[0+2cm+0*1pt, 0+0*1pt+(max-(0+2cm+2*1pt))*(1.0/4.0), rest, "
				+ "0+2cm+1*1pt+(max-(0+2cm+2*1pt))*(1.0/4.0), rest]", widths.subList(0, 5).toString());
	}

	@Test
	public void listLabelsAndFieldWidthsFollowTypeAndFormat() {
		// startNumber 26 in letters gives z then aa; 4 in upper roman gives IV
		assertEquals("[z., aa., IV.]", all("text=\"([^\"]*\\.)\" class=\"grwLiIndexNumber").toString());
		// MONEY is 16 digits with scale 2; CHAR(10) is ten M widths; a picture format maps $ # to
		// digits and gets a trailing minus
		for (String width : new String[] { "width(\"-$000,000,000,00.00$\")", "10*width(\"M\")*1.0",
				"width(\"0,000.00-\")" }) {
			// Each expected width must be followed directly by alignment="baseline", which ties it
			// to a field box.
			assertTrue(width + " in " + out, out.contains("width=\"" + width + "\" alignment=\"baseline\""));
		}
	}

	/**
	 * In the second table N holds 10 and 15, giving count 2 and average 12.5, and S holds 7,
	 * giving count 1 and average 7. Overall, count is 3 and the average is 32/3 =
	 * 10.666666666666666, the last values in the list.
	 */
	@Test
	public void pivotTableAndChartsAggregateValues() {
		// rows, innermost subtotals, outer subtotals and the overall total, in input order; then a
		// table whose dimension asks for count and average instead of the total
		assertEquals("[10.0, 10.0, 15.0, 15.0, 25.0, 7.0, 6.0, 13.0, 13.0, 38.0, "
				+ "10.0, 15.0, 2.0, 12.5, 7.0, 1.0, 7.0, 3.0, 10.666666666666666]",
				all("DECIMALFORMATBOX fontBold=\"false\" value=\"([^\"]*)\"").toString());
		assertEquals("[Q1 Total, Q2 Total, N Total, Q1 Total, S Total, Overall Total, N Count, N Average, "
				+ "S Count, S Average, Overall Count, Overall Average]",
				all("text=\"([^\"]* (?:Total|Count|Average))\"").toString());
		// category items with the same keys are summed; a missing combination is 0
		assertTrue(out, out.contains("values=\"1.0,2.0,0,7.0\" rowCategories=\"N,S\" colCategories=\"Q1,Q2\""));
		// map items are summed per key, sorted by value descending, commas escaped
		assertTrue(out, out.contains("rowCategories=\"b,a\\,1\" values=\"5.0,3.0\""));
	}

	@Test
	public void sortedPivotTableKeepsOverallMinimumAndMaximum() throws Exception {
		String rules = out;
		try {
			// outputOrder buffers the rows to sort them; the overall row still gets its minimum
			// and maximum
			RunMain r = run("sorted", "<PXML xmlns=\"http://www.4js.com/2004/PXML\"><PIVOTTABLE title=\"M\" drawAs=\"Table\">"
					+ "<DESCRIPTION><DIMENSIONS><COLUMN title=\"Region\" computeMinimum=\"true\" computeMaximum=\"true\"/></DIMENSIONS>"
					+ "<VALUES outputOrder=\"0\"><COLUMN title=\"Amount\" isNumeric=\"true\"/></VALUES></DESCRIPTION><DATA>"
					+ "<DATAROW><DATACOLUMN value=\"N\"/><DATACOLUMN value=\"10\"/></DATAROW>"
					+ "<DATAROW><DATACOLUMN value=\"N\"/><DATACOLUMN value=\"15\"/></DATAROW>"
					+ "<DATAROW><DATACOLUMN value=\"S\"/><DATACOLUMN value=\"7\"/></DATAROW></DATA></PIVOTTABLE></PXML>");
			assertEquals(r.toString(), 0, r.exitCode);
			List<String> values = all("DECIMALFORMATBOX fontBold=\"false\" value=\"([^\"]*)\"");
			// The last three values are the overall total 32 (10 + 15 + 7), then the minimum 7 and
			// the maximum 15.
			assertEquals("[32.0, 7.0, 15.0]", values.subList(values.size() - 3, values.size()).toString());
			assertTrue(out, out.contains("text=\"Overall Minimum\"") && out.contains("text=\"Overall Maximum\""));
		} finally {
			out = rules;
		}
	}

	@Test
	public void documentErrorsStopTheRunWithTheirMessage() throws Exception {
		String[][] cases = {
			{ "<TABLE><ROW><COL/></ROW></TABLE>", "Missing COLDEF section in TABLE" },
			{ "<TABLE><COLDEFS><COLDEF/></COLDEFS><ROW><COL/></ROW></TABLE>", "COLDEF element requires" },
			{ "<P align=\"justify\"/>", "invalid value justify for align attribute" },
			{ "<LI/>", "LI element is not nested within a OL or UL element" },
			{ "<XYCHART><XYITEM x=\"1\"/></XYCHART>", "attribute y must be specified" },
			{ "<PIVOTTABLE><DESCRIPTION><VALUES><COLUMN/></VALUES><DIMENSIONS/></DESCRIPTION></PIVOTTABLE>",
				"DIMENSIONS need to be declared before any VALUES" },
			{ "<PIVOTTABLE><DATAROW/></PIVOTTABLE>",
				"DATAROW element encountered at unexpected position. Expected DESCRIPTION or DATA" },
		};
		for (int i = 0; i < cases.length; i++) {
			// Each case gets its own folder, e0 to e6, because newFolder fails on a name already
			// in use. A failing run leaves out unchanged.
			RunMain r = run("e" + i, "<PXML xmlns=\"http://www.4js.com/2004/PXML\">" + cases[i][0] + "</PXML>");
			assertEquals(r.toString(), 1, r.exitCode);
			assertTrue(cases[i][1] + " in " + r, (r.out + r.err).contains(cases[i][1]));
		}
	}
}
