package com.torberex.pxml.stylesheet;
import com.torberex.pxml.shared.AttributeHelper;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Converts pivot-table callbacks into PXML table markup: a TABLE with COLDEFS, an optional THEAD,
 * then TBODY rows.
 */
public class HlPxmlToPxmlStyleSheet extends NSStyleSheet {

	public static final String COPYRIGHT = "(c) Copyright Acme Software Inc.";

	static Logger logger = Logger.getLogger(HlPxmlToPxmlStyleSheet.class);
	static final String PXML_TAG = "PXML".intern();
	static final String TABLE_TAG = "TABLE".intern();
	static final String THEAD_TAG = "THEAD".intern();
	static final String COLDEFS_TAG = "COLDEFS".intern();
	static final String COLDEF_TAG = "COLDEF".intern();
	static final String TBODY_TAG = "TBODY".intern();
	static final String ROW_TAG = "ROW".intern();
	static final String TAG_COL = "COL".intern();
	static final String LAYOUTNODE_TAG = "LAYOUTNODE".intern();

	static final String PROPAGATINGBOX_TAG = "PROPAGATINGBOX".intern();
	static final String STRIPELAYOUTER_TAG = "STRIPELAYOUTER".intern();
	static final String TAG_WORDBOX = "WORDBOX".intern();

	static final String CATEGORYGRAPH_TAG = "CATEGORYGRAPH".intern();
	static final String CANVASPATH_TAG = "CANVASPATH".intern();

	static final String TAG_BR = "BR".intern();
	static final String TAG_DECIMALFORMATBOX = "DECIMALFORMATBOX".intern();

	boolean compact;

	static final int MAX_CELLS = 300000;

	static class NamePrefix extends IndexedValue {

		int prefixLength;

		/**
		 * The label must start with the prefix. Only its length is kept, and getPrefix cuts it
		 * back out of the label.
		 */
		public NamePrefix(String prefix, String label, double value) {
			super(label, value);
			prefixLength = prefix.length();
			assert label.startsWith(prefix);
		}

		public String getPrefix() {
			return label.substring(0, prefixLength);
		}

		public int getPrefixLength() {
			return prefixLength;
		}
	}

	static class IndexedValue {
		public IndexedValue(String label, double value) {
			super();
			this.label = label;
			this.value = value;
			// count is static, so every IndexedValue and NamePrefix draws from one sequence.
			// Indexes follow creation order across all instances, and nothing here resets the
			// counter.
			index = count++;
		}

		public void setValue(double value) {
			this.value = value;
		}

		public String getLabel() {
			return label;
		}

		public double getValue() {
			return value;
		}

		public int getIndex() {
			return index;
		}

		String label;
		double value;
		int index;

		static int count;
	}

	/**
	 * Each link forwards every call to the next formatter. The last link, where next is null,
	 * drops the call.
	 */
	static class DelegatingFormatter extends ChainedNode {

		public DelegatingFormatter(DelegatingFormatter next) {
			super(next);
		}

		void addValue(int level, Comparable column) {
			if (getNext() != null) {
				getNext().addValue(level, column);
			}
		}

		void addValues(Comparable[] columns) {
			if (getNext() != null) {
				getNext().addValues(columns);
			}
		}

		void addBoundedRows(int level, int limit, int index, double[] values, double[] max, double[] min) {
			if (getNext() != null) {
				getNext().addBoundedRows(level, limit, index, values, max, min);
			}
		}

		void addCoordinates(int limit, int index, double[] values, double[] max, double[] min) {
			if (getNext() != null) {
				getNext().addCoordinates(limit, index, values, max, min);
			}
		}

		String formatValue(int index, Comparable value) {
			// A numeric dimension with labels is expected to hold a Double here; the cast fails
			// for any other value type.
			if (schema.getDimension(index).isNumeric()) {
				TableSchema.NumericColumn col = (TableSchema.NumericColumn) schema.getDimension(index);
				if (col.hasLabels()) {
					return col.formatLabel(((Double) value).doubleValue());
				}
			}
			return value.toString();
		}

		DelegatingFormatter getNext() {
			return (DelegatingFormatter) next;
		}
	}

	abstract class EscapingProcessor extends ElementHandler {

