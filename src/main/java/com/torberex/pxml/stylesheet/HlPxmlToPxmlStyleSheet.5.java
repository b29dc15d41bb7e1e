package com.torberex.pxml.stylesheet;

import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.NamespaceURIs;
import java.awt.geom.Point2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class HlPxmlToPxmlStyleSheet extends NSStyleSheet {
	public static final String copyright = "(c) Copyright Example Vendor Inc.";

	static org.apache.log4j.Logger logger = org.apache.log4j.Logger
	  .getLogger(HlPxmlToPxmlStyleSheet.class);

	static final int MAX_CELLS = 300000;

	static final String TABLE_TAG = "TABLE".intern();

	static final String TBODY_TAG = "TBODY".intern();

	static final String CATEGORYGRAPH_TAG = "CATEGORYGRAPH".intern();

	static final String xyGraphTag = "XYGRAPH".intern();

	static final String P_TAG = "P".intern();

	static final String TAG_BR = "BR".intern();

	static final String columnWordBoxTag = "COLUMNWORDBOX".intern();

	static final String itemTag = "ITEM".intern();

	static final String categoryChartTag = "CATEGORYCHART".intern();

	static final String CATEGORY_TAG = "CATEGORY".intern();

	static final String categoryItemTag = "CATEGORYITEM".intern();

	static final String xyChartTag = "XYCHART".intern();

	static final String XYITEM_TAG = "XYITEM".intern();

	static final String UL_TAG = "UL".intern();

	SaxNode currentNode = new SaxNode(null, NamespaceURIs.ROOT_NAMESPACE, "ROOT");

	boolean compact;

	enum SortOrder  { Key, Value, InputOrder };

	abstract class EscapingProcessor extends ElementHandler {
		/**
		 * Puts a backslash before every comma, so a key can sit in a comma-separated list
		 * attribute. For example, "a,b" becomes "a\,b".
		 */
		protected String escapeCommas(String input) {
			StringBuffer sb = new StringBuffer();

			int l = input.length();
			for (int i = 0; i < l; i++) {
				char c = input.charAt(i);
				if (c == ',') sb.append('\\');
				sb.append(c);
			}
			return sb.toString();
		}
	}

	
	/**
	 * Each method forwards to the next formatter in the chain. The last one, with no next, ends
	 * the call.
	 */
	static class DelegatingFormatter extends ChainedNode {

		public DelegatingFormatter(DelegatingFormatter next) {
			super(next);
		}
		
		DelegatingFormatter getNext() {
			return (DelegatingFormatter) next;
		}
		
		void addValue(int columnIndex, Comparable value) {
			if(getNext() != null)
				getNext().addValue(columnIndex, value);
		}
		
		void addValues(Comparable[] values) {
			if(getNext() != null)
				getNext().addValues(values);
		}
		
		void addBoundedRows(int xIndex, int yIndex, int valueIndex, double[] xValues, double[] yValues, double[] values) {
			if(getNext() != null)
				getNext().addBoundedRows(xIndex, yIndex, valueIndex,xValues, yValues, values);
		}
		
		void addCoordinates(int xIndex, int valueIndex, double[] xValues, double[] yValues, double[] values) {
			if(getNext() != null)
				getNext().addCoordinates(xIndex, valueIndex, xValues, yValues, values);
		}
		
		/**
		 * For a numeric column that has labels, the value must be a Double, or the cast throws
		 * ClassCastException. Every other value is printed with toString.
		 */
		String formatValue(int columnIndex, Comparable value) {
			if (schema.getDimension(columnIndex).isNumeric()) {
				NumberFormats.NumericColumn column = (NumberFormats.NumericColumn) schema.getDimension(columnIndex);
				if(column.hasLabels()) {
	        	   double d = ((Double) value).doubleValue();
	        	   return column.formatLabel(d);
	        	}
			}
			return value.toString();
		}
	}

	class TableBuilder {
		ChainedNode head;

		public TableBuilder(Attributes attrs, String title,
			String categoryTitle, String keyTitle, String valueTitle, 
			boolean onlyLastDimension, boolean preserveInputOrder) {
			// Without input-order preservation, rows pass through PivotTableRowSorter before
			// aggregation. Either way, DimensionSink is the head and PxmlTableWriter the tail.
			if (preserveInputOrder) 
				head = new DimensionSink(new AggregatingSink(new PxmlTableWriter(), onlyLastDimension));
			else
				head = new DimensionSink(new PivotTableRowSorter(new AggregatingSink(new PxmlTableWriter(), onlyLastDimension)));
			NumberFormats formatter = new NumberFormats(attrs, title, "Table",
				AttributeHelper.getBooleanAttribute(attrs, "fidelity", false));
			// Column indexes follow the order of these add calls: 0 category, 1 key, 2 value.
			// addRow pushes values with the same indexes.
			formatter.addDimension(categoryTitle, false, null, null, null, 1);
			formatter.addDimension(keyTitle, false, null, null, null, 1);
			formatter.addValue(valueTitle, true, null, null);
			if (preserveInputOrder) {
				// Input order is kept on both dimension columns 0 and 1. An empty array leaves
				// ordering to the sorter.
				formatter.setInputOrder(new int[] { 0, 1 });
			} else {
				formatter.setInputOrder(new int[] {});
			}
			this.head.setSchema(formatter);
		}

		void startElement(Attributes attrs) {
			this.head.startElement(attrs);
		}

		void addRow(String category, String key, double value) {
			// Each row must be opened with startRow, filled by column index, and then flushed
			// before the next row starts.
			head.startRow();
			head.pushValue(category, 0);
			head.pushValue(key, 1);
			head.pushValue(new Double(value), 2);
			head.flush();
		}

		void endElement(Attributes attrs) {
			head.endElement(attrs);
		}
	}

	class XYChartBuilder {
		ChainedNode head;

		public XYChartBuilder(Attributes attrs, String title,
			String seriesTitle, String xAxisTitle, String yAxisTitle, 
			boolean onlyLastDimension, boolean preserveInputOrder) {
			if (preserveInputOrder) {
				head = new DimensionSink(new AggregatingSink(new PxmlTableWriter(), onlyLastDimension));
			} else {
				head = new DimensionSink(new PivotTableRowSorter(new AggregatingSink(new PxmlTableWriter(), onlyLastDimension)));
			}
			NumberFormats formatter = new NumberFormats(attrs, title, "Table",
				AttributeHelper.getBooleanAttribute(attrs, "fidelity", false));
			// Column indexes follow the order of these add calls: 0 series, 1 x, 2 y. addRow
			// pushes values with the same indexes.
			formatter.addDimension(seriesTitle, false, null, null, null, 1);
			formatter.addValue(xAxisTitle, true, null, null);
			formatter.addValue(yAxisTitle, true, null, null);
			if (preserveInputOrder) {
				// Input order is kept only on the series column 0.
				formatter.setInputOrder(new int[] { 0 });
			} else {
				formatter.setInputOrder(new int[] {});
			}
			this.head.setSchema(formatter);
		}

		void startElement(Attributes attrs) {
			this.head.startElement(attrs);
		}

		void addRow(String category, double xValue, double yValue) {
			head.startRow();
			head.pushValue(category, 0);
			head.pushValue(new Double(xValue), 1);
			head.pushValue(new Double(yValue), 2);
			head.flush();
		}

		void endElement(Attributes attrs) {
			head.endElement(attrs);
		}
	}

	static class NamePrefix extends IndexedValue {

		int prefixLength;

		/**
		 * The id must start with prefix. Only the prefix length is stored, and getPrefix cuts it
		 * back out of the label.
		 */
		public NamePrefix(String prefix, String id, double value) {
			super(id, value);
			prefixLength = prefix.length();
			assert (id.startsWith(prefix));
		}

		public String getPrefix() {
			return label.substring(0, prefixLength);
		}

		public int getPrefixLength() {
			return prefixLength;
		}
	}

    class PivotTableNumberNode extends EscapingProcessor {
		public static final String copyright = "(c) Copyright Example Vendor Inc.";

		int drawKind;
		SortOrder sortBy = SortOrder.InputOrder;
		boolean sortAscending = true;

		// collect entries for the diagram; it is just one table, but we have to
		// fill it item by item.
		Hashtable entries;

		// Sum of all item values.
		double totalValue;

		TableBuilder tableBuilder;

		final int BAR = 0;
		final int BAR_3D = 1;
		final int AREA = 2;
		final int STACKED_BAR = 3;
		final int STACKED_AREA = 4;
		final int LINE = 5;
		final int LINE_3D = 6;
		final int WATERFALL = 7;
		final int TABLE = 8;
		final int SORTED_TABLE = 9;
		final int AGGREGATED_TABLE = 10;

		PivotTableNumberNode() {
		}

		@Override
		protected boolean opensNode(String tag) {
			return tag.equals(categoryChartTag) || tag.equals(CATEGORY_TAG);
		}

		@Override
		public String[] handledTags() {
			return new String[] { categoryChartTag, CATEGORY_TAG, categoryItemTag };
		}

		@Override
		public void handleStart(SaxNode node, String tag, Attributes attrs) {
			if (tag.equals(categoryChartTag)) {
				readChartAttributes(attrs);
			} else if (tag.equals(categoryItemTag)) {
				addCategoryItem(node, attrs);
			}
		}

		public void readChartAttributes(Attributes attrs) {
			// The names map one-to-one, by position, to the kind constants. A missing drawAs means
			// BAR.
			this.drawKind = 
          		AttributeHelper.getIntOption(
      				attrs, "drawAs", 
      				new String[] { "Bar", "Bar3D", "Area", "StackedBar", "StackedArea", "Line", "Line3D", "Waterfall", 
      								   "Table","SortedTable", "AggregatedTable" },
					new int[] {   BAR,     BAR_3D,   AREA,   STACKED_BAR,   STACKED_AREA,   LINE,    LINE_3D,    WATERFALL,
									   TABLE, SORTED_TABLE, AGGREGATED_TABLE }, 
                    BAR);
			this.sortBy = AttributeHelper.getEnumAttribute(attrs, "sortBy", SortOrder.class, SortOrder.InputOrder);
			this.sortAscending = AttributeHelper.getBooleanAttribute(attrs, "sortAscending", true); 
			
			// Compact mode turns every chart kind into AGGREGATED_TABLE. After this, only the
			// table branch below runs for this chart.
			if (HlPxmlToPxmlStyleSheet.this.compact
			    && this.drawKind != TABLE && this.drawKind != SORTED_TABLE && this.drawKind != AGGREGATED_TABLE) {
				// compact mode: all non-table output becomes an aggregated table
				this.drawKind = AGGREGATED_TABLE;
			}

			// Only the structure for the chosen kind is created: entries for graphs, tableBuilder
			// for tables. Items and the close step use the same drawKind test, so they touch only
			// what was created here.
			if (this.drawKind == BAR || this.drawKind == BAR_3D || this.drawKind == AREA
        || this.drawKind == STACKED_BAR || this.drawKind == STACKED_AREA
        || this.drawKind == LINE || this.drawKind == LINE_3D
        || this.drawKind == WATERFALL) {
				this.entries = new Hashtable();
				this.totalValue = 0;
			} else if (this.drawKind == TABLE || this.drawKind == SORTED_TABLE || this.drawKind == AGGREGATED_TABLE) {
				this.tableBuilder = 
					new TableBuilder(attrs, 
					                 AttributeHelper.getStringAttribute(attrs, "title", null), 
					                 AttributeHelper.getStringAttribute(attrs, "categoriesTitle", null), 
					                 AttributeHelper.getStringAttribute(attrs, "keysTitle", null), 
					                 AttributeHelper.getStringAttribute(attrs, "valuesTitle", null), 
					                 AttributeHelper.getBooleanAttribute(attrs, "computeAggregatesOnInnermostDimension", this.drawKind != AGGREGATED_TABLE), 
					                 (this.drawKind == TABLE));
				// The table gets a copy of the chart attributes without "length". The graph path
				// instead defaults "length" to "max".
				AttributesImpl newAttrs = new AttributesImpl(attrs);
				AttributeHelper.removeAttribute(newAttrs, "length");
				this.tableBuilder.startElement(newAttrs);
			}
		}

		public void addCategoryItem(SaxNode node, Attributes attrs) {
			// category key: from the enclosing CATEGORY element, else from the
			// categoryKey attribute.
			SaxNode category = node.findSelfOrAncestor(CATEGORY_TAG);
			String categoryKey = null;
			if (category != null)
				categoryKey = 
					AttributeHelper.getStringAttribute(category.getAttributes(),
	                                                   "key", (String) null);
			if (categoryKey == null)
				categoryKey = AttributeHelper.getStringAttribute(attrs, "categoryKey", "");
			
			String key = AttributeHelper.getStringAttribute(attrs,"key", "");
			
			// requireAttribute is called only when "value" is absent, so the 0.0 default below is
			// never silently used for a missing value.
			if (AttributeHelper.getStringAttribute(attrs,"value", null) == null)
				AttributeHelper.requireAttribute(attrs, "value");
			double value = AttributeHelper.getDoubleAttribute(attrs, "value", 0.0);

			if (this.drawKind == BAR || this.drawKind == BAR_3D || this.drawKind == AREA
					|| this.drawKind == STACKED_BAR || this.drawKind == STACKED_AREA
					|| this.drawKind == LINE || this.drawKind == LINE_3D
					|| this.drawKind == WATERFALL) {

				// values with the same category and key are summed up
				String path = categoryKey + '_' + key;
				IndexedValue entry = (IndexedValue) this.entries.get(path);
				if (entry != null) {
					entry.setValue(entry.getValue() + value);
				} else {
					// NamePrefix remembers the category length so closeCategoryChart can split the
					// path back into category and key.
					entry = new NamePrefix(categoryKey, path, value);
					this.entries.put(path, entry);
				}
				this.totalValue += value;
			} else if (this.drawKind == TABLE || this.drawKind == SORTED_TABLE || this.drawKind == AGGREGATED_TABLE) {
				this.tableBuilder.addRow(categoryKey, key, value);
			}
		}

		@Override
		public void handleEnd(String tag) {
			if (tag.equals(categoryChartTag)) {
				closeCategoryChart();
			}
		}

		protected void closeCategoryChart() {
			if (this.drawKind == BAR || this.drawKind == BAR_3D || this.drawKind == AREA
			    || this.drawKind == STACKED_BAR || this.drawKind == STACKED_AREA
			    || this.drawKind == LINE || this.drawKind == LINE_3D
			    || this.drawKind == WATERFALL) {
				// Reads the chart's attributes from currentNode, so this must run while the
				// CATEGORYCHART element is still the current node.
				AttributesImpl attrs = HlPxmlToPxmlStyleSheet.this.currentNode.attributes;
				String title = AttributeHelper.getStringAttribute(attrs, "title", "");
				String valuesTitle = AttributeHelper.getStringAttribute(attrs, "valuesTitle", "");
				String keysTitle = AttributeHelper.getStringAttribute(attrs, "keysTitle", "");
	
				AttributesImpl newAttrs = new AttributesImpl(attrs);
				AttributeHelper.removeAttribute(newAttrs, "title");
				AttributeHelper.removeAttribute(newAttrs,"valuesTitle");
				AttributeHelper.removeAttribute(newAttrs,"categoriesTitle");
				AttributeHelper.removeAttribute(newAttrs,"keysTitle");
				// drawAs: now it's in 'type'
				AttributeHelper.removeAttribute(newAttrs,"drawAs");
				AttributeHelper.removeAttribute(newAttrs, "sortBy");
				AttributeHelper.removeAttribute(newAttrs, "sortAscending");

				// the graph uses the names 'rangeTitle' and 'domainTitle'.
				AttributeHelper.addAttribute(newAttrs,"title", title);
				AttributeHelper.addAttribute(newAttrs,"rangeTitle", valuesTitle);
				AttributeHelper.addAttribute(newAttrs,"domainTitle", keysTitle);
				
				applyLayoutDirection(newAttrs, true);

				if (AttributeHelper.getStringAttribute(newAttrs, "width", (String) null) == null)
					AttributeHelper.addAttribute(newAttrs, "width", "max");
				if (AttributeHelper.getStringAttribute(newAttrs, "length", (String) null) == null)
					AttributeHelper.addAttribute(newAttrs, "length", "max");

				// collect row and column categories in sorted order
				LinkedHashSet rows = new LinkedHashSet();
				LinkedHashSet columns = new LinkedHashSet();
				SortedEntries sortedEntries = new SortedEntries(this.entries.values(),
	        sortBy, sortAscending);
				for (Enumeration en = sortedEntries.elements(); en.hasMoreElements();) {
					NamePrefix entry = (NamePrefix) en.nextElement();
					String categoryKey = entry.getPrefix();
					// The label was built as categoryKey + '_' + key, so skipping the prefix plus
					// one character drops the underscore. For example, "North_Q1" with prefix
					// "North" (length 5) gives "Q1".
					String localKey = 
						entry.getLabel().substring(entry.getPrefixLength() + 1);
					rows.add(categoryKey);
					columns.add(localKey);
				}

				// values row by row; missing combinations become 0
				StringBuffer entryValues = new StringBuffer();
				for (Iterator r = rows.iterator(); r.hasNext();) {
					String categoryKey = (String) r.next();
					for (Iterator c = columns.iterator(); c.hasNext();) {
						String localKey = (String) c.next();
						String path = categoryKey + '_' + localKey;
						IndexedValue entry = (IndexedValue) this.entries.get(path);
						if (entryValues.length() > 0) entryValues.append(',');
						entryValues.append((entry == null) ? "0" : entry.getValue() + "");
					}
				}
				AttributeHelper.addAttribute(newAttrs, "values", entryValues.toString());

				StringBuffer rowCategories = new StringBuffer();
				for (Iterator r = rows.iterator(); r.hasNext();) {
					String categoryKey = (String) r.next();

					categoryKey = escapeCommas(categoryKey);

					if (rowCategories.length() > 0) rowCategories.append(',');
					rowCategories.append(categoryKey);
				}
				AttributeHelper.addAttribute(newAttrs, "rowCategories", rowCategories.toString());

				StringBuffer valueCategories = new StringBuffer();
				for (Iterator c = columns.iterator(); c.hasNext();) {
					String localKey = (String) c.next();

					localKey = escapeCommas(localKey);

					if (valueCategories.length() > 0) valueCategories.append(',');
					valueCategories.append(localKey);
				}
				AttributeHelper.addAttribute(newAttrs, "colCategories", valueCategories.toString());                        
	                        
				// drawAs becomes type
				AttributeHelper.addAttribute(newAttrs, "type", AttributeHelper.getStringAttribute(attrs, "drawAs", "Bar"));                        

				copyTransformSourceId(attrs, newAttrs);
				HlPxmlToPxmlStyleSheet.this.emitElementWithClass(CATEGORYGRAPH_TAG, newAttrs, 
            "grwCategoryChart grwMainBox");

			} else if (this.drawKind == TABLE || this.drawKind == SORTED_TABLE || this.drawKind == AGGREGATED_TABLE) {
				// The table is closed with empty attributes. Its opening attributes were already
				// given in readChartAttributes.
				this.tableBuilder.endElement(new AttributesImpl());
			}
		}

	}

	class XYChartHandler extends EscapingProcessor {
		public static final String copyright = "(c) Copyright Example Vendor Inc.";

		final int POLAR = 0;
		final int SCATTER = 1;
		final int AREA = 2;
		final int STACKED_AREA = 3;
		final int LINE = 4;
		final int STEP = 5;
		final int STEP_AREA = 6;
		final int TIME_SERIES = 7;
		final int TABLE = 8;
		final int SORTED_TABLE = 9;

		// The kind of the diagram.
		int chartKind;

		// collect entries for the diagram; it is just one table, but we have to fill
		// it item by item.
		Hashtable seriesPoints;

		XYChartBuilder builder;

		XYChartHandler() {
		}

		@Override
		protected boolean opensNode(String tag) {
			return tag.equals(xyChartTag);
		}

		@Override
		public String[] handledTags() {
			return new String[] { xyChartTag, XYITEM_TAG };
		}

		@Override
		public void handleStart(SaxNode node, String tag, Attributes attrs) {
			if (tag.equals(xyChartTag)) {
				readChartAttributes(attrs);
			} else if (tag.equals(XYITEM_TAG)) {
				addXYItem(attrs);
			}
		}

		public void readChartAttributes(Attributes attrs) {
			// The names map one-to-one, by position, to the kind constants. A missing drawAs means
			// LINE.
			this.chartKind = 
          AttributeHelper.getIntOption(
      				attrs, "drawAs", 
      				new String[] { "Polar", "Scatter", "Area", "StackedArea", "Line", "Step", "StepArea", "TimeSeries",
      								   "Table", "SortedTable"},
      				new int[] {   POLAR,     SCATTER,    AREA,      STACKED_AREA,   LINE,     STEP,    STEP_AREA,     TIME_SERIES,
									   TABLE,   SORTED_TABLE}, 
					LINE);

			// Compact mode turns every chart kind into SORTED_TABLE. After this, only the table
			// branch below runs for this chart.
			if (HlPxmlToPxmlStyleSheet.this.compact 
			    && this.chartKind != TABLE && this.chartKind != SORTED_TABLE) {
				// compact mode: all non-table output becomes a sorted table
				this.chartKind = SORTED_TABLE;
			}

			if (this.chartKind == POLAR || this.chartKind == SCATTER 
			    || this.chartKind == AREA || this.chartKind == STACKED_AREA 
			    || this.chartKind == LINE || this.chartKind == STEP
			    || this.chartKind == STEP_AREA || this.chartKind == TIME_SERIES) {
				this.seriesPoints = new Hashtable();
			} else if (this.chartKind == TABLE || this.chartKind == SORTED_TABLE) {
				this.builder = 
					new XYChartBuilder(attrs, 
					                   AttributeHelper.getStringAttribute(attrs, "title", null), 
					                   AttributeHelper.getStringAttribute(attrs, "seriesTitle", "Series"), 
					                   AttributeHelper.getStringAttribute(attrs, "xAxisTitle", null), 
					                   AttributeHelper.getStringAttribute(attrs, "yAxisTitle", null), 
					                   AttributeHelper.getBooleanAttribute(attrs, "computeAggregatesOnInnermostDimension", false), 
					                   (this.chartKind == TABLE));
				AttributesImpl newAttrs = new AttributesImpl(attrs);
				AttributeHelper.removeAttribute(newAttrs, "length");
				this.builder.startElement(newAttrs);
			}

		}

		public void addXYItem(Attributes attrs) {
			String seriesTitle = 
				AttributeHelper.getStringAttribute(attrs,"seriesTitle", "");
			// The x and y checks run before parsing, so a missing coordinate is reported instead
			// of falling back to 0.0.
			AttributeHelper.requireAttributeIfMissing(attrs,"x", AttributeHelper.getStringAttribute(attrs,"x",null));
			double x = AttributeHelper.getDoubleAttribute(attrs, "x", 0.0);
			AttributeHelper.requireAttributeIfMissing(attrs,"y", AttributeHelper.getStringAttribute(attrs,"y",null));
			double y = AttributeHelper.getDoubleAttribute(attrs, "y", 0.0);

			if (this.chartKind == POLAR || this.chartKind == SCATTER 
			    || this.chartKind == AREA
			    || this.chartKind == STACKED_AREA || this.chartKind == LINE 
			    || this.chartKind == STEP
			    || this.chartKind == STEP_AREA || this.chartKind == TIME_SERIES) {
				// Points are grouped per series title. Items without a seriesTitle share the ""
				// series.
				Vector points = (Vector) this.seriesPoints.get(seriesTitle);
				if (points == null) {
					points = new Vector();
					this.seriesPoints.put(seriesTitle, points);
				}
				points.add(new Point2D.Double(x, y));
			} else if (this.chartKind == TABLE || this.chartKind == SORTED_TABLE) {
				this.builder.addRow(seriesTitle, x, y);
			}
		}

		@Override
		public void handleEnd(String tag) {
			if (tag.equals(xyChartTag)) {
				closeXYChart();
			}
		}

		protected void closeXYChart() {
			if (this.chartKind == POLAR || this.chartKind == SCATTER 
			    || this.chartKind == AREA 
			    || this.chartKind == STACKED_AREA || this.chartKind == LINE
			    || this.chartKind == STEP 
			    || this.chartKind == STEP_AREA || this.chartKind == TIME_SERIES) {
				// Reads the chart's attributes from currentNode, so this must run while the
				// XYCHART element is still the current node.
				AttributesImpl attrs = HlPxmlToPxmlStyleSheet.this.currentNode.attributes;
				// The type comes from the original drawAs text. Its default "Line" matches the
				// LINE default used when parsing chartKind.
				String drawKind = AttributeHelper.getStringAttribute(attrs, "drawAs", "Line");
	
				String title = AttributeHelper.getStringAttribute(attrs, "title", "");
				String xAxisTitle = AttributeHelper.getStringAttribute(attrs, "xAxisTitle", "");
				String yAxisTitle = AttributeHelper.getStringAttribute(attrs, "yAxisTitle", "");
	
				AttributesImpl newAttrs = new AttributesImpl(attrs);
				AttributeHelper.removeAttribute(newAttrs, "title");
				AttributeHelper.removeAttribute(newAttrs,"xAxisTitle");
				AttributeHelper.removeAttribute(newAttrs,"yAxisTitle");
				// drawAs: now type
				AttributeHelper.removeAttribute(newAttrs,"drawAs");
				AttributeHelper.addAttribute(newAttrs,"title", title);
				AttributeHelper.addAttribute(newAttrs,"xAxisLabel", xAxisTitle);
				AttributeHelper.addAttribute(newAttrs,"yAxisLabel", yAxisTitle);
                
				applyLayoutDirection(newAttrs, true);
				if (AttributeHelper.getStringAttribute(newAttrs, "width", (String) null) == null)
					AttributeHelper.addAttribute(newAttrs, "width", "max");
				if (AttributeHelper.getStringAttribute(newAttrs, "length", (String) null) == null)
					AttributeHelper.addAttribute(newAttrs, "length", "max");

				if (this.seriesPoints.size() > 1) {
					// with more than one series: the series title of every point
	
					StringBuffer series = new StringBuffer();
					for (Enumeration e = this.seriesPoints.keys(); e.hasMoreElements();) {
						String seriesTitle = (String) e.nextElement();
						Vector points = (Vector) this.seriesPoints.get(seriesTitle);
						for (int i = 0; i < points.size(); i++)
							series.append("," + escapeCommas(seriesTitle));
					}
					// Each series title is repeated once per point so this list lines up index by
					// index with xValues and yValues. It is written only when there is more than
					// one series. The alignment holds because both loops enumerate the same
					// unchanged Hashtable keys in the same order.
					AttributeHelper.addAttribute(newAttrs, "seriesTitles", series.substring(1));
				}

				// x and y values of all points
				StringBuffer xValues = new StringBuffer();
				StringBuffer yValues = new StringBuffer();
				for (Enumeration e = this.seriesPoints.keys(); e.hasMoreElements();) {
					String seriesTitle = (String) e.nextElement();

					Vector points = (Vector) this.seriesPoints.get(seriesTitle);
					for (int i = 0; i < points.size(); i++) {
						Point2D.Double point = (Point2D.Double) points.get(i);
						xValues.append("," + point.x);
						yValues.append("," + point.y);
					}
				}
				// At least one point must have been collected here. With no XYITEM, the buffers
				// are empty and substring(1), which drops the leading comma, throws
				// StringIndexOutOfBoundsException.
				AttributeHelper.addAttribute(newAttrs, "xValues", xValues.substring(1));
				AttributeHelper.addAttribute(newAttrs, "yValues", yValues.substring(1));
	
				AttributeHelper.addAttribute(newAttrs, "type", drawKind);
	                    
				copyTransformSourceId(attrs, newAttrs);
				HlPxmlToPxmlStyleSheet.this.emitElementWithClass(xyGraphTag, newAttrs, 
              "grwXyChart grwMainBox");

			} else if (this.chartKind == TABLE || this.chartKind == SORTED_TABLE) {
				this.builder.endElement(new AttributesImpl());
			}
		}

	}
}
