/*
 * Builds a JFreeChart XY chart of one of eight types from parallel x, y and optional series-title
 * arrays read from XML attributes, then styles its plot. The overridden hooks depend on call
 * order: parseCommonAttributes fills the fields, and parseData then builds the dataset with
 * getDataSet or getTableDataSet and creates chart. applyChartStyle and parseForegroundAlpha read
 * chart.getPlot(), so they need parseData to have run first. getDataSet also records the smallest
 * and largest y value, which applyRangeLowerBound later uses to lower the range axis. Data errors
 * are raised as AttributeException through sneakyThrow without being declared.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.CantHappenException;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.xml.sax.Attributes;

/**
 * Intended to capture all graphs that can be represented
 * in 2D by an x-axis and a y-axis.
 */
public class XYGraph extends BusinessGraph {
    public static final String COPYRIGHT = "(c) Copyright Sample Corporation";

    /**
     * The x value at index i pairs with the y value and, if present, the series title at the same
     * index; getDataSet requires all three arrays to have equal length.
     */
    double [] xValues;
    double [] yValues;
    /**
     * Null when the attribute is absent, in which case all points go into one untitled series
     * whose legend entry is hidden.
     */
    String [] seriesTitles; // A series title per x and y value.
    String xAxisLabel;
    String yAxisLabel;
    /**
     * Holds one of the type constants below and selects both the ChartFactory method and the
     * dataset class.
     */
    int chartType;

    boolean plotOrientationHorizontal;

    /**
     * These start at the opposite extremes so the first y value seen replaces both. getDataSet
     * only widens them and never resets them, so they cover every y value it has scanned.
     */
    double maxYValue = -java.lang.Double.MAX_VALUE;
    double minYValue = java.lang.Double.MAX_VALUE;

    // Values for the chart type attribute:
    static final int POLAR = 0;
    /**
     * These values must match, position by position, the names passed to getIntOption in
     * readChartType.
     */
    static final int SCATTER = 1;
    static final int AREA = 2;
    static final int STACKED_AREA = 3;
    static final int LINE = 4;
    static final int STEP = 5;
    static final int STEP_AREA = 6;
    static final int TIME_SERIES = 7;

    public XYGraph(int nodeId) {
        super(nodeId);
    }

    /**
     * Runs the base parsing first, then fills every field that parseData and getDataSet read,
     * including chartType.
     */
    @Override
    public void parseCommonAttributes(Attributes attr) {
        super.parseCommonAttributes(attr);
        readXValues(attr);
        readYValues(attr);
        readSeriesTitles(attr);
        readXAxisLabel(attr);
        readYAxisLabel(attr);
        readChartType(attr);
        readPlotOrientation(attr);
    }

    /**
     * Each step here calls chart.getPlot(), so chart must already have been built by parseData.
     */
    @Override
    public void applyChartStyle(Attributes attr) {
        super.applyChartStyle(attr);
        applyRangeLowerBound(attr);
        applyDomainCrosshairLockedOnData(attr);
        applyDomainCrosshairValue(attr);
        applyDomainCrosshairVisible(attr);
        applyDomainGridlinesVisible(attr);
        applyRangeCrosshairLockedOnData(attr);
        applyRangeCrosshairValue(attr);
        applyRangeCrosshairVisible(attr);
        applyRangeGridlinesVisible(attr);
    }

    /**
     * A null default lets a missing or unusable attribute be told apart from an empty array, and
     * that case is handed to requireAttribute.
     */
    protected void readXValues(Attributes attr) {
        xValues = AttributeHelper.getDoubleArrayAttribute(attr, "xValues", (double[]) null);
        if (xValues == null) {
            AttributeHelper.requireAttribute(attr, "xValues");
        }

    }

    protected void readYValues(Attributes attr) {

        yValues = AttributeHelper.getDoubleArrayAttribute(attr, "yValues", (double[]) null);
        if (yValues == null) {
            AttributeHelper.requireAttribute(attr, "yValues");
        }
    }

    protected void readSeriesTitles(Attributes attr) {
        seriesTitles = AttributeHelper.getStringArrayAttribute(attr, "seriesTitles", (String[])null);
    }