		/**
		 * Puts a backslash before every comma, so "a,b" becomes "a\,b". Other characters pass
		 * through unchanged.
		 */
		protected String escapeCommas(String labels) {
			StringBuffer buf = new StringBuffer();
			int cnt = labels.length();
			for (int i = 0; i < cnt; i++) {
				char c = labels.charAt(i);
				if (c == ',') {
					buf.append('\\');
				}
				buf.append(c);
			}
			return buf.toString();
		}
	}

	class PxmlTableWriter extends PivotTableOutput {

		public static final String COPYRIGHT = "(c) Copyright Acme Software Inc.";

		int rowCount = 0;
		int valueCount;
		int lastLevel;
		Comparable[] values;
		AttributesImpl attrs = new AttributesImpl();

		public PxmlTableWriter() {
			this(null);
		}

		private PxmlTableWriter(DelegatingFormatter next) {
			super(next);
		}

		@Override
		void startElement(Attributes atts) {
			assert schema != null;
			values = new Comparable[schema.getDimensionCount()];
			boolean hasNames = false;
			final int ncols = schema.getColumnCount();
			// Stops at the first named column; one name is enough to need a header row of names.
			for (int i = 0; !hasNames && i < ncols; i++) {
				if (schema.getColumn(i).getName() != null) {
					hasNames = true;
				}
			}
			// Starts from the schema's table attributes, drops "length" and forces border, rule
			// and bold. Bold applies to headings; value cells set fontBold back to false.
			attrs = new AttributesImpl(schema.getAttributes());
			AttributeHelper.removeAttribute(attrs, "length");
			AttributeHelper.setAttribute(attrs, "border", "2");
			AttributeHelper.setAttribute(attrs, "rule", "1");
			AttributeHelper.setAttribute(attrs, "fontBold", "true"); //Headings
			handleStartElement(TABLE_TAG, attrs);
			attrs.clear();
			handleStartElement(COLDEFS_TAG, attrs);
			for (int i = 0; i < ncols; i++) {
				TableSchema.Column val = schema.getColumn(i);
				attrs.clear();
				if (val.isNumeric()) {
					writeTotalColumn((TableSchema.NumericColumn) val, attrs);
				} else {
					writeDefaultColumn(val, attrs);
				}
				handleStartElement(COLDEF_TAG, attrs);
				handleEndElement(COLDEF_TAG);
			}
			handleEndElement(COLDEFS_TAG);

			// The THEAD is written only when there is a title or at least one column name, and at
			// least one column.
			if ((schema.getName() != null || hasNames) && ncols > 0) {
				attrs.clear();
				AttributeHelper.addAttribute(attrs, "type", "any");
				handleStartElement(THEAD_TAG, attrs);
				if (schema.getName() != null) {
					attrs.clear();
					handleStartElement(ROW_TAG, attrs);
					attrs.clear();
					if (compact) {
						AttributeHelper.addAttribute(attrs, "hAlign", "left");
					} else {
						AttributeHelper.addAttribute(attrs, "hAlign", "center");
					}
					// colspan counts the columns spanned beyond the first, as the extraCols tally
					// in addBoundedRows shows. ncols - 1 makes the title cover every column.
					AttributeHelper.addAttribute(attrs, "colspan", "" + (ncols - 1));
					handleStartElement(TAG_COL, attrs);
					attrs.clear();
					AttributeHelper.addAttribute(attrs, "text", schema.getName());
					if (schema.isHierarchical()) {
						AttributeHelper.addAttribute(attrs, "fidelity", "true");
					}
					handleStartElement(TAG_WORDBOX, attrs);
					handleEndElement(TAG_WORDBOX);
					handleEndElement(TAG_COL);
					handleEndElement(ROW_TAG);
				}
				if (hasNames) {
					attrs.clear();
					handleStartElement(ROW_TAG, attrs);
					for (int i = 0; i < ncols; i++) {
						TableSchema.Column val = schema.getColumn(i);
						attrs.clear();
						handleStartElement(TAG_COL, attrs);
						if (val.getName() != null) {
							attrs.clear();
							AttributeHelper.addAttribute(attrs, "text", val.getName());
							if (schema.isHierarchical()) {
								AttributeHelper.addAttribute(attrs, "fidelity", "true");
							}
							handleStartElement(TAG_WORDBOX, attrs);
							handleEndElement(TAG_WORDBOX);
						}
						handleEndElement(TAG_COL);
					}
					handleEndElement(ROW_TAG);
				}
				handleEndElement(THEAD_TAG);
			}
		}

