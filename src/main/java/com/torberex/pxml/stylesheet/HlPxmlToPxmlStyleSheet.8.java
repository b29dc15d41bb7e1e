package com.torberex.pxml.stylesheet;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * 
 * Stylesheet transforming HL-PXML documents into PXML.
 *  
 */
public class HlPxmlToPxmlStyleSheet extends NSStyleSheet {
	public final static String COPYRIGHT = "(c) Copyright Example Corp.";

	static Logger logger = Logger.getLogger(HlPxmlToPxmlStyleSheet.class);

	/**
	 * These are interned, so identity comparison with other interned strings gives the same result
	 * as equals.
	 */
	final static String TABLE_TAG = "TABLE".intern();
	final static String THEAD_TAG = "THEAD".intern();
	final static String TFOOT_TAG = "TFOOT".intern();
	final static String COLDEFS_TAG = "COLDEFS".intern();
	final static String COLDEF_TAG = "COLDEF".intern();
	final static String TBODY_TAG = "TBODY".intern();
	final static String ROW_TAG = "ROW".intern();
	final static String TAG_COL = "COL".intern();
	final static String LAYOUTNODE_TAG = "LAYOUTNODE".intern();
	final static String MINIPAGE_TAG = "MINIPAGE".intern();
	final static String PROPAGATINGBOX_TAG = "PROPAGATINGBOX".intern();
	final static String STRIPELAYOUTER_TAG = "STRIPELAYOUTER".intern();
	final static String TAG_WORDBOX = "WORDBOX".intern();
	final static String PIEGRAPH_TAG = "PIEGRAPH".intern();
	final static String CATEGORYGRAPH_TAG = "CATEGORYGRAPH".intern();
	final static String xyGraphTag = "XYGRAPH".intern();
	final static String CANVASPATH_TAG = "CANVASPATH".intern();
	final static String P_TAG = "P".intern();

	final static int DEFAULT_COUNT = 1;

	/**
	 * Base handler that can escape commas in a string.
	 * 
	 */
	abstract class EscapingProcessor extends ElementHandler {

		protected String escapeCommas(String s) {
			final StringBuffer buffer = new StringBuffer();
			final int length = s.length();
			for (int i = 0; i < length; ++i) {
				final char c = s.charAt(i);
				if (c == ',') {
					// Each comma becomes backslash-comma, so "a,b" becomes "a\,b". Existing
					// backslashes are copied unchanged.
					buffer.append('\\');
				}
				buffer.append(c);
			}
			return buffer.toString();
		}
	}

	/**
	 * Chained node that forwards values to the next formatter in the chain.
	 * 
	 *  
	 */
	static class DelegatingFormatter extends ChainedNode {

		public DelegatingFormatter(DelegatingFormatter next) {
			super(next);
		}

		DelegatingFormatter getNext() {
			// The cast requires every following node to be a DelegatingFormatter. setNext accepts
			// any ChainedNode, so a mismatch surfaces as ClassCastException here.
			return (DelegatingFormatter) next;
		}

		/**
		 * At the end of the chain the call is silently dropped.
		 */
		void addValue(int column, Comparable column_value) {
			if (getNext() != null) {
				getNext().addValue(column, column_value);
			}
		}

		void addValues(Comparable[] column_values) {
			if (getNext() != null) {
				getNext().addValues(column_values);
			}
		}

		void addBoundedRows(final int count, int offset, int limit, final double[] min_,
				final double[] max_, final double[] sum_) {
			if (getNext() != null) {
				getNext().addBoundedRows(count, offset, limit, min_, max_, sum_);
			}
		}

		void addCoordinates(int x_column, int y_column, final double[] x, final double[] y,
				final double[] labels) {
			if (getNext() != null) {
				getNext().addCoordinates(x_column, y_column, x, y, labels);
			}
		}

