package com.torberex.pxml.stylesheet;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeHelper;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

public class HlPxmlToPxmlStyleSheet extends NSStyleSheet {

	public static final String COPYRIGHT = "(c) Copyright Example Software Inc.";

	static Logger logger = Logger.getLogger(HlPxmlToPxmlStyleSheet.class);

	static final int MAX_CELLS = 300000;

	static final String PXML_TAG = "PXML".intern();
	static final String TABLE_TAG = "TABLE".intern();
	static final String THEAD_TAG = "THEAD".intern();
	static final String TFOOT_TAG = "TFOOT".intern();
	static final String COLDEFS_TAG = "COLDEFS".intern();
	static final String COLDEF_TAG = "COLDEF".intern();
	static final String ROW_TAG = "ROW".intern();
	static final String MINIPAGE_TAG = "MINIPAGE".intern();
	static final String STRIPELAYOUTER_TAG = "STRIPELAYOUTER".intern();
	static final String TAG_WORDBOX = "WORDBOX".intern();
	static final String CATEGORYGRAPH_TAG = "CATEGORYGRAPH".intern();
	static final String CANVASPATH_TAG = "CANVASPATH".intern();

	/**
	 * base class for element handlers that escape their contents.
	 */
	abstract class EscapingProcessor extends ElementHandler {
		/**
		 * Puts a backslash before every comma, so "a,b" becomes "a\,b". All other characters are
		 * copied unchanged.
		 */
		protected String escapeCommas(String text) {
			final StringBuffer sb = new StringBuffer();
			final int length = text.length();
			for (int i = 0; i < length; i++) {
				final char ch = text.charAt(i);
				if (ch == ',') {
					sb.append('\\');
				}
				sb.append(ch);
			}

			return sb.toString();
		}
	}

	/**
	 * element handler that forwards pivot values to the next handler in the chain.
	 */
	static class DelegatingFormatter extends ChainedNode {
		public DelegatingFormatter(final DelegatingFormatter next) {
			super(next);
		}

		DelegatingFormatter getNext() {
			return (DelegatingFormatter) this.next;
		}

		/**
		 * Each handler passes calls it does not override on to next. At the end of the chain the
		 * call is dropped.
		 */
		void addValue(final int index, final Comparable value) {
			if (getNext() != null) {
				getNext().addValue(index, value);
			}
		}

		void addValues(final Comparable[] values) {
			if (getNext() != null) {
				getNext().addValues(values);
			}
		}

		void addBoundedRows(final int index, final int boundedRows, final int distinctCount,
				final double[] totals, final double[] minimas, final double[] maximas) {
			if (getNext() != null) {
				getNext().addBoundedRows(index, boundedRows, distinctCount, totals, minimas, maximas);
			}
		}

		void addCoordinates(final int numberOfRows, final int nullDimensions, final double[] totals,
				final double[] minimas, final double[] maximas) {
			if (getNext() != null) {
				getNext().addCoordinates(numberOfRows, nullDimensions, totals, minimas, maximas);
			}
		}

		/**
		 * Only numeric dimensions that have labels are mapped through those labels, and for them
		 * the value must be a Double. Everything else is shown with toString().
		 */
		String formatValue(final int index, final Comparable value) {
			if (schema.getDimension(index).isNumeric()) {
				final NumberFormats.NumericColumn column = (NumberFormats.NumericColumn) schema.getDimension(index);
				if (column.hasLabels()) {
					return column.formatLabel(((Double) value).doubleValue());
				}
			}
			return value.toString();
		}
	}

	/**
	 * labelled value numbered in creation order.
	 */
	static class IndexedValue {
		/**
		 * Shared by all instances, subclasses included, so indexes follow creation order across
		 * every IndexedValue.
		 */
		static int count;

		String label;
		double value;
		int index;

		public IndexedValue(final String label, final double value) {
			this.label = label;
			this.value = value;
			this.index = count++;
		}

		public void setValue(final double value) {
			this.value = value;
		}

		public String getLabel() {
			return this.label;
		}

		public double getValue() {
			return this.value;
		}

		public int getIndex() {
			return this.index;
		}

	}