		void writeDefaultColumn(TableSchema.Column col, AttributesImpl attrs) {
			AttributeHelper.addAttribute(attrs, "pWidth", "100");
		}

		void writeTotalColumn(TableSchema.NumericColumn col, AttributesImpl attrs) {
			assert schema != null;

			String name = col.getName() == null ? "" : col.getName();
			String format;

			// Picks the label that is widest in 12pt SansSerif as the sample text. On equal widths
			// the first label wins.
			if (col.hasLabels()) {
				FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(new Font("SansSerif", Font.PLAIN, 12));
				int maxWidth = 0;
				int maxIndex = 0;

				for (int i = 0; i < col.getLabelCount(); i++) {
					int width = metrics.stringWidth(col.getLabel(i));
					if (width > maxWidth) {
						maxWidth = width;
						maxIndex = i;
					}
				}
				format = col.getLabel(maxIndex);
			} else {
				format = col.getFormat() == null ? "000,000,000.00" : maskDigits(col.getFormat());
			}
			// The width is the larger of "<name> Total" and the sample. For example, a column
			// "Qty" with no format gives max(width("Qty Total"),width("000,000,000.00")).
			AttributeHelper.addAttribute(attrs, "fWidth", "max(width(\"" + name + " Total" + "\")," + "width(\"" + format + "\"))");
			AttributeHelper.addAttribute(attrs, "hAlign", col.hasLabels() ? "left" : "right");
		}

		/**
		 * Example: "---,--&.&&" becomes "000,000.00".
		 */
		String maskDigits(String format) {
			char[] cc = new char[format.length()];
			for (int i = 0; i < cc.length; i++) {
				char c = format.charAt(i);
				switch (c) {
				case '#':
				case '-':
				case '&':
					cc[i] = '0'; // format placeholders are measured as digits
					break;
				default:
					cc[i] = format.charAt(i);
				}
			}
			return new String(cc);
		}

		@Override
		void handledTags() {
			// TBODY opens only before the first row. endElement closes it only if rowCount > 0.
			if (rowCount == 0) {
				attrs.clear();
				handleStartElement(TBODY_TAG, attrs);
			}
			valueCount = 0;
		}

		@Override
		void addValue(int index, Comparable value) {
			// Counts the dimension values supplied for the current row. Entries not set this row
			// keep the previous row's value in the array.
			valueCount++;
			assert value != null;
			values[index] = value;
		}

		boolean validateValues(Object[] values) {
			assert values != null;
			assert schema != null;
			int nval = schema.getValueCount();
			assert values.length >= nval;
			for (int i = 0; i < nval; i++) {
				assert values[i] != null : i;
				if (schema.getValue(i).isNumeric()) {
					assert (values[i] instanceof Number);
				}
			}
			return true;
		}

		@Override
		void addValues(Comparable[] values) {
			assert schema != null;
			assert validateValues(values);

			if (schema.isShowTotals()) {
				attrs.clear();
				handleStartElement(ROW_TAG, attrs);
				int ndim = schema.getDimensionCount();
				// Dimensions not supplied this row are written as empty cells, unless hideEmpty is
				// set. For example, with ndim = 3 and valueCount = 1, the first two cells are
				// blank and only the last dimension is shown.
				int minUsed = ndim - valueCount;
				writeHeaderCells(ndim, schema.isHideEmpty() ? 0 : minUsed);
				int nval = schema.getValueCount();
				for (int i = 0; i < nval; i++) {
					attrs.clear();
					TableSchema.Column col = schema.getValue(i);
					if (col.isNumeric()) {
						writeNumberCell(attrs, ((Double) values[i]).doubleValue(), ((TableSchema.NumericColumn) col).getFormat(), (TableSchema.NumericColumn) col);
					} else {
						writeTextCell(attrs, (String) values[i]);
					}
				}
				handleEndElement(ROW_TAG);
			}
			rowCount++;
		}

		/**
		 * Cells below minUsed are left empty. Numeric dimensions must hold a Double, the others a
		 * String.
		 */
		void writeHeaderCells(int levels, int minUsed) {
			for (int i = 0; i < levels; i++) {
				attrs.clear();
				TableSchema.Column col = schema.getDimension(i);
				if (i < minUsed) {
					writeCell(attrs);
					continue;
				}
				if (col.isNumeric()) {
					writeNumberCell(attrs, ((Double) values[i]).doubleValue(), ((TableSchema.NumericColumn) col).getFormat(), (TableSchema.NumericColumn) col);
				} else {
					writeTextCell(attrs, (String) values[i]);
				}
			}
		}