		String formatValue(int column_index, Comparable column_value) {
			// The Double cast relies on numeric columns producing Double from parseValue. A null
			// value fails on both paths.
			if (schema.getDimension(column_index).isNumeric()) {
				final NumberFormats.NumericColumn column = (NumberFormats.NumericColumn) schema
						.getDimension(column_index);
				if (column.hasLabels()) {
					return column.formatLabel(((Double) column_value).doubleValue());
				}
			}
			return column_value.toString();
		}

	}

	/**
	 * Named value whose name starts with a known prefix.
	 */
	static class PrefixedValue extends NamedValue {
		int prefixLength;

		public PrefixedValue(String prefix, String name, double value) {
			super(name, value);
			prefixLength = prefix.length();
			// This is checked only when assertions are enabled. The prefix length is fixed here
			// and getPrefix cuts that many characters from name.
			assert name.startsWith(prefix);
		}

		public String getPrefix() {
			return name.substring(0, prefixLength);
		}

		public int getPrefixLength() {
			return prefixLength;
		}
	}

	/**
	 * Schema of a pivot table: its dimension and value columns, their
	 * selections and orderings, and display options.
	 * 
	 *  
	 */
	static class NumberFormats implements Cloneable {
		public final static String COPYRIGHT = "(c) Copyright Example Corp.";
		String name;

		String caption;

		boolean hierarchical;

		AttributesImpl attributes;

		Vector dimensions = new Vector();

		Vector values = new Vector();

		SortOrder inputOrder;

		SortOrder sortOrder;

		SortOrder dimensionSelection;

		SortOrder valueSelection;

		/**
		 * Integer.MAX_VALUE leaves the limit effectively unbounded until setLimit is called.
		 */
		int limit = Integer.MAX_VALUE;

		boolean hideEmpty;

		boolean showTotals = true;

		public NumberFormats(Attributes attributes, String name, String caption, boolean hierarchical) {
			this.name = name;
			this.caption = caption;
			this.hierarchical = hierarchical;
			this.attributes = new AttributesImpl(attributes);
		}

		/**
		 * Try to make an independent copy (deep clone).
		 * 
		 * @return A copy of this object.
		 * @throws CloneNotSupportedException
		 */
		public NumberFormats copy() throws CloneNotSupportedException {
			NumberFormats result = (NumberFormats) super.clone();
			// The vectors are new, but the Column objects in them are shared with this schema.
			result.dimensions = (Vector) dimensions.clone();
			result.values = (Vector) values.clone();
			if (inputOrder != null) {
				result.inputOrder = inputOrder.copy();
			}
			if (dimensionSelection != null) {
				result.dimensionSelection = dimensionSelection.copy();
			}
			if (valueSelection != null) {
				result.valueSelection = valueSelection.copy();
			}
			return result;
		}

		public String getName() {
			return name;
		}

		public String getCaption() {
			return caption;
		}

		public boolean isHierarchical() {
			return hierarchical;
		}

		public AttributesImpl getAttributes() {
			return attributes;
		}

		public Vector getDimensions() {
			return dimensions;
		}

		public Column getDimension(int index) {
			return (Column) dimensions.get(index);
		}

		public Vector getValues() {
			return values;
		}

		public Column getValue(int index) {
			return (Column) values.get(index);
		}

		/**
		 * The default is the identity order over the dimensions present at the first call.
		 * Dimensions added later are not included once this exists.
		 */
		SortOrder getInputOrder() {
			if (inputOrder == null) {
				final int dimensionCount = getDimensionCount();
				final int[] selection = new int[dimensionCount];
				for (int i = 0; i < dimensionCount; ++i) {
					selection[i] = i;
				}
				inputOrder = new SortOrder(selection, null);
			}
			return inputOrder;
		}

		SortOrder getSortOrder() {
			if (sortOrder == null) {
				// The default sort order has null indices, so its size is 0, meaning no sort keys.
				sortOrder = new SortOrder(null, null);
			}
			return sortOrder;
		}