	/**
	 * value whose label starts with a given prefix.
	 */
	static class NamePrefix extends IndexedValue {
		/**
		 * Only the prefix length is kept. getPrefix cuts the prefix back out of the label, which
		 * the constructor asserts starts with it.
		 */
		int prefixLength;

		public NamePrefix(final String prefix, final String label, final double value) {
			super(label, value);
			this.prefixLength = prefix.length();
			assert label.startsWith(prefix);
		}

		public String getPrefix() {
			return this.label.substring(0, this.prefixLength);
		}

		public int getPrefixLength() {
			return this.prefixLength;
		}

	}

	/**
	 * debugging element handler that logs each call before forwarding it.
	 */
	static class PivotTableNumericFormatter extends DelegatingFormatter {
		public PivotTableNumericFormatter(final DelegatingFormatter next) {
			super(next);
		}

		@Override
		void addValue(final int index, final Comparable value) {
			System.err.println("DEBUG AggegatedPivotTableDebugProcessor: setDimension(index=" + index
					+ ", value=" + value + ")");
			super.addValue(index, value);
		}

		@Override
		void addValues(final Comparable[] values) {
			System.err.println("DEBUG AggegatedPivotTableDebugProcessor: setValues(values="
					+ toObjectString(values) + ")");
			super.addValues(values);
		}

		@Override
		void addBoundedRows(final int index, final int boundedRows, final int distinctCount,
				final double[] totals, final double[] minimas, final double[] maximas) {
			System.err.println("DEBUG AggegatedPivotTableDebugProcessor: setDimensionTotal(index="
					+ index + ", numberOfRows=" + boundedRows + ", totals=" + toDoubleString(totals) + ")");
			super.addBoundedRows(index, boundedRows, distinctCount, totals, minimas, maximas);
		}

		@Override
		void addCoordinates(final int numberOfRows, final int nullDimensions, final double[] totals,
				final double[] minimas, final double[] maximas) {
			System.err.println("DEBUG AggegatedPivotTableDebugProcessor: setGrandTotal(numberOfRows="
					+ numberOfRows + ", totals=" + toDoubleString(totals) + ")");
			super.addCoordinates(numberOfRows, nullDimensions, totals, minimas, maximas);
		}

		@Override
		void startElement(final Attributes attributes) {
			System.err.println("DEBUG AggegatedPivotTableDebugProcessor: startData() schema=" + schema);
			super.startElement(attributes);
		}

		@Override
		void handledTags() {
			System.err.println("DEBUG AggegatedPivotTableDebugProcessor: startRow()");
			super.handledTags();
		}

		@Override
		void readValue(final Attributes attributes, final int index) {
			// Calls super.readValueAs directly, so the readValueAs override below does not log the
			// same value a second time.
			final String value = AttributeHelper.getStringAttribute(attributes, "value", null);
			System.err.println("DEBUG AggegatedPivotTableDebugProcessor: setColumn(attributes='value=\""
					+ value + "\"', index=" + index + ")");
			super.readValueAs(attributes, value, index);
		}

		@Override
		void readValueAs(final Attributes attributes, final String rawValue, final int index) {
			System.err.println("DEBUG AggegatedPivotTableDebugProcessor: setColumn(attributes='value=\""
					+ rawValue + "\"', value=" + rawValue + ", index=" + index + ")");
			super.readValueAs(attributes, rawValue, index);
		}

		@Override
		void pushValue(final Comparable value, final int index) {
			System.err.println("DEBUG AggegatedPivotTableDebugProcessor: setColumn(comparable=" + value
					+ ", index=" + index + ")");
			super.pushValue(value, index);
		}

		@Override
		void flush() {
			System.err.println("DEBUG AggegatedPivotTableDebugProcessor: endRow()");
			super.flush();
		}

		@Override
		void endElement(final Attributes attributes) {
			System.err.println("DEBUG AggegatedPivotTableDebugProcessor: endData()");
			super.endElement(attributes);
		}

		/**
		 * A null array prints as "null" and an empty one as "[]".
		 */
		static String toDoubleString(final double[] values) {
			if (values == null) {
				return "null";
			}
			String str = "[";
			if (values.length > 0) {
				str += values[0];
				for (int i = 1; i < values.length; i++) {
					str += ", " + values[i];
				}
			}
			return str + "]";
		}

