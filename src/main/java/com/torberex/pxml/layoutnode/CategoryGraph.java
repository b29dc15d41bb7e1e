/*
 * Builds a category chart (bar, 3D bar, area, stacked bar, stacked area, line, 3D line or
 * waterfall) from flat attribute arrays. parseCommonAttributes stores row and column category
 * names, the values, the orientation, the axis titles and the chart type in fields. parseData then
 * turns those fields into a dataset and a chart, and sets the plot colours and axis fonts.
 * applyChartStyle and parseForegroundAlpha read the chart field through chart.getPlot(), so they
 * rely on parseData having already set it.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.CantHappenException;

import java.awt.Color;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.xml.sax.Attributes;

/**
 * A CategoryGraph node displays a bar, an area or a line graph.
 */
public class CategoryGraph extends BusinessGraph
{
    public static final String copyright4 = "(c) Copyright Sample Software Co.";

    /**
     * Holds the values in row-major order. Its length must equal rowCategories.length times
     * colCategories.length, and createDataset checks this.
     */
    double values[];
    String rowCategories[];
    String colCategories[];

    String domainTitle;
    String rangeTitle;
    boolean horizontal;

    /**
     * Holds one of the constants below, set by readChartType; it defaults to BAR when no type
     * attribute is given.
     */
    int chartType;

    /**
     * These codes appear in the intVal table of readChartType and in the switch of parseData. A
     * new type must be added to both places, or it falls into the CantHappenException branch.
     */
    static final int BAR       = 0;
    static final int BAR_3D    = 1;
    static final int AREA      = 2;
    static final int STACKED_BAR = 3;
    static final int STACKED_AREA = 4;
    static final int LINE      = 5;
    static final int LINE_3D   = 6;
    static final int WATERFALL = 7;

    /**
     * Creates the node.
     */
    public CategoryGraph(int subtypeId)
    {
        super(subtypeId);
    }

    /**
     * Reads the common business graph attributes.
     *
     * @param atts Attributes
     */
    @Override
    public void parseCommonAttributes(Attributes atts)
    {
        super.parseCommonAttributes(atts);

        // Determine data
        readRowCategories(atts);
        readColCategories(atts);
        readValues(atts);

        //determine chart orientation
        readPlotOrientation(atts);

        //determine chart axis titles
        readDomainTitle(atts);
        readRangeTitle(atts);

        //determine the chart type
        readChartType(atts);
    }

    @Override
    public void applyChartStyle(Attributes atts)
    {
      super.applyChartStyle(atts);

      // These readers call chart.getPlot() and cast it to CategoryPlot, so the chart must already
      // exist.
      readDomainGridlines(atts);
      readRangeCrosshairLocked(atts);
      readRangeCrosshairValue(atts);
      readRangeCrosshairVisible(atts);
      readRangeGridlines(atts);

       // Applies a 1.5 aspect ratio when no length is given; a width of 300 gives a length of 200.
       if (!hasLengthExpression())
         length = width * 1.0/1.5; //use aspect ratio 1.5 if no length is set
    }

    /**
     * Reads the row categories for the chart (property name "rowCategories"). If none are specified
     * this property is set to "" (no row description, ie. a single row).
     *
     * @param atts row categories specification
     */
    protected void readRowCategories(Attributes atts)
    {
        rowCategories = AttributeHelper.getStringArray(atts, "rowCategories", (String[]) null);

        // With no attribute there is a single row named "", so one row and 4 column categories
        // require exactly 4 values.
        if (rowCategories == null)
           rowCategories = (new String[]{""});
    }

    /**
     * Reads the colCategories attribute.
     * @see #readRowCategories(Attributes)
     */
    protected void readColCategories(Attributes atts)
    {
        colCategories = AttributeHelper.getStringArray(atts, "colCategories", (String[]) null);

        if (colCategories == null)
           colCategories = (new String[]{""});
    }

    /**
     * Reads the values attribute specified to the chart (property name values).
     * The attribute is required.
     */
    protected void readValues(Attributes atts)
    {
        values = AttributeHelper.getDoubleArray(atts, "values", (double[]) null);

       if (values == null)
          AttributeHelper.requireAttribute(atts, "values");
    }

    /**
     * Reads the domain axis title. Defaults to "" if none specified.
     * @param atts Attributes
     */
    protected void readDomainTitle(Attributes atts)
    {
      domainTitle = AttributeHelper.getString(atts, "domainTitle", "");
    }