		SortOrder getDimensionSelection() {
			if (dimensionSelection == null) {
				final int size = getDimensionCount();
				final int[] selection = new int[size];
				for (int i = 0; i < size; ++i) {
					selection[i] = i;
				}
				dimensionSelection = new SortOrder(selection, null);
			}
			return dimensionSelection;
		}

		SortOrder getValueSelection() {
			if (valueSelection == null) {
				final int size = getValueCount();
				final int[] selection = new int[size];
				for (int i = 0; i < size; ++i) {
					selection[i] = i;
				}
				valueSelection = new SortOrder(selection, null);
			}
			return valueSelection;
		}

		/**
		 * Columns are numbered dimensions first, then values.
		 */
		Column getColumn(final int column_index) {
			// With 2 dimensions, column 3 is values[1]. An index at or beyond getColumnCount
			// throws from Vector.get.
			return (column_index < dimensions.size() ? (Column) dimensions.get(column_index)
					: (Column) values.get(column_index - dimensions.size()));
		}

		public int getDimensionCount() {
			return dimensions.size();
		}

		public int getValueCount() {
			return values.size();
		}

		public int getColumnCount() {
			return dimensions.size() + values.size();
		}

		public int getLimit() {
			return limit;
		}

		public boolean isHideEmpty() {
			return hideEmpty;
		}

		public boolean isShowTotals() {
			return showTotals;
		}

		boolean isDimensionPermutation() {
			// see if dimension selection is a permutation of ALL
			// dimensions
			final int size = getDimensionCount();
			if (getDimensionSelection().getSize() != size) {
				return false;
			}
			// Each selected index is counted, so a repeat leaves some count at 2 and another at 0.
			// {0,0,2} gives hits {2,0,1}, which returns false. An index outside 0..size-1 throws
			// ArrayIndexOutOfBoundsException.
			final int[] hits = new int[size];
			// initialised to 0
			for (int i = 0; i < size; ++i) {
				++hits[getDimensionSelection().getIndex(i)];
			}
			for (int i = 0; i < size; ++i) {
				if (hits[i] != 1) {
					return false;
				}
			}
			return true;
		}

		boolean isValuePermutation() {
			// see if value selection is a permutation of ALL
			// values
			final int size = getValueCount();
			if (getValueSelection().getSize() != size) {
				return false;
			}
			final int[] hits = new int[size];
			// initialised to 0
			for (int i = 0; i < size; ++i) {
				++hits[getValueSelection().getIndex(i)];
			}
			for (int i = 0; i < size; ++i) {
				if (hits[i] != 1) {
					return false;
				}
			}
			return true;
		}

		void addDimension(final String dimension, final boolean numeric, final String filter,
				final String format, final String[] labels, final int flags) {
			if (numeric) {
				dimensions.add(new NumericColumn(dimension, filter, format, labels, flags));
			} else {
				dimensions.add(new TextColumn(dimension, filter, flags));
			}
		}

		void addValue(final String value, final boolean numeric, String filter, final String format) {
			if (numeric) {
				values.add(new NumericColumn(value, filter, format, null));
			} else {
				values.add(new TextColumn(value, filter));
			}
		}

		@Override
		public String toString() {
			// The getters below create default orders as a side effect. Restoring the fields keeps
			// toString from fixing those defaults at the current column counts.
			final SortOrder saveInputOrder = inputOrder;
			final SortOrder saveDimensionSelection = dimensionSelection;
			final SortOrder saveValueSelection = valueSelection;
			final String result = "PivotTableSchema(\"" + name + "\"){" + "dimensions="
					+ formatDimensions() + ", " + "values=" + formatValues() + ", " + "inputOrder="
					+ getInputOrder() + ", " + "dimensionSelection=" + getDimensionSelection()
					+ ", " + "valueSelection=" + getValueSelection() + ")";
			inputOrder = saveInputOrder;
			dimensionSelection = saveDimensionSelection;
			valueSelection = saveValueSelection;
			return result;
		}

