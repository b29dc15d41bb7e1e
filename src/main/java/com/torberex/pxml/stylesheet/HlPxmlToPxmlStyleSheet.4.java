package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.LayoutNode;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.NamespaceURIs;

import java.awt.Color;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class HlPxmlToPxmlStyleSheet extends NSStyleSheet
{
	static Logger logger = Logger.getLogger(HlPxmlToPxmlStyleSheet.class);
	public static final String COPYRIGHT="(c) Copyright Sample Software Inc.";

	// Pixel budget of the Google chart images: width * height stays close to this value.
	static final int MAX_CELLS = 300000;

	static final String TABLE_TAG = "TABLE".intern();
	static final String COLDEFS_TAG = "COLDEFS".intern();
	static final String PROPAGATINGBOX_TAG = "PROPAGATINGBOX".intern();
	static final String PIEGRAPH_TAG = "PIEGRAPH".intern();	
	static final String CATEGORYGRAPH_TAG = "CATEGORYGRAPH".intern();
	static final String IMAGEBOX_TAG = "IMAGEBOX".intern();
	static final String mapChartTag = "MAPCHART".intern();
	static final String itemTag = "ITEM".intern();
	static final String xyChartTag = "XYCHART".intern();
	
	abstract class EscapingProcessor extends ElementHandler {
        /**
         * Escapes commas occurring in strings with a backslash.
         */
        protected String escapeCommas(String in) {
            // E.g. "a,b" becomes "a\,b".
            StringBuffer result = new StringBuffer();
            int l = in.length();
            for (int ix=0;ix<l;ix++) {
                char c = in.charAt(ix);
                if (c==',') result.append('\\');
                result.append(c);
            }
            return result.toString();
        }
    }
	
	static class DelegatingFormatter extends ChainedNode {
		public DelegatingFormatter(DelegatingFormatter _next) {
			super(_next);
		}

		DelegatingFormatter getNext() { return (DelegatingFormatter)next; }
		
		/**
		 * Each call is passed down the chain; the last link ignores it.
		 */
		void addValue(int no,Comparable value) {
			if (getNext()!=null) getNext().addValue(no, value);
		}
		
		void addValues(Comparable values[]) {
			if (getNext()!=null) getNext().addValues(values);
		}
		
		 void addBoundedRows(int start, int end, int delta, double[] em, double[] ss, double[] es) {
     				if(getNext() != null)
     					getNext().addBoundedRows(start, end, delta, em,ss,es);
		 	}
	 	 void addCoordinates (int min, int max, double x[], double y[], double z[]) {
	 			if(getNext() != null)
					getNext().addCoordinates(min, max, x, y, z);
			}
		 /**
		  * For numeric columns that have labels the value must be a Double, which is mapped to its
		  * label.
		  */
		 String formatValue(int no,Comparable value) {
			if (schema.getDimension(no).isNumeric()) {
				NumberFormats.NumericColumn column=(NumberFormats.NumericColumn) schema.getDimension(no);
				if (column.hasLabels()) return column.formatLabel(((Double)value).doubleValue());
				else return value.toString();
			} else return value.toString();
		}
	}
	
	enum SortOrder { Key,Value,InputOrder }; 
	
	static class NamePrefix extends IndexedValue {
		int prefixLength;
		
		public NamePrefix(String prefix,String name,double value) {
			super(name, value);
			prefixLength=prefix.length();
			// The name must start with the prefix; getPrefix relies on this, and the assert is
			// only checked when assertions are on.
			assert(name.startsWith(prefix));
		}
		
		public String getPrefix() { return label.substring(0, prefixLength); }

		public int getPrefixLength() { return prefixLength; }
	}

	
	/**
	 * The placeholder root node stands as the current node before any element has been read.
	 */
	SaxNode currentNode=new SaxNode(null, NamespaceURIs.pxmlNamespace,"ROOT"); 
	boolean  compact;
	
	
	/**
	 * Collects the ITEM entries of a MAPCHART and emits them as a pie chart, a category chart,
	 * a Google chart image or a table.
	 */
	class PivotTableTextNode extends EscapingProcessor {
        public static final String COPYRIGHT_NOTICE="(c) Copyright Sample Software Inc.";
		int drawAs;
		/**
		 * The default sort depends on the compatibility level; readMapChart applies the same
		 * default.
		 */
		SortOrder sortBy=StyleSheetMain.compatLevel5?SortOrder.Key:SortOrder.InputOrder;
		boolean sortAscending=true;
		Hashtable valuesByKey;
		Hashtable colors;
		double grandTotal;
		double maxValue;
		AggregatedTable aggregatedTable;
		/**
		 * These values are the positions of the drawAs names listed in readMapChart.
		 */
		final int PIE=0,PIE_3D=1,RING=2,BAR=3,BAR_3D=4,TABLE=5,SORTED_TABLE=6,AGGREGATED_TABLE=7,GOOGLE_PIE=8,GOOGLE_PIE_3D=9,GOOGLE_BAR=10;

		@Override
		protected boolean opensNode(String tag) {
            return tag.equals(mapChartTag);
        }

		@Override
		public String[] handledTags() {
			return new String[] { mapChartTag, itemTag };
		}

		@Override
		public void handleStart(SaxNode parent,String tag,Attributes attributes) {
			if (tag.equals(mapChartTag)) readMapChart(attributes);
			else if (tag.equals(itemTag)) readItem(attributes);
		}
		
		public void readMapChart(Attributes attributes) {
			drawAs=AttributeHelper.getIntOption(attributes,"drawAs",
					new String[] { "Pie","Pie3D","Ring","Bar","Bar3D","Table","SortedTable","AggregatedTable","GooglePie","GooglePie3D","GoogleBar" },
					new int[] { PIE,PIE_3D,RING,BAR,BAR_3D,TABLE,SORTED_TABLE,AGGREGATED_TABLE,GOOGLE_PIE,GOOGLE_PIE_3D,GOOGLE_BAR},PIE);
			sortBy=(SortOrder)AttributeHelper.getEnumAttribute(attributes, "sortBy", SortOrder.class, StyleSheetMain.compatLevel5?SortOrder.Key:SortOrder.InputOrder);
			sortAscending=AttributeHelper.getBooleanAttribute(attributes,"sortAscending",true);
			// In compact mode every chart type is turned into an aggregated table.
			if (HlPxmlToPxmlStyleSheet.this.compact && drawAs!=TABLE && drawAs!=SORTED_TABLE && drawAs!=AGGREGATED_TABLE) drawAs=AGGREGATED_TABLE;
			// AGGREGATED_TABLE needs the per-key sums as well as the table; TABLE and SORTED_TABLE
			// only feed the table.
			if (drawAs==PIE || drawAs==PIE_3D || drawAs==RING || drawAs==BAR || drawAs==BAR_3D || drawAs==AGGREGATED_TABLE || 
					drawAs==GOOGLE_PIE || drawAs==GOOGLE_PIE_3D || drawAs==GOOGLE_BAR) {
				valuesByKey=new Hashtable();
				// Starting at -MAX_VALUE lets the first item set the maximum even when it is
				// negative.
				grandTotal=0.0;maxValue=-Double.MAX_VALUE;
			}
			if (drawAs==TABLE || drawAs==SORTED_TABLE || drawAs==AGGREGATED_TABLE) {
				aggregatedTable=new AggregatedTable(attributes,
									AttributeHelper.getStringAttribute(attributes,"title",null),
									AttributeHelper.getStringAttribute(attributes,"keysTitle",null),
									AttributeHelper.getStringAttribute(attributes,"valuesTitle",null),
									AttributeHelper.getBooleanAttribute(attributes,"computeAggregatesOnInnermostDimension",true),
									drawAs==TABLE,drawAs!=AGGREGATED_TABLE);
				AttributesImpl attr=new AttributesImpl(attributes);
				// The length attribute is not passed on to the table.
				AttributeHelper.removeAttribute(attr,"length");
				aggregatedTable.startElement(attr);
			}
		}

		public void readItem(Attributes attributes) {
			String key=AttributeHelper.getStringAttribute(attributes,"key","");
			// The value attribute must be present; requireAttribute is called only when it is
			// missing.
			if (AttributeHelper.getStringAttribute(attributes,"value",null)==null) {
				AttributeHelper.requireAttribute(attributes, "value");
			}
			double d=AttributeHelper.getDoubleAttribute(attributes, "value",0.0);
			if (drawAs==PIE || drawAs==PIE_3D || drawAs==RING || drawAs==BAR || drawAs==BAR_3D ||
					drawAs==GOOGLE_PIE || drawAs==GOOGLE_PIE_3D|| drawAs==GOOGLE_BAR) {
				grandTotal+=d;
				// Items with the same key are summed into one entry; maxValue follows the running
				// sum per key, not single items.
				IndexedValue v=(IndexedValue)valuesByKey.get(key);
				double newValue;
				if (v==null) {
					newValue=d;
					valuesByKey.put(key, new IndexedValue(key, d));
				} else {
					v.setValue(newValue=v.getValue()+d);
				}
				if (newValue>maxValue) maxValue=newValue;
			}
			else if (drawAs==TABLE || drawAs==SORTED_TABLE || drawAs==AGGREGATED_TABLE) {
				aggregatedTable.addEntry(key,d);
			}
			// Colors are collected for every drawAs; when a key is repeated, the last color wins.
			String color=AttributeHelper.getStringAttribute(attributes,"color",null);
			if (color!=null) {
				if (colors==null) colors=new Hashtable();
				colors.put(key, color);
			}
		}
		
		@Override
		public void handleEnd(String tag) {
			if (tag.equals(mapChartTag)) emitChart();
		}
		
		/**
		 * Labels are comma-escaped, values are not; e.g. items "a,b"=1 and "c"=2 give "a\,b,c" and
		 * "1.0,2.0". With no values both attributes are empty strings.
		 */
		protected void setColumnAttributes(SortedValues values,AttributesImpl attributes,String categoriesName,String valuesName) {
			Enumeration e=values.elements();
			StringBuffer categories= new StringBuffer(), v= new StringBuffer();
			if (e.hasMoreElements()) {
				IndexedValue iv=(IndexedValue)e.nextElement();
				categories.append(escapeCommas(iv.getLabel()));
				v.append(""+iv.getValue());
				while (e.hasMoreElements()) {
					IndexedValue i2=(IndexedValue)e.nextElement();
					categories.append(","+escapeCommas(i2.getLabel()));
					v.append(","+i2.getValue());
				}
			} 
			AttributeHelper.addAttribute(attributes,categoriesName,categories.toString());
			AttributeHelper.addAttribute(attributes,valuesName,v.toString());
		}
		
		protected void emitChart() {
			// values is null only when valuesByKey was never created, which happens for the plain
			// and sorted tables, and these branches do not read it.
			SortedValues values=valuesByKey==null?null:new SortedValues(valuesByKey.values(),sortBy,sortAscending);
			AttributesImpl source=HlPxmlToPxmlStyleSheet.this.currentNode.attributes;
			String title=AttributeHelper.getStringAttribute(source,"title","");
			String valuesTitle=AttributeHelper.getStringAttribute(source,"valuesTitle","");
			String keysTitle=AttributeHelper.getStringAttribute(source,"keysTitle","");
			String type=AttributeHelper.getStringAttribute(source,"drawAs","Pie");
			AttributesImpl attributes=new AttributesImpl(source);
			// Chart-only attributes are stripped so they are not copied onto the emitted element;
			// title is re-added with "" as its default.
			AttributeHelper.removeAttribute(attributes,"title");
			AttributeHelper.removeAttribute(attributes,"valuesTitle");
			AttributeHelper.removeAttribute(attributes,"keysTitle");
			AttributeHelper.removeAttribute(attributes,"drawAs");
			AttributeHelper.removeAttribute(attributes,"sortBy");
			AttributeHelper.removeAttribute(attributes,"sortAscending");
			AttributeHelper.addAttribute(attributes,"title",title);
			applyLayoutDirection(attributes,true);
			// Google images get their size from the URL, so only the other charts default to the
			// full width.
			if (drawAs!=GOOGLE_PIE && drawAs!=GOOGLE_PIE_3D && drawAs!=GOOGLE_BAR &&
					AttributeHelper.getStringAttribute(attributes,"width",(String) null)==null) AttributeHelper.addAttribute(attributes, "width", "max");
			if (drawAs==PIE || drawAs==PIE_3D || drawAs==RING) {
				setColumnAttributes(values,attributes,"titles","values");
				Vector colorVector=buildColors(values);
				int l=colorVector.size();
				if (l>0) {
					// Here getRGB() keeps the alpha byte, so opaque red is written as "#ffff0000",
					// alpha first.
					final StringBuffer bColors=new StringBuffer("#"+Integer.toHexString(((Color)colorVector.get(0)).getRGB()));
					for (int ix=1;ix<l;ix++) {
						bColors.append(",#"+Integer.toHexString(((Color)colorVector.get(ix)).getRGB()));
					}
					AttributeHelper.addAttribute(attributes, "colors",bColors.toString());
				}
				AttributeHelper.addAttribute(attributes,"type",type);
				if (drawAs==PIE_3D) {
					if (AttributeHelper.getStringAttribute(attributes,"depthFactor",(String)null)==null) AttributeHelper.addAttribute(attributes, "depthFactor", "0.24");
					if (AttributeHelper.getStringAttribute(attributes,"circular",(String)null)==null) AttributeHelper.addAttribute(attributes, "circular", "false");
				}
				copyTransformSourceId(source, attributes);
				HlPxmlToPxmlStyleSheet.this.emitElementWithClass(PIEGRAPH_TAG, attributes, "grwMapChart grwMainBox");
			} else if (drawAs==BAR || drawAs==BAR_3D) {
				setColumnAttributes(values,attributes,"rowCategories","values");
				// A bar chart of a map has a single column category.
				AttributeHelper.addAttribute(attributes,"colCategories","_");
				AttributeHelper.addAttribute(attributes,"type",drawAs==BAR?"Bar":"Bar3D");
				AttributeHelper.addAttribute(attributes,"rangeTitle",valuesTitle);
				AttributeHelper.addAttribute(attributes,"domainTitle",keysTitle);
				copyTransformSourceId(source, attributes);
				HlPxmlToPxmlStyleSheet.this.emitElementWithClass(CATEGORYGRAPH_TAG, attributes, "grwMapChart grwMainBox");
			} else if (drawAs==GOOGLE_PIE || drawAs==GOOGLE_PIE_3D|| drawAs==GOOGLE_BAR) {
				boolean drawLegend=AttributeHelper.getBooleanAttribute(source,"drawLegend",true);
				boolean drawLabels=AttributeHelper.getBooleanAttribute(source,"drawLabels",true); 
                StringBuffer url=new StringBuffer("http://chart.apis.google.com/chart?");
                // height to width ratio of the chart image
                double heightRatio;
				// The height ratio depends on how much room labels and a legend take.
				switch (drawAs) {
		                case GOOGLE_PIE_3D:
                        url.append("cht=p3");
                        if (drawLabels) if (drawLegend) { heightRatio = 0.3584905660377358; } else { heightRatio = 0.4222222222222222; }
                        else if (drawLegend) { heightRatio = 0.5; } else { heightRatio = 0.7307692307692307; }
                        break;
                    case GOOGLE_PIE:
                        url.append("cht=p");
                        if (drawLabels) if (drawLegend) { heightRatio = 0.45454545454545453; } else { heightRatio = 0.625; }
                        else if (drawLegend) { heightRatio = 0.7142857142857143; } else { heightRatio = 0.625; }
                        break;
				default:
					// Bars are scaled from the smallest sum to the largest one seen in readItem.
					double minValue=Double.MAX_VALUE;
					 Enumeration e=values.elements();

			         while ( e.hasMoreElements() ) {
			                double d = ((IndexedValue)e.nextElement()).getValue();
			                if (d<minValue) minValue=d;
				   }
                    url.append("cht=bvg");
                    heightRatio = 0.36363636363636365;
                    url.append("&chxt=x,y");
                    // Extra x and y axes carry the axis titles added as labels 2 and 3 further
                    // down.
                    if (keysTitle.length()>0) url.append(",x");
                    if (valuesTitle.length()>0) url.append(",y");
                    url.append("&chma=100,100");
                    url.append("&chxr=1," + minValue + "," + maxValue);
                    url.append("&chds=" + minValue + "," + maxValue);
                    url.append("&chbh=65,0,35");
		        }
                // The image area stays near MAX_CELLS at the chosen aspect, e.g. ratio 0.625 gives
                // sqrt(480000)=692 wide and 300000/692=433 high (299636 pixels).
                int width = (int)Math.sqrt(MAX_CELLS / heightRatio);
                int height = (int)(MAX_CELLS / width);
                url.append("&chs=" + width + "x" + height);
				if (title!=null) url.append("&chtt="+URLEncoder.encode(title));
				url.append("&chd=t:");
				boolean first=true;
	                Enumeration e = values.elements();
	                while ( e.hasMoreElements() ) {
	                    IndexedValue v = ((IndexedValue)e.nextElement());
	                    // Pie slices are sent as percentages of grandTotal, bars as raw sums; if
	                    // the items sum to zero the division yields NaN or Infinity.
	                    double value = (drawAs==GOOGLE_BAR)?v.getValue():(v.getValue()/grandTotal*100);
	                    // Only the separating comma is URL-encoded, as %2C; the number itself is
	                    // appended as is.
	                    if (!first) url.append(URLEncoder.encode(","+value));
	                    else url.append(value);
	                    first=false;
	                }
	            // Pie labels show the raw sum, not the percentage, e.g. "A = 3.0".
	            if (drawAs!=GOOGLE_BAR && drawLabels) {
	                url.append("&chl=");
	                first=true;
	                e = values.elements();
	                while ( e.hasMoreElements() ) {
	                    IndexedValue v = ((IndexedValue)e.nextElement());
	                    if (!first) url.append(URLEncoder.encode("|"+v.getLabel()+" = " + v.getValue()));
	                    else url.append(URLEncoder.encode(v.getLabel() + " = "+ v.getValue()));
	                    first=false;
	                }
	            }
	            if (drawAs!=GOOGLE_BAR) {
	            		if (drawLegend) {
	            			url.append("&chdl=");
	            			first=true;
	            			e=values.elements();
		                while ( e.hasMoreElements() ) {
		                    IndexedValue v = ((IndexedValue)e.nextElement());
		                    if (first) url.append(URLEncoder.encode(v.getLabel()));
		                    else url.append(URLEncoder.encode("|"+v.getLabel()));
		                    first=false;
		                }
	            		}
	            }
                else {
	                    url.append("&chxl=0:");
	                    for ( e = values.elements(); e.hasMoreElements(); ) {
	                        IndexedValue v = ((IndexedValue)e.nextElement());
	                        url.append((URLEncoder.encode("|"+v.getLabel())));
	                    }
	                }
                    if (drawAs==GOOGLE_BAR) {
                        if (keysTitle.length() > 0) url.append((URLEncoder.encode("|" + 2 + ":" + "||" + keysTitle + "||")));
                        if (valuesTitle.length() >0) url.append((URLEncoder.encode("|" + 3 + ":" + "||" + valuesTitle + "||")));
                    }
				Vector colorVector=buildColors(values);
				int l=colorVector.size();
				if (l>0) {
					url.append("&chco=");
					for (int ix=0;ix<l;ix++) {
						Color col=(Color)colorVector.get(ix);
						// getRGB() carries alpha in its top byte, so it is masked off and a 1 bit
						// is forced above the RGB bits so that the hex string always has seven
						// digits; dropping the first digit leaves six with leading zeros kept,
						// e.g. blue 0x0000FF gives "10000ff" and then "0000ff".
						String cs=Integer.toHexString(((0x1000000|col.getRGB()))&0x1ffffff).substring(1);
						if (ix>0) url.append(URLEncoder.encode("|")+cs); else url.append(cs);
					}
				}
				if (logger.isTraceEnabled()) logger.trace("MAPCHART GOOGLE URL=" + url);
				AttributeHelper.addAttribute(attributes,"url",url.toString());
				copyTransformSourceId(source, attributes);
				HlPxmlToPxmlStyleSheet.this.emitElementWithClass(IMAGEBOX_TAG, attributes, "grwMapChart grwMainBox");
			} else if (drawAs==TABLE || drawAs==SORTED_TABLE || drawAs==AGGREGATED_TABLE) {
				// Table output ignores the chart attributes built above and is closed with an
				// empty set.
				attributes.clear();
				aggregatedTable.endElement(attributes);
			}
		}
		
		protected Vector buildColors(SortedValues values) {
			Vector result=new Vector();
			// Without any item colors no list is built and the charts keep their own colors.
			if (colors==null || colors.isEmpty()) return result;
			Enumeration e=values.elements();
			while (e.hasMoreElements()) {
				IndexedValue v=(IndexedValue)e.nextElement();
				String colorName=(String)colors.get(v.getLabel());
				Color color=null;
				if (colorName!=null) color=LayoutNode.parseColor("Item",colorName,"color",null);
				result.add(color);
			}
			// Fill each run of missing or repeated colors with a gradient towards the next distinct color;
			// the scan restarts after each filled run, a limited number of times.
			int l=result.size(); boolean check=false; int maxCount=0;
			while (true) {
				// A pass takes the first known color, counts the following positions (wrapping
				// round the list) that are null or equal to it, and interpolates hue, saturation
				// and brightness towards the next distinct color. E.g. red, null, null, blue
				// spreads the hue from 0 to 2/3 in thirds, giving 0.22 and 0.44 for the gaps.
				for (int ix=0;ix<l;ix++) {
					Color bc=(Color)result.get(ix);
					if (bc==null) continue;
					int len=0;
					for (;len<l-1;len++) {
						Color c=(Color)result.get((ix+len+1)%l);
						if (c!=null && !bc.equals(c)) break;
					}
					if (len>0) {
						int end=(ix+len+1)%l;
						check=true;
						float hsb[]=new float[3],hsb2[]=new float[3];
						Color.RGBtoHSB(bc.getRed(), bc.getGreen(), bc.getBlue(), hsb2);
						if (len<l) {
							Color bar2=(Color)result.get(end);
							Color.RGBtoHSB(bar2.getRed(), bar2.getGreen(), bar2.getBlue(), hsb);
						} else {
							Color.RGBtoHSB(bc.getRed(), bc.getGreen(), bc.getBlue(), hsb);
							hsb[0]=1-hsb[0];
						}
						float dh=(hsb[0]-hsb2[0])/(float)(len+1),ds=(hsb[1]-hsb2[1])/(float)(len+1);
						float db=(hsb[2]-hsb2[2])/(float)(len+1);
						float h=hsb2[0]+dh,s=hsb2[1]+ds,b=hsb2[2]+db;
						for (int ix2=0;ix2<len;ix2++) {
							result.set((ix+ix2+1)%l, Color.getHSBColor(h, s, b));
							h+=dh;s+=ds;b+=db;
						}
						// One run is filled per pass; check stays set once any run is filled, so
						// the outer loop then makes four passes in all.
						break;
					}
				}
				// With no colors given at all, check stays false and this loop ends after one
				// pass.
				if (!check || maxCount++>=3) break;
			}
			// Shift the hue of colors that repeat an earlier one.
			check=false;
			// A later duplicate gets its hue turned by 0.22, wrapping past 1 (0.9 becomes 0.12);
			// up to four passes catch clashes the shift itself creates.
			for (maxCount=0;;) {
				for (int ix=0;ix<l;ix++) {
					Color c1=(Color)result.get(ix);
					for (int ix2=ix+1;ix2<l;ix2++) {
						Color c2=(Color)result.get(ix2);
						if (c1.equals(c2)) {
							check=true;
							float hsb2[]=new float[3];
							Color.RGBtoHSB(c1.getRed(), c1.getGreen(), c1.getBlue(), hsb2);
							float h=hsb2[0]+0.22f; if (h>1) h-=1;
							result.set(ix2, Color.getHSBColor(h, hsb2[1], hsb2[2]));
						}
					}
				}
				if (!check || maxCount++>=3) break;
			}
			return result;
		}
	}
	
	class AggregatedTable {
		
		ChainedNode head;
		
		public AggregatedTable(Attributes attributes,String title,
				String headerKey, String headerValue,
				boolean computeOntInnermostDimension, boolean plainTable, boolean translateTitles) {
			// Plain tables keep input order with no sorter; the other table types are sorted by
			// row.
			if (plainTable) head=new DimensionSink(new AggregatingSink(new PxmlTableWriter(),computeOntInnermostDimension));
			else head=new DimensionSink(new PivotTableRowSorter(new AggregatingSink(new PxmlTableWriter(),computeOntInnermostDimension)));
			NumberFormats schema=new NumberFormats(attributes,title,"Table",AttributeHelper.getBooleanAttribute(attributes,"fidelity",false));
			schema.addDimension(headerKey, false, null, null, null, 1);
			schema.addValue(headerValue, true, null, null);
			// Totals are shown for TABLE and SORTED_TABLE but not for AGGREGATED_TABLE.
			schema.setShowTotals(translateTitles);
			if (plainTable) schema.setInputOrder(new int[] {0});
			else schema.setInputOrder(new int[0]);
			head.setSchema(schema);
		}
		
		void startElement(Attributes attributes) {
			head.startElement(attributes);
		}
		
		/**
		 * Each item becomes a separate one-row push, key in column 0 and value in column 1.
		 */
		void addEntry(String key,double value) {
			head.startRow();
			head.pushValue(key,0);
			head.pushValue(new Double(value),1);
			head.flush();
		}

		void endElement(Attributes attributes) {
			head.endElement(attributes);
		}
	}
	
	class DualValueTable {
		
		ChainedNode head;
		
		public DualValueTable(Attributes attributes,String title, String headerKey, String headerValue1, String headerValue2,
				boolean computeOntInnermostDimension, boolean plainTable) {
			if (plainTable) head=new DimensionSink(new AggregatingSink(new PxmlTableWriter(),computeOntInnermostDimension));
			else head=new DimensionSink(new PivotTableRowSorter(new AggregatingSink(new PxmlTableWriter(),computeOntInnermostDimension)));
			NumberFormats schema=new NumberFormats(attributes,title,"Table",AttributeHelper.getBooleanAttribute(attributes,"fidelity",false));
			schema.addDimension(headerKey, false, null, null, null, 1);
			schema.addValue(headerValue1, true, null, null);
			schema.addValue(headerValue2, true, null, null);
			if (plainTable) schema.setInputOrder(new int[] {0});
			else schema.setInputOrder(new int[0]);
			head.setSchema(schema);
		}
		
		void startElement(Attributes attributes) {
			head.startElement(attributes);
		}
		
		/**
		 * Same as AggregatedTable.addEntry, with a second value in column 2.
		 */
		void addEntry(String key,double value1, double value2) {
			head.startRow();
			head.pushValue(key,0);
			head.pushValue(new Double(value1),1);
			head.pushValue(new Double(value2),2);
			head.flush();
		}

		void endElement(Attributes attributes) {
			head.endElement(attributes);
		}
	}
}