    protected void readXAxisLabel(Attributes attr) {
        xAxisLabel = AttributeHelper.getStringAttribute(attr,"xAxisLabel", "");
    }

    protected void readYAxisLabel(Attributes attr) {
        yAxisLabel = AttributeHelper.getStringAttribute(attr,"yAxisLabel", "");
    }

    /**
     * "horizontal" maps to true and "vertical" to false; any other value, or no value, falls back
     * to false, giving a vertical plot.
     */
    protected void readPlotOrientation(Attributes attr) {
        plotOrientationHorizontal = AttributeHelper.getBooleanOption(attr, "plotOrientation",
                new String[] {"horizontal", "vertical"},
                new boolean[] {true, false},
                false);
    }

    /**
     * Adds the series to the dataset, which is either an XYSeriesCollection
     * or a DefaultTableXYDataset.
     **/
    protected void addSeries(XYDataset ds, XYSeries series) {
        // Only these two dataset types are handled: any XYDataset that is not an
        // XYSeriesCollection is cast to DefaultTableXYDataset.
        if(ds instanceof XYSeriesCollection) {
            ((XYSeriesCollection) ds).addSeries(series);
        } else {
            ((DefaultTableXYDataset) ds).addSeries(series);
        }
    }

    /**
     * Give a dataset suitable for drawing a StackedXYArea plot.
     * This plot has some special requirements:
     * All series in the dataset must have the same number of items and the x values of different series need to be the same.

     * @param a - the attributes from which to extract data.
     * @throws AttributeException - thrown if any of the requirements above are not met.
     * @return - a new DefaultTableXYDataset containing the data in a.
     */
    protected DefaultTableXYDataset getTableDataSet(Attributes a) {

        // The cast holds only when chartType is STACKED_AREA, because that is the only case in
        // which getDataSet allocates a DefaultTableXYDataset.
        DefaultTableXYDataset ds = (DefaultTableXYDataset) getDataSet(a);

        // A dataset with no series, which comes from an empty seriesTitles array, passes
        // unchecked.
        if (ds.getSeriesCount() > 0) {
            int itemCount = ds.getItemCount(0);

            // Each series from index 1 on is compared with series 0. For example, series A with x
            // {1, 2} and series B with x {1, 3} pass the count check, but item 1 fails because 3
            // differs from 2.
            for (int series = 1; series < ds.getSeriesCount(); series++) {

                if(ds.getItemCount(series) != itemCount) {
                    throw sneakyThrow(new AttributeException(a,"xValues", Res.getCodedMessage(31382, "layoutnode","XYGraph.getTableDataSet","The number of items in all series must be the same for the \"StackedArea\" type.")));
                }

                for (int item = 0; item < itemCount; item++) {
                    // Series are built with auto-sort on, so this compares the sorted x values by
                    // position with exact double equality.
                    if(ds.getX(series, item).doubleValue() != ds.getX(0, item).doubleValue()) {
                        throw sneakyThrow(new AttributeException(a,"xValues", Res.getCodedMessage(31383, "layoutnode","XYGraph.getTableDataSet", "The x values of different series need to be the same for the \"StackedArea\" type.")));
                    }
                }
            }
        }

        return ds;
    }