		String formatDimensions() {
			String result = "{";
			if (dimensions.size() > 0) {
				result += ((Column) dimensions.get(0)).getName();
				for (int i = 1; i < dimensions.size(); ++i) {
					result += "," + ((Column) dimensions.get(i)).getName();
				}
			}
			return result + "}";
		}

		String formatValues() {
			String result = "{";
			if (values.size() > 0) {
				result += ((Column) values.get(0)).getName();
				for (int i = 1; i < values.size(); ++i) {
					result += "," + ((Column) values.get(i)).getName();
				}
			}
			return result + "}";
		}

		public void setInputOrder(final int[] selection) {
			inputOrder = (selection == null ? null : new SortOrder(selection, null));
		}

		public void setDimensionSelection(final int[] selection) {
			dimensionSelection = (selection == null ? null : new SortOrder(selection, null));
		}

		public void setValueSelection(final int[] selection) {
			valueSelection = (selection == null ? null : new SortOrder(selection, null));
		}

		public void setSortOrder(final int[] sort_order, final boolean[] ascending) {
			sortOrder = (sort_order == null ? null : new SortOrder(sort_order, ascending));
		}

		public void setLimit(final int limit) {
			this.limit = limit;
		}

		public void setHideEmpty(final boolean hide_empty) {
			hideEmpty = hide_empty;
		}

		public void setShowTotals(final boolean show_totals) {
			showTotals = show_totals;
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}

		// Inner classes

		static class SortOrder implements Cloneable {
			int[] indices;

			boolean[] ascending;

			public SortOrder(int[] indices, boolean[] ascending) {
				this.indices = indices;
				this.ascending = ascending;
				assert ascending == null
						|| (ascending != null && indices != null && ascending.length == indices.length);
			}

			/**
			 * Try to make an independent copy (deep clone).
			 * 
			 * @return A copy of this object.
			 * @throws CloneNotSupportedException
			 */
			public SortOrder copy() throws CloneNotSupportedException {
				SortOrder result = (SortOrder) super.clone();
				if (indices != null) {
					indices = (int[]) indices.clone();
				}
				return result;
			}

			public int getSize() {
				return indices == null ? 0 : indices.length;
			}

			public int getIndex(int i) {
				assert indices != null;
				assert i >= 0 && i < indices.length;
				return indices[i];
			}

			public boolean isAscending(int i) {
				// A null ascending array means every key is ascending.
				return ascending == null || ascending[i];
			}

			@Override
			public String toString() {
				String result = "{";
				if (getSize() > 0) {
					result += "" + getIndex(0);
					if (!isAscending(0))
						result += " DESC";
					for (int i = 1; i < getSize(); ++i) {
						result += "," + getIndex(i);
						if (!isAscending(i))
							result += " DESC";
					}
				}
				result += "}";
				return result;
			}

			@Override
			public Object clone() throws CloneNotSupportedException {
				return copy();
			}
		}

		static class NumericColumn extends Column {
			public final static String COPYRIGHT = "(c) Copyright Example Corp.";
			String format;

			String[] labels;

			//
			// Constructor
			//

			public NumericColumn(String name, String filter, String format, String[] labels) {
				super(name, filter);
				this.format = format;
				this.labels = labels;
			}

			public NumericColumn(String name, String filter, String format, String[] labels,
					int flags) {
				super(name, filter, flags);
				this.format = format;
				this.labels = labels;
			}

			//
			// Implementation
			//

			@Override
			public Comparable parseValue(Attributes atts, String s) {
				return new Double(parseNumber(atts, s));
			}