		static String toObjectString(final Object[] values) {
			if (values == null) {
				return "null";
			}
			String str = "[";
			if (values.length > 0) {
				str += values[0].toString();
				for (int i = 1; i < values.length; i++) {
					str += ", " + values[i].toString();
				}
			}
			return str + "]";
		}
	}

	/**
	 * collects rows into a tree of dimension entries, sorts it and emits it to the next handler
	 * when the schema has a sort order.
	 */
	static class ChartSeries extends HlPxmlToPxmlStyleSheet.DelegatingFormatter {
		DimensionEntry root;
		boolean withGrandTotal = false;

		public ChartSeries(final HlPxmlToPxmlStyleSheet.DelegatingFormatter next) {
			super(next);
		}

		@Override
		HlPxmlToPxmlStyleSheet.DelegatingFormatter getNext() {
			return (HlPxmlToPxmlStyleSheet.DelegatingFormatter) super.getNext();
		}

		@Override
		void startElement(final Attributes attributes) {
			// Rows are buffered into a tree only when the schema has a sort order. Otherwise every
			// call passes straight through to the next handler.
			if (this.schema.getSortOrder().getSize() > 0) {
				this.withGrandTotal = true;
				// The root is keyed "Grand Total" and holds the overall aggregates set in
				// addCoordinates.
				this.root = new DimensionEntry("Grand Total");
			}
			if (this.next != null) {
				this.next.startElement(attributes);
			}
		}

		@Override
		void addValue(final int index, final Comparable value) {
			if (!this.withGrandTotal) {
				super.addValue(index, value);
			} else {
				final TreeNode parent = nodeAt(index);
				assert parent != null;
				if (parent != null) {
					parent.addChild(new DimensionEntry(value));
				}
			}
		}

		/**
		 * Walks down from the root through the last child index times. Depth 0 is the root and
		 * depth d + 1 holds the entries of dimension d. Placement relies on input arriving depth
		 * first: each addValue(index) must follow the value of index - 1 on the same branch.
		 */
		TreeNode nodeAt(final int index) {
			TreeNode current = this.root;
			for (int i = 0; i < index; i++) {
				final TreeNode next = current.lastChild();
				assert next != null;
				if (next != null) {
					current = next;
				}
			}
			return current;
		}

		@Override
		void addValues(final Comparable[] values) {
			if (!this.withGrandTotal) {
				super.addValues(values);
			} else {
				final TreeNode current = nodeAt(this.schema.getDimensionCount());
				assert current != null;
				if (current != null) {
					// Rows hang below the last entry of the deepest dimension. The array is cloned
					// so the stored row stays unchanged if the caller refills it.
					current.addChild(new RowEntry((Comparable[]) values.clone()));
				}
			}
		}

		@Override
		void addBoundedRows(final int index, final int boundedRows, final int distinctCount,
				final double[] totals, final double[] minimas, final double[] maximas) {
			if (!this.withGrandTotal) {
				super.addBoundedRows(index, boundedRows, distinctCount, totals, minimas, maximas);
			} else {
				// The entry for dimension index sits at depth index + 1. The arrays are cloned so
				// that later changes to the caller's arrays do not alter the stored aggregates.
				// minimas and maximas must be non-null here.
				final TreeNode current = nodeAt(index + 1);
				assert current != null;
				assert current instanceof DimensionEntry;
				if (current != null) {
					((DimensionEntry) current).setAggregates(boundedRows, (double[]) totals.clone(),
							(double[]) minimas.clone(), (double[]) maximas.clone());
				}
			}
		}

		@Override
		void addCoordinates(final int numberOfRows, final int nullDimensions, final double[] totals,
				final double[] minimas, final double[] maximas) {
			if (!this.withGrandTotal) {
				super.addCoordinates(numberOfRows, nullDimensions, totals, minimas, maximas);
			} else {

				// set grand total
				this.root.setAggregates(numberOfRows, (double[]) totals.clone(), null, null);

				// sort the tree
				final ColumnComparator comparator[] = new ColumnComparator[this.schema.getDimensionCount() + 1];
				for (int i = 0; i < comparator.length - 1; i++) {
					comparator[i] = new ColumnComparator(this.schema.getDimension(i));
				}
				comparator[this.schema.getDimensionCount()] = new ColumnComparator(0);
				if (comparator.length > 0) {
					sortEntries(this.root, 0, comparator);
				}

				// emit the tree
				emitTree();
			}
		}