    /**
     * Give a dataset suitable for drawing the XY chart types.
     * The dataset holds one series per distinct series title.
     * Depending on the chart type, a dataset which supports stacking
     * is used instead of a plain series collection.
     */
    protected XYDataset getDataSet(Attributes a)  {
        // Allocate a dataset:
        XYDataset ds;

        // Checked before anything is scanned, so a length mismatch leaves the y range untouched.
        if (xValues.length != yValues.length) {
            throw sneakyThrow(new AttributeException(a,"xValues",
                    Res.getCodedMessageWithArgs(31384, "layoutnode","XYGraph.getDataSet", "The number of xValues and yValues differ (Have {0} xValues and {1} yValues)", 
                            new Object[] { new Integer(xValues.length), new Integer(yValues.length) })));
        }

        // Find the maximum and minimum y value:
        for (int i = 0; i < yValues.length; i++) {
            if (yValues[i] > maxYValue) {
                maxYValue = yValues[i];
            }
            if (yValues[i] < minYValue) {
                minYValue = yValues[i];
            }
        }

        // Allocate a data set which supports stacking, if this is necessary
        // for the chart type:
        if (chartType == STACKED_AREA) {
            // Only the stacked type gets the table dataset that createStackedXYAreaChart needs;
            // every other type gets a plain series collection.
            ds = new DefaultTableXYDataset();
        } else {
            ds = new XYSeriesCollection();
        }

        /* Create a set of series for the dataset to be filled:
         * There will be one XYSeries for each distinct entry in seriesTitles.
         * Allocate an XYSeries for the dataset to be filled.
         * Make sure all series get different titles by collecting
         * them in a hashtable, this will automatically unify
         * double titles.
         */

        if ( seriesTitles == null ) {
            // Auto-sort is on and duplicate x values are off, so addOrUpdate replaces the y of an
            // x already in the series. For example, x {1, 1} with y {3, 5} gives the single point
            // (1, 5). DefaultTableXYDataset does not accept series that allow duplicate x values.
            XYSeries ser = new XYSeries("", true, false);

            // Add elements to the series:
            for (int i = 0; i < xValues.length; i++) {
                ser.addOrUpdate(xValues[i], yValues[i]);
            }

            // ... add the series to the dataset:
            addSeries(ds, ser);

        } else {

            // Avoid double entries, collect the distinct titles in a hashtable:
            if (xValues.length != seriesTitles.length) {
                // A titles array of a different length would leave points without a series or
                // titles without points, so it is rejected here.
                throw sneakyThrow(new AttributeException(a,"xValues",
                        Res.getCodedMessageWithArgs(31385, "layoutnode","XYGraph.getDataSet", "When seriesTitles are specified, they must have same number as xValues and yValues. Have {0} xValues and {1} seriesTitles", new Object[] {
                                new Integer(xValues.length), new Integer(seriesTitles.length) }
                        )));
            }

            // Keying each title by itself collapses repeated titles into one entry. Hashtable
            // enumeration order is unspecified, so the order of series in the dataset need not
            // follow the input order.
            Hashtable elements = new Hashtable();
            for (int i = 0; i < seriesTitles.length; i++) {
                elements.put(seriesTitles[i], seriesTitles[i]);
            }

            // Create a series for each element in series:
            Enumeration en = elements.elements();
            // Each distinct title triggers a full pass over all points, so the work is the number
            // of points times the number of distinct titles.
            while (en.hasMoreElements()) {
                String tmp = (String) en.nextElement();
                XYSeries ser = new XYSeries(tmp, true, false);

                for (int i = 0; i < xValues.length; i++) {
                    // The comparison uses String.equals, so a null entry in seriesTitles would
                    // throw here.
                    if (seriesTitles[i].equals(tmp)) {
                        ser.addOrUpdate(xValues[i], yValues[i]);
                    }
                }
                // ... add the series to the data set:
                addSeries(ds, ser);
            }
        }

        return ds;
    }

    protected void readChartType(Attributes attr) {
        // The matching of type names to constants depends on position; LINE is used when the
        // attribute is absent.
        chartType = AttributeHelper.getIntOption (attr, "type", new String[] { "Polar", "Scatter", "Area", "StackedArea", "Line", "Step", "StepArea", "TimeSeries" },
                new int[] { POLAR, SCATTER, AREA, STACKED_AREA, LINE, STEP, STEP_AREA, TIME_SERIES }, LINE);
    }