			public double parseNumber(Attributes atts, String s) {
				double result;
				try {
					// Double.parseDouble accepts surrounding whitespace, "NaN" and "Infinity". Any
					// other failure is reported against the "value" attribute.
					result = Double.parseDouble(s);
				} catch (NumberFormatException e) {
					throw new AttributeException(
							atts,
							"value",
							Res.getMessage(
									33026,
									"stylesheet",
									"HlPxmlToPxmlStyleSheet.PivotTableSchema.NumericColumn.parseValue1",
									"Failed to parse value \"{0}\" as floating point value",
									new Object[] { s }));
				}
				return result;
			}

			@Override
			public boolean isNumeric() {
				return true;
			}

			public String getFormat() {
				return format;
			}

			public boolean hasLabels() {
				return labels != null;
			}

			int getLabelCount() {
				return labels.length;
			}

			public String formatLabel(double value) {
				assert hasLabels();
				// The cast truncates toward zero, so 2.7 selects labels[2] and -0.5 selects
				// labels[0]. Indices outside the label array are printed as the integer instead.
				int index = (int) value;
				if (labels != null && index >= 0 && index < labels.length) {
					return labels[index];
				} else {
					return "" + index;
				}
			}

		}

		static class TextColumn extends Column {
			public final static String COPYRIGHT = "(c) Copyright Example Corp.";
			//
			// Constructor
			//

			public TextColumn(String name, String filter) {
				super(name, filter);
			}

			public TextColumn(String name, String filter, int flags) {
				super(name, filter, flags);
			}

			//
			// Implementation
			//

			@Override
			public Comparable parseValue(Attributes atts, String s) {
				return (Comparable) s;
			}

			@Override
			public boolean isNumeric() {
				return false;
			}

		}

		abstract static class Column {
			String name;

			String filterValue;

			int flags;

			//
			// Constructor
			//

			public Column(String name, String filterValue) {
				this.name = name;
				this.filterValue = filterValue;
			}

			public Column(String name, String filterValue, int flags) {
				this(name, filterValue);
				this.flags = flags;
			}

			//
			// Implementation
			//

			public String getName() {
				return name;
			}

			public abstract Comparable parseValue(Attributes atts, String s);

			public abstract boolean isNumeric();

			public boolean hasFilter() {
				return filterValue != null;
			}

			public boolean matchesFilter(String value) {
				// A column without a filter matches every value.
				return filterValue == null ? true : filterValue.equals(value);
			}

			/*
			 * bit masks for info about dimensions
			 */
			public boolean hasFlag1() {
				// Each flag tests one bit of flags. A flags value of 5 sets hasFlag1 and hasFlag4.
				return (flags & 1) != 0;
			}

			public boolean hasFlag2() {
				return (flags & 2) != 0;
			}

			public boolean hasFlag4() {
				return (flags & 4) != 0;
			}

			public boolean hasFlag8() {
				return (flags & 8) != 0;
			}

			public boolean hasFlag16() {
				return (flags & 16) != 0;
			}

			public boolean hasFlag32() {
				return (flags & 32) != 0;
			}

			public int getFlags() {
				return flags;
			}

		}

	}

	/**
	 * This is a base class for chaining a node
	 * 
	 *  
	 */
	static class ChainedNode {
		public final static String COPYRIGHT = "(c) Copyright Example Corp.";

		NumberFormats schema;

		ChainedNode next;

		ChainedNode previous;

		//
		// Constructor
		//

		public ChainedNode(ChainedNode next) {
			// Going through setNext also sets the given node's previous link.
			setNext(next);
		}

		//
		// Implementation
		//

		public void setNext(ChainedNode next) {
			// The old successor's back link is cleared so it no longer points to this node.
			if (this.next != null) {
				this.next.previous = null;
			}
			this.next = next;
			if (next != null) {
				next.previous = this;
			}
		}

		public ChainedNode getPrevious() {
			return previous;
		}

		/**
		 * The schema must reach every node before any element callbacks, which assert it is
		 * non-null.
		 */
		void setSchema(NumberFormats schema) {
			this.schema = schema;
			if (next != null) {
				next.setSchema(schema);
			}
		}