		@Override
		void handledTags() {
			// In buffering mode, row starts are dropped here and regenerated by emitEntries from
			// the sorted tree.
			if (!this.withGrandTotal) {
				super.handledTags();
			}
		}

		@Override
		void flush() {
			// In buffering mode, row ends are dropped here and regenerated by emitEntries from the
			// sorted tree.
			if (!this.withGrandTotal) {
				super.flush();
			}
		}

		/**
		 * sort tree entries recursively
		 */
		void sortEntries(final DimensionEntry entry, final int index, final ColumnComparator[] comparator) {
			// comparator[index] orders the children of an entry at depth index. Children at depth
			// getDimensionCount() are rows, so recursion stops there.
			entry.sort(comparator[index]);

			final boolean base = index == this.schema.getDimensionCount();
			final int count = entry.childCount();
			for (int i = 0; i < count; i++) {
				final TreeNode child = entry.childAt(i);
				if (!base) {
					sortEntries((DimensionEntry) child, index + 1, comparator);
				}
			}
		}

		/**
		 * emit the tree of dimension entries and row entries to the next handler
		 */
		void emitTree() {
			if (getNext() == null) {
				return;
			}

			emitEntries(this.root, 0, false);
			// After the entries, the root's aggregates go out as the grand total, with the root's
			// child count as the second argument.
			getNext().addCoordinates(this.root.getNumberOfRows(), this.root.distinctCount(),
					this.root.getTotals(), this.root.getMins(), this.root.getMaxes());
		}

		/**
		 * Emits children in sorted order, depth first, taking at most schema.getLimit() entries at
		 * each level. The flag tracks whether handledTags() has opened a row. A row opens before
		 * the first value that follows a finished row, and flush() closes it after each leaf row.
		 * So each dimension value is emitted once, inside the row of its first leaf. The flag is
		 * returned so the caller carries on in the same open row.
		 */
		boolean emitEntries(final DimensionEntry entry, final int index, final boolean active) {
			final boolean base = index == this.schema.getDimensionCount();
			final int count = entry.childCount();
			boolean ret = active;
			for (int i = 0; (i < count) && (i < this.schema.getLimit()); i++) {
				final TreeNode child = entry.childAt(i);
				if (!ret) {
					getNext().handledTags();
					ret = true;
				}
				if (base) {
					getNext().addValues(((RowEntry) child).getValues());
					getNext().flush();
					ret = false;
				} else {
					final DimensionEntry dimension = (DimensionEntry) child;
					getNext().addValue(index, dimension.getKey());
					ret = emitEntries(dimension, index + 1, ret);
					// Subtotals go out after the entry's children, so the next handler gets them
					// only once all rows under that value have been emitted.
					getNext().addBoundedRows(index, dimension.getNumberOfRows(),
							dimension.distinctCount(), dimension.getTotals(), dimension.getMins(),
							dimension.getMaxes());
				}
			}
			return ret;
		}

		/**
		 * aggregates of one dimension value and its child entries.
		 */
		static class DimensionEntry extends TreeNode {
			Comparable key;
			double[] totals;
			double[] mins;
			double[] maxes;
			int numberOfRows;
			Vector children;

			public DimensionEntry(final Comparable key) {
				this.key = key;
			}

			public Comparable getKey() {
				return this.key;
			}

			@Override
			public void addChild(final TreeNode child) {
				if (this.children == null) {
					this.children = new Vector();
				}
				this.children.add(child);
			}

			public void setAggregates(final int numberOfRows, final double[] totals, final double[] minimas,
					final double[] maximas) {
				this.numberOfRows = numberOfRows;
				this.totals = totals;
				this.mins = minimas;
				this.maxes = maximas;
			}