    @Override
    protected void parseData(Attributes attr) {
        // Only STACKED_AREA takes the checked table dataset. POLAR and TIME_SERIES ignore
        // plotOrientationHorizontal, and POLAR also ignores both axis labels.
        switch (chartType) {
            case LINE:
                chart = ChartFactory.createXYLineChart(title, xAxisLabel, yAxisLabel,
                        getDataSet(attr), plotOrientationHorizontal ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL,
                        true, true, false);
                break;
            case SCATTER:
                chart = ChartFactory.createScatterPlot(title, xAxisLabel, yAxisLabel,
                        getDataSet(attr), plotOrientationHorizontal ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL,
                        true, true, false);
                break;
            case AREA:
                chart = ChartFactory.createXYAreaChart(title, xAxisLabel, yAxisLabel,
                        getDataSet(attr), plotOrientationHorizontal ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL,
                        true, true, false);
                break;
            case STEP:
                chart = ChartFactory.createXYStepChart(title, xAxisLabel, yAxisLabel,
                        getDataSet(attr), plotOrientationHorizontal ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL,
                        true, true, false);
                break;
            case STACKED_AREA:
                chart = ChartFactory.createStackedXYAreaChart(title, xAxisLabel, yAxisLabel,
                        getTableDataSet(attr), plotOrientationHorizontal ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL,
                        true, true, false);
                break;
            case POLAR:
                chart = ChartFactory.createPolarChart(title,
                        getDataSet(attr), true, true, false);
                break;
            case STEP_AREA:
                chart = ChartFactory.createXYStepAreaChart(title,xAxisLabel,yAxisLabel, getDataSet(attr),
                        plotOrientationHorizontal ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL,
                        true, true, false);
                break;
            case TIME_SERIES:
                chart = ChartFactory.createTimeSeriesChart(title,xAxisLabel,yAxisLabel, getDataSet(attr),
                        true, true, false);
                break;
            default:
                // This is reached only if chartType holds a value outside the eight constants,
                // which readChartType does not produce.
                throw new CantHappenException(Res.getCodedMessage(31386, "layoutnode","XYGraph.initChart","Internal error: Invalid code type for XYGraph"));
        }

        if (bgColor != null) {
            chart.setBackgroundPaint(bgColor);
        }
        else {
            // Without a configured bgColor, the chart's background paint is cleared instead of
            // keeping the default that ChartFactory set.
            chart.setBackgroundPaint(null);
        }

        Plot plot = chart.getPlot();

        // Polar charts are not XYPlot instances, so they skip this styling, and the apply methods
        // below skip them as well.
        if (plot instanceof XYPlot) {
            XYPlot plot1 = (XYPlot)plot;
            plot.setBackgroundPaint(Color.lightGray);
            plot1.setDomainGridlinePaint(Color.white);
            plot1.setDomainGridlinesVisible(true);
            plot1.setRangeGridlinePaint(Color.white);

            // Hide the legend entry of the single untitled series:
            if (seriesTitles == null) {
                // The lone untitled series has an empty name, so its legend entry would carry no
                // text.
                plot1.getRenderer().setSeriesVisibleInLegend(Boolean.FALSE);
            }
        } else if (plot instanceof PolarPlot) {
        }
    }

    protected void applyRangeLowerBound(Attributes attr) {
        // The string lookup only tests whether the attribute is present; the boolean lookup then
        // decides whether to lower the bound. min and max come from getDataSet, so parseData must
        // have run first.
        if( AttributeHelper.getStringAttribute(attr,"raiseLowerRangeBound", null) != null && chart.getPlot() instanceof XYPlot) {
            // For example, with y values from 2 to 12 the range is 10, so the lower bound becomes
            // 2 - 1 = 1.
            if(AttributeHelper.getBooleanAttribute(attr,"raiseLowerRangeBound", true)) {
                // Put the lower bound one tenth of the y range below the minimum y value:
                double newValue = minYValue - (maxYValue - minYValue)/10.0;
                ((XYPlot)chart.getPlot()).getRangeAxis().setLowerBound(newValue);
            }
        }
    }

    @Override
    protected void parseForegroundAlpha(Attributes attr) {
        // STEP_AREA always gets a foreground alpha: with no attribute it falls back to 0.6, while
        // other types keep the plot default unless the attribute is given.
        if (AttributeHelper.getStringAttribute(attr,"foregroundAlpha", null) != null || chartType == STEP_AREA) {
            chart.getPlot().setForegroundAlpha((float)AttributeHelper.getDoubleAttribute(attr, "foregroundAlpha", 0.6));
        }
    }

