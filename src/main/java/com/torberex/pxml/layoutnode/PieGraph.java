/*
 * Builds a JFreeChart pie, 3D pie or ring chart from node attributes. parseCommonAttributes first
 * reads values, titles, colors, type and the legend and label flags into fields. parseData then
 * merges entries that share a title, builds the dataset and creates the chart. applyChartStyle
 * finally tunes the existing plot and fills in a default length. The style readers dereference
 * chart, so they depend on parseData having run first, and most of them touch the plot only when
 * their attribute is present, leaving the library defaults otherwise.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.CantHappenException;

import java.awt.Color;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.RingPlot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

public class PieGraph extends BusinessGraph {
	public static final String COPYRIGHT = "(c) Copyright Sample Software Inc.";
	static Logger logger = Logger.getLogger(PieGraph.class);

	// data attributes
	double[] values;
	String[] titles;
	Color[] colors;
	/**
	 * One of the TYPE_ constants, set by readType and defaulting to TYPE_PIE.
	 */
	int type;

	boolean drawLegend = true;
	boolean drawLabels = true;

	static final int TYPE_PIE = 0;
	static final int TYPE_PIE_3D = 1;
	static final int TYPE_RING = 2;

	public PieGraph(int businessGraphType) {
		super(businessGraphType);
	}
	
	@Override
	protected void parseData(org.xml.sax.Attributes attrs) {
	  	switch(type) {
			case TYPE_PIE:
				// The legend follows drawLegend, tooltips are on and URLs are off. Because the
				// dataset is built here, the length check and title merge happen during parseData.
				chart=ChartFactory.createPieChart(title,createDataSet(attrs),drawLegend,true,false);	
				break;
			case TYPE_PIE_3D:
				chart=ChartFactory.createPieChart3D(title,createDataSet(attrs),drawLegend,true,false);	
				break;
			case TYPE_RING:
				chart=ChartFactory.createRingChart(title,createDataSet(attrs),drawLegend,true,false);	
				break;
			default:
				// readType only yields the three constants, so this branch is reached only if type
				// is set some other way.
				throw new CantHappenException(
						Res.getCodedMessage(
							31365,
							"layoutnode",
							"PieGraph.initChart",
							"Internal error: Invalid pie graph type"));
			}
		if (bgColor!=null) {
			chart.setBackgroundPaint(bgColor);				
		} else {
			// A null paint leaves the chart background unpainted, so whatever lies behind the node
			// shows through.
			chart.setBackgroundPaint(null);
		}
		PiePlot plot = (PiePlot) chart.getPlot();
		if (plot.getLabelFont()!=null) {
			plot.setLabelFont(deriveChartFont(plot.getLabelFont()));
		}
	}	
	
	@Override
	public void parseCommonAttributes(org.xml.sax.Attributes attrs) {
		super.parseCommonAttributes(attrs);
		readValues(attrs);
		readTitles(attrs);
		readColors(attrs);
		readType(attrs);
		readDrawLegend(attrs);
		readDrawLabels(attrs);
	}
	
	@Override
	public void applyChartStyle(org.xml.sax.Attributes attrs) {
		super.applyChartStyle(attrs);
		readCircular(attrs);
		readExplode(attrs);
		readIgnoreZeroValues(attrs);
		readInteriorGap(attrs);
		readStartAngle(attrs);
		readDepthFactor(attrs);
		readSeparatorsVisible(attrs);
		applyColors();
		if (!drawLabels) {
			PiePlot plot = (PiePlot) chart.getPlot();
			// Removing the label generator suppresses the section labels altogether.
			plot.setLabelGenerator(null);
		}
		// The default length keeps a fixed aspect ratio per type. Width 300 gives 200 for pie and
		// ring (width/1.5), and width 180 gives 80 for 3D (width*8/18).
		if (!hasLengthExpression()) {
			switch(type) {
				case TYPE_PIE:
				case TYPE_RING:
					length=(1.0*width)/1.5;
					break;
				case TYPE_PIE_3D:
					length=(8.0*width)/18.0;
					break;
			}
		}
	}

	/**
	 * Colors are applied by section index, which matches the merged order produced by
	 * aggregateByTitle. A null entry, left for titles whose indexes had no color, is passed on
	 * unchanged.
	 */
	protected void applyColors() {
		if (colors!=null) {
		  	PiePlot plot = (PiePlot)chart.getPlot();
		  	PieDataset dataSet=plot.getDataset();
		  	int t;
		  	for (t=0;t<colors.length;t++) {
		  		plot.setSectionPaint(t,colors[t]);		  	    		  		
		  	}
		}
	}

	protected void readValues(org.xml.sax.Attributes attrs) {
		values=AttributeHelper.getDoubleArrayAttributeChecked(
				attrs,
				"values",
				(double[])null,
				true);
		// When values is absent, pieValues is checked with requireAttribute instead.
		if (values==null) {
			AttributeHelper.requireAttribute(attrs,"pieValues");
		}
	}

	protected void readTitles(org.xml.sax.Attributes attrs) {
		titles=AttributeHelper.getStringArrayAttribute(attrs,"titles",(String[])null);
		if (titles==null) {
			AttributeHelper.requireAttribute(attrs,"pieTitles");
		}
	}

	protected void readColors(org.xml.sax.Attributes attrs) {
		String[] colorStr = AttributeHelper.getStringArrayAttribute(attrs,"colors",(String[])null);
	  	if (colorStr!=null) {
			colors = new Color[colorStr.length];
			for(int t=0;t<colorStr.length;t++) {
				colors[t]=parseColor(getName(),colorStr[t],"colors["+t+"]",null);
			}
		}
	}
	  
	protected void readType(org.xml.sax.Attributes attrs) {
	  	type=AttributeHelper.getIntOption(
	  			attrs,
	  			"type",
	  			new String[]{"Pie","Pie3D","Ring"},
	  			new int[]{TYPE_PIE,TYPE_PIE_3D,TYPE_RING},
	  			TYPE_PIE);
	}
	protected void readDrawLegend(org.xml.sax.Attributes attrs) {
		drawLegend=AttributeHelper.getBooleanAttribute(attrs,"drawLegend",drawLegend);	  	
	}
	
	protected void readDrawLabels(org.xml.sax.Attributes attrs) {
		drawLabels=AttributeHelper.getBooleanAttribute(attrs,"drawLabels",drawLabels);	  	
	}
		  
	protected PieDataset createDataSet(org.xml.sax.Attributes attrs) {
		// Mismatched lengths are reported against the values attribute before any merging, for
		// example 3 values with 2 titles.
		if (values.length!=titles.length)
			throw sneakyThrow(new AttributeException(attrs,"values",
				Res.getCodedMessageWithArgs(
					31364,
					"layoutnode",
					"PieGraph.getDataSet",
					"Number of sizes and titles differ (Have {0} sizes and {1} titles)",
					new Object[] {Integer.valueOf(values.length),Integer.valueOf(titles.length)})));
		
		aggregateByTitle();
		DefaultPieDataset dataSet=new DefaultPieDataset();
		int t;
		for (t=0;t<values.length;t++) {
			dataSet.setValue(titles[t],new java.lang.Double(values[t]));
		}
		return dataSet;
	}
	/**
	 * Merges entries that share a title: distinct titles keep their first-appearance order, their
	 * values are summed, and the color of the last occurrence that has a color index wins. For
	 * example, titles A,B,A with values 1,2,3 and colors red,green,blue become A,B with values 4,2
	 * and colors blue,green. An occurrence beyond the colors array contributes no color, so a
	 * title can end up with a null color.
	 */
	protected void aggregateByTitle() {
		Vector titlesv=new Vector();
		int t;
		for (t=0;t<titles.length;t++) {
			// Vector.contains compares with equals, so duplicates are detected by string content.
			if (!titlesv.contains(titles[t])) 
				titlesv.add(titles[t]);
		} 
		String newtitles[]=new String[titlesv.size()];
		newtitles=(String[])titlesv.toArray(newtitles);
		double newvalues[]=new double[titlesv.size()];
		Color newcolors[]= (colors==null) ? (Color[])null : new Color[titlesv.size()];
		int t2;
		for (t=0;t<newtitles.length;t++) {
			newvalues[t]=0.0;
			for (t2=0;t2<titles.length;t2++) {
				if (titles[t2].equals(newtitles[t])) {
					newvalues[t]+=values[t2];
					if (colors!=null && t2<colors.length) {
						newcolors[t]=colors[t2];
					}
				}				
			}
		}
		titles=newtitles;
		values=newvalues;
		colors=newcolors;
	}
	
	protected void readCircular(org.xml.sax.Attributes attrs) {
		String strVal=AttributeHelper.getStringAttribute(attrs,"circular",(String)null);
		if (strVal!=null) {
			PiePlot plot = (PiePlot)chart.getPlot();
			plot.setCircular(AttributeHelper.getBooleanAttribute(attrs,"circular",true));
		}
	}
	protected void readExplode(org.xml.sax.Attributes attrs) {
		String percent=AttributeHelper.getStringAttribute(attrs,"explodePercent",(String)null);
		String section=AttributeHelper.getStringAttribute(attrs,"explodeSection",(String)null);
		// Either attribute alone triggers the call, and the missing one falls back to section 0 or
		// percent 0.0.
		if (percent!=null || section!=null) {
			PiePlot plot = (PiePlot)chart.getPlot();
			plot.setExplodePercent(
					AttributeHelper.getIntAttribute(attrs,"explodeSection",0),
					AttributeHelper.getDoubleAttribute(attrs,"explodePercent",0.0));
		}
	}
	protected void readIgnoreZeroValues(org.xml.sax.Attributes attrs) {
		PiePlot plot = (PiePlot)chart.getPlot();
		boolean ignoreZeroValues; 
		// Unlike the other readers, this one always sets the flag, so an absent attribute resets
		// it to false.
		ignoreZeroValues=AttributeHelper.getBooleanAttribute(attrs,"ignoreZeroValues",false);
		plot.setIgnoreZeroValues(ignoreZeroValues);
	}
	protected void readInteriorGap(org.xml.sax.Attributes attrs) {
		String interiorGapStr=AttributeHelper.getStringAttribute(attrs,"interiorGap",(String)null);
		if (interiorGapStr!=null) {
			PiePlot plot = (PiePlot) chart.getPlot();
			plot.setInteriorGap(AttributeHelper.getDoubleAttribute(attrs,"interiorGap",0.0));
		}
	}
	protected void readStartAngle(org.xml.sax.Attributes attrs) {
		String startAngleStr=AttributeHelper.getStringAttribute(attrs,"startAngle",(String)null);
		if (startAngleStr!=null) {
			PiePlot plot = (PiePlot) chart.getPlot();
			plot.setStartAngle(AttributeHelper.getDoubleAttribute(attrs,"startAngle",0.0));
		}
	}
	@Override
	protected void parseForegroundAlpha(org.xml.sax.Attributes attrs) {
		// DEFAULT: 0.6f
		chart.getPlot().setForegroundAlpha((float) 
			AttributeHelper.getDoubleAttribute(
				attrs,
				"foregroundAlpha",
				0.6));
	}
	protected void readDepthFactor(org.xml.sax.Attributes attrs) {
		String depthFactorStr=AttributeHelper.getStringAttribute(attrs,"depthFactor",(String)null);
		if (depthFactorStr!=null) {
			// depthFactor applies only to PiePlot3D; for other types a warning is logged and the
			// attribute is ignored.
			if (!(chart.getPlot() instanceof PiePlot3D)) {
				logger.warn(Res.getLocalizedMessage(
						"layoutnode",
						"PieGraph.initDepthFactor",
						"attribute depthFactor is only avaliable for type Pie3D"));
				return;
			}
			PiePlot3D plot = (PiePlot3D) chart.getPlot();
			plot.setDepthFactor(AttributeHelper.getDoubleAttribute(attrs,"depthFactor",0.0));
		}
	}
	protected void readSeparatorsVisible(org.xml.sax.Attributes attrs) {
		String sepvisStr=AttributeHelper.getStringAttribute(attrs,"separatorsVisible",(String)null);
		if (sepvisStr!=null) {
			// Separators exist only on RingPlot; for other types a warning is logged and the
			// attribute is ignored.
			if (!(chart.getPlot() instanceof RingPlot)) {
				logger.warn(Res.getLocalizedMessage(
						"layoutnode",
						"PieGraph.initSeparatorsVisible",
						"attribute depthFactor is only avaliable for type Ring"));
				return;
			}
			RingPlot plot = (RingPlot) chart.getPlot();
			plot.setSeparatorsVisible(AttributeHelper.getBooleanAttribute(attrs,"separatorsVisible",true));
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