    /**
     * Reads the range axis title. Defaults to "" if none specified.
     * @param atts Attributes
     */
    protected void readRangeTitle(Attributes atts)
    {
      rangeTitle = AttributeHelper.getString(atts, "rangeTitle", "");
    }

    /**
     * Reads the plot orientation of the chart. Must be one of "horizontal" or "vertical". Defaults to vertical.
     * @param atts Attributes
     */
    protected void readPlotOrientation(Attributes atts)
    {
      // The choice table maps "horizontal" to true and "vertical" to false; the default false
      // gives a vertical plot.
      horizontal = AttributeHelper.getBooleanChoice(atts, "plotOrientation", new String[] {"horizontal","vertical"}, new boolean[] {true,false}, false);
    }

    /**
     * Creates the category dataset.
     */
    protected CategoryDataset createDataset(Attributes atts)
    {
        //check number of categories
        int expectedNumberOfCategories = rowCategories.length * colCategories.length;
        // Example: 2 row categories and 3 column categories expect 6 values. Giving 5 raises an
        // AttributeException on the values attribute, thrown unchecked through sneakyThrow.
        int actualNumberOfCategories = values.length;
        if (actualNumberOfCategories != expectedNumberOfCategories)
           throw sneakyThrow(new AttributeException(atts, "values", Res.getMessage(31304, "layoutnode",
            "CategoryGraph.getDataSet",
            "Must have same number of values as row titles multiplied by column titles . "+
            "Have {0} values and {1} values", new Object[] {Integer.valueOf(values.length), Integer.valueOf(expectedNumberOfCategories)})));

        //create dataset
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        // index walks values row by row. With rows A,B and columns x,y, values[0] is A/x, [1] is
        // A/y, [2] is B/x and [3] is B/y.
        int index = 0;
        for (int row = 0; row < rowCategories.length; row++)
        {
          final String rowStr = rowCategories[row];

           for (int col = 0; col < colCategories.length; col++)
           {
             final String colStr = colCategories[col];
             // DefaultCategoryDataset.addValue replaces any value already stored under the same
             // row and column key. Duplicate category names therefore pass the count check, but
             // the later value wins.
             dataset.addValue(values[index++], rowStr, colStr);
           }
        }
        return dataset;
    }

    /**
     * Parses the chart type.
     * @param atts Attributes
     */
    protected void readChartType(Attributes atts)
    {
      // The two tables are parallel: the name at position i selects intVal[i], so "StackedArea"
      // gives STACKED_AREA. Their order must match the constants.
      String[] stringVal = {"Bar","Bar3D","Area","StackedBar","StackedArea","Line","Line3D","Waterfall"};
      int[] intVal = {BAR, BAR_3D, AREA, STACKED_BAR, STACKED_AREA, LINE, LINE_3D, WATERFALL};

      chartType = AttributeHelper.getIntChoice(atts,"type",stringVal,intVal,BAR);
    }