    protected void applyDomainCrosshairLockedOnData(Attributes attr) {
        // All apply methods follow one pattern: act only when the attribute is present and the
        // plot is an XYPlot, with the default used only by the typed lookup.
        if( AttributeHelper.getStringAttribute(attr,"domainCrosshairLockedOnData", null) != null && chart.getPlot() instanceof XYPlot) {
            Boolean value = AttributeHelper.getBooleanAttribute(attr,"domainCrosshairLockedOnData", true);
            ((XYPlot)chart.getPlot()).setDomainCrosshairLockedOnData(value);
        }
    }

    protected void applyDomainCrosshairValue(Attributes attr) {
        if( AttributeHelper.getStringAttribute(attr,"domainCrosshairValue", null) != null && chart.getPlot() instanceof XYPlot) {
            // The fallback of 1.0 is used only when the attribute is present but the double lookup
            // returns its default.
            double value = AttributeHelper.getDoubleAttribute(attr,"domainCrosshairValue", 1.0);
            ((XYPlot)chart.getPlot()).setDomainCrosshairValue(value);
        }
    }

    protected void applyDomainCrosshairVisible(Attributes attr) {
        // The Boolean is auto-unboxed for the setter, so a null result would throw a
        // NullPointerException.
        if( AttributeHelper.getStringAttribute(attr,"domainCrosshairVisible", null) != null && chart.getPlot() instanceof XYPlot) {
            Boolean value = AttributeHelper.getBooleanAttribute(attr,"domainCrosshairVisible", true);
            ((XYPlot)chart.getPlot()).setDomainCrosshairVisible(value);
        }
    }

    protected void applyDomainGridlinesVisible(Attributes attr) {
        if( AttributeHelper.getStringAttribute(attr,"domainGridlinesVisible", null) != null && chart.getPlot() instanceof XYPlot) {
            Boolean value = AttributeHelper.getBooleanAttribute(attr,"domainGridlinesVisible", true);
            ((XYPlot)chart.getPlot()).setDomainGridlinesVisible(value);
        }
    }

    protected void applyRangeCrosshairLockedOnData(Attributes attr) {
        if( AttributeHelper.getStringAttribute(attr,"rangeCrosshairLockedOnData", null) != null && chart.getPlot() instanceof XYPlot) {
            Boolean value = AttributeHelper.getBooleanAttribute(attr,"rangeCrosshairLockedOnData", true);
            ((XYPlot)chart.getPlot()).setRangeCrosshairLockedOnData(value);
        }
    }

    protected void applyRangeCrosshairValue(Attributes attr) {
        // The value is passed on as given, with no check against the plot's current range.
        if( AttributeHelper.getStringAttribute(attr,"rangeCrosshairValue", null) != null && chart.getPlot() instanceof XYPlot) {
            double value = AttributeHelper.getDoubleAttribute(attr,"rangeCrosshairValue", 1.0);
            ((XYPlot)chart.getPlot()).setRangeCrosshairValue(value);
        }
    }

    protected void applyRangeCrosshairVisible(Attributes attr) {
        // The visibility setting is applied only to XY plots, matching the domain crosshair
        // handling above.
        if( AttributeHelper.getStringAttribute(attr,"rangeCrosshairVisible", null) != null && chart.getPlot() instanceof XYPlot) {
            Boolean value = AttributeHelper.getBooleanAttribute(attr,"rangeCrosshairVisible", true);
            ((XYPlot)chart.getPlot()).setRangeCrosshairVisible(value);
        }
    }

    protected void applyRangeGridlinesVisible(Attributes attr) {
        // Range gridlines are set only when asked for, whereas parseData always turns domain
        // gridlines on for XY plots.
        if( AttributeHelper.getStringAttribute(attr,"rangeGridlinesVisible", null) != null && chart.getPlot() instanceof XYPlot) {
            Boolean value = AttributeHelper.getBooleanAttribute(attr,"rangeGridlinesVisible", true);
            ((XYPlot)chart.getPlot()).setRangeGridlinesVisible(value);
        }
    }

    // Throws the given exception without it having to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast is unchecked, so the original exception, checked or not, is
        // thrown unchanged. The RuntimeException return type lets callers write "throw
        // sneakyThrow(...)" so the compiler treats that path as ending.
        throw (T) thrown;
    }

}