			public int getNumberOfRows() {
				return this.numberOfRows;
			}

			public int distinctCount() {
				return this.children == null ? 0 : this.children.size();
			}

			public double[] getTotals() {
				return this.totals;
			}

			public double getTotal(final int index) {
				return this.totals[index];
			}

			public double[] getMaxes() {
				return this.maxes;
			}

			public double getMax(final int index) {
				return this.maxes[index];
			}

			public double[] getMins() {
				return this.mins;
			}

			public double getMin(final int index) {
				return this.mins[index];
			}

			@Override
			public TreeNode lastChild() {
				// Null while the entry has no children; nodeAt then stays on the current node.
				return this.children == null ? null : (TreeNode) this.children.lastElement();
			}

			@Override
			public int childCount() {
				return this.children == null ? 0 : this.children.size();
			}

			@Override
			public TreeNode childAt(final int index) {
				return this.children == null ? null : (TreeNode) this.children.get(index);
			}

			@Override
			public int compareAt(final TreeNode node, final int index, final int aggregation) {
				switch (aggregation) {
				// Compares averages, meaning totals divided by row count: totals 10 over 4 rows
				// gives 2.5. A zero row count gives NaN or an infinity, not an exception.
				case 8:
					return Double.compare(this.totals[index] / this.numberOfRows,
							((DimensionEntry) node).totals[index]
									/ ((DimensionEntry) node).numberOfRows);
				case 2:
					// Row and distinct counts are not negative, so the int subtraction cannot
					// overflow.
					return this.numberOfRows - ((DimensionEntry) node).numberOfRows;
				case 4:
					return distinctCount() - ((DimensionEntry) node).distinctCount();
				case 16:
					return Double.compare(this.mins[index], ((DimensionEntry) node).mins[index]);
				case 32:
					return Double.compare(this.maxes[index], ((DimensionEntry) node).maxes[index]);
				case 1:
				default:
					return Double.compare(this.totals[index],
							((DimensionEntry) node).totals[index]);
				}
			}

			public void sort(final Comparator comparator) {
				// sort the children list
				Collections.sort(this.children, comparator);
			}

			@Override
			public void dump(final int indent) {
				indent(indent);
				System.err.println("DimensionEntry this=" + hashCode() + ", key=" + this.key
						+ ", numberOfRows=" + this.numberOfRows + ", distinctCount=" + distinctCount());
				System.err.println("totals=" + PivotTableNumericFormatter.toDoubleString(this.totals));
				System.err.println("maximas=" + PivotTableNumericFormatter.toDoubleString(this.maxes));
				System.err.println("minimas=" + PivotTableNumericFormatter.toDoubleString(this.mins));
				indent(indent);
				System.err.println("{");
				if (this.children != null) {
					for (int i = 0; i < this.children.size(); i++) {
						((TreeNode) this.children.get(i)).dump(indent + 1);
					}
				}
				indent(indent);
				System.err.println("}");
			}
		}

		/**
		 * values of one data row.
		 */
		static class RowEntry extends TreeNode {
			Comparable[] values;

			public RowEntry(final Comparable[] values) {
				this.values = values;
			}

			public Comparable[] getValues() {
				return this.values;
			}

			@Override
			public void addChild(final TreeNode child) {
			}

			@Override
			public int childCount() {
				return 0;
			}

			@Override
			public TreeNode childAt(final int index) {
				return null;
			}

			@Override
			public TreeNode lastChild() {
				return null;
			}

			@Override
			public int compareAt(final TreeNode node, final int index, final int aggregation) {
				return this.values[index].compareTo(((RowEntry) node).values[index]);
			}

			@Override
			public void dump(final int indent) {
				indent(indent);
				System.err.println("RowEntry this=" + hashCode() + ", values="
						+ PivotTableNumericFormatter.toObjectString(this.values));
			}
		}

		/**
		 * node of the aggregation tree.
		 */
		static abstract class TreeNode {
			public abstract void addChild(TreeNode child);

			public abstract int childCount();

			public abstract TreeNode childAt(int index);

			public abstract TreeNode lastChild();

			public abstract void dump(int indent);

			public abstract int compareAt(TreeNode node, int index, int aggregate);

