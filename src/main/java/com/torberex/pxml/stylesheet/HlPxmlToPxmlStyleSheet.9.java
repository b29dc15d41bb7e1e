package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class HlPxmlToPxmlStyleSheet extends NSStyleSheet {
	// ======================================================================
	// CONSTANTS
	// ======================================================================

	/** Copyright notice. */
	public static final String COPYRIGHT = "(c) Copyright Example Corp.";

	/** Diagnostic output. */
	static Logger logger = Logger.getLogger(HlPxmlToPxmlStyleSheet.class);

	static final int MAX_CELLS = 300000;

	// ======================================================================
	// TAGS
	// ======================================================================

	/** The "PXML" tag. */
	static final String PXML_TAG = "PXML".intern();

	/** The "TABLE" tag. */
	static final String TABLE_TAG = "TABLE".intern();

	/** The "THEAD" tag. */
	static final String THEAD_TAG = "THEAD".intern();

	/** The "TFOOT" tag. */
	static final String TFOOT_TAG = "TFOOT".intern();

	/** The "COLDEFS" tag. */
	static final String COLDEFS_TAG = "COLDEFS".intern();

	/** The "COLDEF" tag. */
	static final String COLDEF_TAG = "COLDEF".intern();

	/** The "TBODY" tag. */
	static final String TBODY_TAG = "TBODY".intern();

	/** The "ROW" tag. */
	static final String ROW_TAG = "ROW".intern();

	/** The "COL" tag. */
	static final String TAG_COL = "COL".intern();

	/** The "LAYOUTNODE" tag. */
	static final String LAYOUTNODE_TAG = "LAYOUTNODE".intern();

	/** The "MINIPAGE" tag. */
	static final String MINIPAGE_TAG = "MINIPAGE".intern();

	/** The "PROPAGATINGBOX" tag. */
	static final String PROPAGATINGBOX_TAG = "PROPAGATINGBOX".intern();

	/** The "STRIPELAYOUTER" tag. */
	static final String STRIPELAYOUTER_TAG = "STRIPELAYOUTER".intern();

	/** The "WORDBOX" tag. */
	static final String TAG_WORDBOX = "WORDBOX".intern();

	/** The "PIEGRAPH" tag. */
	static final String PIEGRAPH_TAG = "PIEGRAPH".intern();

	/** The "IMAGEBOX" tag. */
	static final String IMAGEBOX_TAG = "IMAGEBOX".intern();

	/** The "CANVASPATH" tag. */
	static final String CANVASPATH_TAG = "CANVASPATH".intern();

	/** The "P" tag. */
	static final String P_TAG = "P".intern();

	static final int DEFAULT_COUNT = 1;

	// ======================================================================
	// MEMBERS
	// ======================================================================

	/**
	 * Base class for element handlers that escape the commas in a string
	 * value.
	 */
	abstract class EscapingProcessor extends ElementHandler {
		EscapingProcessor() {
			super();
		}

		// ====================================================================
		// METHODS
		// ====================================================================

		protected String escapeCommas(String value) {
			// Only commas get a backslash. Example: "a,b" becomes "a\,b". Existing backslashes
			// pass through unchanged.
			StringBuffer sb = new StringBuffer();
			for (int i = 0, length = value.length(); i < length; ++i) {
				final char c = value.charAt(i);

				if (c == ',')
					sb.append('\\');

				sb.append(c);
			}

			return sb.toString();
		}
	}

	/**
	 * Class that stores a double identified by a string and an integer.
	 */
	static class IndexedValue {
		// ----------------------------------------------------------------------
		// MEMBERS
		// ----------------------------------------------------------------------

		/** The text of the label. */
		String label;
		/** The numeric value of the label. */
		double value;
		/** A unique index of this instance. */
		int index;

		/**
		 * The global counter used to assign a new unique index to each instance
		 * of IndexedValue or its subclasses.
		 */
		static int count = 0;

		// ----------------------------------------------------------------------
		// CONSTRUCTION & INITIALIZATION
		// ----------------------------------------------------------------------

		/**
		 * Initialize the object with the specified label and value.
		 */
		public IndexedValue(String newLabel, double newValue) {
			label = newLabel;
			value = newValue;
			// count is static and shared by IndexedValue and NamePrefix. It is never reset, so
			// indexes follow creation order across all instances.
			index = count++;
		}

		// ----------------------------------------------------------------------
		// METHODS
		// ----------------------------------------------------------------------

		public void setValue(double newValue) {
			value = newValue;
		}

		// ----------------------------------------------------------------------
		// ACCESS
		// ----------------------------------------------------------------------

		public String getLabel() {
			return label;
		}

		public double getValue() {
			return value;
		}

		public int getIndex() {
			return index;
		}
	}

	/**
	 * Class that extends <code>IndexedValue</code> with a part that acts as a
	 * prefix for the labels. The prefix consists of the first n characters of
	 * the label.
	 */
	static class NamePrefix extends IndexedValue {
		// ----------------------------------------------------------------------
		// MEMBERS
		// ----------------------------------------------------------------------

		int prefixLength;

		// ----------------------------------------------------------------------
		// CONSTRUCTION & INITIALIZATION
		// ----------------------------------------------------------------------

		public NamePrefix(String prefix, String label, double value) {
			super(label, value);

			// Only the prefix length is kept; getPrefix cuts it from the label. Example: prefix
			// "Ab" with label "Abc" gives "Ab".
			prefixLength = prefix.length();

			// The assert runs only when assertions are enabled.
			assert label.startsWith(prefix);
		}

		// ----------------------------------------------------------------------
		// ACCESS
		// ----------------------------------------------------------------------

		public String getPrefix() {
			return label.substring(0, prefixLength);
		}

		public int getPrefixLength() {
			return prefixLength;
		}
	}

	/**
	 * A sink that buffers the column attributes of each row and passes them
	 * on in the column order of the schema.
	 */
	static class PivotDataSink extends ChainedNode {
		/** Copyright notice. */
		public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Corp.";

		// ----------------------------------------------------------------------
		// MEMBERS
		// ----------------------------------------------------------------------

		/** The number of column attributes buffered for the current row. */
		int rowCount = 0;
		/** The column attributes of the current row in column order. */
		AttributesImpl[] sortedRows;
		/** The column attributes of the current row in arrival order. */
		AttributesImpl[] pendingRows;

		/**
		 * For each number of leading dimensions (in input order) that a row
		 * leaves out, the target column of each buffered value. The present
		 * dimensions come first, followed by the value columns.
		 */
		int[][] columnOrders;

		// ----------------------------------------------------------------------
		// INITIALIZATION
		// ----------------------------------------------------------------------

		public PivotDataSink(ChainedNode previous, NumberFormats newSchema) {
			super(previous);

			// The schema must be set before computeOrders, which reads it.
			schema = newSchema;
			computeOrders();
		}

		// ----------------------------------------------------------------------
		// METHODS
		// ----------------------------------------------------------------------

		@Override
		void setSchema(NumberFormats newSchema) {
			super.setSchema(newSchema);
			computeOrders();
		}

		/**
		 * Builds one column map for each number of leading dimensions a row can leave out, from
		 * none to all of them. Example: 3 dimensions, 1 value and an explicit input order of [2]
		 * give order [2,0,1] and reverse [1,2,0]. columnOrders[0] is then [0,1,2,3], and
		 * columnOrders[1] (dimension 2, which arrives first, left out) is [0,1,3].
		 */
		void computeOrders() {
			final int columnCount = schema.getColumnCount();
			sortedRows = new AttributesImpl[columnCount];
			pendingRows = new AttributesImpl[columnCount];
			final int dimensionCount = schema.getDimensionCount();
			@SuppressWarnings("unused")
			final int valueCount = schema.getValueCount();
			// The order in which the dimensions arrive.
			int[] order = new int[dimensionCount];
			// The number of dimensions with an explicit order.
			int size = schema.getInputOrder().getSize();
			// Copy the explicit order.
			for (int i = 0; i < size; ++i)
				order[i] = schema.getInputOrder().getIndex(i);
			// Fill the rest with the remaining dimensions in ascending
			// order.
			int next = 0;
			// The labelled continue advances next without advancing i, so every dimension index
			// already in the explicit order is skipped. The remaining ones are appended in
			// ascending order.
			search: for (int i = size; i < dimensionCount; ++next) {
				for (int j = 0; j < i; ++j)
					if (order[j] == next)
						continue search;

				order[i++] = next;
			}
			// There are dimensionCount + 1 entries because a row may leave out anything from zero
			// to all of the dimensions.
			columnOrders = new int[dimensionCount + 1][];
			// Generate the reverse order.
			int[] reverse = new int[dimensionCount];
			for (int i = 0; i < dimensionCount; ++i)
				reverse[order[i]] = i;
			// For each number of leading dimensions left out, map the
			// buffered values to their columns.
			for (int k, i = 0; i <= dimensionCount; ++i) {
				// A row that leaves out i dimensions buffers columnCount - i values, so each map
				// is that long.
				columnOrders[i] = new int[columnCount - i];
				// The dimensions that are still present.
				k = 0;
				// Present dimensions keep ascending column order whatever their arrival order;
				// only the dimensions that arrive first can be left out.
				final int expected = dimensionCount - i;
				for (int j = 0; j < dimensionCount; ++j)
					if (reverse[j] >= i)
						columnOrders[i][k++] = j;

				assert k == expected;
				// The values follow the dimensions.
				for (int j = expected; j < columnOrders[i].length; ++j)
					columnOrders[i][j] = j - expected + dimensionCount;
			}
		}

		@Override
		void handledTags() { // Nothing.
		}

		@Override
		void readValue(Attributes attributes, int index) {
			// Buffer the attributes.
			pendingRows[rowCount++] = new AttributesImpl(attributes);
		}

		@Override
		void flush() {
			try {
				// The number of dimension columns present in this row.
				final int offset = rowCount - schema.getValueCount();
				assert offset >= 0 && offset <= schema.getDimensionCount();
				// Copy the columns to their correct places.
				for (int i = 0; i < rowCount; ++i)
					sortedRows[columnOrders[schema.getDimensionCount() - offset][i]] = pendingRows[i];
				// Push the reordered row.
				next.handledTags();
				// Set all the columns.
				for (int i = 0; i < sortedRows.length; ++i)
					if (sortedRows[i] != null)
						next.readValue(sortedRows[i], i);
					else
						throw new AttributeException(pendingRows[0], "value", Res.getCodedMessageWithArgs(33154, "stylesheet", "HlPxmlToPxmlStyleSheet.PivotTableHierarchyFlattener.endRow", "Missing column value for column {0}", new Object[] { Integer.valueOf(i) })); //$NON-NLS-1$

				// Forward the event.
				next.flush();
				// Ready for the next row.
				rowCount = 0;
			} catch (Throwable thrown) {
				// Rethrows checked exceptions, such as the one raised above, unchanged from a
				// method that cannot declare them. The throw statement only satisfies the
				// compiler; sneakyThrow never returns.
				throw sneakyThrow(thrown);
			}
		}

		/** Rethrows any exception without declaring it. */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			// The cast is unchecked and erased, so the original Throwable propagates as is.
			throw (T) thrown;
		}
	}

	/**
	 * A sink that passes on only the rows whose values all match the filters
	 * of their columns. Without any filter it passes everything on unchanged.
	 */
	static class OutputSink extends ChainedNode {
		/** Copyright notice. */
		public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Corp.";

		// ----------------------------------------------------------------------
		// MEMBERS
		// ----------------------------------------------------------------------

		/** Set when any column of the schema has a filter. */
		boolean filtering;
		/** Set when a value of the current row failed its column's filter. */
		boolean rowDropped;
		/** The values of the current row, held until the row ends. */
		String[] values;
		/** The attributes passed on with the held values. */
		AttributesImpl attributes;

		// ----------------------------------------------------------------------
		// METHODS
		// ----------------------------------------------------------------------

		/**
		 * Initialize with a pointer to the previous object in the chain.
		 * 
		 * @param previous
		 *            The previous object in this chain.
		 */
		public OutputSink(ChainedNode previous) {
			super(previous);
		}

		@Override
		void setSchema(NumberFormats newSchema) {
			// If any of the columns has a filter, we will enable this sink.
			final int columnCount = newSchema.getColumnCount();
			// The row buffer is allocated only when some column has a filter; without one, every
			// event passes straight through.
			for (int i = 0; i < columnCount; ++i)
				if (newSchema.getColumn(i).hasFilter()) {
					filtering = true;
					// Allocate our own line buffer to capture
					// the entire row before passing it on.
					values = new String[columnCount];
					break;
				}

			super.setSchema(newSchema);
		}

		@Override
		void handledTags() {
			// If no filtering is performed, we act as the identity.
			if (!filtering) {
				super.handledTags();
			} else {
				// Starts off as a matching row.
				rowDropped = false;
			}
		}

		@Override
		void readValueAs(Attributes attributes, String value, int index) {
			// If no filtering is performed, we act as the identity.
			if (!filtering) {
				super.readValueAs(attributes, value, index);
			} else if (!schema.getColumn(index).matchesFilter(value)) {
				// A value that fails its filter drops the whole row.
				rowDropped = true;
			} else {
				if (attributes == null) {
					new AttributesImpl(attributes);
				}
				// Store the value in a buffer, because we don't know yet if
				// we're going to pass it on.
				values[index] = value;
			}
		}

		@Override
		void flush() {
			// The row matches?
			if (!filtering) {
				super.flush();
			} else if (!rowDropped) {
				// Forward the row now that we've got everything.
				super.handledTags();
				// Set all the columns with the pending values.
				for (int i = 0; i < values.length; ++i)
					super.readValueAs(attributes, values[i], i);
				super.flush();
			}
		}
	}

	/**
	 * A sink that reorders the columns by the dimension and value selections of
	 * the schema and passes on a schema whose columns are in that order.
	 */
	static class DimensionSink extends ChainedNode {
		/** Copyright notice. */
		public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Corp.";

		// ----------------------------------------------------------------------
		// MEMBERS
		// ----------------------------------------------------------------------

		/**
		 * Maps each incoming column index to its outgoing index:
		 * <code>newIndexes[oldIndex] = newIndex</code>.
		 */
		int[] newIndexes;

		// ----------------------------------------------------------------------
		// INITIALIZATION
		// ----------------------------------------------------------------------

		public DimensionSink(ChainedNode previous) {
			super(previous);
		}

		// ----------------------------------------------------------------------
		// METHODS
		// ----------------------------------------------------------------------

		@Override
		void setSchema(NumberFormats newSchema) {
			// newIndexes maps each incoming column to its outgoing position. Example: dimension
			// selection [2,0,1] gives newIndexes [1,2,0] for the dimensions, so incoming column 2
			// leaves as column 0. Value columns are offset by dimensionCount.
			schema = newSchema;
			// Nothing to do if there's no next handler in the chain.
			if (next != null) {
				// Allocate the reverse order set.
				newIndexes = new int[newSchema.getColumnCount()];
				final int dimensionCount = newSchema.getDimensionCount();
				int index;
				assert newSchema.isDimensionPermutation();
				boolean permuted = false;
				for (int i = 0; i < dimensionCount; ++i) {
					index = newSchema.getDimensionSelection().getIndex(i);
					assert index >= 0;
					assert index < dimensionCount;
					newIndexes[index] = i;
					if (index != i) {
						permuted = true;
					}
				}
				// The values follow the dimensions.
				final int valueCount = newSchema.getValueCount();
				assert newSchema.isValuePermutation();
				for (int i = 0; i < valueCount; ++i) {
					index = newSchema.getValueSelection().getIndex(i);
					assert index >= 0;
					assert index < valueCount;
					newIndexes[index + dimensionCount] = i + dimensionCount;
					if (index != i) {
						permuted = true;
					}
				}
				// No permutation, no work.
				if (!permuted) {
					next.setSchema(newSchema);
				} else {
					// Pass on a reordered copy of the schema.
					NumberFormats newSchema0 = null;
					try {
						newSchema0 = newSchema.copy();
					} catch (CloneNotSupportedException e) {
					}
					// Swap the dimensions.
					if (newSchema0.getDimensions() != null) {
						newSchema0.getDimensions().clear();
						for (int i = 0; i < dimensionCount; ++i) {
							newSchema0.getDimensions().add(newSchema.getDimensions().get(newSchema.getDimensionSelection().getIndex(i)));
						}
					}
					// Swap the values.
					if (newSchema0.getValues() != null) {
						newSchema0.getValues().clear();
						for (int i = 0; i < valueCount; ++i) {
							newSchema0.getValues().add(newSchema.getValues().get(newSchema.getValueSelection().getIndex(i)));
						}
					}
					// Map the input order.
					int size = newSchema.getInputOrder().getSize();
					if (size > 0) {
						int[] newInputOrder = new int[size];
						for (int i = 0; i < size; ++i) {
							newInputOrder[i] = newIndexes[newSchema.getInputOrder().getIndex(i)];
						}
						newSchema0.setInputOrder(newInputOrder);
						newSchema0.setDimensionSelection(null);
						newSchema0.setValueSelection(null);
					}
					next.setSchema(newSchema0);
				}
			}
		}

		@Override
		void pushValue(Comparable comparable, int index) {
			assert schema != null;
			if (next != null) {
				next.pushValue(comparable, newIndexes[index]);
			}
		}

		/**
		 * Example: newIndexes [1,2,0] gives "{1,2,0}". An unset or empty array gives "{}".
		 */
		String formatIndexes() {
			String result = "{";
			if (newIndexes != null && newIndexes.length > 0) {
				result += newIndexes[0];
				for (int i = 1; i < newIndexes.length; ++i) {
					result += "," + newIndexes[i];
				}
			}
			result += "}";
			return result;
		}
	}

	/**
	 * A sink that buffers and sorts the rows when the input order differs from
	 * the dimension selection.
	 */
	static class PivotTableRowSorter extends ChainedNode {
		/** Copyright notice. */
		public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Corp.";

		// ----------------------------------------------------------------------
		// MEMBERS
		// ----------------------------------------------------------------------

		/** The input rows buffered in memory. */
		Comparable[][] rowBuffer;
		/** The number of rows to sort. */
		int bufferedRows;
		/** The first column to be sorted. */
		int sortColumn;
		/** Indicates that the sorting was actually requested. */
		boolean sorting;
		/** The arrival number given to the next row. */
		int rowSequence;

		// ----------------------------------------------------------------------
		// CONSTRUCTION & INITIALIZATION
		// ----------------------------------------------------------------------

		public PivotTableRowSorter(ChainedNode next) {
			super(next);
		}

		// ----------------------------------------------------------------------
		// METHODS
		// ----------------------------------------------------------------------

		@Override
		void startElement(Attributes attributes) {
			// Rows need sorting when the input order covers fewer dimensions than there are, or
			// differs from the dimension selection. sortColumn is the first differing position,
			// and rows only need sorting within runs that agree on the columns before it. Example:
			// input order [0,2,1] against selection [0,1,2] gives sortColumn 1. When sortColumn
			// stays 0, every row is held until endElement.
			assert schema != null;
			int size = schema.getDimensions().size();
			sortColumn = 0;
			sorting = schema.getInputOrder().getSize() < size;
			if (!sorting) {
				for (int i = 0; i < size; ++i) {
					if (schema.getInputOrder().getIndex(i) != schema.getDimensionSelection().getIndex(i)) {
						sorting = true;
						sortColumn = i;
						bufferedRows = 0;
						break;
					}
				}
			}
			if (next != null) {
				next.startElement(attributes);
			}
		}

		@Override
		void handledTags() {
			assert schema != null;
			if (!sorting) {
				if (next != null) {
					next.handledTags();
				}
				return;
			}
			if (rowBuffer == null) {
				// The row buffer starts at 1000 rows and doubles when full.
				rowBuffer = new Comparable[1000][];
			} else if (bufferedRows >= rowBuffer.length) {
				final Comparable[][] oldRows = rowBuffer;
				rowBuffer = new Comparable[oldRows.length * 2][];
				System.arraycopy(oldRows, 0, rowBuffer, 0, oldRows.length);
			}
			// Each row has one extra slot past the last column, used for its arrival number.
			rowBuffer[bufferedRows] = new Comparable[schema.getColumnCount() + 1];
		}

		@Override
		void pushValue(Comparable comparable, int index) {
			assert schema != null;
			if (!sorting) {
				if (next != null) {
					next.pushValue(comparable, index);
				}
				return;
			}
			assert index < schema.getColumnCount();
			if (index >= schema.getColumnCount())
				return;
			rowBuffer[bufferedRows][index] = comparable;
			// With the first column, tag the row with its arrival number in
			// the extra last column.
			if (index == 0)
				rowBuffer[bufferedRows][schema.getColumnCount()] = new Integer(rowSequence++);
		}

		boolean isRowComplete() {
			final int expected = schema.getColumnCount() + 1;
			assert rowBuffer != null;
			assert rowBuffer[bufferedRows] != null;
			assert rowBuffer[bufferedRows].length == expected;
			for (int i = 0; i < expected; ++i)
				if (rowBuffer[bufferedRows][i] == null)
					return false;

			return true;
		}

		@Override
		void flush() {
			assert schema != null;
			if (!sorting) {
				if (next != null) {
					next.flush();
				}
				return;
			}
			assert isRowComplete();
			// When the column before the sort column changes, sort and pass
			// on the rows buffered so far.
			if (sortColumn > 0 && bufferedRows > 0 && rowBuffer[bufferedRows][sortColumn - 1].compareTo(rowBuffer[bufferedRows - 1][sortColumn - 1]) != 0) {
				// bufferedRows does not yet include the current row, so the current row is left
				// out of the sort and the flush.
				sortAndFlush();
				// Move this row to the first position in the row
				// buffer.
				System.arraycopy(rowBuffer[bufferedRows], 0, rowBuffer[0], 0, schema.getColumnCount() + 1);
				bufferedRows = 0;
			}
			++bufferedRows;
		}

		void sortAndFlush() {
			if (bufferedRows <= 0)
				return;
			final int keyCount = schema.getDimensionCount() + 1;
			// The simple comparator for the rows.
			Comparator<Object> comparator = new Comparator<Object>() {
				// Compares columns sortColumn through dimensionCount, which means the remaining
				// dimensions plus the first value column. The arrival number is not compared.
				public int compareRows(Comparable[] lhs, Comparable[] rhs) {
					for (int i = sortColumn; i < keyCount; ++i) {
						int result;
						if ((result = lhs[i].compareTo(rhs[i])) != 0) {
							return result;
						}
					}
					return 0;
				}

				@Override
				public boolean equals(Object obj) {
					return false;
				}

				@Override
				public int compare(Object arg0, Object arg1) {
					return compareRows((Comparable[]) arg0, (Comparable[]) arg1);
				}
			};
			// Sort the range of rows that we have buffered.
			Arrays.sort(rowBuffer, 0, bufferedRows, comparator);
			if (next != null) {
				final int columnCount = schema.getColumnCount();
				// And finally, push them to downstream consumers.
				for (int i = 0; i < bufferedRows; ++i) {
					next.handledTags();
					for (int j = 0; j < columnCount; ++j) {
						next.pushValue(rowBuffer[i][j], j);
					}
					next.flush();
				}
			}
		}

		@Override
		void endElement(Attributes attributes) {
			assert schema != null;
			// Sort the remaining rows.
			if (sorting) {
				sortAndFlush();
			}
			if (next != null) {
				next.endElement(attributes);
			}
		}
	}

	static class DelegatingFormatter extends ChainedNode {
		// ----------------------------------------------------------------------
		// METHODS
		// ----------------------------------------------------------------------

		public DelegatingFormatter(DelegatingFormatter prev) {
			super(prev);
		}

		DelegatingFormatter getNext() {
			return (DelegatingFormatter) next;
		}

		/**
		 * These default forwards let a formatter in the chain override only the events it handles.
		 */
		void addValue(int level, Comparable value) {
			if (getNext() != null) {
				getNext().addValue(level, value);
			}
		}

		void addValues(Comparable[] values) {
			if (getNext() != null) {
				getNext().addValues(values);
			}
		}

		void addBoundedRows(int level, int count, int total, double[] sums, double[] mins, double[] maxes) {
			if (getNext() != null) {
				getNext().addBoundedRows(level, count, total, sums, mins, maxes);
			}
		}

		void addCoordinates(int count, int total, double[] sums, double[] mins, double[] maxes) {
			if (getNext() != null) {
				getNext().addCoordinates(count, total, sums, mins, maxes);
			}
		}

		String formatValue(int i, Comparable value) {
			// A numeric dimension with labels formats the value by its
			// labels; anything else uses toString().
			if (schema.getDimension(i).isNumeric()) {
				NumberFormats.NumericColumn numericColumn = (NumberFormats.NumericColumn) schema.getDimension(i);
				if (numericColumn.hasLabels()) {
					// Labelled numeric dimensions must carry Double values; any other type fails
					// this cast.
					return numericColumn.formatLabel(((Double) value).doubleValue());
				}
			}
			return value.toString();
		}
	}

	/**
	 * A sink that computes the subtotals (sum, minimum, maximum and count) of
	 * the values for each dimension and the column totals, and passes them on
	 * to a formatter. Values that are not numbers count as one.
	 */
	static class AggregatingSink extends ChainedNode {
		/** Copyright notice. */
		public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Corp.";

		// ----------------------------------------------------------------------
		// MEMBERS
		// ----------------------------------------------------------------------

		/** The keys of the previous row: needed to detect changes. */
		Comparable[] previousKeys;
		/** The keys of the current row. */
		Comparable[] currentKeys;
		/** The pending values of the current row. */
		Comparable[] totalValues;
		/** The sums for the values for each dimension's total row. */
		double[][] sums;
		/** The maxes for the values for each dimension's total row. */
		double[][] maxes;
		/** The minimums for the values for each dimension's total row. */
		double[][] mins;
		/** The number of rows in the current group of each dimension. */
		int[] counts;
		/** The number of distinct keys of each dimension within its outer group. */
		int[] spans;
		/** The sums as values of the value columns. */
		double[] columnSums;
		/** The maxes as values of the value columns. */
		double[] columnMaxes;
		/** The mins as values of the value columns. */
		double[] columnMins;
		/** The total number of rows so far. */
		int rowTotal;
		/** Whether the innermost dimension also gets subtotals. */
		boolean includeTotals;

		// ----------------------------------------------------------------------
		// CONSTRUCTION & INITIALIZATION
		// ----------------------------------------------------------------------

		public AggregatingSink(DelegatingFormatter next, boolean includeTotals0) {
			super(next);
			includeTotals = includeTotals0;
		}

		// ----------------------------------------------------------------------
		// METHODS
		// ----------------------------------------------------------------------

		DelegatingFormatter getFormatter() {
			return (DelegatingFormatter) next;
		}

		@Override
		void startElement(Attributes attributes) {
			assert schema != null;
			final int n = schema.getDimensionCount();
			final int k = schema.getValueCount();
			previousKeys = new Comparable[n];
			currentKeys = new Comparable[n];
			totalValues = new Comparable[k];
			sums = new double[n][k];
			maxes = new double[n][k];
			mins = new double[n][k];
			counts = new int[n];
			spans = new int[n];
			// The sums as values of the column...
			columnSums = new double[k];
			columnMaxes = new double[k];
			columnMins = new double[k];
			for (int i = 0; i < k; ++i) {
				// Start at the extremes so the first numeric value replaces them. With no numeric
				// rows they are passed on as -MAX_VALUE and MAX_VALUE.
				columnMaxes[i] = -Double.MAX_VALUE;
				columnMins[i] = Double.MAX_VALUE;
			}

			if (next != null) {
				next.startElement(attributes);
			}
		}

		@Override
		void endElement(Attributes attributes) {
			assert schema != null;
			int n = schema.getDimensionCount();
			// Without includeTotals the innermost dimension gets no subtotal rows. With no
			// dimensions, start is negative and no subtotals are sent.
			final int start = includeTotals ? n - 1 : n - 2;
			// Pass on the remaining subtotals, innermost first.
			if (getFormatter() != null) {
				for (int i = start; i >= 0; --i) {
					// For an outer dimension, the total is the number of distinct keys of the next
					// inner dimension within the group. The innermost dimension uses its row
					// count.
					getFormatter().addBoundedRows(i, counts[i], i < n - 1 ? spans[i + 1] : counts[i], sums[i], mins[i], maxes[i]);
				}
			}

			if (getFormatter() != null) {
				// Pass on the column totals.
				getFormatter().addCoordinates(rowTotal, (spans.length == 0 ? 0 : spans[0]), columnSums, columnMins, columnMaxes);
				getFormatter().endElement(attributes);
			}
		}

		@Override
		void pushValue(Comparable comparable, int index) {
			assert schema != null;
			final int n = schema.getDimensionCount();
			if (index < n) {
				currentKeys[index] = comparable;
			} else {
				totalValues[index - n] = comparable;
			}
		}

		boolean isKeyChanged(int i) {
			assert schema != null;
			final int n = schema.getDimensionCount();
			// When there are no rows, all keys are new.
			if (rowTotal == 0)
				return true;
			assert i >= 0 && i < n;
			// Compare with the key of the previous row.
			if (previousKeys[i] == null) {
				return currentKeys[i] != null;
			}
			return previousKeys[i].compareTo(currentKeys[i]) != 0;
		}

		@Override
		void flush() {
			assert schema != null;
			final int n = schema.getDimensionCount();
			final int k = schema.getValueCount();
			// The innermost dimension that gets subtotals.
			final int start = includeTotals ? n - 1 : n - 2;
			// Once there is a previous row, the groups that end with this row
			// pass on their subtotals.
			if (rowTotal > 0) {
				int i = 0;
				// Find the first dimension whose key changed.
				for (; i <= start; ++i) {
					if (isKeyChanged(i)) {
						break;
					}
				}
				// Now dump the subtotal rows, from the innermost dimension
				// outwards.
				for (int j = start; j >= i; --j) {
					getFormatter().addBoundedRows(j, counts[j], j < n - 1 ? spans[j + 1] : counts[j], sums[j], mins[j], maxes[j]);
				}
			}
			// Set once the key of this or an outer dimension has changed.
			boolean changed = false;
			for (int i = 0; i < n; ++i) {
				final boolean keyChanged = isKeyChanged(i);
				// Once a dimension's key changes, every inner dimension also starts a new group,
				// even if its own key is unchanged.
				if (changed || keyChanged) {
					// A new group starts at this dimension.
					if (getFormatter() != null) {
						getFormatter().addValue(i, currentKeys[i]);
					}
					previousKeys[i] = currentKeys[i];
					// Start the totals of the group from this row's values.
					for (int j = 0; j < k; ++j) {
						// A value that is not a Double counts as one.
						if (totalValues[j] instanceof Double) {
							sums[i][j] = ((Double) totalValues[j]).doubleValue();
							mins[i][j] = ((Double) totalValues[j]).doubleValue();
							maxes[i][j] = ((Double) totalValues[j]).doubleValue();
						} else {
							sums[i][j] = 1;
							mins[i][j] = 1;
							maxes[i][j] = 1;
						}
					}
					counts[i] = 1;

					if (keyChanged) {
						// Count a new key within an unchanged outer group.
						if (!changed) {
							++spans[i];
						}

						for (int j = i + 1; j < n; ++j) {
							spans[j] = 1;
						}
					}

					changed = true;
					continue;
				}
				// Add the values to the totals of the unchanged group.
				for (int j = 0; j < k; ++j) {
					if (totalValues[j] instanceof Double) {
						double value = ((Double) totalValues[j]).doubleValue();
						sums[i][j] += value;
						if (value < mins[i][j]) {
							mins[i][j] = value;
						}
						if (value > maxes[i][j]) {
							maxes[i][j] = value;
						}
					} else {
						sums[i][j] += 1;
						maxes[i][j] += 1;
					}
				}
				// Update the number of rows in this part of the total.
				++counts[i];
			}
			if (getFormatter() != null) {
				// The same totalValues array is passed for every row. A value column not pushed
				// for a row keeps the previous row's value.
				getFormatter().addValues(totalValues);
			}
			// Update the running totals of the values for the column totals.
			for (int j = 0; j < k; ++j) {
				if (totalValues[j] instanceof Double) {
					final double value = ((Double) totalValues[j]).doubleValue();
					columnSums[j] += value;
					if (value > columnMaxes[j]) {
						columnMaxes[j] = value;
					}
					if (value < columnMins[j]) {
						columnMins[j] = value;
					}
				} else {
					columnSums[j] += 1;
					columnMaxes[j] += 1;
					columnMins[j] = 1;
				}
			}

			// Update the row count.
			++rowTotal;
		}
	}

	static class PivotTableDebugProcessor extends ChainedNode {
		// ----------------------------------------------------------------------
		// CONSTRUCTION & INITIALIZATION
		// ----------------------------------------------------------------------

		public PivotTableDebugProcessor(ChainedNode next) {
			super(next);
		}

		// ----------------------------------------------------------------------
		// METHODS
		// ----------------------------------------------------------------------

		@Override
		void startElement(Attributes attributes) {
			// Each event is traced to standard error before it is forwarded unchanged.
			System.err.println("DEBUG PivotTableDebugProcessor: startData() schema=" + schema);
			super.startElement(attributes);
		}

		@Override
		void handledTags() {
			System.err.println("DEBUG PivotTableDebugProcessor: startRow()");
			super.handledTags();
		}

		@Override
		void readValue(Attributes attributes, int index) {
			String value = AttributeHelper.getStringAttribute(attributes, "value", null);
			System.err.println("DEBUG PivotTableDebugProcessor: setColumn(attributes='value=\"" + value + "\"', index=" + index + ")");
			// The "value" attribute, or null if it is absent, is passed on through readValueAs
			// rather than readValue.
			super.readValueAs(attributes, value, index);
		}

		@Override
		void readValueAs(Attributes attributes, String value, int index) {
			System.err.println("DEBUG PivotTableDebugProcessor: setColumn(attributes='value=\"" + value + "\"', value=" + value + ", index=" + index + ")");
			super.readValueAs(attributes, value, index);
		}

		@Override
		void pushValue(Comparable comparable, int index) {
			System.err.println("DEBUG PivotTableDebugProcessor: setColumn(comparable=" + comparable + ", index=" + index + ")");
			super.pushValue(comparable, index);
		}

		@Override
		void flush() {
			System.err.println("DEBUG PivotTableDebugProcessor: endRow()");
			super.flush();
		}

		@Override
		void endElement(Attributes attributes) {
			System.err.println("DEBUG PivotTableDebugProcessor: endData()");
			super.endElement(attributes);
		}
	}
}