		void startElement(Attributes atts) {
			assert schema != null;
			if (next != null) {
				next.startElement(atts);
			}
		}

		void handledTags() {
			assert schema != null;
			if (next != null) {
				next.handledTags();
			}
		}

		void readValue(Attributes atts, int column_index) {
			String value = AttributeHelper.getStringAttribute(atts, "value", null);
			// A missing "value" attribute is reported before parsing, so readValueAs never sees
			// null from here.
			AttributeHelper.requireAttributeIfMissing(atts, "value", value);
			readValueAs(atts, value, column_index);
		}

		void readValueAs(Attributes atts, String value, int column_index) {
			assert schema != null;
			// Numeric columns may throw AttributeException when the text is not a number.
			pushValue(schema.getColumn(column_index).parseValue(atts, value), column_index);
		}

		void pushValue(Comparable value, int index) {
			assert schema != null;
			if (next != null) {
				next.pushValue(value, index);
			}
		}

		void flush() {
			assert schema != null;
			if (next != null) {
				next.flush();
			}
		}

		void endElement(Attributes atts) {
			assert schema != null;
			if (next != null) {
				next.endElement(atts);
			}
		}

	}

	/**
	 * Filters the dimension and value columns down to the selected ones and
	 * remaps their indices for the next node.
	 */
	static class InnerDimensionSink extends ChainedNode {
		public final static String COPYRIGHT = "(c) Copyright Example Corp.";

		boolean[] selected;

		int[] mapping;

		public InnerDimensionSink(ChainedNode next) {
			super(next);
		}

		@Override
		void setSchema(NumberFormats schema) {
			this.schema = schema;
			if (next != null) {
				final int s1 = schema.getDimensionSelection().getSize();
				final int s2 = schema.getValueSelection().getSize();
				if (s1 == schema.getDimensionCount() && s2 == schema.getValueCount()) {
					next.setSchema(schema);
				} else {
					final int c1 = schema.getDimensionCount();
					final boolean[] sel1 = new boolean[c1];
					for (int i = 0; i < s1; ++i) {
						sel1[schema.getDimensionSelection().getIndex(i)] = true;
					}
					final int[] map1 = new int[c1];
					{
						int count = 0;
						for (int i = 0; i < c1; ++i) {
							if (sel1[i]) {
								// A kept dimension moves down by the number of dropped ones before
								// it. For c1=4 and selection {0,2,3}, map1 is {0,0,1,2}. The entry
								// for dropped dimension 1 is never read, because pushValue filters
								// on selected first.
								map1[i] = i - count;
							} else {
								++count;
							}
						}
					}
					final int c2 = schema.getValueCount();
					final boolean[] sel2 = new boolean[c2];
					for (int i = 0; i < s2; ++i) {
						sel2[schema.getValueSelection().getIndex(i)] = true;
					}
					final int[] map2 = new int[c2];
					{
						int count = 0;
						for (int i = 0; i < c2; ++i) {
							if (sel2[i]) {
								map2[i] = i - count;
							} else {
								++count;
							}
						}
					}
					final int c3 = schema.getColumnCount();
					selected = new boolean[c3];
					mapping = new int[c3];
					for (int i = 0; i < c1; ++i) {
						selected[i] = sel1[i];
						mapping[i] = map1[i];
					}
					for (int i = 0; i < c2; ++i) {
						selected[i + c1] = sel2[i];
						// Value columns come after the kept dimensions, so they are shifted by s1.
						// s1 matches the number of kept dimensions only when the selection has no
						// repeats. For c1=4, s1=3 and value 1 alone selected, column 5 maps to
						// 0+3=3.
						mapping[i + c1] = map2[i] + s1;
					}
					NumberFormats new_schema = null;
					try {
						new_schema = schema.copy();
					} catch (CloneNotSupportedException e) {
						// Will not happen...
					}
					// The copy's vectors are refilled in original column order, not selection
					// order, so that new indices line up with mapping.
					if (new_schema.getDimensions() != null) {
						new_schema.getDimensions().clear();
						for (int i = 0; i < c1; ++i) {
							if (selected[i]) {
								new_schema.getDimensions().add(schema.getDimensions().get(i));
							}
						}
					}
					if (new_schema.getValues() != null) {
						new_schema.getValues().clear();
						for (int i = 0; i < c2; ++i) {
							if (selected[c1 + i]) {
								new_schema.getValues().add(schema.getValues().get(i));
							}
						}
					}
					new_schema.setDimensionSelection(remapIndices(schema.getDimensionSelection(),
							sel1, map1));
					new_schema.setValueSelection(remapIndices(schema.getValueSelection(), sel2, map2));
					final NumberFormats.SortOrder input_order = schema.getInputOrder();
					if (input_order.getSize() > 0) {
						// Keep the leading run of input-order dimensions
						// that are still selected
						int count = 0;
						for (int i = 0; i < input_order.getSize(); ++i) {
							if (sel1[input_order.getIndex(i)] == false) {
								break;
							}
							++count;
						}
						if (count > 0) {
							final int[] selection = new int[count];
							for (int i = 0; i < count; ++i) {
								selection[i] = map1[input_order.getIndex(i)];
							}
							new_schema.setInputOrder(selection);
						} else {
							// Avoid defaulting inputOrder to full
							// dimension
							// list.
							new_schema.setInputOrder(new int[0]);
						}
					}
					if (schema.getSortOrder().getSize() > 0) {
						// Sort keys are translated with the value selection and mapping, and the
						// copy gets a sort order only if at least one key survives.
						final int[] sort_order = remapIndices(schema.getSortOrder(), sel2, map2);
						if (sort_order.length > 0) {
							new_schema.setSortOrder(sort_order,
									remapFlags(schema.getSortOrder(), sel2));
						}
					}
					next.setSchema(new_schema);
				}
			}
		}