			void indent(int indent) {
				// Four spaces per level.
				while (indent-- > 0) {
					System.err.print("    ");
				}
			}
		}

		/**
		 * orders tree nodes by the schema sort order, comparing one aggregation.
		 */
		class ColumnComparator implements Comparator {
			int flags;

			public ColumnComparator(final int aggregate) {
				this.flags = aggregate;
			}

			/**
			 * Picks the first aggregation flag set on the column, checking from 1 up to 32. A
			 * column with no flag sorts by total.
			 */
			public ColumnComparator(final NumberFormats.Column column) {
				// determine the aggregation default sorting
				if (column.hasFlag1()) {
					this.flags = 1;
				} else if (column.hasFlag2()) {
					this.flags = 2;
				} else if (column.hasFlag4()) {
					this.flags = 4;
				} else if (column.hasFlag8()) {
					this.flags = 8;
				} else if (column.hasFlag16()) {
					this.flags = 16;
				} else if (column.hasFlag32()) {
					this.flags = 32;
				} else {
					this.flags = 1;
				}
			}

			/**
			 * Each sort key is tried in turn, and the first non-zero result wins. Descending keys
			 * swap the operands instead of negating the result. Collections.sort is stable, so
			 * fully tied nodes keep their arrival order.
			 */
			public int compareNodes(final TreeNode node1, final TreeNode node2) {
				// rely on the schema sort order
				final NumberFormats.SortOrder sortOrder = ChartSeries.this.schema.getSortOrder();
				for (int i = 0; i < sortOrder.getSize(); i++) {
					final int result = sortOrder.isAscending(i) ? node1.compareAt(node2,
							sortOrder.getIndex(i), this.flags) : node2.compareAt(node1,
							sortOrder.getIndex(i), this.flags);
					if (result != 0) {
						return result;
					}
				}
				return 0;
			}

			@Override
			public int compare(final Object o1, final Object o2) {
				return compareNodes((TreeNode) o1, (TreeNode) o2);
			}
		}
	}

	/**
	 * aggregation flag helpers, captions and values for the pivot table output.
	 */
	class PivotTableOutput extends DelegatingFormatter {

		public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Software Inc.";

		public PivotTableOutput() {
			this(null);
		}

		private PivotTableOutput(final DelegatingFormatter next) {
			super(next);
		}

		/**
		 * Counts only the six aggregation bits 1 to 32 and ignores all other bits, so flags 42
		 * count 3.
		 */
		int countFlags(final int flags) {
			int count = 0;
			if ((flags & 1) != 0) {
				++count;
			}
			if ((flags & 2) != 0) {
				++count;
			}
			if ((flags & 4) != 0) {
				++count;
			}
			if ((flags & 8) != 0) {
				++count;
			}
			if ((flags & 16) != 0) {
				++count;
			}
			if ((flags & 32) != 0) {
				++count;
			}
			return count;
		}

		/**
		 * Returns the index-th set aggregation bit, counting from the lowest. Because &&
		 * short-circuits, index is decremented only at a set bit. For flags 42 (2, 8 and 32),
		 * index 0 gives 2 and index 1 gives 8. An index past the set bits trips the assert, and
		 * otherwise returns 1.
		 */
		int flagAt(final int flags, int index) {
			if (((flags & 1) != 0) && (index-- == 0)) {
				return 1;
			} else if (((flags & 2) != 0) && (index-- == 0)) {
				return 2;
			} else if (((flags & 4) != 0) && (index-- == 0)) {
				return 4;
			} else if (((flags & 8) != 0) && (index-- == 0)) {
				return 8;
			} else if (((flags & 16) != 0) && (index-- == 0)) {
				return 16;
			} else if (((flags & 32) != 0) && (index-- == 0)) {
				return 32;
			} else {
				assert false;
			}
			return 1;
		}

		int countColumnFlags(final int column) {
			return countFlags(this.schema.getColumn(column).getFlags());
		}

		int columnFlagAt(final int column, final int index) {
			return flagAt(this.schema.getColumn(column).getFlags(), index);
		}