		public void writeCell(AttributesImpl attrs2) {
			openColumn(attrs2);
			closeColumn(attrs2);
		}

		public void writeTextCell(AttributesImpl attrs2, String value) {
			openColumn(attrs2);
			writeTextValue(attrs, value);
			closeColumn(attrs2);
		}

		public void writeNumberCell(AttributesImpl attrs2, double value, String format, TableSchema.NumericColumn nc) {
			openColumn(attrs2);
			writeNumericValue(attrs, Double.valueOf(value), format, nc);
			closeColumn(attrs2);
		}

		public void openColumn(AttributesImpl attrs2) {
			handleStartElement(TAG_COL, attrs);
		}

		public void writeTextValue(AttributesImpl attrs2, String value) {
			AttributeHelper.addAttribute(attrs2, "fontBold", "false");
			AttributeHelper.addAttribute(attrs2, "text", value);
			if (schema.isHierarchical()) {
				AttributeHelper.addAttribute(attrs, "fidelity", "true");
			}
			handleStartElement(TAG_WORDBOX, attrs2);
			handleEndElement(TAG_WORDBOX);
		}

		public void writeNumericValue(AttributesImpl attrs2, Double value, String format, TableSchema.NumericColumn nc) {
			assert value != null;
			// This clear runs after openColumn has already started the COL with the caller's
			// attributes. The inner box therefore starts with only fontBold and text, or value and
			// format.
			attrs2.clear();
			AttributeHelper.addAttribute(attrs2, "fontBold", "false");
			if (nc != null && nc.hasLabels()) {
				AttributeHelper.addAttribute(attrs2, "text", nc.formatLabel(value.doubleValue()));
				if (schema.isHierarchical()) {
					AttributeHelper.addAttribute(attrs, "fidelity", "true");
				}
				handleStartElement(TAG_WORDBOX, attrs2);
				handleEndElement(TAG_WORDBOX);
			} else {
				AttributeHelper.addAttribute(attrs2, "value", "" + value);
				AttributeHelper.addAttribute(attrs2, "format", format == null ? "---,---,---,--&.&&" : format);
				if (schema.isHierarchical()) {
					AttributeHelper.addAttribute(attrs, "fidelity", "true");
				}
				handleStartElement(TAG_DECIMALFORMATBOX, attrs2);
				handleEndElement(TAG_DECIMALFORMATBOX);
			}
		}

		public void closeColumn(AttributesImpl attrs2) {
			handleEndElement(TAG_COL);
		}

		@Override
		void addBoundedRows(int level, int rows, int cols, double[] sums, double[] maxima, double[] minima) {
			// Compact output writes no aggregate rows.
			if (compact) {
				return;
			}

			assert schema != null;
			int ndim = schema.getDimensionCount();
			int nspan = spanCount(level);
			int rowId = 0;
			for (int i = 0; i < nspan; i++) {
				int extraCols = 0;
				int span = spanOf(level, i);
				// Span 4 (the column count) is skipped on the innermost dimension level.
				if (span == 4 && level >= ndim - 1) {
					continue;
				}
				attrs.clear();
				handleStartElement(ROW_TAG, attrs);
				if (rowId > 0 || schema.isShowTotals()) {
					writeHeaderCells(level, level);
				} else {
					// Equals min(level, lastLevel). On the first row of a group, dimensions at or
					// after the previous level are repeated. For example, lastLevel = 1 and level
					// = 3 leave dimension 0 blank and write dimensions 1 and 2. Later rows, or
					// tables that show totals, blank every header cell.
					int upper = level - Math.max(level - lastLevel, 0);
					writeHeaderCells(level, upper);
				}
				extraCols += level;
				attrs.clear();
				AttributeHelper.addAttribute(attrs, "hAlign", "left");
				int widen = ndim - 1 - level;
				if (widen > 0) {
					AttributeHelper.addAttribute(attrs, "colspan", "" + widen);
				}
				String content;
				if (schema.getDimension(level).isNumeric()) {
					TableSchema.Column col = schema.getDimension(level);
					TableSchema.NumericColumn numeric = (TableSchema.NumericColumn) col;
					if (numeric.hasLabels()) {

						content = numeric.formatLabel(((Double) values[level]).doubleValue());

					} else {
						if (numeric.getFormat() != null) {
							String fmt = ((TableSchema.NumericColumn) schema.getColumn(level)).getFormat();
							content = getStyleSheetPipe().getFormatter().format(((Double) values[level]).doubleValue(), fmt);
						} else {
							content = values[level].toString();
						}
					}

				} else {
					content = values[level].toString();
				}

				writeTextCell(attrs, formatCell(span, content));

				extraCols += widen + 1;
				writeAggregateCells(span, rows, cols, sums, maxima, minima);
				extraCols += schema.getValueCount();
				handleEndElement(ROW_TAG);
				// The header cells, the widened label cell and the value cells must together fill
				// exactly getColumnCount() columns.
				assert extraCols == schema.getColumnCount();
				rowId++;
			}
			// Read by the next call to decide which leading header cells repeat.
			lastLevel = level;
		}

