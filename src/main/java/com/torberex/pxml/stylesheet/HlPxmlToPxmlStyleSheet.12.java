package com.torberex.pxml.stylesheet;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class HlPxmlToPxmlStyleSheet extends NSStyleSheet  {
	

	/** The copyright notice */
	public static final String COPYRIGHT_NOTICE = "(c) Copyright Sample Vendor Inc.";

	/** Logger obj */
	static Logger logger = Logger.getLogger(HlPxmlToPxmlStyleSheet.class);


	static final int MAX_CELLS = 300000;

	/** PXML tag constants */
	static final String PXML_TAG = "PXML".intern();
	static final String TBODY_TAG = "TBODY".intern();
	static final String ROW_TAG = "ROW".intern();
	static final String TAG_COL = "COL".intern();

	static final String MINIPAGE_TAG = "MINIPAGE".intern();
	static final String PROPAGATINGBOX_TAG = "PROPAGATINGBOX".intern();
	static final String STRIPELAYOUTER_TAG = "STRIPELAYOUTER".intern();
	static final String TAG_WORDBOX = "WORDBOX".intern();
	static final String PIEGRAPH_TAG = "PIEGRAPH".intern();
	static final String CATEGORYGRAPH_TAG = "CATEGORYGRAPH".intern();
	static final String CANVASPATH_TAG = "CANVASPATH".intern();
	static final String P_TAG = "P".intern();
	static final String TAG_BR = "BR".intern();

	static final String columnWordBoxTag = "COLUMNWORDBOX".intern();

	/** pxml tags */
	static final String mapChartTag = "MAPCHART".intern();
	static final String itemTag = "ITEM".intern();
	static final String categoryChartTag = "CATEGORYCHART".intern();

	static final String CATEGORY_TAG = "CATEGORY".intern();
	static final String categoryItemTag = "CATEGORYITEM".intern();
	static final String xyChartTag = "XYCHART".intern();
	static final String XYITEM_TAG = "XYITEM".intern();

	static final int DEFAULT_COUNT = 1;

	enum SortOrder {
		Key,
		Value,
		InputOrder,
	};

	
	/** class for chaining nodes together */
	static class DelegatingFormatter extends ChainedNode
	{
		/**
		 * @param next - the next node in the chain
		 */
		public DelegatingFormatter(final DelegatingFormatter next)
		{
			super(next);
		}

		DelegatingFormatter getNext()
		{
			return (DelegatingFormatter)next;
		}

		/**
		 * Passes a single value on to the next node, if any.
		 *
		 * @param col the column index (0,1,2,...) of the value
		 * @param value the value to pass on
		 */
		void addValue(final int col, final Comparable value)
		{
			// The last node in the chain has no next node, so values passed to it are dropped.
			if (getNext() != null)
				getNext().addValue(col, value);
		}

		/**
		 * Passes a row of values on to the next node, if any.
		 *
		 * @param values the values to pass on
		 */
		void addValues(final Comparable[] values)
		{
			if (getNext() != null)
				getNext().addValues(values);
		}

		/**
		 * Passes a range of values on to the next node, if any.
		 */
		void addBoundedRows(final int startRow, final int endRow, final int row, final double[] values,
				            final double[] rowValues, final double[] rowPercentages)
		{
			if (getNext() != null)
				getNext().addBoundedRows(startRow, endRow, row, values, rowValues, rowPercentages);
		}

		/**
		 * Passes coordinates on to the next node, if any.
		 */
		void addCoordinates(final int offset, final int row, final double[] coordinates,
				            final double[] rowValues, final double[] rowIndices)
		{
			if (getNext() != null)
				getNext().addCoordinates(offset, row, coordinates, rowValues, rowIndices);
		}

		/** Formats a dimension value, using the column's labels where a numeric column has them. */
		String formatValue(final int dimension, final Comparable value)
		{
			// For a numeric column that has labels, the value must be a Double, or the cast below
			// throws ClassCastException. All other values are printed with toString.
			if (this.schema.getDimension(dimension).isNumeric())
			{
				final NumberFormats.NumericColumn columnInfo = (NumberFormats.NumericColumn) this.schema.getDimension(dimension);
				if (columnInfo.hasLabels())
					return columnInfo.formatLabel(((Double) value).doubleValue());
			}

			return value.toString();
		}
	}

	/**
	 * Writes a pivot table as a map chart: one item per key of the first dimension,
	 * holding the first value.
	 */
	class PieChart extends PivotTableOutput
	{
		/** The copyright notice */
		public static final String COPYRIGHT_NOTICE = "(c) Copyright Sample Vendor Inc.";

		String drawAs;
		String key;
		AttributesImpl elementAttributes = new AttributesImpl();

		/** 
		 * construct object 
		 */
		public PieChart(final String drawAsValue)
		{
			super(null);
			drawAs = drawAsValue;
		}

		@Override
		void startElement(final Attributes attributes)
		{
			assert schema != null;

			// Starts from the schema's own attributes. The drawAs, title and axis names below
			// override matching entries.
			elementAttributes = new AttributesImpl(this.schema.getAttributes());
			// Both checks run before any output, because getDimension(0) and getValue(0) are read
			// below.
			if (this.schema.getDimensionCount() <= 0)
				throw new AttributeException(elementAttributes, "drawAs",
						Res.getCodedMessage(
								  33027,
								  "stylesheet",
								  "HlPxmlToPxmlStyleSheet.PivotTableMapChartPainter.startData",
								  "Not enough dimensions in pivot table to draw as a map chart (Table needs to have at least one dimension column)"));
			if (this.schema.getValueCount() <= 0)
				throw new AttributeException(elementAttributes, "drawAs",
						Res.getCodedMessage(
								  33028,
								  "stylesheet",
								  "HlPxmlToPxmlStyleSheet.PivotTableMapChartPainter.startData",
								  "Not enough values in pivot table to draw as a map chart (Table needs to have at least one value column)"));
			if (this.drawAs != null)
				AttributeHelper.setAttribute(elementAttributes, "drawAs", drawAs);
			if (this.schema.getName() != null)
				AttributeHelper.setAttribute(elementAttributes, "title", schema.getName());
			if (this.schema.getDimension(0).getName() != null)
				AttributeHelper.setAttribute(elementAttributes, "keysTitle", schema.getDimension(0).getName());
			if (this.schema.getValue(0).getName() != null)
				AttributeHelper.setAttribute(elementAttributes, "valuesTitle", schema.getValue(0).getName());
			// In compatibility mode items keep the order they arrived in.
			if (StyleSheetMain.compatLevel5)
				AttributeHelper.setAttribute(elementAttributes, "sortBy", "InputOrder");

			HlPxmlToPxmlStyleSheet.this.handleStartElement(HlPxmlToPxmlStyleSheet.mapChartTag, elementAttributes);
		}

		@Override
		void addValue(final int col, final Comparable value)
		{
			assert value != null;
			// Only the first dimension is used as the item key. Other columns are ignored.
			if (col == 0)
				key = this.formatValue(col, value);
		}

		@Override
		void addBoundedRows(final int startRow, final int endRow, final int row, final double[] values,
				final double[] rowValues, final double[] rowPercentages)
		{
			// Only the level 0 row writes an item. It uses the key stored by addValue for column
			// 0, so that value must arrive before this row.
			if (startRow == 0)
			{
				// The attribute set is reused for every item and must be cleared, or keys and
				// values from earlier items would remain.
				elementAttributes.clear();
				AttributeHelper.addAttribute(elementAttributes, "key", key);
				AttributeHelper.addAttribute(elementAttributes, "value", computeValue(startRow, 0, endRow, row, values, rowValues, rowPercentages) + "");
				HlPxmlToPxmlStyleSheet.this.handleStartElement(HlPxmlToPxmlStyleSheet.itemTag, elementAttributes);
				HlPxmlToPxmlStyleSheet.this.handleEndElement(HlPxmlToPxmlStyleSheet.itemTag);
			}
		}

		@Override
		void endElement(final Attributes attributes)
		{
			HlPxmlToPxmlStyleSheet.this.handleEndElement(HlPxmlToPxmlStyleSheet.mapChartTag);
		}
	}

	/**
	 * Writes a pivot table as a category chart: the first dimension gives the categories,
	 * the second the keys within each category.
	 */
	class BarChart extends PivotTableOutput
	{
		/** The copyright notice */
		public static final String COPYRIGHT_NOTICE = "(c) Copyright Sample Vendor Inc.";

		String drawAs;
		String key;
		AttributesImpl elementAttributes = new AttributesImpl();

		/** 
		 * construct object 
		 */
		public BarChart(final String drawAsValue)
		{
			super(null);
			drawAs = drawAsValue;
		}

		@Override
		void startElement(final Attributes attributes)
		{
			assert schema != null;

			elementAttributes = new AttributesImpl(this.schema.getAttributes());
			// Needs two dimensions, one for the categories and one for the keys, because both
			// getDimension(0) and getDimension(1) are read below.
			if (this.schema.getDimensionCount() <= 1)
				throw new AttributeException(elementAttributes, "drawAs",
						Res.getCodedMessage(33029,
								"stylesheet",
								"HlPxmlToPxmlStyleSheet.PivotTableCategoryChartPainter.startData",
								"Not enough dimensions in pivot table to draw as a map chart (Table needs to have at least two dimension columns)"));
			if (this.schema.getValueCount() <= 0)
				throw new AttributeException(elementAttributes, "drawAs",
						Res.getCodedMessage(33030,
								"stylesheet",
								"HlPxmlToPxmlStyleSheet.PivotTableCategoryChartPainter.startData",
								"Not enough values in pivot table to draw as a map chart (Table needs to have at least one value column)"));
			if (this.drawAs != null)
				AttributeHelper.setAttribute(elementAttributes, "drawAs", drawAs);
			if (this.schema.getName() != null)
				AttributeHelper.setAttribute(elementAttributes, "title", schema.getName());
			if (this.schema.getDimension(0).getName() != null)
				AttributeHelper.setAttribute(elementAttributes, "categoriesTitle", schema.getDimension(0).getName());
			if (this.schema.getDimension(1).getName() != null)
				AttributeHelper.setAttribute(elementAttributes, "keysTitle", schema.getDimension(1).getName());
			if (this.schema.getValue(0).getName() != null)
				AttributeHelper.setAttribute(elementAttributes, "valuesTitle", schema.getValue(0).getName());

			HlPxmlToPxmlStyleSheet.this.handleStartElement(HlPxmlToPxmlStyleSheet.categoryChartTag, elementAttributes);
		}

		@Override
		void addValue(final int col, final Comparable value)
		{
			assert value != null;
			// Column 0 opens a CATEGORY element that stays open until addBoundedRows sees level 0.
			// Column 1 only stores the key for the next item.
			if (col == 0)
			{
				elementAttributes.clear();
				AttributeHelper.addAttribute(elementAttributes, "key", this.formatValue(col, value));
				HlPxmlToPxmlStyleSheet.this.handleStartElement(HlPxmlToPxmlStyleSheet.CATEGORY_TAG, elementAttributes);
			}
			else if (col == 1)
				key = this.formatValue(col, value);
		}

		@Override
		void addBoundedRows(final int startRow, final int endRow, final int row, final double[] values,
				final double[] rowValues, final double[] rowPercentages)
		{
			// Rows at level 1 write one item under the open category, using the key stored from
			// column 1. The level 0 row closes the CATEGORY opened in addValue, so each column 0
			// value must be matched by one level 0 row for the output to nest properly.
			if (startRow == 1)
			{
				elementAttributes.clear();
				AttributeHelper.addAttribute(elementAttributes, "key", key);
				AttributeHelper.addAttribute(elementAttributes, "value", computeValue(startRow, 0, endRow, row, values, rowValues, rowPercentages) + "");
				HlPxmlToPxmlStyleSheet.this.handleStartElement(HlPxmlToPxmlStyleSheet.categoryItemTag, elementAttributes);
				HlPxmlToPxmlStyleSheet.this.handleEndElement(HlPxmlToPxmlStyleSheet.categoryItemTag);
			}
			else if (startRow == 0)
				HlPxmlToPxmlStyleSheet.this.handleEndElement(HlPxmlToPxmlStyleSheet.CATEGORY_TAG);
		}

		@Override
		void endElement(final Attributes attributes)
		{
			HlPxmlToPxmlStyleSheet.this.handleEndElement(HlPxmlToPxmlStyleSheet.categoryChartTag);
		}
	}

	/**
	 * Writes a pivot table as an XY chart: the first two values are the coordinates,
	 * the last dimension gives the series title.
	 */
	class XYChart extends PivotTableOutput
	{
		/** The copyright notice */
		public static final String COPYRIGHT_NOTICE = "(c) Copyright Sample Vendor Inc.";

		String drawAs;
		String seriesTitle;
		int seriesIndex;

		AttributesImpl elementAttributes = new AttributesImpl();

		/** 
		 * construct object 
		 */
		public XYChart(final String drawAsValue)
		{
			super(null);
			drawAs = drawAsValue;
		}

		@Override
		void startElement(final Attributes attributes)
		{
			assert schema != null;

			elementAttributes = new AttributesImpl(this.schema.getAttributes());
			// The last dimension carries the series title. With no dimensions this is -1, no
			// column matches in addValue, and items are written without a seriesTitle.
			this.seriesIndex = this.schema.getDimensionCount() - 1;
			// These checks run before the chart element is opened, so a table with too few or
			// non-numeric values writes nothing.
			if (this.schema.getValueCount() <= 1)
				throw new AttributeException(elementAttributes, "drawAs",
						Res.getCodedMessage(33031,
								"stylesheet",
								"HlPxmlToPxmlStyleSheet.PivotTableXYChartPainter.startData",
								"Not enough values in pivot table to draw as a xy chart (Table needs to have at least two value columns)"));
			else if (!this.schema.getValue(0).isNumeric())
				throw new AttributeException(elementAttributes, "drawAs",
						Res.getCodedMessage(33032,
								"stylesheet",
								"HlPxmlToPxmlStyleSheet.PivotTableXYChartPainter.startData",
								"First value is not numeric (The first two values need to be numeric in order to draw a XY chart)"));
			else if (!this.schema.getValue(1).isNumeric())
				throw new AttributeException(elementAttributes, "drawAs",
						Res.getCodedMessage(33033,
								"stylesheet",
								"HlPxmlToPxmlStyleSheet.PivotTableXYChartPainter.startData",
								"Second value is not numeric (The first two values need to be numeric in order to draw a XY chart)"));

			if (this.drawAs != null)
				AttributeHelper.setAttribute(elementAttributes, "drawAs", drawAs);
			if (this.schema.getName() != null)
				AttributeHelper.setAttribute(elementAttributes, "title", schema.getName());
			if (this.schema.getValue(0).getName() != null)
				AttributeHelper.setAttribute(elementAttributes, "xAxisTitle", schema.getValue(0).getName());
			if (this.schema.getValue(1).getName() != null)
				AttributeHelper.setAttribute(elementAttributes, "yAxisTitle", schema.getValue(1).getName());

			HlPxmlToPxmlStyleSheet.this.handleStartElement(HlPxmlToPxmlStyleSheet.xyChartTag, elementAttributes);
		}

		@Override
		void addValue(final int col, final Comparable value)
		{
			assert value != null;
			// The title stays set for every following row until the next value arrives for this
			// column.
			if (col == this.seriesIndex)
				this.seriesTitle = this.formatValue(col, value);
		}

		@Override
		void addValues(final Comparable[] values)
		{
			this.elementAttributes.clear();
			// Omitted when no series column value has been seen yet.
			if (this.seriesTitle != null)
				AttributeHelper.addAttribute(this.elementAttributes, "seriesTitle", this.seriesTitle);
			// The first two values are the x and y coordinates. startElement has checked that both
			// exist and are numeric.
			AttributeHelper.addAttribute(this.elementAttributes, "x", "" + values[0]);
			AttributeHelper.addAttribute(this.elementAttributes, "y", "" + values[1]);
			HlPxmlToPxmlStyleSheet.this.handleStartElement(HlPxmlToPxmlStyleSheet.XYITEM_TAG, this.elementAttributes);
			HlPxmlToPxmlStyleSheet.this.handleEndElement(HlPxmlToPxmlStyleSheet.XYITEM_TAG);
		}

		@Override
		void endElement(final Attributes attributes)
		{
			HlPxmlToPxmlStyleSheet.this.handleEndElement(HlPxmlToPxmlStyleSheet.xyChartTag);
		}
	}

	/** hierarchical aggregating dimension -> single value */
	class AggregatedTable
	{
        ChainedNode chain;

        /**
         * 
         * @param dimension - the dimension
         * @param value - the value
         * @param sortedByFirst  - <code>true</code>, if the input is already sorted by dimension; <code>false</code>, otherwise
         * @param hierarchicalOutput - <code>true</code> if output should be hierachized, <code>false</code>, otherwise
         */
		public AggregatedTable(final Attributes attributes, final String title, final String dimension,
				final String value, final boolean sortedByFirst, final boolean hierarchicalOutput, final boolean displayTotals)
		{
			// Hierarchical output keeps rows in input order, grouped by the first dimension. Flat
			// output adds a row sorter ahead of the aggregation.
			if (hierarchicalOutput)
				this.chain = new DimensionSink(new AggregatingSink(new PxmlTableWriter(), sortedByFirst));
			else
				this.chain = new DimensionSink(new PivotTableRowSorter(new AggregatingSink(new PxmlTableWriter(),
						sortedByFirst)));
			// The fidelity attribute defaults to false when absent.
			final NumberFormats schema = new NumberFormats(attributes, title, "Table", AttributeHelper.getBooleanAttribute(attributes, "fidelity", false));
			schema.addDimension(dimension, false, null, null, null, 1);
			schema.addValue(value, true, null, null);
			schema.setShowTotals(displayTotals);
			// The input order lists the dimension columns that keep their input order. An empty
			// order leaves every column to the sorter.
			if (hierarchicalOutput)
				schema.setInputOrder(new int[] { 0 });
			else
				schema.setInputOrder(new int[0]);
			this.chain.setSchema(schema);
		}

		void start(final Attributes atts)
		{
			this.chain.startElement(atts);
		}

		void addRow(final String dimension, final double value)
		{
			// Each row goes through the same steps: reset, push the dimension columns and then the
			// value columns by column index, and flush. Rows are therefore written one at a time,
			// not buffered here.
			this.chain.handledTags();
			this.chain.pushValue(dimension, 0);
			// Column numbering puts dimensions first, so the single value is column 1.
			this.chain.pushValue(new Double(value), 1);
			this.chain.flush(); // flush and output values
		}

		void end(final Attributes atts)
		{
			this.chain.endElement(atts);
		}
	}

	class TwoDimensionTable
	{
        ChainedNode chain;

        /**
         *
         * @param firstDimension
         * @param secondDimension
         * @param value
         * @param sortedByFirst <code>true</code>, if the input is already sorted by the first dimension; <code>false</code>, otherwise
         * @param hierarchicalOutput
         */
		public TwoDimensionTable(final Attributes attributes, final String title, final String firstDimension,
				final String secondDimension, final String value, final boolean sortedByFirst, final boolean hierarchicalOutput)
		{
			if (hierarchicalOutput)
				this.chain = new DimensionSink(new AggregatingSink(new PxmlTableWriter(), sortedByFirst));
			else
				this.chain = new DimensionSink(new PivotTableRowSorter(new AggregatingSink(new PxmlTableWriter(),
						sortedByFirst)));
			final NumberFormats schema = new NumberFormats(attributes, title, "Table", AttributeHelper.getBooleanAttribute(attributes, "fidelity", false));
			// Two dimensions take columns 0 and 1, and the value is column 2.
			schema.addDimension(firstDimension, false, null, null, null, 1);
			schema.addDimension(secondDimension, false, null, null, null, 1);
			schema.addValue(value, true, null, null);
			// Both dimensions keep their input order when hierarchical.
			if (hierarchicalOutput)
				schema.setInputOrder(new int[] { 0, 1 });
			else
				schema.setInputOrder(new int[0]);
			this.chain.setSchema(schema);
		}

		void start(final Attributes atts)
		{
			this.chain.startElement(atts);
		}

		void addRow(final String firstDimension, final String secondDimension, final double value)
		{
			this.chain.handledTags();
			this.chain.pushValue(firstDimension, 0);
			this.chain.pushValue(secondDimension, 1);
			this.chain.pushValue(new Double(value), 2);
			this.chain.flush(); // flush and output values
		}

		void end(final Attributes atts)
		{
			this.chain.endElement(atts);
		}
	}

	class DualValueTable
	{
        ChainedNode chain;

		/**
		 * @param dimension
		 * @param firstValue
		 * @param secondValue
		 * @param sortedByFirst
		 * @param hierarchicalOutput true if output should be hierarchisized
		 */
		public DualValueTable(final Attributes attributes, final String title, final String dimension, final String firstValue,
				final String secondValue, final boolean sortedByFirst, final boolean hierarchicalOutput)
		{
			if (hierarchicalOutput)
				this.chain = new DimensionSink(new AggregatingSink(new PxmlTableWriter(), sortedByFirst));
			else
				this.chain = new DimensionSink(new PivotTableRowSorter(new AggregatingSink(new PxmlTableWriter(),
						sortedByFirst)));
			final NumberFormats schema = new NumberFormats(attributes, title, "Table", AttributeHelper.getBooleanAttribute(attributes, "fidelity", false));
			// One dimension at column 0, followed by two value columns at 1 and 2.
			schema.addDimension(dimension, false, null, null, null, 1);
			schema.addValue(firstValue, true, null, null);
			schema.addValue(secondValue, true, null, null);
			if (hierarchicalOutput)
				schema.setInputOrder(new int[] { 0 });
			else
				schema.setInputOrder(new int[0]);
			this.chain.setSchema(schema);
		}

		void start(final Attributes atts)
		{
			this.chain.startElement(atts);
		}

		void addRow(final String dimension, final double firstValue, final double secondValue)
		{
			this.chain.handledTags();
			this.chain.pushValue(dimension, 0);
			this.chain.pushValue(new Double(firstValue), 1);
			this.chain.pushValue(new Double(secondValue), 2);
			this.chain.flush(); // flush and output values
		}

		void end(final Attributes atts)
		{
			this.chain.endElement(atts);
		}
	}

	/** A copy of the given entries, sorted by key, value or input order. */
	static class SortedEntries extends Vector
	{
		public SortedEntries(final Collection entries, final SortOrder order, final boolean asc)
		{
			// Copies the given collection first, so the sort below never reorders the caller's
			// collection.
			super(entries);

			Comparator c = null;

			switch (order)
			{
			case Key:
				if (asc)
					c = new Comparator() {
						public int compareEntries(final IndexedValue p1, final IndexedValue p2)
						{
							return p1.getLabel().compareTo(p2.getLabel());
						}

						public int compare(final Object o1, final Object o2)
						{
							return compareEntries(((IndexedValue) o1), ((IndexedValue) o2));
						}
					};
				else
					c = new Comparator() {
						public int compareEntries(final IndexedValue p1, final IndexedValue p2)
						{
							// The descending comparators swap the arguments rather than negating
							// the result.
							return p2.getLabel().compareTo(p1.getLabel());
						}

						public int compare(final Object o1, final Object o2)
						{
							return compareEntries(((IndexedValue) o1), ((IndexedValue) o2));
						}
					};
				break;
			case Value:
				if (asc)
					c = new Comparator() {
						public int compareEntries(final IndexedValue p1, final IndexedValue p2)
						{
							// Double.compare orders NaN above every other value and -0.0 below
							// 0.0, so such values still sort consistently.
							return Double.compare(p1.getValue(), p2.getValue());
						}

						public int compare(final Object o1, final Object o2)
						{
							return compareEntries(((IndexedValue) o1), ((IndexedValue) o2));
						}
					};
				else
					c = new Comparator() {
						public int compareEntries(final IndexedValue p1, final IndexedValue p2)
						{
							return Double.compare(p2.getValue(), p1.getValue());
						}

						public int compare(final Object o1, final Object o2)
						{
							return compareEntries(((IndexedValue) o1), ((IndexedValue) o2));
						}
					};
				break;
			case InputOrder:
			default:
				if (asc)
					c = new Comparator() {
						public int compareEntries(final IndexedValue p1, final IndexedValue p2)
						{
							// Ascending creation order: an entry with index 2 sorts before one
							// with index 5.
							return p1.getIndex() - p2.getIndex();
						}

						public int compare(final Object o1, final Object o2)
						{
							return compareEntries(((IndexedValue) o1), ((IndexedValue) o2));
						}
					};
				else
					c = new Comparator() {
						public int compareEntries(final IndexedValue p1, final IndexedValue p2)
						{
							return p2.getIndex() - p1.getIndex();
						}

						public int compare(final Object o1, final Object o2)
						{
							return compareEntries(((IndexedValue) o1), ((IndexedValue) o2));
						}
					};
				break;
			}
			// Collections.sort is stable, so entries that compare equal (the same label or value)
			// keep the order they had in the copied collection. Every element must be an
			// IndexedValue, or the comparator's cast throws ClassCastException.
			Collections.sort(this, c);
		}
	}

	/** A labelled value that remembers the order in which it was created. */
	static class IndexedValue
	{
		/**
		 * Shared by every instance and never reset, so indices reflect creation order across the
		 * whole run, not within one collection. The InputOrder sort depends on this.
		 */
		static int count = 0;
		String label;
		double value;
		int index;

		public IndexedValue(final String label, final double value)
		{
			this.label = label;
			this.value = value;
			// Each new value takes the next index: the first three created get 0, 1 and 2.
			this.index = count++;
		}

		public void setValue(final double value)
		{
			this.value = value;
		}

		public String getLabel()
		{
			return this.label;
		}

		public double getValue()
		{
			return this.value;
		}

		public int getIndex()
		{
			return this.index;
		}
	}

	/** A named value whose name starts with the given prefix. */
	static class NamePrefix extends IndexedValue {
		int prefixLength;

		public NamePrefix(final String prefix, final String name,  final double value)
		{
			super(name, value);

			this.prefixLength = prefix.length();
			// The name must start with the prefix. This is only checked when assertions are
			// enabled.
			assert name.startsWith(prefix);
		}

		/**
		 * Returns the first prefixLength characters of the label. For prefix "ab" and name "abc"
		 * this gives "ab".
		 */
		public String getPrefix() { return label.substring(0,this.prefixLength); }
		public int getPrefixLength() { return this.prefixLength; }

	}
}