		/**
		 * Keeps the entries whose target is selected, in their original order, and translates each
		 * through mapping. The first pass counts so the array is sized exactly. For entries
		 * {3,1,2}, only 1 and 3 selected, and mapping 1->0 and 3->1, the result is {1,0}.
		 */
		int[] remapIndices(NumberFormats.SortOrder sort_order, boolean[] selected, int[] mapping) {
			int count = 0;
			for (int i = 0; i < sort_order.getSize(); ++i) {
				if (selected[sort_order.getIndex(i)]) {
					++count;
				}
			}
			int[] new_selection = new int[count];
			int position = 0;
			for (int i = 0; i < sort_order.getSize(); ++i) {
				if (selected[sort_order.getIndex(i)]) {
					new_selection[position++] = mapping[sort_order.getIndex(i)];
				}
			}
			return new_selection;
		}

		/**
		 * This filters exactly like remapIndices, so the two arrays have equal length, as the
		 * SortOrder constructor asserts.
		 */
		boolean[] remapFlags(NumberFormats.SortOrder sort_order, boolean[] selected) {
			int count = 0;
			for (int i = 0; i < sort_order.getSize(); ++i) {
				if (selected[sort_order.getIndex(i)]) {
					++count;
				}
			}
			boolean[] new_flags = new boolean[count];
			int position = 0;
			for (int i = 0; i < sort_order.getSize(); ++i) {
				if (selected[sort_order.getIndex(i)]) {
					new_flags[position++] = sort_order.isAscending(i);
				}
			}
			return new_flags;
		}

		@Override
		void pushValue(Comparable value, int index) {
			assert schema != null;
			if (next != null) {
				if (selected == null) {
					next.pushValue(value, index);
				} else if (selected[index]) {
					next.pushValue(value, mapping[index]);
				}
			}
		}

		@Override
		void flush() {
			super.flush();
		}

	}
}