		/**
		 * span selects the aggregate: 1 sum, 2 row count, 4 column count, 8 average, 16 maximum,
		 * 32 minimum. Counts appear only under the first value column; the other value columns get
		 * empty cells.
		 */
		void writeAggregateCells(int span, int rows, int cols, double[] tempSum, double[] max, double[] min) {
			// This shadows the per-row counter field; here it is the schema's number of value
			// columns.
			int valueCount = schema.getValueCount();
			for (int i = 0; i < valueCount; i++) {
				attrs.clear();
				String format;
				if (schema.getValue(i).isNumeric()) {
					format = ((TableSchema.NumericColumn) schema.getValue(i)).getFormat();
				} else {
					format = "----------#";
					AttributeHelper.addAttribute(attrs, "hAlign", "right");
				}
				switch (span) {
				case 1:
					writeNumberCell(attrs, tempSum[i], format, null);
					break;
				case 2:
					if (i > 0) {
						writeCell(attrs);
						break;
					}
					writeNumberCell(attrs, rows, format, null);
					break;
				case 4:
					if (i > 0) {
						writeCell(attrs);
						break;
					}
					writeNumberCell(attrs, cols, format, null);
					break;
				case 8:
					// This is double division, so rows == 0 gives NaN or infinity instead of
					// throwing.
					writeNumberCell(attrs, tempSum[i] / rows, format, null);
					break;
				case 16:
					writeNumberCell(attrs, max[i], format, null);
					break;
				case 32:
					writeNumberCell(attrs, min[i], format, null);
					break;
				// With assertions disabled, an unknown span falls back to the sum.
				default:
					assert false;
					writeNumberCell(attrs, tempSum[i], format, null);
					break;
				}
			}
		}

		@Override
		void addCoordinates(int rows, int cols, double[] tempSum, double[] max, double[] min) {
			if (compact) {
				return;
			}

			assert schema != null;
			int ndim = schema.getDimensionCount();
			int sz = rowsSize();
			// Writes one row per entry. The row's level is passed on as the span code, and its
			// label spans all ndim dimension columns.
			for (int i = 0; i < sz; i++) {
				int level = rowLevel(i);
				attrs.clear();
				handleStartElement(ROW_TAG, attrs);
				if (ndim > 0) {
					attrs.clear();
					AttributeHelper.addAttribute(attrs, "hAlign", "left");
					int widen = ndim - 1;
					if (widen > 0) {
						AttributeHelper.addAttribute(attrs, "colspan", "" + widen);
					}
					writeLabelCell(attrs, labelAt(level));
				}
				writeAggregateCells(level, rows, cols, tempSum, max, min);
				handleEndElement(ROW_TAG);
			}
		}

		@Override
		void endElement(Attributes atts) {
			if (rowCount > 0) {
				handleEndElement(TBODY_TAG);
			}
			handleEndElement(TABLE_TAG);
		}

		public void writeLabelCell(AttributesImpl attrs, String label) {
			openColumn(attrs);
			writeLabelText(attrs, label);
			closeColumn(attrs);
		}

		public void writeLabelText(AttributesImpl attrs2, String label) {
			AttributeHelper.addAttribute(attrs2, "fontBold", "false");
			AttributeHelper.addAttribute(attrs2, "text", label);
			if (schema.isHierarchical()) {
				AttributeHelper.addAttribute(attrs, "fidelity", "true");
			}
			handleStartElement(TAG_WORDBOX, attrs2);
			handleEndElement(TAG_WORDBOX);
		}

	}
}