		/**
		 * Union of the flags of columns 0 to getDimensionCount() - 1.
		 */
		int allFlags() {
			int flags = 0;
			for (int i = 0, count = this.schema.getDimensionCount(); i < count; i++) {
				flags |= this.schema.getColumn(i).getFlags();
			}
			return flags;
		}

		int countAllFlags() {
			return countFlags(allFlags());
		}

		int allFlagAt(final int index) {
			return flagAt(allFlags(), index);
		}

		/**
		 * The label replaces {0} in the localized pattern. Aggregation 1 and any unknown value
		 * fall back to the total caption.
		 */
		String aggregationCaption(final int aggregation, final String label) {
			switch (aggregation) {
			case 2:
				return Res.getLocalizedMessage("stylesheet",
						"HlPxmlToPxmlStyleSheet.PivotTablePainter.getLocalizedAggregationCaption",
						"{0} Count", new Object[] { label });
			case 4:
				return Res.getLocalizedMessage("stylesheet",
						"HlPxmlToPxmlStyleSheet.PivotTablePainter.getLocalizedAggregationCaption",
						"{0} Distinct Count", new Object[] { label });
			case 8:
				return Res.getLocalizedMessage("stylesheet",
						"HlPxmlToPxmlStyleSheet.PivotTablePainter.getLocalizedAggregationCaption",
						"{0} Average", new Object[] { label });
			case 16:
				return Res.getLocalizedMessage("stylesheet",
						"HlPxmlToPxmlStyleSheet.PivotTablePainter.getLocalizedAggregationCaption",
						"{0} Minimum", new Object[] { label });
			case 32:
				return Res.getLocalizedMessage("stylesheet",
						"HlPxmlToPxmlStyleSheet.PivotTablePainter.getLocalizedAggregationCaption",
						"{0} Maximum", new Object[] { label });
			case 1:
			default:
				return Res.getLocalizedMessage("stylesheet",
						"HlPxmlToPxmlStyleSheet.PivotTablePainter.getLocalizedAggregationCaption",
						"{0} Total", new Object[] { label });
			}
		}

		/**
		 * Aggregation 1 and any unknown value fall back to the total caption.
		 */
		String overallCaption(final int aggregation) {
			switch (aggregation) {
			case 2:
				return Res.getLocalizedMessage("stylesheet",
						"HlPxmlToPxmlStyleSheet.PivotTablePainter.getLocalizedAggregationCaption",
						"Overall Count");
			case 4:
				return Res.getLocalizedMessage("stylesheet",
						"HlPxmlToPxmlStyleSheet.PivotTablePainter.getLocalizedAggregationCaption",
						"Overall Distinct Count");
			case 8:
				return Res.getLocalizedMessage("stylesheet",
						"HlPxmlToPxmlStyleSheet.PivotTablePainter.getLocalizedAggregationCaption",
						"Overall Average");
			case 16:
				return Res.getLocalizedMessage("stylesheet",
						"HlPxmlToPxmlStyleSheet.PivotTablePainter.getLocalizedAggregationCaption",
						"Overall Minimum");
			case 32:
				return Res.getLocalizedMessage("stylesheet",
						"HlPxmlToPxmlStyleSheet.PivotTablePainter.getLocalizedAggregationCaption",
						"Overall Maximum");
			case 1:
			default:
				return Res.getLocalizedMessage("stylesheet",
						"HlPxmlToPxmlStyleSheet.PivotTablePainter.getLocalizedAggregationCaption",
						"Overall Total");
			}
		}

		double aggregateValue(final int column, final int index, final int numberOfRows,
				final int distinctCount, final double[] totals, final double[] minimas,
				final double[] maximas) {

			// Only the column's first set flag decides the value, and a column without flags shows
			// its total. An average over zero rows gives NaN or an infinity rather than an
			// exception.
			if (countColumnFlags(column) == 0) {
				return totals[index];
			}
			switch (columnFlagAt(column, 0)) {
			case 2:
				return numberOfRows;
			case 4:
				return distinctCount;
			case 8:
				return totals[index] / numberOfRows;
			case 16:
				return minimas[index];
			case 32:
				return maximas[index];
			case 1:
			default:
				return totals[index];
			}
		}
	}
}