    /**
     * Creates the chart for the configured chart type and sets up its plot.
     */
    @Override
    protected void parseData(Attributes atts)
    {
        //create a chart based on the dataset
        switch (chartType)
        {
          case BAR:
              // Each case builds a new dataset through createDataset, so the value count is
              // checked when the chart is created. The three trailing flags of the JFreeChart
              // factory turn on the legend and tooltips and turn off URLs.
              chart = ChartFactory.createBarChart(title, domainTitle, rangeTitle, createDataset(atts), (horizontal?PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL), true,true,false);
              break;
          case BAR_3D:
              chart = ChartFactory.createBarChart3D(title, domainTitle, rangeTitle, createDataset(atts), (horizontal?PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL), true,true,false);
              break;
          case AREA:
              chart = ChartFactory.createAreaChart(title, domainTitle, rangeTitle, createDataset(atts), (horizontal?PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL), true, true, false);
              break;
          case STACKED_BAR:
              chart = ChartFactory.createStackedBarChart(title, domainTitle, rangeTitle, createDataset(atts), (horizontal?PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL), true,true,false);
              break;

          case STACKED_AREA:
              chart = ChartFactory.createStackedAreaChart(title, domainTitle, rangeTitle, createDataset(atts), (horizontal?PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL), true, true, false);
              break;

          case LINE:
              chart = ChartFactory.createLineChart(title, domainTitle, rangeTitle, createDataset(atts), (horizontal?PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL), true, true, false);
              break;

          case LINE_3D:
              chart = ChartFactory.createLineChart3D(title, domainTitle, rangeTitle, createDataset(atts), (horizontal?PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL), true, true, false);
              break;

          case WATERFALL:
              chart = ChartFactory.createWaterfallChart(title, domainTitle, rangeTitle, createDataset(atts), (horizontal?PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL), true, true, false);
              break;

          default:
              // Reached only if chartType holds a code that is not in the cases above;
              // readChartType only supplies codes from its table.
              throw new CantHappenException(Res.getString(31305, "layoutnode",
              "CategoryGraph.initChart",
              "Internal error: Invalid chart type"));
        }

        // A null background paint makes JFreeChart draw no chart background, so whatever lies
        // behind the node shows through.
        if (bgColor != null)
          chart.setBackgroundPaint(bgColor);
        else
          chart.setBackgroundPaint(null);

        // The cast holds because every factory used in the switch creates a chart with a
        // CategoryPlot.
        CategoryPlot plot = (CategoryPlot) chart.getPlot();

        //set the initial plotColor;
        plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinePaint(Color.white);

        // Both the axis and its label font are checked for null before deriveChartFont is applied,
        // so a chart without an axis or font is left as it is.
        if (plot.getDomainAxis(0) != null && plot.getDomainAxis(0).getLabelFont() != null)
         plot.getDomainAxis(0).setLabelFont(deriveChartFont(plot.getDomainAxis(0).getLabelFont()));

        if (plot.getRangeAxis(0) != null && plot.getRangeAxis(0).getLabelFont() != null)
         plot.getRangeAxis(0).setLabelFont(deriveChartFont(plot.getRangeAxis(0).getLabelFont()));

    }

    @Override
    protected void parseForegroundAlpha(Attributes atts)
    {
       String str = AttributeHelper.getString(atts, "foregroundAlpha", null);
       // An explicit foregroundAlpha always wins. Otherwise plain AREA charts get 0.6, so
       // overlapping areas stay partly visible, and the other types keep the plot's own alpha.
       if (str != null)
         chart.getPlot().setForegroundAlpha((float)AttributeHelper.getDouble(atts, "foregroundAlpha", 1.0));
       else if (chartType == AREA)
         chart.getPlot().setForegroundAlpha((float).6);
    }


    /**
     * Like the readers that follow, this changes the plot only when its attribute is present.
     * Otherwise the setting from parseData stays, here the domain gridlines made visible there.
     */
    protected void readDomainGridlines(Attributes atts)
    {
       String str = AttributeHelper.getString(atts, "domainGridlinesVisible", null);
       if (str != null)
         ( (CategoryPlot) chart.getPlot()).setDomainGridlinesVisible(AttributeHelper.getBoolean(atts,
           "domainGridlinesVisible", true));
    }

    protected void readRangeCrosshairLocked(Attributes atts)
    {
       String str = AttributeHelper.getString(atts, "rangeCrosshairLockedOnData", null);
       if (str != null)
         ( (CategoryPlot) chart.getPlot()).setRangeCrosshairLockedOnData(AttributeHelper.getBoolean(atts,
           "rangeCrosshairLockedOnData", true));
    }

    protected void readRangeCrosshairValue(Attributes atts)
    {
       String str = AttributeHelper.getString(atts, "rangeCrosshairValue", null);
       if (str != null)
         ( (CategoryPlot) chart.getPlot()).setRangeCrosshairValue(AttributeHelper.getDouble(atts,
           "rangeCrosshairValue", (double)1));
    }

    protected void readRangeCrosshairVisible(Attributes atts)
    {
       String str = AttributeHelper.getString(atts, "rangeCrosshairVisible", null);
       if (str != null)
         ( (CategoryPlot) chart.getPlot()).setRangeCrosshairVisible(AttributeHelper.getBoolean(atts,
           "rangeCrosshairVisible", true));
    }

    protected void readRangeGridlines(Attributes atts)
    {
       String str = AttributeHelper.getString(atts, "rangeGridlinesVisible", null);
       if (str != null)
         ( (CategoryPlot) chart.getPlot()).setRangeGridlinesVisible(AttributeHelper.getBoolean(atts,
           "rangeGridlinesVisible", true));
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        // The generic cast is erased, so a checked exception is thrown without being declared. The
        // RuntimeException return type lets callers write throw sneakyThrow(...) so the compiler
        // sees that the branch ends.
        throw (T) t;
    }
}
