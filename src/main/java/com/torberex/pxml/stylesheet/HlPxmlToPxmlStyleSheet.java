/*
 * Rewrites high-level PXML into low-level PXML for the next stylesheet layer. handleStartElement
 * and handleEndElement look each tag up in handlersByTag. Unclaimed elements pass through
 * unchanged. Claimed ones go to an ElementHandler, which may first push a SaxNode so later events
 * can read ancestor attributes and per-node userData. Handlers expand tables, paragraphs, text
 * boxes, lists and charts into low-level boxes, word boxes and graph elements. Pivot and
 * chart-table data run through chains of ChainedNode sinks that filter, reorder, sort and
 * aggregate rows, ending in writers that feed new TABLE or chart markup back through
 * handleStartElement; handlers exist only after startContentEvent registers them.
 */
package com.torberex.pxml.stylesheet;
import com.torberex.pxml.layoutnode.LayoutNode;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.DocumentStructureException;
import com.torberex.pxml.shared.NamespaceURIs;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.Util;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Stack;
import java.util.Vector;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This is the stylesheet for converting high-level PXML to low-level PXML.
 */
public class HlPxmlToPxmlStyleSheet extends NSStyleSheet {
	public static final String      COPYRIGHT                   = "(c) Copyright Example Vendor Inc.";
    static Logger                   logger                      = Logger.getLogger(HlPxmlToPxmlStyleSheet.class);
    /**
     * Size budget for the chart image URLs built in emitChart: width and height are picked so that
     * their product stays near this value.
     */
    static final int                MAX_CELLS                   = 300000;

    /**
     * Tag names are interned. Most comparisons use equals, but openList compares with ==, which
     * holds because handleStart passes these constants themselves.
     */
    static final String             PXML_TAG                    = "PXML".intern();
    static final String             TABLE_TAG                   = "TABLE".intern();
    static final String             THEAD_TAG                   = "THEAD".intern();
    static final String             TFOOT_TAG                   = "TFOOT".intern();
    static final String             COLDEFS_TAG                 = "COLDEFS".intern();
    static final String             COLDEF_TAG                  = "COLDEF".intern();
    static final String             TBODY_TAG                   = "TBODY".intern();
    static final String             ROW_TAG                     = "ROW".intern();
    static final String             TAG_COL                     = "COL".intern();

    static final String             LAYOUTNODE_TAG              = "LAYOUTNODE".intern();
    static final String             MINIPAGE_TAG                = "MINIPAGE".intern();
    static final String             PROPAGATINGBOX_TAG          = "PROPAGATINGBOX".intern();
    static final String             STRIPELAYOUTER_TAG          = "STRIPELAYOUTER".intern();
    static final String             TAG_WORDBOX                 = "WORDBOX".intern();
    static final String             PIEGRAPH_TAG                = "PIEGRAPH".intern();
    static final String             CATEGORYGRAPH_TAG           = "CATEGORYGRAPH".intern();
    static final String             xyGraphTag                  = "XYGRAPH".intern();
    static final String             IMAGEBOX_TAG                = "IMAGEBOX".intern();
    static final String             CANVASPATH_TAG              = "CANVASPATH".intern();
    static final String             P_TAG                       = "P".intern();
    static final String             TAG_BR                      = "BR".intern();

    static final String             columnWordBoxTag            = "COLUMNWORDBOX".intern();
    static final String             mapChartTag                 = "MAPCHART".intern();

    static final String             itemTag                     = "ITEM".intern();
    static final String             categoryChartTag            = "CATEGORYCHART".intern();
    static final String             CATEGORY_TAG                = "CATEGORY".intern();
    static final String             categoryItemTag             = "CATEGORYITEM".intern();

    static final String             xyChartTag                  = "XYCHART".intern();
    static final String             XYITEM_TAG                  = "XYITEM".intern();

    static final String             OL_TAG                      = "OL".intern();
    static final String             UL_TAG                      = "UL".intern();
    static final String             LI_TAG                      = "LI".intern();
    
    static final String             TAG_DECIMALFORMATBOX = "DECIMALFORMATBOX".intern();

    static final String             pivotTableTag               = "PIVOTTABLE".intern();

    static final String             descriptionTag         = "DESCRIPTION".intern();
    static final String             dimensionsTag          = "DIMENSIONS".intern();
    static final String             valuesTag              = "VALUES".intern();
    static final String             columnTag              = "COLUMN".intern();
    static final String             dataTag                = "DATA".intern();
    static final String             dataRowTag             = "DATAROW".intern();
    static final String             dataColumnTag          = "DATACOLUMN".intern();

    static final int                DEFAULT_COUNT               = 1;

    static final int                flagBit2                    = 1 << 1;
    static final int                flagBit4                    = 1 << 2;
    static final int                flagBit8                    = 1 << 3;
    static final int                flagBit16                   = 1 << 4;
    static final int                flagBit32                   = 1 << 5;

    SaxNode                         currentNode		 			= new SaxNode(null, NamespaceURIs.pxmlNamespace,
                                                                        "ROOT");

    Hashtable                       handlersByTag               = new Hashtable();
    
    boolean                         fidelity;
    boolean  						compact;
    double							squeezeWidth;

    String							dbFormatFront;
    String							dbFormatThousands;
    String							dbFormatDecimal;
    String							dbFormatBack;
    
    String							dbMoneyFront;
    String							dbMoneyDecimal;
    String						    dbMoneyBack;  
    
    String							dbFormatMask;
    
	
    /**
     * Handles the start and end events of the tags it registers for.
     */
    abstract class ElementHandler {
    	public abstract String[] 	handledTags();
    	protected boolean 	opensNode			(String name) { return false; }
    	protected boolean 	closesNode			(String name) { return true; }
    	public abstract void 		handleStart			(SaxNode elem, String name, Attributes attributes);
    	public abstract void 		handleEnd			(String name);
    	
    	protected void copyTransformSourceId(Attributes attr, AttributesImpl attrs) {
            String temp = AttributeHelper.getStringAttribute(attr, "transformSourceId", null);

            if (temp != null) {
                AttributeHelper.addAttribute(attrs, "transformSourceId", temp);
            }
    }

        // adds the default layout attributes unless they are already present
        void applyLayoutDirection(AttributesImpl attrs, boolean swapY) {
            if (StyleSheetMain.compatLevel1) { // orientation/mirrored attributes
                String temp = AttributeHelper.getStringAttribute(attrs, "orientation", null);
                if (temp == null) {
                    AttributeHelper.addAttribute(attrs, "orientation", "vertical");
                }
                if (swapY && AttributeHelper.getStringAttribute(attrs, "mirrored", null) == null) {
                    AttributeHelper.addAttribute(attrs, "mirrored", "true");
                }
            }
            else { // top to bottom mode
                String temp = AttributeHelper.getStringAttribute(attrs, "layoutDirection", null);
                if (temp == null) {
                    AttributeHelper.addAttribute(attrs, "layoutDirection", "topToBottom");
                }
                if (!swapY && AttributeHelper.getStringAttribute(attrs, "swapX", null) == null) {
                    AttributeHelper.addAttribute(attrs, "swapX", "true");
                }
            }
        }
    	
    }

    abstract class CommaEscapingHandler extends ElementHandler {

        // precedes every comma with a backslash
        protected String escapeCommas(String text) {
            StringBuffer buffer = new StringBuffer();
            int length = text.length();
            for (int i = 0; i < length; i++) {
                char ch = text.charAt(i);
                if (ch == ',') {
                    buffer.append('\\');
                }
                buffer.append(ch);
            }
            return buffer.toString();
        }
    }
    
    class DegradedProcessorHandler extends ElementHandler {
        public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";

        @Override
        public String [] handledTags() { 
        	return new String [] { PXML_TAG }; }
       
        
        @Override
        public void handleStart(SaxNode elem, String name, Attributes attributes) {
        	if (name.equals(PXML_TAG)) {
        		emitDegradedPage(attributes);
        	}
        }
        
        @Override
        public void handleEnd(String name) {
        	if (name.equals(PXML_TAG)) {
        	    closeRoot();
            }
        }
        
        public void emitDegradedPage(Attributes attributes) {
            writeStartElement(PXML_TAG, attributes);

            AttributesImpl attrs = new AttributesImpl();

            AttributeHelper.addAttribute(attrs, "width", "max");
            AttributeHelper.addAttribute(attrs, "length", "max");
            writeStartElement(LAYOUTNODE_TAG, attrs);

            attrs.clear();
            AttributeHelper.addAttribute(attrs, "anchorX", "0.5");
            AttributeHelper.addAttribute(attrs, "anchorY", "0.5");
            AttributeHelper.addAttribute(attrs, "x", "max/2");
            AttributeHelper.addAttribute(attrs, "y", "max/2");
            AttributeHelper.addAttribute(attrs, "text", Res.getCodedMessage(33015, "stylesheet", "HlPxmlToPxmlStyleSheet.DegradedProcessor.startPxml", "Please contact your sales office regarding licensing."));

            applyLayoutDirection(attrs, true);
            writeStartElement(TAG_WORDBOX, attrs);
            writeEndElement(TAG_WORDBOX);
            writeEndElement(LAYOUTNODE_TAG);
        }

        protected void closeRoot() {
            writeEndElement(PXML_TAG);
        } 
    }
	
    
    class TableHandler extends ElementHandler {
    	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";
    	
    	
    	AttributesImpl              scratchAttributes = new AttributesImpl();
    	
    	@Override
    	public String [] handledTags() {
    		return new String [] { TABLE_TAG, THEAD_TAG, TFOOT_TAG, COLDEFS_TAG, COLDEF_TAG, TBODY_TAG, ROW_TAG, TAG_COL };
    	}
    	
    	@Override
    	protected boolean opensNode(String name) {
           return name.equals(TABLE_TAG)
            	|| name.equals(COLDEFS_TAG)
            	|| name.equals(COLDEF_TAG)
            	|| name.equals(THEAD_TAG)
            	|| name.equals(TFOOT_TAG);
        }
    	
        @Override
        protected boolean closesNode(String name) {
            return !name.equals(COLDEFS_TAG) && !name.equals(COLDEF_TAG);
         }
    	
        @Override
        public void handleStart(SaxNode elem, String name, Attributes attributes) {
        	if (name.equals(TABLE_TAG)) {
        		elem.userData = new ColumnState();
        		startTable(elem, attributes);
        	}
        	else if (name.equals(THEAD_TAG)) {
        		elem.userData = new HeaderFooterState(true);
        		startHeaderFooter(elem, attributes, true);
        	}
        	else if (name.equals(TFOOT_TAG)) {
        		elem.userData = new HeaderFooterState(false);
        		startHeaderFooter(elem, attributes, false);
        	}
        	else if (name.equals(ROW_TAG)) {
        		startRow(elem, attributes);
        		addTableBorders(elem, attributes);
        	}
        	else if (name.equals(TAG_COL)) {
        		startTableCol(elem, attributes);
        		addColumnRules(elem, attributes);
        	}
        }
        
        @Override
        public void handleEnd(String name) {
        	if (name.equals(TABLE_TAG)) {
        		closeTableCells();
        	}
        	else if (name.equals(THEAD_TAG)) {
        		closeTable(true);
        	}
        	else if (name.equals(TFOOT_TAG)) {
        		closeTable(false);
        	}
        	else if (name.equals(ROW_TAG)) {
        		closeTableColumn();
        	}
        	else if (name.equals(TAG_COL)) {
        		closeTableHeader();
        	}
        }
        
        class ColumnState {
        	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";
        	
        	int 		colIndex = 0;
            double 		ruleWidth = -1.0;
            String 		ruleColor = null;
        }
        
        class HeaderFooterState {
        	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";
        	
            int 		count = 0;
            boolean 	header;

            public HeaderFooterState (boolean header) {
            	this.header = header;
            }
        }
        
        HeaderFooterState findHeaderFooterState(SaxNode elem) {
        	for (SaxNode n = elem; n != null; n = n.getParent()) {
        		if (n.name.equals(THEAD_TAG) || n.name.equals(TFOOT_TAG)) {
        			return (HeaderFooterState)n.userData;
        		}
        		else if (n.name.equals(TABLE_TAG)) {
        			break;		// test for THEAD/TFOOT state stops at TABLE
        		}
        	}
        	return null;
        }
        
        protected void startTable(SaxNode elem, Attributes attributes) {

            AttributesImpl attrs = new AttributesImpl(attributes);

            AttributeHelper.removeAttribute(attrs, "border");
            AttributeHelper.removeAttribute(attrs, "hBorder");
            AttributeHelper.removeAttribute(attrs, "vBorder");
            AttributeHelper.removeAttribute(attrs, "tBorder");
            AttributeHelper.removeAttribute(attrs, "bBorder");
            AttributeHelper.removeAttribute(attrs, "lBorder");
            AttributeHelper.removeAttribute(attrs, "rBorder");
            AttributeHelper.removeAttribute(attrs, "rule");
            AttributeHelper.removeAttribute(attrs, "hRule");
            AttributeHelper.removeAttribute(attrs, "vRule");

            applyLayoutDirection(attrs, false);

            String temp = AttributeHelper.getStringAttribute(attrs, "width", null);
            if (temp == null) {
            	AttributeHelper.addAttribute(attrs, "width", "max");
            }

            temp = AttributeHelper.getStringAttribute(attrs, "length", null);
            if (temp == null) {
                AttributeHelper.addAttribute(attrs, "length", "min");
            }

            copyTransformSourceId(attributes, attrs);

            // allow table class to be copied down
            String tableClass = AttributeHelper.getStringAttribute(attrs, "class", null);

            
           
            // write the box for the headers, which draws top and bottom rules
            openElementWithClass(MINIPAGE_TAG, attrs, "grwTable grwMainBox");
            	String borderColor = AttributeHelper.getStringAttribute(attributes, "borderColor", "black");
            	addHorizontalRule(attributes, "th", "border", "anyPageHeader", borderColor);
            	addHorizontalRule(attributes, "bh", "border", "anyPageFooter", borderColor);
           
            // rebuild the attributes for the minipage that will contain the kids
            AttributeHelper.removeAttribute(attrs, "class");
            // rebuild rest of attribute list
            if (tableClass != null) {
                AttributeHelper.addAttribute(attrs, "class", tableClass);
            }
            AttributeHelper.removeAttribute(attrs, "width");
            AttributeHelper.addAttribute(attrs, "width", "max");
            AttributeHelper.removeAttribute(attrs, "length");
            AttributeHelper.addAttribute(attrs, "length", "min");
            
            openElementWithClass(MINIPAGE_TAG, attrs, "grwTable grwMainBox1");

            // write the h rule that separates headers and rows:
            addHorizontalRule(attributes, "h", "rule", "itemSeparator", AttributeHelper.getStringAttribute(attributes, "ruleColor", "black"));

           
	    }
        
        protected void startHeaderFooter(SaxNode elem, Attributes attributes, boolean header) {
            AttributesImpl attrs = new AttributesImpl(attributes);

            String temp = AttributeHelper.getStringAttribute(attrs, "width", null);
            if (temp == null) {
                AttributeHelper.addAttribute(attrs, "width", "max");
            }
            temp = AttributeHelper.getStringAttribute(attrs, "length", null);
            if (temp == null) {
                AttributeHelper.addAttribute(attrs, "length", "min");
            }

            applyLayoutDirection(attrs, false);

            String s = (String) AttributeHelper.getObjectOption(attributes, "type", new String [] { "any", "even", "odd", "first" },
                    header ? new String [] { "anyPageHeader", "evenPageHeader", "oddPageHeader", "firstPageHeader" } : new String [] {
                        "anyPageFooter", "evenPageFooter", "oddPageFooter", "firstPageFooter" }, header ? "anyPageHeader" : "anyPageFooter");
            
            AttributeHelper.removeAttribute(attrs, "type");
            AttributeHelper.removeAttribute(attrs, "port");
            AttributeHelper.addAttribute(attrs, "port", s);
   
            openElementWithClass(LAYOUTNODE_TAG, attrs, header ? "grwThead" : "grwTfoot");
        }

        void applyHeaderFooterRule(SaxNode elem, SaxNode table) {
        	HeaderFooterState hfs = findHeaderFooterState(elem);
        	if (hfs != null) {
	            if (hfs.count == 0) {
	            	
	                // first row in thead or tfoot
	                
	            	if (!hfs.header) {
	                    String ruleColor = AttributeHelper.getStringAttribute(table.attributes, "ruleColor", "black");
	                    addHorizontalRule(table.attributes, "h", "rule", null, ruleColor);
	                }
	            	
		    		AttributesImpl attrs = new AttributesImpl();
		            AttributeHelper.addAttribute(attrs, "width", "max");
		            AttributeHelper.addAttribute(attrs, "length", "min");
		            
		            if (StyleSheetMain.compatLevel1) {
		            	AttributeHelper.addAttribute(attrs, "orientation", "vertical");
		            	AttributeHelper.addAttribute(attrs, "mirrored", "true");
		            }
		            
		            openElementWithClass(MINIPAGE_TAG, attrs, hfs.header ? "grwHeader grwHeaderBox" : "grwFooter grwFooterBox");
		            
		            String ruleColor = AttributeHelper.getStringAttribute(table.attributes, "ruleColor", "black");
		            addHorizontalRule(table.attributes, "h", "rule", "itemSeparator", ruleColor);
	            }
	            hfs.count++;
	        }
        }
        
        /** Row */
        protected void startRow(SaxNode elem, Attributes attributes) {
        	SaxNode table = elem.getSelfOrAncestor(TABLE_TAG); 		       
        	
            // if it's first row in thead or tfoot, we need to draw some lines
            applyHeaderFooterRule(elem, table);

            ((ColumnState)table.userData).colIndex = 0;
            
            AttributesImpl attrs = new AttributesImpl(attributes);

            String temp = AttributeHelper.getStringAttribute(attrs, "width", null);
            if (temp == null) {
                AttributeHelper.addAttribute(attrs, "width", "min");
            }
            temp = AttributeHelper.getStringAttribute(attrs, "length", null);
            if (temp == null) {
                AttributeHelper.addAttribute(attrs, "length", "max");
            }

            copyTransformSourceId(attributes, attrs);

            if (!StyleSheetMain.compatLevel1) {
              	AttributeHelper.removeAttribute(attrs, "layoutDirection");
                AttributeHelper.addAttribute(attrs, "layoutDirection", "leftToRight");
                AttributeHelper.removeAttribute(attrs, "swapX");
            }

            openElementWithClass(MINIPAGE_TAG, attrs, "grwRow"); // row
        }
        
        // looks the attribute up on the node and its ancestors, up to the TABLE
        protected String lookupInheritedAttribute(SaxNode elem, String prefixes, String local) {
            String temp = lookupPrefixedAttribute(elem.attributes, prefixes, local);
            if (temp != null) {
                return temp;
            }
            if (elem.name.equals(TABLE_TAG)) {
                return null;
            }
            return lookupInheritedAttribute(elem.parent, prefixes, local);
        }
        
        // tries each prefix letter before the capitalized name, then the plain name
        protected String lookupPrefixedAttribute(Attributes attrs, String prefixes, String local) {
            String capitalized = Character.toUpperCase(local.charAt(0)) + local.substring(1);
            for (int i = 0; i < prefixes.length(); i++) {
                String temp = AttributeHelper.getStringAttribute(attrs, prefixes.charAt(i) + capitalized, null);
                if (temp != null) {
                    return temp;
                }

            }
            return AttributeHelper.getStringAttribute(attrs, local, null);
        }
        
        

    protected void addVerticalRule(Attributes tableAttributes, String rule, String border,
        String vPort, String color) {

      String width = lookupPrefixedAttribute(tableAttributes, rule, border);
      if (width != null) {
        // output a vertical rule
        scratchAttributes.clear();
        AttributeHelper.addAttribute(scratchAttributes, "length", "expand");
        AttributeHelper.addAttribute(scratchAttributes, "width", width);
        if (vPort != null)
          AttributeHelper.addAttribute(scratchAttributes, "port", vPort);
        if (color != null && !color.equals("transparent"))
          AttributeHelper.addAttribute(scratchAttributes, "bgColor", color);
        emitElementWithClass(LAYOUTNODE_TAG, scratchAttributes, "grwTableVRule grwVRule grwRule");
      }
    }

    protected void addHorizontalRule(Attributes tableAttributes, String rule, String border,
        String hPort, String color) {
      
      String width = lookupPrefixedAttribute(tableAttributes, rule, border);
      if (width != null) {
        scratchAttributes.clear();
        AttributeHelper.addAttribute(scratchAttributes, "length", "max");
        AttributeHelper.addAttribute(scratchAttributes, "width", width);
        if (hPort != null)
          AttributeHelper.addAttribute(scratchAttributes, "port", hPort);
        if (color != null && !color.equals("transparent"))
          AttributeHelper.addAttribute(scratchAttributes, "bgColor", color);
        if (!StyleSheetMain.compatLevel1)
          AttributeHelper.addAttribute(scratchAttributes, "layoutDirection", "leftToRight");
          
        emitElementWithClass(LAYOUTNODE_TAG, scratchAttributes, "grwTableHRule grwHRule grwRule");
      }
    }

    protected void addTableBorders(SaxNode node, Attributes attributes) {
    	SaxNode tableNode = node.getSelfOrAncestor(TABLE_TAG);

      String color = AttributeHelper.getStringAttribute(tableNode.attributes, "borderColor", "black");

      // emit the border as vertical rules into the header and footer
      addVerticalRule(tableNode.attributes, "lv", "border", "anyPageHeader", color);
      addVerticalRule(tableNode.attributes, "rv", "border", "anyPageFooter", color);

      color = AttributeHelper.getStringAttribute(tableNode.attributes, "ruleColor", "black");
      addVerticalRule(tableNode.attributes, "v", "rule", "itemSeparator", color);
    }

    protected void startTableCol(SaxNode node, Attributes attributes) {
      try {
        SaxNode tableNode = node.getSelfOrAncestor(TABLE_TAG);
        ColumnState state = (ColumnState) tableNode.userData;

        AttributesImpl columnAttributes = new AttributesImpl(attributes);

        SaxNode coldefsNode = tableNode.findDescendantPath(getNamespaceURI(), new String[] { TABLE_TAG, COLDEFS_TAG }, new String[] { null, null }, new String[] { null, null });
        
        if ( coldefsNode == null )
      	  throw new DocumentStructureException(Res.getCodedMessage(33016, "stylesheet", "HlPxmlToPxmlStyleSheet.TableProcessor.startTableCol", "Missing COLDEF section in TABLE"));

        String vRuleWidth = lookupPrefixedAttribute(tableNode.attributes, "v", "rule");
        if (vRuleWidth == null)
          vRuleWidth = "0";

        if (state.ruleColor == null) {
          // Sum the fixed widths and the proportional weights of all columns
          int count = coldefsNode.getChildCount();
          state.ruleColor = "0";
          state.ruleWidth = 0;
          for (int i = 0; i < count; ++i) {
          	SaxNode child = coldefsNode.getChild(i);
            if (child.name.equals(COLDEF_TAG))
              ;// OK
            else {
              throw new DocumentStructureException(Res.getCodedMessageWithArgs(33017, "stylesheet", "HlPxmlToPxmlStyleSheet.TableProcessor.startTableCol", "Found illegal tag \"{0}\" within COLDEFS section", new Object[] { child.name }));
            }

            String fWidth = AttributeHelper.getStringAttribute(child.attributes, "fWidth",
                (String) null);
            if (fWidth != null) {
              state.ruleColor += "+" + fWidth;
            }
            else {
              double pWidth = AttributeHelper.getDoubleAttribute(child.attributes, "pWidth", -1);
              if (pWidth == -1) {
                throw new AttributeException(attributes, "fWidth",
                     Res.getCodedMessage(33018, "stylesheet", "HlPxmlToPxmlStyleSheet.TableProcessor.startTableCol", "COLDEF element requires \"fWidth\" or \"pWidth\" attribute"));
              }
              else
                state.ruleWidth += pWidth;
            }
          }

          state.ruleColor += "+" + (count - 1) + "*" + vRuleWidth;
        }

        int colspan = AttributeHelper.getIntAttribute(attributes, "colspan", 0);
        if (state.colIndex + colspan >= coldefsNode.getChildCount())
          throw new DocumentStructureException(Res.getCodedMessage(33019, "stylesheet", "HlPxmlToPxmlStyleSheet.TableProcessor.startTableCol", "COL references undeclared column in COLDEFS section"));

        SaxNode coldef = coldefsNode.getChild(state.colIndex);

        String hAlign = lookupPrefixedAttribute(attributes, "h", "align");
        if (hAlign == null) {
          hAlign = lookupInheritedAttribute(coldef, "h", "align");
          if (hAlign == null)
            hAlign = "left";
        }
        String hAlignment = mapAlignToAlignment(attributes, hAlign, new String[] { "left", "right",
            "center", "baseline" }, new String[] { "far", "near", "center", "baseline" });

        String vAlign = lookupPrefixedAttribute(attributes, "v", "align");
        if (vAlign == null) {
          vAlign = lookupInheritedAttribute(coldef, "v", "align");
          if (vAlign == null)
            vAlign = "top";
        }
        String vAlignment = mapAlignToAlignment(attributes, vAlign, new String[] { "top", "bottom",
            "center", "baseline" }, new String[] { "near", "far", "center", "baseline" });

        String hPadding = lookupPrefixedAttribute(attributes, "h", "padding");
        if (hPadding == null)
          hPadding = lookupInheritedAttribute(coldef, "h", "padding");

        String vPadding = lookupPrefixedAttribute(attributes, "v", "padding");
        if (vPadding == null)
          vPadding = lookupInheritedAttribute(coldef, "v", "padding");

        String fixedWidth = "0";
        double pWidth = 0;

        for (int i = state.colIndex; i < state.colIndex + 1 + colspan; ++i) {
          SaxNode coldef2 = coldefsNode.getChild(i);
          String fWidth = AttributeHelper.getStringAttribute(coldef2.attributes, "fWidth",
              (String) null);
          if (fWidth != null) {
            fixedWidth += "+" + fWidth;
          }
          else
            pWidth += AttributeHelper.getDoubleAttribute(coldef2.attributes, "pWidth", 0);
        }

        fixedWidth += "+" + colspan + "*" + vRuleWidth;
        String width = fixedWidth;

        if (pWidth > 0) {
          String restSpace = "max-(" + state.ruleColor + ")";
          String weight = pWidth + "/" + state.ruleWidth;

          width += "+(" + restSpace + ")" + "*" + "(" + weight + ")";
        }

        if (state.colIndex + colspan >= coldefsNode.getChildCount() - 1) {
          // this is the last column
          width = "rest";
        }

        if (AttributeHelper.getStringAttribute(columnAttributes, "width", null) == null)
          AttributeHelper.addAttribute(columnAttributes, "width", width);

        if (AttributeHelper.getStringAttribute(columnAttributes, "length", null) == null)
          AttributeHelper.addAttribute(columnAttributes, "length", "min");

        if (AttributeHelper.getStringAttribute(columnAttributes, "alignment", null) == null)
          AttributeHelper.addAttribute(columnAttributes, "alignment", vAlignment);
        copyTransformSourceId(attributes, columnAttributes);
        if (!StyleSheetMain.compatLevel1) {
          AttributeHelper.removeAttribute(columnAttributes, "layoutDirection");
          AttributeHelper.removeAttribute(columnAttributes, "swapX");
          AttributeHelper.addAttribute(columnAttributes, "swapX", "true");
        }
        openElementWithClass(MINIPAGE_TAG, columnAttributes, "grwColVBox");

        // Create header and footer paddings

        if (vPadding != null) {
          scratchAttributes.clear();
          AttributeHelper.addAttribute(scratchAttributes, "width", vPadding);
          AttributeHelper.addAttribute(scratchAttributes, "length", "1point");
          AttributeHelper.addAttribute(scratchAttributes, "port", "anyPageHeader");
          if (!StyleSheetMain.compatLevel1)
            AttributeHelper.addAttribute(scratchAttributes, "layoutDirection", "leftToRight");
          emitElementWithClass(LAYOUTNODE_TAG, scratchAttributes, "grwColVPaddingT grwVPadding grwPadding");

          scratchAttributes.clear();
          AttributeHelper.addAttribute(scratchAttributes, "width", vPadding);
          AttributeHelper.addAttribute(scratchAttributes, "length", "1point");
          AttributeHelper.addAttribute(scratchAttributes, "port", "anyPageFooter");
          if (!StyleSheetMain.compatLevel1)
            AttributeHelper.addAttribute(scratchAttributes, "layoutDirection", "leftToRight");
          emitElementWithClass(LAYOUTNODE_TAG, scratchAttributes, "grwColVPaddingB grwVPadding grwPadding");
        }

        // Open box containing the column content
        scratchAttributes.clear();
        AttributeHelper.addAttribute(scratchAttributes, "width", "min");
        AttributeHelper.addAttribute(scratchAttributes, "length", "min");
        AttributeHelper.addAttribute(scratchAttributes, "alignment", hAlignment);
        if (!StyleSheetMain.compatLevel1)
          AttributeHelper.addAttribute(scratchAttributes, "layoutDirection", "leftToRight");
        openElementWithClass(MINIPAGE_TAG, scratchAttributes, "grwColHBox grwContentBox");

        // Create left and right paddings

        if (hPadding != null) {
          scratchAttributes.clear();
          AttributeHelper.addAttribute(scratchAttributes, "width", hPadding);
          AttributeHelper.addAttribute(scratchAttributes, "length", "1point");
          AttributeHelper.addAttribute(scratchAttributes, "port", "anyPageHeader");
          emitElementWithClass(LAYOUTNODE_TAG, scratchAttributes, "grwColHPaddingL grwHPadding grwPadding");

          scratchAttributes.clear();
          AttributeHelper.addAttribute(scratchAttributes, "width", hPadding);
          AttributeHelper.addAttribute(scratchAttributes, "length", "1point");
          AttributeHelper.addAttribute(scratchAttributes, "port", "anyPageFooter");
          emitElementWithClass(LAYOUTNODE_TAG, scratchAttributes, "grwColHPaddingR grwHPadding grwPadding");
        }

        state.colIndex += 1 + colspan;
      } catch (Throwable thrown) {
        throw rethrowUnchecked(thrown);
      }
    }

    protected String mapAlignToAlignment(Attributes attributes, String align, String[] aligns,
        String[] alignments) throws AttributeException {
      for (int i = 0; i < aligns.length; ++i)
        if (aligns[i].equals(align))
          return alignments[i];

      throw new AttributeException(attributes, "align", Res.getCodedMessageWithArgs(
          33020, "stylesheet", "HlPxmlToPxmlStyleSheet.TableProcessor.mapAlignToAlignment", "Illegal align value \"{0}\" (must be one of \"left\", \"right\", \"center\" or \"baseline\")", new Object[] { align }));
    }

    protected void addColumnRules(SaxNode node, Attributes attributes) {
        SaxNode tableNode = node.getSelfOrAncestor(TABLE_TAG);

    	// emit the borders into the header/footer
      String lBorderWidth = AttributeHelper.getStringAttribute(tableNode.attributes, "lborder", (String) null);
      if (lBorderWidth == null)
        lBorderWidth = AttributeHelper.getStringAttribute(tableNode.attributes, "vborder",
            (String) null);
      String color = AttributeHelper.getStringAttribute(tableNode.attributes, "borderColor", "black");
      if ( color.equals("transparent") ) color = null;
      String color2 = AttributeHelper.getStringAttribute(tableNode.attributes, "ruleColor", "black");
      if ( color2.equals("transparent") ) color2 = null;
      
      if (lBorderWidth != null) {
        // output a left vertical border
        scratchAttributes.clear();
        AttributeHelper.addAttribute(scratchAttributes, "length", "expand");
        AttributeHelper.addAttribute(scratchAttributes, "width", lBorderWidth);
        AttributeHelper.addAttribute(scratchAttributes, "port", "anyPageHeader");
        if (color != null)
          AttributeHelper.addAttribute(scratchAttributes, "bgColor", color);
        emitElementWithClass(LAYOUTNODE_TAG, scratchAttributes, "grwColVRuleL grwVRule grwRule");
      }
      
      String rBorderWidth = AttributeHelper.getStringAttribute(tableNode.attributes, "rborder", (String) null);
      if (rBorderWidth == null)
        rBorderWidth = AttributeHelper.getStringAttribute(tableNode.attributes, "vborder", (String) null);
      if (rBorderWidth != null) {
        // output a right vertical border
        scratchAttributes.clear();
        AttributeHelper.addAttribute(scratchAttributes, "length", "expand");
        AttributeHelper.addAttribute(scratchAttributes, "width", rBorderWidth);
        AttributeHelper.addAttribute(scratchAttributes, "port", "anyPageFooter");
        if (color != null)
          AttributeHelper.addAttribute(scratchAttributes, "bgColor", color);
        emitElementWithClass(LAYOUTNODE_TAG, scratchAttributes, "grwColVRuleR grwVRule grwRule");
      }

      // emit the hrule itself in the content flow
      String hRuleWidth = AttributeHelper.getStringAttribute(tableNode.attributes, "hrule", (String) null);
      if (hRuleWidth != null) {
        scratchAttributes.clear();
        AttributeHelper.addAttribute(scratchAttributes, "length", "expand");
        AttributeHelper.addAttribute(scratchAttributes, "width", hRuleWidth);
        AttributeHelper.addAttribute(scratchAttributes, "port", "itemSeparator");
        if (color2 != null)
          AttributeHelper.addAttribute(scratchAttributes, "bgColor", color2);
        if (!StyleSheetMain.compatLevel1)
          AttributeHelper.addAttribute(scratchAttributes, "layoutDirection", "leftToRight");
        emitElementWithClass(LAYOUTNODE_TAG, scratchAttributes, "grwColHRule grwHRule grwRule");
      }
    }

    protected void closeTableHeader() {
      writeEndElement(MINIPAGE_TAG);
      writeEndElement(MINIPAGE_TAG);
    }

    protected void closeTableColumn() {
      writeEndElement(MINIPAGE_TAG);
    }

    protected void closeTableCells() {
      writeEndElement(MINIPAGE_TAG);
      writeEndElement(MINIPAGE_TAG);
    }

    protected void closeTable(boolean insertHRule) {
    	HeaderFooterState state = findHeaderFooterState(currentNode);
      assert(state != null);

      if ( state != null && state.count > 0 ) {
          // close the content box, then optionally draw the closing horizontal rule
          writeEndElement(MINIPAGE_TAG);
          if ( insertHRule ) {
        	  SaxNode tableNode = currentNode.getSelfOrAncestor(TABLE_TAG);
        	  String color = AttributeHelper.getStringAttribute(tableNode.attributes, "ruleColor", "black");
        	  addHorizontalRule(tableNode.attributes, "h", "rule", null, color);
          }
      }

      writeEndElement(LAYOUTNODE_TAG);
    }

    // rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
    }
    }

    public HlPxmlToPxmlStyleSheet(StyleSheet nextLayer) {
        super(nextLayer);
    }
    
    /* Input and output share the PXML name space */
    @Override
    protected String getNamespaceURI() {
        return NamespaceURIs.pxmlNamespace;
    }

    @Override
    protected String getOutputNamespaceURI() {
        return NamespaceURIs.pxmlNamespace;
    }
    
    @Override
    public void init(Attributes atts)  {
        fidelity = AttributeHelper.getBooleanAttribute(atts, "fidelity", true);
        compact = AttributeHelper.getBooleanAttribute(atts, "produceOutputForExcel", false);
        squeezeWidth = AttributeHelper.getDoubleAttribute(atts, "squeezeWidth", 1.0);
        
        dbFormatFront 	  = AttributeHelper.getStringAttribute(atts, "dbFormatFront", "");
        dbFormatThousands = AttributeHelper.getStringAttribute(atts, "dbFormatThousands", ",");
        dbFormatDecimal = AttributeHelper.getStringAttribute(atts, "dbFormatDecimal", ".");
        dbFormatBack 	  = AttributeHelper.getStringAttribute(atts, "dbFormatBack", "");
        
        dbMoneyFront 	  = AttributeHelper.getStringAttribute(atts, "dbMoneyFront", "$");
        dbMoneyDecimal = AttributeHelper.getStringAttribute(atts, "dbMoneyDecimal", ".");
        dbMoneyBack 	  = AttributeHelper.getStringAttribute(atts, "dbMoneyBack", "");
        
        dbFormatMask = "000" + 
        dbFormatThousands + 
        "000" +  
        dbFormatThousands + 
        "000" +  
        dbFormatThousands + 
        "000" +  
        dbFormatThousands + 
        "000" +  
        dbFormatThousands + 
        "000" +  
        dbFormatThousands + 
        "000" +  
        dbFormatThousands + 
        "000" +  
        dbFormatThousands + 
        "000" +  
        dbFormatThousands + 
        "000";
    }

	/**
     * Registers the element handlers.
     */
    @Override
    public void startContentEvent() {
    	if (StyleSheetMain.pendingFlag) {
    		registerHandler(new DegradedProcessorHandler());
    	}
    	
    	registerHandler(new TableHandler());
        registerHandler(new ParagraphProcessor());
        registerHandler(new TextBoxProcessor());
        registerHandler(new PivotTableTextNode());
        registerHandler(new PivotTableNumberNode());
        registerHandler(new XYChartHandler());
        registerHandler(new ListProcessor());
        registerHandler(new PivotTableProcessor());
      
    }
    
    protected void addCssClass(AttributesImpl attrs, String token) {
        String temp = AttributeHelper.getStringAttribute(attrs, "class", (String)null);
        if (temp == null) {
            AttributeHelper.addAttribute(attrs, "class", token);
        }
        else {
            AttributeHelper.setAttribute(attrs, "class", temp + " " + token);
        }
    }
    
    protected void openElementWithClass(String ename, AttributesImpl attrs, String token) {
        addCssClass(attrs, token);
        writeStartElement(ename, attrs);
    }
    
    protected void emitElementWithClass(String ename, AttributesImpl attrs, String token) {
        addCssClass(attrs, token);
        writeElement(ename, attrs);
    }

    protected void registerHandler(ElementHandler handler) {
    	String [] tags = handler.handledTags();
    	for (int i = 0; i < tags.length; i++) {
    		handlersByTag.put(tags[i], handler);
    	}
    }
    
    protected ElementHandler getHandler(String handler) {
        return (ElementHandler)handlersByTag.get(handler);
    }

    /*
     * Only elements whose handler opens a node are mirrored in the node tree.
     */
    @Override
    public void handleStartElement(String name, Attributes atts)  {
        ElementHandler handler = getHandler(name);
        if (handler == null) {
            writeStartElement(name, atts);
        }
        else {
        	if (handler.opensNode(name)) {
        		currentNode = currentNode.addChild(new SaxNode(currentNode, NamespaceURIs.pxmlNamespace, name, atts));
        	}
        	handler.handleStart(currentNode, name, atts);
        }
    }

    @Override
    public void handleEndElement(String name){
        ElementHandler handler = getHandler(name);
        if (handler == null) {
            writeEndElement(name);
        }
        else {
        	handler.handleEnd(name);
        	if (handler.opensNode(name)) {
	        	if (currentNode == null) {
	        		throw new CantHappenException(Res.getCodedMessageWithArgs(33013, "stylesheet","HlPxmlToPxmlStyleSheet.endMyElementEvent", "Internal error: closing tag=\"{0}\"", new Object[] { name}));
	        	}
	        	
	        	if (!name.equals(currentNode.name)) {
	        		throw new CantHappenException(Res.getCodedMessageWithArgs(33014, "stylesheet","HlPxmlToPxmlStyleSheet.endMyElementEvent", "Internal error: Expected closing ''{0}'' tag. Got \"{1}\" tag instead", new Object[] { currentNode.name, name}));
	        	}
	        	
	        	// drop the finished element from the tree unless the handler keeps it
	        	if (handler.closesNode(name)) {
	        		currentNode.parent.removeLastChild();
	        	}
	        	
	        	currentNode = currentNode.parent;
        	}
        }
    }

    static final String zeroPadding = "000000000000000000000000000000";

    enum SortOrder {
        Key,
        Value,
        InputOrder
    }
    
    static class IndexedValue {
    	
		public IndexedValue(String s, double v) {
			label = s;
			value = v;
			index = count++;
		}
		
		public void setValue(double v) {
			value = v;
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
		
		static int count = 0;		// FIXME not thread safeness
		String label;
		double value;
		int index;
	};
    
	static class NamePrefix extends IndexedValue {
		public NamePrefix(String prefix, String s, double v) {
			super(s, v);
			prefixLength = prefix.length();
    		assert s.startsWith(prefix);
		}
		
		public String getPrefix() {
			return label.substring(0, prefixLength);
		}
		
		public int getPrefixLength() {
			return prefixLength;
		}
		
		int prefixLength;
	}

    /**
     * Processes all paragraphs (P tags) and line breaks (BR tags) and generates
     * the corresponding pxml content tree.
     * Indent and hang are facilitated by layout nodes placed in the header ports
     * of the paragraph box. If paragraph has first line indent, this is accomplished
     * with fixed width on the first page header. If paragraph has hanging indent,
     * a zero width area is placed on first page header, followed by the hang width
     * on any page header.
     * The paragraph format is as follows:
     * PROPAGATINGBOX with "grwP" classname
     *   MINIPAGE with "grwPHBox" classname
     *     LAYOUTNODE with "grwPSpace" classname ~ item separator
     *     (optionally) LAYOUTNODE with "grwPPositiveIndentFLI" ~ indent 1st-line-only
     *     (optionally) LAYOUTNODE with "grwPNegativeIndentFLI" ~ zero width on 1st line
     *     (optionally) LAYOUTNODE with "grwPNegativeIndentOLI" ~ hang on all other lines
     *     body text here
     */
    class ParagraphProcessor extends ElementHandler
    {
        public final static String COPYRIGHT_NOTICE = "(c) Copyright Example Corp.";
        /**
         * Returns the tags handled by this processor
         */
        @Override
        public String[] handledTags()
        {
            return new String[] { P_TAG, TAG_BR };
        }
        /**
         * Processes the start tags and generates the corresponding
         * pxml.
         * @param currentNode the sax node which is the current context
         * @param qName the name of the current tag (in upper case)
         * @param attributes the attributes of the current tag
         */
        @Override
        public void handleStart(SaxNode currentNode, String qName, Attributes attributes)
        {
            if (qName.equals(P_TAG))
            {
                outputParagraph(attributes);
            }
            else if (qName.equals(TAG_BR))
            {
                outputBreak(attributes);
            }
        }
        public void outputParagraph(Attributes attributes)
        {
            try
            {
                // Find out indent/hang info before removing
                String indent = AttributeHelper.getStringAttribute(attributes, "indent", null);
                String hang = AttributeHelper.getStringAttribute(attributes, "hang", null);
                String align = AttributeHelper.getStringAttribute(attributes, "align", "left");
                
                AttributesImpl call = new AttributesImpl(attributes);
                AttributeHelper.removeAttribute(call, "indent");
                AttributeHelper.removeAttribute(call, "hang");
                AttributeHelper.removeAttribute(call, "align");
                
                if (AttributeHelper.getStringAttribute(call, "width", (String) null) == null)
                    AttributeHelper.addAttribute(call, "width", "max");
                if (AttributeHelper.getStringAttribute(call, "length", (String) null) == null)
                    AttributeHelper.addAttribute(call, "length", "min");
                applyLayoutDirection(call, false);
                copyTransformSourceId(attributes,call);

                // Open the propagationBox
                openElementWithClass(PROPAGATINGBOX_TAG, call,"grwP grwMainBox");

                // Now open the miniBox (including any content!)
                call.clear();
                AttributeHelper.addAttribute(call, "width", "min");
                AttributeHelper.addAttribute(call, "length", "min");
                if(align.equals("left")) {
                    AttributeHelper.addAttribute(call, "alignment", "far");
                } else if(align.equals("right")) {
                    AttributeHelper.addAttribute(call, "alignment", "near");
                } else if(align.equals("center")) {
                    AttributeHelper.addAttribute(call, "alignment", "center");
                } else {
                    throw new AttributeException(attributes,"align",Res.getCodedMessageWithArgs(33021,"stylesheet", "HlPxmlToPxmlStyleSheet.ParagraphProcessor.outputParagraphP", "invalid value {0} for align attribute (must be one of \"left\", \"right\" or \"center\")", new Object[]{align}));
                }
                if (!StyleSheetMain.compatLevel1)
                    AttributeHelper.addAttribute(call, "layoutDirection", "leftToRight");
                openElementWithClass(MINIPAGE_TAG, call,"grwPHBox grwContentBox");

                // Finally add a space and any indent or hang specifications
                
                // First add space
                call.clear();
                AttributeHelper.addAttribute(call, "port", "itemSeparator");
                AttributeHelper.addAttribute(call, "width", "width(\" \")");
                AttributeHelper.addAttribute(call, "length", "1point");
                AttributeHelper.addAttribute(call, "name", "space");
                emitElementWithClass(LAYOUTNODE_TAG, call,"grwPSpace");
                
                if (indent != null) {
                    call.clear();
                    AttributeHelper.addAttribute(call, "port", "firstPageHeader");
                    AttributeHelper.addAttribute(call, "width", indent);
                    AttributeHelper.addAttribute(call, "length", "1point");
                    AttributeHelper.addAttribute(call, "name", "paragraph positive indent FLI");
                    emitElementWithClass(LAYOUTNODE_TAG, call,"grwPPositiveIndentFLI");
                } else if (hang != null) {
                    call.clear();
                    AttributeHelper.addAttribute(call, "port", "firstPageHeader");
                    AttributeHelper.addAttribute(call, "length", "0");
                    AttributeHelper.addAttribute(call, "width", "0");
                    AttributeHelper.addAttribute(call, "name", "paragraph negative indent FLI");
                    emitElementWithClass(LAYOUTNODE_TAG, call,"grwPNegativeIndentFLI");

                    call.clear();
                    AttributeHelper.addAttribute(call, "port", "anyPageHeader");
                    AttributeHelper.addAttribute(call, "width", hang);
                    AttributeHelper.addAttribute(call, "length", "1point");
                    AttributeHelper.addAttribute(call, "name", "paragraph negative indent OLI");
                    emitElementWithClass(LAYOUTNODE_TAG, call,"grwPNegativeIndentOLI");
                }
            }
            catch (Throwable thrown)
            {
                throw sneakyThrow(thrown);
            }
        }

        public void outputBreak(Attributes attributes)
        {
            AttributesImpl call = new AttributesImpl(attributes);
            // old - retain for pxml1 based apps
            if (StyleSheetMain.compatLevel1)
                AttributeHelper.addAttribute(call, "orientation", "vertical");

            AttributeHelper.addAttribute(call, "width", "rest");
            AttributeHelper.addAttribute(call, "length", "1point");
            copyTransformSourceId(attributes,call);
            emitElementWithClass(LAYOUTNODE_TAG, call,"grwBr grwMainBox");
        }

        /**
         * Processes the end tags and generates the corresponding
         * pxml
         * @param qName the name of the current tag (in upper case)
         */
        @Override
        public void handleEnd(String qName)
        {
            if (qName.equals(P_TAG))
            {
                closeParagraph();
            }
            else if (qName.equals(TAG_BR))
            {
                closeBreak();
            }
        }
        protected void closeParagraph()
        {
            writeEndElement(MINIPAGE_TAG);
            writeEndElement(PROPAGATINGBOX_TAG);
        }
        protected void closeBreak()
        {
        }

        // rethrows any exception without declaring it
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }

    /**
     * processor responsible for the TextBox type of fields
     */
    class TextBoxProcessor extends ElementHandler
    {
        public final static String COPYRIGHT_NOTICE = "(c) Copyright Example Corp.";
        @Override
        public String[] handledTags()
        {
            return (new String[] { columnWordBoxTag });
        }
        @Override
        public void handleStart(SaxNode currentNode, String qName, Attributes attributes)
        {
            if (qName.equals(columnWordBoxTag))
                outputTextBox(attributes);
        }

        /**
         * Output a text box to pxml.
         * A textBox generates a LAYOUTNODE with width of entire text box.
         * Within this layout node is a WORDBOX holding the text of the box.
         */
        public void outputTextBox(Attributes attributes)
        {
            AttributesImpl call = new AttributesImpl();
            if (StyleSheetMain.compatLevel1) {
                setAttributeWithDefault(attributes, call, "orientation", "vertical");
            } else {
                setAttributeWithDefault(attributes, call, "layoutDirection", "topToBottom");
            }
            setAttributeWithDefault(attributes, call, "length", "min");

            FormatInfo formatInfo = parseFormat(attributes);

            String caption = AttributeHelper.getStringAttribute(attributes, "caption", null);
            if (caption != null)
                formatInfo.expression = "max(" + widthExpression(caption) + "," + formatInfo.expression + ")";

            AttributeHelper.addAttribute(call, "width", formatInfo.expression);
            setAttributeWithDefault(attributes, call, "alignment", "baseline");
            setAttributeWithDefault(attributes, call, "fontName", null);
            setAttributeWithDefault(attributes, call, "fontStyle", null);
            setAttributeWithDefault(attributes, call, "fontBold", null);
            setAttributeWithDefault(attributes, call, "fontItalic", null);
            setAttributeWithDefault(attributes, call, "fontSize", null);
            setAttributeWithDefault(attributes, call, "color", null);
            setAttributeWithDefault(attributes, call, "bgColor", null);
            setAttributeWithDefault(attributes, call, "x", null);
            setAttributeWithDefault(attributes, call, "y", null);
            setAttributeWithDefault(attributes, call, "anchorX", null);
            setAttributeWithDefault(attributes, call, "anchorY", null);

            copyTransformSourceId(attributes,call);

            // Open the LAYOUTNODE
            openElementWithClass(LAYOUTNODE_TAG, call,"grwTextBox grwMainBox");

            call.clear();
            setAttributeWithDefault(attributes, call, "text", "");
            if (StyleSheetMain.compatLevel1){//--compatibility with previous pxml version
                AttributeHelper.addAttribute(call, "orientation", "vertical");
                AttributeHelper.addAttribute(call, "mirrored", "true");
            }
            AttributeHelper.addAttribute(call, "alignment", formatInfo.rightAligned ? "far" : "near");
            setAttributeWithDefault(attributes, call, "bgColor", null);
            AttributeHelper.addAttribute(call, "fidelity", (fidelity ? "true" : "false"));

            // Open the wordbox
            openElementWithClass(TAG_WORDBOX, call,"grwTextBoxWordBox");
        }

        protected void setAttributeWithDefault(Attributes attributes, AttributesImpl call, String attributeName, String defaultValue)
        {
            String propertyValue = AttributeHelper.getStringAttribute(attributes, attributeName, defaultValue);
            if (propertyValue != null)
                AttributeHelper.addAttribute(call, attributeName, propertyValue);
        }

        class FormatInfo
        {
            public final static String COPYRIGHT_NOTICE = "(c) Copyright Example Corp.";
            public boolean rightAligned;
            public String expression;

            public FormatInfo(boolean rightAligned, String expression)
            {
                this.rightAligned = rightAligned;
                this.expression = expression;
            }
        }

        protected FormatInfo parseFormat(Attributes attributes)
        {
            // does this attribute have a format property?
            String format = AttributeHelper.getStringAttribute(attributes, "format", null);
            if (format != null)
            {
                int length = format.length();
                int front = 0;// number of front mask chars seen, so far
                int back = 0; // number of back mask chars seen, so far
                int openBracket = 0; // number of open brackets, so far
                int closeBracket = 0; // number of close brackets, so far
                StringBuffer buffer = new StringBuffer();
                // scan through the characters in the format string - mapping those
                // which form the mask to those which are for the format
                for (int i = 0; i < length; i++)
                {
                    switch (format.charAt(i))
                    {
                    case '$': // front currency mark
                        if (front == 0)
                            buffer.append(dbFormatFront);
                        else
                            buffer.append('0');
                        front++;
                        break;
                    case '@': // back currency mark
                        if (back == 0)
                            buffer.append(dbFormatBack);
                        else
                            buffer.append('0');
                        back++;
                        break;
                    case '#':
                    case '&':
                        buffer.append('0');
                        break;
                    case '.': // decimal point
                        buffer.append(dbFormatDecimal);
                        break;
                    case ',': // separator
                        buffer.append(dbFormatThousands);
                        break;
                    case '(':
                        if (openBracket == 0)
                            buffer.append('(');
                        openBracket++;
                        break;
                    case ')':
                        if (closeBracket == 0)
                            buffer.append(')');
                        closeBracket++;
                        break;
                    default:
                        buffer.append(format.charAt(i));
                    }
                }

                if ((front > 0 || back > 0) && openBracket == 0)
                    buffer.append('-');
                return new FormatInfo(false, widthExpression(buffer.toString()));
            }

            // use the data type to estimate the width required

            // get the attribute
            String attrType = AttributeHelper.getStringAttribute(attributes, "type", "STRING");

            String type = null;
            String length = null;

            // find the position, if any, of the first '(' character in the type string
            int braceNumber = attrType.indexOf("(");
            if (braceNumber >= 0)
            {
                // the length specification is enclosed in the braces at the end of the type string
                type = attrType.substring(0, braceNumber);
                length = attrType.substring(braceNumber + 1, attrType.length() - 1);
            }
            else
                type = attrType;

            // now handle each of the possible data types
            if (type.equals("DECIMAL") || type.equals("DEC") || type.equals("NUMERIC"))
            {
                Precision precision = parsePrecision(length, 16, 0);
                return new FormatInfo(false, widthExpression(formatNumberPattern(precision.digits, precision.scale, false)));
            }
            else
            {
                // MONEY implies precision 16, scale 2.
                if (type.equals("MONEY"))
                {
                    Precision precision = parsePrecision(length, 16, 2);
                    return new FormatInfo(false, widthExpression(formatNumberPattern(precision.digits, precision.scale, true)));
                }
                else if (type.equals("BIGINT"))
                {
                    return new FormatInfo(false, widthExpression("-0000000000000000000"));
                }
                else if (type.equals("INTEGER") || type.equals("INT"))
                {
                    return new FormatInfo(false, widthExpression("-0000000000"));
                }
                else if (type.equals("SMALLINT"))
                {
                    return new FormatInfo(false, widthExpression("-00000"));
                }
                else if (type.equals("FLOAT") || type.equals("DOUBLE PRECISION"))
                {
                    return new FormatInfo(false, widthExpression("-0.0000000000e000"));
                }
                else if (type.equals("REAL") || type.equals("SMALLFLOAT"))
                {
                    return new FormatInfo(false, widthExpression("-0.000000e000"));
                }
                else if (type.equals("CHARACTER") || type.equals("NCHAR") || type.equals("CHAR"))
                {
                    Precision precision = parsePrecision(length, 1, 0);
                    if (precision.digits <= 4)
                        return new FormatInfo(true, precision.digits + "*" + widthExpression("W"));
                    else
                        return new FormatInfo(true, precision.digits + "*" + widthExpression("M") + '*' + squeezeWidth);
                }
                else if (type.equals("VARCHAR") || type.equals("NVARCHAR"))
                {
                    Precision precision = parsePrecision(length, AttributeHelper.getStringAttribute(attributes,"value","").length(), 0);
                    if (precision.digits <= 4)
                        return new FormatInfo(true, precision.digits + "*" + widthExpression("W"));
                    else
                        return new FormatInfo(true, precision.digits + "*" + widthExpression("M") + '*' + squeezeWidth);
                }
                else if (type.equals("FIXCHAR"))
                {
                    String pictureFormat = AttributeHelper.getStringAttribute(attributes,"value","");

                    Precision precision = parsePrecision(length, pictureFormat.length(), 0);
                    if (precision.digits <= 4)
                        return new FormatInfo(true, precision.digits + "*" + widthExpression("W"));
                    else
                        return new FormatInfo(true, precision.digits + "*" + widthExpression("M") + '*' + squeezeWidth);
                }
                else if (type.equals("STRING"))
                {
                    Precision precision = parsePrecision(length, AttributeHelper.getStringAttribute(attributes,"value","").length(), 0);
                    if (precision.digits <= 4)
                        return new FormatInfo(true, precision.digits + "*" + widthExpression("W"));
                    else
                        return new FormatInfo(true, precision.digits + "*" + widthExpression("M") + '*' + squeezeWidth);
                }
                else if (type.equals("DATE"))
                {
                    String fmlDate =AttributeHelper.getStringAttribute(attributes,"value","");
                    return new FormatInfo(true,widthExpression(fmlDate));
                }
                else if (type.equals("DATETIME"))
                {
                    String fmlDate =AttributeHelper.getStringAttribute(attributes,"value","");
                    return new FormatInfo(true,widthExpression(fmlDate));
                }
                else if (type.equals("INTERVAL"))
                {
                    String fmlDate =AttributeHelper.getStringAttribute(attributes,"value","");
                    return new FormatInfo(true,widthExpression(fmlDate));
                }
                logger.warn(Res.formatMessage("stylesheet", "HlPxmlToPxmlStyleSheet.TextBoxProcessor.getFormattingInformation", "unknown data type {0}", new Object[]{attrType}));

            }
            return new FormatInfo(false, widthExpression("MMMMMMMMMM"));
        }
        
        /**
         * Converts a textual expression into an expression to find its width
         * @param text the text
         * @return the corresponding width expression
         */
        protected String widthExpression(String text)
        {
            return "width(\"" + text + "\")";
        }


        /**
         * forms a format given precision and scale
         */
        protected String formatNumberPattern(int digits, int scale, boolean money)
        {
        	String ret;
            if (money)
                ret = dbMoneyFront;
            else
                ret = dbFormatFront;
            if (digits - scale > 0)
                ret = ret + dbFormatMask.substring(0, digits - scale);
            if (scale > 0)
                ret = ret + dbFormatDecimal + "000000000000000000000000000000".substring(0, scale);
            if (money)
                ret = ret + dbMoneyFront;
            else
                ret = ret + dbFormatFront;
            // the number might be positive or negative
            return "-" + ret;
        }
        /**
         * parse the information about precision (total number of digits)
         * and scale (the number of digits to the right of the decimal point)
         */
        protected Precision parsePrecision(String length, int digits, int scale)
        {
            if (length == null)
                return new Precision(digits, scale);
            int commaNumber = length.indexOf(",");
            if (commaNumber > 0)
            {
                digits = Integer.parseInt(length.substring(0, commaNumber));
                scale = Integer.parseInt(length.substring(commaNumber + 1, length.length()));
            }
            else
                digits = Integer.parseInt(length);
            return new Precision(digits, scale);
        }
        class Precision
        {
            public final static String COPYRIGHT_NOTICE = "(c) Copyright Example Corp.";
            public int digits;
            public int scale;

            public Precision(int digits, int scale)
            {
                this.digits = digits;
                this.scale = scale;
            }
        }

        @Override
        public void handleEnd(String qName)
        {
            if (qName.equals(columnWordBoxTag))
                closeTextBox();
        }
        protected void closeTextBox()
        {
            writeEndElement(TAG_WORDBOX);
            writeEndElement(LAYOUTNODE_TAG);
        }
    }

	/**
	 * Collects the ITEM entries of a MAPCHART and emits them as a pie chart, a category chart,
	 * a Google chart image or a table.
	 */
	class PivotTableTextNode extends CommaEscapingHandler {
        public static final String COPYRIGHT_NOTICE="(c) Copyright Sample Software Inc.";
		int drawAs;
		SortOrder sortBy=StyleSheetMain.compatLevel5?SortOrder.Key:SortOrder.InputOrder;
		boolean sortAscending=true;
		Hashtable valuesByKey;
		Hashtable colors;
		double grandTotal;
		double maxValue;
		AggregatedTable aggregatedTable;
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
			colors=null;
			if (HlPxmlToPxmlStyleSheet.this.compact && drawAs!=TABLE && drawAs!=SORTED_TABLE && drawAs!=AGGREGATED_TABLE) drawAs=AGGREGATED_TABLE;
			if (drawAs==PIE || drawAs==PIE_3D || drawAs==RING || drawAs==BAR || drawAs==BAR_3D || drawAs==AGGREGATED_TABLE || 
					drawAs==GOOGLE_PIE || drawAs==GOOGLE_PIE_3D || drawAs==GOOGLE_BAR) {
				valuesByKey=new Hashtable();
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
				AttributeHelper.removeAttribute(attr,"length");
				aggregatedTable.startElement(attr);
			}
		}

		public void readItem(Attributes attributes) {
			String key=AttributeHelper.getStringAttribute(attributes,"key","");
			if (AttributeHelper.getStringAttribute(attributes,"value",null)==null) {
				AttributeHelper.requireAttribute(attributes, "value");
			}
			double d=AttributeHelper.getDoubleAttribute(attributes, "value",0.0);
			if (drawAs==PIE || drawAs==PIE_3D || drawAs==RING || drawAs==BAR || drawAs==BAR_3D ||
					drawAs==GOOGLE_PIE || drawAs==GOOGLE_PIE_3D|| drawAs==GOOGLE_BAR) {
				grandTotal+=d;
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
		
		protected void setColumnAttributes(SortedEntries values,AttributesImpl attributes,String categoriesName,String valuesName) {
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
			SortedEntries values=valuesByKey==null?null:new SortedEntries(valuesByKey.values(),sortBy,sortAscending);
			AttributesImpl source=HlPxmlToPxmlStyleSheet.this.currentNode.attributes;
			String title=AttributeHelper.getStringAttribute(source,"title","");
			String valuesTitle=AttributeHelper.getStringAttribute(source,"valuesTitle","");
			String keysTitle=AttributeHelper.getStringAttribute(source,"keysTitle","");
			String type=AttributeHelper.getStringAttribute(source,"drawAs","Pie");
			AttributesImpl attributes=new AttributesImpl(source);
			AttributeHelper.removeAttribute(attributes,"title");
			AttributeHelper.removeAttribute(attributes,"valuesTitle");
			AttributeHelper.removeAttribute(attributes,"keysTitle");
			AttributeHelper.removeAttribute(attributes,"drawAs");
			AttributeHelper.removeAttribute(attributes,"sortBy");
			AttributeHelper.removeAttribute(attributes,"sortAscending");
			AttributeHelper.addAttribute(attributes,"title",title);
			applyLayoutDirection(attributes,true);
			if (drawAs!=GOOGLE_PIE && drawAs!=GOOGLE_PIE_3D && drawAs!=GOOGLE_BAR &&
					AttributeHelper.getStringAttribute(attributes,"width",(String) null)==null) AttributeHelper.addAttribute(attributes, "width", "max");
			if (drawAs==PIE || drawAs==PIE_3D || drawAs==RING) {
				setColumnAttributes(values,attributes,"titles","values");
				Vector colorVector=buildColors(values);
				int l=colorVector.size();
				if (l>0) {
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
					double minValue=Double.MAX_VALUE;
					 Enumeration e=values.elements();

			         while ( e.hasMoreElements() ) {
			                double d = ((IndexedValue)e.nextElement()).getValue();
			                if (d<minValue) minValue=d;
				   }
                    url.append("cht=bvg");
                    heightRatio = 0.36363636363636365;
                    url.append("&chxt=x,y");
                    if (keysTitle.length()>0) url.append(",x");
                    if (valuesTitle.length()>0) url.append(",y");
                    url.append("&chma=100,100");
                    url.append("&chxr=1," + minValue + "," + maxValue);
                    url.append("&chds=" + minValue + "," + maxValue);
                    url.append("&chbh=65,0,35");
		        }
                int width = (int)Math.sqrt(MAX_CELLS / heightRatio);
                int height = MAX_CELLS / width;
                url.append("&chs=" + width + "x" + height);
				if (title!=null) url.append("&chtt="+URLEncoder.encode(title));
				url.append("&chd=t:");
				boolean first=true;
	                Enumeration e = values.elements();
	                while ( e.hasMoreElements() ) {
	                    IndexedValue v = ((IndexedValue)e.nextElement());
	                    double value = (drawAs==GOOGLE_BAR)?v.getValue():(v.getValue()/grandTotal*100);
	                    if (!first) url.append(URLEncoder.encode(","+value));
	                    else url.append(value);
	                    first=false;
	                }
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
						String cs=Integer.toHexString(((0x1000000|col.getRGB()))&0x1ffffff).substring(1);
						if (ix>0) url.append(URLEncoder.encode("|")+cs); else url.append(cs);
					}
				}
				if (logger.isTraceEnabled()) logger.trace("MAPCHART GOOGLE URL=" + url);
				AttributeHelper.addAttribute(attributes,"url",url.toString());
				copyTransformSourceId(source, attributes);
				HlPxmlToPxmlStyleSheet.this.emitElementWithClass(IMAGEBOX_TAG, attributes, "grwMapChart grwMainBox");
			} else if (drawAs==TABLE || drawAs==SORTED_TABLE || drawAs==AGGREGATED_TABLE) {
				attributes.clear();
				aggregatedTable.endElement(attributes);
			}
		}
		
		protected Vector buildColors(SortedEntries values) {
			Vector result=new Vector();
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
			// the scan resumes after each filled run, and is repeated a limited number of times.
			int l=result.size(); boolean check=false; int maxCount=0;
			while (true) {
				// A pass takes each known color, counts the following positions (wrapping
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
						// The scan resumes after the filled run; check stays set once any run is
						// filled, so the outer loop then makes four passes in all.
						ix+=len;
					}
				}
				if (!check || maxCount++>=3) break;
			}
			// Shift the hue of colors that repeat an earlier one.
			check=false;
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
			if (plainTable) head=new DimensionSink(new AggregatingSink(new PxmlTableWriter(),computeOntInnermostDimension));
			else head=new DimensionSink(new PivotTableRowSorter(new AggregatingSink(new PxmlTableWriter(),computeOntInnermostDimension)));
			NumberFormats schema=new NumberFormats(attributes,title,"Table",AttributeHelper.getBooleanAttribute(attributes,"fidelity",false));
			schema.addDimension(headerKey, false, null, null, null, 1);
			schema.addValue(headerValue, true, null, null);
			schema.setShowTotals(translateTitles);
			if (plainTable) schema.setInputOrder(new int[] {0});
			else schema.setInputOrder(new int[0]);
			head.setSchema(schema);
		}
		
		void startElement(Attributes attributes) {
			head.startElement(attributes);
		}
		
		void addEntry(String key,double value) {
			head.handledTags();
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
		
		void addEntry(String key,double value1, double value2) {
			head.handledTags();
			head.pushValue(key,0);
			head.pushValue(new Double(value1),1);
			head.pushValue(new Double(value2),2);
			head.flush();
		}

		void endElement(Attributes attributes) {
			head.endElement(attributes);
		}
	}

	class TableBuilder {
		ChainedNode head;

		public TableBuilder(Attributes attrs, String title,
			String categoryTitle, String keyTitle, String valueTitle, 
			boolean onlyLastDimension, boolean preserveInputOrder) {
			if (preserveInputOrder) 
				head = new DimensionSink(new AggregatingSink(new PxmlTableWriter(), onlyLastDimension));
			else
				head = new DimensionSink(new PivotTableRowSorter(new AggregatingSink(new PxmlTableWriter(), onlyLastDimension)));
			NumberFormats formatter = new NumberFormats(attrs, title, "Table",
				AttributeHelper.getBooleanAttribute(attrs, "fidelity", false));
			formatter.addDimension(categoryTitle, false, null, null, null, 1);
			formatter.addDimension(keyTitle, false, null, null, null, 1);
			formatter.addValue(valueTitle, true, null, null);
			if (preserveInputOrder) {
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
			head.handledTags();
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
			formatter.addDimension(seriesTitle, false, null, null, null, 1);
			formatter.addValue(xAxisTitle, true, null, null);
			formatter.addValue(yAxisTitle, true, null, null);
			if (preserveInputOrder) {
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
			head.handledTags();
			head.pushValue(category, 0);
			head.pushValue(new Double(xValue), 1);
			head.pushValue(new Double(yValue), 2);
			head.flush();
		}

		void endElement(Attributes attrs) {
			head.endElement(attrs);
		}
	}

    class PivotTableNumberNode extends CommaEscapingHandler {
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
			this.drawKind = 
          		AttributeHelper.getIntOption(
      				attrs, "drawAs", 
      				new String[] { "Bar", "Bar3D", "Area", "StackedBar", "StackedArea", "Line", "Line3D", "Waterfall", 
      								   "Table","SortedTable", "AggregatedTable" },
					new int[] {   BAR,     BAR_3D,   AREA,   STACKED_BAR,   STACKED_AREA,   LINE,    LINE_3D,    WATERFALL,
									   TABLE, SORTED_TABLE, AGGREGATED_TABLE }, 
                    BAR);
			this.sortBy = (SortOrder) AttributeHelper.getEnumAttribute(attrs, "sortBy", SortOrder.class, SortOrder.InputOrder);
			this.sortAscending = AttributeHelper.getBooleanAttribute(attrs, "sortAscending", true); 
			
			if (HlPxmlToPxmlStyleSheet.this.compact
			    && this.drawKind != TABLE && this.drawKind != SORTED_TABLE && this.drawKind != AGGREGATED_TABLE) {
				// compact mode: all non-table output becomes an aggregated table
				this.drawKind = AGGREGATED_TABLE;
			}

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
				this.tableBuilder.endElement(new AttributesImpl());
			}
		}

	}

	class XYChartHandler extends CommaEscapingHandler {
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
			this.chartKind = 
          AttributeHelper.getIntOption(
      				attrs, "drawAs", 
      				new String[] { "Polar", "Scatter", "Area", "StackedArea", "Line", "Step", "StepArea", "TimeSeries",
      								   "Table", "SortedTable"},
      				new int[] {   POLAR,     SCATTER,    AREA,      STACKED_AREA,   LINE,     STEP,    STEP_AREA,     TIME_SERIES,
									   TABLE,   SORTED_TABLE}, 
					LINE);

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
			AttributeHelper.requireAttributeIfMissing(attrs,"x", AttributeHelper.getStringAttribute(attrs,"x",null));
			double x = AttributeHelper.getDoubleAttribute(attrs, "x", 0.0);
			AttributeHelper.requireAttributeIfMissing(attrs,"y", AttributeHelper.getStringAttribute(attrs,"y",null));
			double y = AttributeHelper.getDoubleAttribute(attrs, "y", 0.0);

			if (this.chartKind == POLAR || this.chartKind == SCATTER 
			    || this.chartKind == AREA
			    || this.chartKind == STACKED_AREA || this.chartKind == LINE 
			    || this.chartKind == STEP
			    || this.chartKind == STEP_AREA || this.chartKind == TIME_SERIES) {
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
				AttributesImpl attrs = HlPxmlToPxmlStyleSheet.this.currentNode.attributes;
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

  class ListProcessor extends ElementHandler {
    public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";

    class OrderedListState {
      public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";
      final int ARABIC = 0;
      final int LOWER_ALPHA = 1;
      final int UPPER_ALPHA = 2;
      final int LOWER_ROMAN = 3;
      final int UPPER_ROMAN = 4;
      int type;
      int counter;
      int startNumber;
    }

    class BulletListState {
      public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";
      final int DISC = 0;
      final int CIRCLE = 1;
      final int SQUARE = 2;
      int bulletType;
    }

    final String markerLength = "6*width(\"M\")";
    final String bulletSize = "0.8*width(\"M\")";
    final String markerOffset = "4*width(\"M\")";

    @Override
    protected boolean opensNode(String tag) {
      return tag.equals(OL_TAG) || tag.equals(UL_TAG);
    }

    @Override
    public String[] handledTags() {
      return new String[] { OL_TAG, UL_TAG, LI_TAG };
    }

    @Override
    public void handleStart(SaxNode node, String tag, Attributes attrs) {
      if (tag.equals(OL_TAG)) {
        openList(node, attrs, OL_TAG);
      } else if (tag.equals(UL_TAG)) {
        openList(node, attrs, UL_TAG);
      } else if (tag.equals(LI_TAG)) {
        openListItem(attrs);
      }
    }

    /**
     * @param npod
     *          node to be opened
     */
    public void openList(SaxNode npod, Attributes attrs, String tag) {
      if (tag == OL_TAG) {
        OrderedListState state = new OrderedListState();
        npod.userData = state;
        state.startNumber = AttributeHelper.getIntAttribute(attrs, "startNumber", 1);

        // translate type attribute value to an integer
        String[] types = { "arabic", "loweralphabetic", "upperalphabetic", "lowerroman", "upperroman" };
        int[] typeValues = { state.ARABIC, state.LOWER_ALPHA, state.UPPER_ALPHA, state.LOWER_ROMAN, state.UPPER_ROMAN };
        state.type = AttributeHelper.getIntOption(attrs, "type", types, typeValues, state.ARABIC);
      }

      else {
        BulletListState bullet = new BulletListState();
        npod.userData = bullet;

        // extract type attribute value
        String[] bullets = { "disc", "circle", "square" };
        int[] bulletTypes = { bullet.DISC, bullet.CIRCLE, bullet.SQUARE };
        bullet.bulletType = AttributeHelper.getIntOption(attrs, "type", bullets, bulletTypes, -1);

        // if no type is specified, the bullet type is dependent on the level of the UL
        if (bullet.bulletType < 0) {
          int nestingLevel = 0;
          // Count how many ascending levels there are
          for (SaxNode currentOpenNode = npod.findAncestor(UL_TAG); currentOpenNode != null; currentOpenNode = currentOpenNode
              .findAncestor(UL_TAG))
            nestingLevel++;
          if (nestingLevel == 0)
            bullet.bulletType = bullet.DISC;
          else if (nestingLevel == 1)
            bullet.bulletType = bullet.CIRCLE;
          else
            bullet.bulletType = bullet.SQUARE;
        }
      }

      // setup a propagating box
      AttributesImpl phAtts = new AttributesImpl(attrs);
      if (StyleSheetMain.compatLevel1) {
        AttributeHelper.removeAttribute(phAtts, "orientation");
        AttributeHelper.addAttribute(phAtts, "orientation", "vertical");
      } else {
        AttributeHelper.removeAttribute(phAtts, "layoutDirection");
        AttributeHelper.addAttribute(phAtts, "layoutDirection", "topToBottom");
        AttributeHelper.addAttribute(phAtts, "swapX", "true");
      }
      if (AttributeHelper.getStringAttribute(phAtts, "length", null) == null)
        AttributeHelper.addAttribute(phAtts, "length", "min");
      if (AttributeHelper.getStringAttribute(phAtts, "width", null) == null)
        AttributeHelper.addAttribute(phAtts, "width", "max");
      AttributeHelper.setAttribute(phAtts, "name", "listVBox");

      copyTransformSourceId(attrs, phAtts);
      HlPxmlToPxmlStyleSheet.this.openElementWithClass(PROPAGATINGBOX_TAG, phAtts, tag == OL_TAG ? "grwOl grwMainBox"
          : "grwUl grwMainBox");
    }

    /**
     * Finds the nearest enclosing OL or UL node.
     */
    @SneakyThrows
    public SaxNode getListParent() {
      SaxNode parent = currentNode;
      for (; parent != null; parent = parent.parent)
        if (parent.name.equals(UL_TAG) || parent.name.equals(OL_TAG))
          break;
      if (parent == null)
        throw new DocumentStructureException(Res.getCodedMessage(33022, "stylesheet",
            "HlPxmlToPxmlStyleSheet.ListProcessor.getListParentComplain", "LI element is not nested within a OL or UL element"));
      return parent;
    }

    public void openListItem(Attributes attrs) {
      AttributesImpl phAtts = new AttributesImpl(attrs);
      if (StyleSheetMain.compatLevel1) {
        AttributeHelper.removeAttribute(phAtts, "orientation");
      } else {
        AttributeHelper.removeAttribute(phAtts, "layoutDirection");
        AttributeHelper.addAttribute(phAtts, "layoutDirection", "horizontalNatural");
      }
      if (AttributeHelper.getStringAttribute(phAtts, "length", null) == null)
        AttributeHelper.addAttribute(phAtts, "length", "max");
      if (AttributeHelper.getStringAttribute(phAtts, "width", null) == null)
        AttributeHelper.addAttribute(phAtts, "width", "min");
      AttributeHelper.setAttribute(phAtts, "name", "listItemHBox");
      copyTransformSourceId(attrs, phAtts);
      HlPxmlToPxmlStyleSheet.this.openElementWithClass(MINIPAGE_TAG, phAtts, "grwLi grwMainBox");

      phAtts.clear();
      AttributeHelper.addAttribute(phAtts, "port", "anyPageHeader");
      if (StyleSheetMain.compatLevel1) {
        AttributeHelper.addAttribute(phAtts, "orientation", "horizontal");
      } else {
        AttributeHelper.addAttribute(phAtts, "layoutDirection", "horizontalNatural");
      }
      AttributeHelper.addAttribute(phAtts, "alignment", "near");
      AttributeHelper.addAttribute(phAtts, "width", "length(\"M\")");
      AttributeHelper.addAttribute(phAtts, "length", markerLength);
      AttributeHelper.addAttribute(phAtts, "name", "listItemMarkerHBox");
      HlPxmlToPxmlStyleSheet.this.openElementWithClass(STRIPELAYOUTER_TAG, phAtts, "grwLiMarkerHBox");

      phAtts.clear();
      AttributeHelper.addAttribute(phAtts, "y", markerOffset);
      AttributeHelper.addAttribute(phAtts, "anchorY", "1");

      SaxNode list = getListParent();

      if (list.userData instanceof BulletListState) {
        BulletListState bullet = (BulletListState) getListParent().userData;
        AttributeHelper.addAttribute(phAtts, "x", "max/2");
        AttributeHelper.addAttribute(phAtts, "anchorX", "0.5");
        String markerUrl = AttributeHelper.getStringAttribute(attrs, "iconURL", null);
        if (markerUrl != null) {
          applyLayoutDirection(phAtts, true);
          AttributeHelper.addAttribute(phAtts, "length", "length(\"M\")");
          AttributeHelper.addAttribute(phAtts, "url", markerUrl);
          HlPxmlToPxmlStyleSheet.this.emitElementWithClass(IMAGEBOX_TAG, phAtts, "grwLiImage grwMarker");
        } else if (bullet.bulletType == bullet.CIRCLE || bullet.bulletType == bullet.DISC) {
          applyLayoutDirection(phAtts, true);
          AttributeHelper.addAttribute(phAtts, "width", bulletSize);
          AttributeHelper.addAttribute(phAtts, "length", bulletSize);
          HlPxmlToPxmlStyleSheet.this.openElementWithClass(LAYOUTNODE_TAG, phAtts, bullet.bulletType == bullet.CIRCLE ? "grwLiCircleBox"
              : "grwLiDiscBox");
          phAtts.clear();
          AttributeHelper.addAttribute(phAtts, "selfPlacing", "false");
          AttributeHelper.addAttribute(phAtts, "selfAdjusting", "false");
          AttributeHelper.addAttribute(phAtts, "initLate", "true");
          if (StyleSheetMain.compatLevel1) {
            AttributeHelper.addAttribute(phAtts, "orientation", "vertical");
            AttributeHelper.addAttribute(phAtts, "mirrored", "true");
          }
          // this path draws two arcs forming a circle, sized by the horizontal extent (maxx)
          AttributeHelper.addAttribute(phAtts, "path",
              "M -0.5*maxx 0 a 0.5*maxx 0.5*maxx 0 0 0 1*maxx 0 a 0.5*maxx 0.5*maxx 0 0 0 -1*maxx 0 z");
          if (bullet.bulletType == bullet.DISC) {
            AttributeHelper.addAttribute(phAtts, "fill", "true");
          } else {
            AttributeHelper.addAttribute(phAtts, "fill", "false");
            AttributeHelper.addAttribute(phAtts, "lineColor", "black");
          }
          HlPxmlToPxmlStyleSheet.this.emitElementWithClass(CANVASPATH_TAG, phAtts, bullet.bulletType == bullet.CIRCLE ? "grwLiCirclePath grwMarker"
              : "grwLiDiscPath grwMarker");
          HlPxmlToPxmlStyleSheet.this.writeEndElement(LAYOUTNODE_TAG);
        } else {
          if (StyleSheetMain.compatLevel1)
            AttributeHelper.addAttribute(phAtts, "orientation", "vertical");
          AttributeHelper.addAttribute(phAtts, "width", bulletSize);
          AttributeHelper.addAttribute(phAtts, "length", bulletSize);
          AttributeHelper.addAttribute(phAtts, "bgColor", "black");
          HlPxmlToPxmlStyleSheet.this.emitElementWithClass(LAYOUTNODE_TAG, phAtts, "grwLiSquare grwMarker");
        }
      }

      else {
        OrderedListState list_state = (OrderedListState) getListParent().userData;
        AttributeHelper.addAttribute(phAtts, "x", "0");
        AttributeHelper.addAttribute(phAtts, "anchorX", "0");
        if (StyleSheetMain.compatLevel1) {
          AttributeHelper.addAttribute(phAtts, "orientation", "vertical");
          AttributeHelper.addAttribute(phAtts, "mirrored", "true");
        }
        AttributeHelper.addAttribute(phAtts, "text", formatLabel(list_state));
        HlPxmlToPxmlStyleSheet.this.emitElementWithClass(TAG_WORDBOX, phAtts, "grwLiIndexNumber grwMarker");
        list_state.counter++;
      }

      HlPxmlToPxmlStyleSheet.this.writeEndElement(STRIPELAYOUTER_TAG);

      phAtts.clear();
      AttributeHelper.addAttribute(phAtts, "alignment", "near");
      if (StyleSheetMain.compatLevel1) {
        AttributeHelper.addAttribute(phAtts, "orientation", "vertical");
        AttributeHelper.addAttribute(phAtts, "mirrored", "true");
      }
      AttributeHelper.addAttribute(phAtts, "width", "min");
      AttributeHelper.addAttribute(phAtts, "length", "min");
      AttributeHelper.addAttribute(phAtts, "name", "listItemContentVBox");
      HlPxmlToPxmlStyleSheet.this.openElementWithClass(MINIPAGE_TAG, phAtts, "grwLiContentVBox contentBox");
    }

    protected String formatLabel(OrderedListState list_state) {
      String result;
      int numeric_value = list_state.counter + list_state.startNumber;
      if (list_state.type == list_state.LOWER_ALPHA)
        result = toLetters(numeric_value) + ".";
      else if (list_state.type == list_state.UPPER_ALPHA)
        result = toLetters(numeric_value).toUpperCase() + ".";
      else if (list_state.type == list_state.LOWER_ROMAN)
        result = Util.toRoman(numeric_value) + ".";
      else if (list_state.type == list_state.UPPER_ROMAN)
        result = Util.toRoman(numeric_value).toUpperCase() + ".";
      else
        result = String.valueOf(numeric_value) + ".";
      return result;
    }

    protected String toLetters(int counter) {
      StringBuffer res = new StringBuffer();
      while (counter > 0) {
        int nc = (counter - 1) % 26;
        res.insert(0, (char) ('a' + nc));
        counter = (counter - 1) / 26;
      }
      return res.toString();
    }

    @Override
    public void handleEnd(String tag) {
      if (tag.equals(OL_TAG))
        closeList();
      else if (tag.equals(UL_TAG))
        closeList();
      else if (tag.equals(LI_TAG))
        closeListItem();
    }

    /**
     * Closes a list
     */
    protected void closeList() {
      HlPxmlToPxmlStyleSheet.this.writeEndElement(PROPAGATINGBOX_TAG);
    }

    /**
     * Closes a list item
     */
    protected void closeListItem() {
      HlPxmlToPxmlStyleSheet.this.writeEndElement(MINIPAGE_TAG);
      HlPxmlToPxmlStyleSheet.this.writeEndElement(MINIPAGE_TAG);
    }
  }

  class PivotTableProcessor extends ElementHandler {
    public static final String copyright = "(c) Copyright Example Corp.";

    // Draw-as kinds.
    final int pieKind = 0;
    final int pie3DKind = 1;
    final int ringKind = 2;
    final int barKind = 3;
    final int bar3DKind = 4;
    final int spareKind5 = 5;
    final int spareKind6 = 6;
    final int spareKind7 = 7;
    final int googlePieKind = 8;
    final int googlePie3DKind = 9;
    final int googleBarKind = 10;
    final int areaKind = 11;
    final int stackedBarKind = 12;
    final int stackedAreaKind = 13;
    final int lineKind = 14;
    final int line3DKind = 15;
    final int waterfallKind = 16;
    final int polarKind = 17;
    final int scatterKind = 18;
    final int xyAreaKind = 19;
    final int xyStackedAreaKind = 20;
    final int xyLineKind = 21;
    final int stepKind = 22;
    final int stepAreaKind = 23;
    final int timeSeriesKind = 24;
    final int tableKind = 25;

    ChainedNode sink;
    NumberFormats pivotModel;
    DelegatingFormatter chart;

    AttributesImpl columnAttributes = new AttributesImpl();

    Stack<State> stateStack = new Stack<State>();
    int dataColumnIndex;
    boolean inDataRow;
    boolean dataWrapped;
    int dimensionColumnCount = 0;
    int valueColumnCount = 0;
    State dataColumnState = new State(new Transition[]{});
    State dataRowState = new State(new Transition[]{new Transition(dataColumnTag, dataColumnState)});
    State dataState = new State(new Transition[]{new Transition(dataRowTag, dataRowState)}, dataColumnTag);
    State columnState = new State(new Transition[]{});
    State valuesState = new State(new Transition[]{new Transition(columnTag, columnState)});
    State dimensionsState = new State(new Transition[]{new Transition(columnTag, columnState)});
    State descriptionState = new State(new Transition[]{
        new Transition(dimensionsTag, dimensionsState),
        new Transition(valuesTag, valuesState)});
    State pivotTableState = new State(new Transition[]{
        new Transition(descriptionTag, descriptionState),
        new Transition(dataTag, dataState)});
    State rootState = new State(new Transition[]{
        new Transition(pivotTableTag, pivotTableState)});
  

    public PivotTableProcessor() {
      stateStack.push(rootState);
    }
    
    @Override
    public String[] handledTags() {
      return new String[]{pivotTableTag, 
        descriptionTag, 
        dimensionsTag,
        valuesTag,
        columnTag,
        dataTag,
        dataRowTag,
        dataColumnTag};
    }

    @Override
    protected boolean opensNode(final String name) {
      return false;
    }

    @Override
    protected boolean closesNode(final String name) {
      return true;
    }

    
    @Override
    public void handleStart(SaxNode saxNode, String name, Attributes attrs) {
      try {
      State currentState = stateStack.peek();
      stateStack.push(currentState.performTransition(name));
      if (name.equals(pivotTableTag)) {
        inDataRow = false;
        dataWrapped = false;
        dimensionColumnCount = 0;
        valueColumnCount = 0;

        final String drawAsAtts[] = new String[]{
            "Pie", // 0
            "Pie3D", // 1
            "Ring", // 2
            "Bar", // 3
            "Bar3D", // 4
            "Area",  // 5
            "StackedBar",
            "StackedArea",
            "Line",  
            "Line3D",
            "Waterfall",
            "Polar",
            "Scatter",
            "XYArea",
            "XYStackedArea",
            "XYLine",
            "Step",
            "StepArea",
            "TimeSeries",
            "Table",
            "GooglePie",
            "GooglePie3D",
            "GoogleBar",
        };
        final int drawAsEnums[] = new int[]{
            pieKind, 
            pie3DKind, 
            ringKind, 
            barKind, 
            bar3DKind,
            areaKind,
            stackedBarKind,
            stackedAreaKind,
            lineKind, 
            line3DKind, 
            waterfallKind,
            polarKind, 
            scatterKind, 
            xyAreaKind,
            xyStackedAreaKind,
            xyLineKind,
            stepKind,
            stepAreaKind,
            timeSeriesKind,
            tableKind,
            googlePieKind, 
            googlePie3DKind, 
            googleBarKind};
        int drawAs = AttributeHelper.getIntOption(attrs, "drawAs", drawAsAtts, drawAsEnums,
            tableKind);
        if (drawAs == tableKind) {
          this.chart = new PxmlTableWriter();
        } else if (drawAs == pieKind || drawAs == pie3DKind
            || drawAs == ringKind || drawAs == googlePieKind
            || drawAs == googlePie3DKind || drawAs == googleBarKind) {
          this.chart = new PieChart(AttributeHelper.getStringAttribute(attrs, "drawAs", "Pie"));
        } else if (drawAs == barKind || drawAs == bar3DKind
            || drawAs == areaKind || drawAs == stackedBarKind
            || drawAs == stackedAreaKind || drawAs == lineKind
            || drawAs == line3DKind || drawAs == waterfallKind) {
          this.chart = new BarChart(AttributeHelper.getStringAttribute(attrs, "drawAs", "Bar"));
        } else if (drawAs == polarKind || drawAs == scatterKind
            || drawAs == stepKind || drawAs == stepAreaKind
            || drawAs == timeSeriesKind) {
          this.chart = new XYChart(AttributeHelper.getStringAttribute(attrs, "drawAs", "Scatter"));
        } else {
          this.chart = new XYChart(AttributeHelper.getStringAttribute(attrs, "drawAs", "XYLine").substring(2)); // Remove the "XY" prefix
        }

        DelegatingFormatter sink_ch = new ChartSeries(chart);

        // Each sink wraps the previous one; the last one created receives the data first.
        this.sink = new AggregatingSink(sink_ch, AttributeHelper.getBooleanAttribute(attrs, "computeAggregatesOnInnermostDimension", true));

        sink = new PivotTableRowSorter(sink);

        sink = new DimensionSink(sink);
        
        sink = new InnerDimensionSink(sink);

        sink = new OutputSink(sink);
                
        pivotModel = new NumberFormats(attrs,
            AttributeHelper.getStringAttribute(attrs, "title", null), AttributeHelper.getStringAttribute(attrs,
                "drawAs", "Line"), AttributeHelper.getBooleanAttribute(attrs, "fidelity", false));

      } else if (name.equals(descriptionTag)) {
        // Nothing to do here.
      } else if (name.equals(dimensionsTag)) {
        if (valueColumnCount > 0) {
          throw new DocumentStructureException(
              Res
              .getCodedMessage(
                  33023,
                  "stylesheet",
                  "HlPxmlToPxmlStyleSheet.PivotTableProcessor.startElementEvent",
                  "Encountered DIMENSIONS element at unexpected location within a PIVOTTABLE. DIMENSIONS need to be declared before any VALUES."));
        }
        int[] inputOrder = AttributeHelper.getIntArrayAttribute(attrs, "inputOrder",
            AttributeHelper.getStringAttribute(attrs, "inputOrder", null) != null ? new int[0]
                : null);
        pivotModel.setInputOrder(inputOrder);
        int[] displaySelection = AttributeHelper.getIntArrayAttribute(attrs, "displaySelection",
            AttributeHelper.getStringAttribute(attrs, "displaySelection", null) != null ? new int[0]
                : null);
        pivotModel.setDimensionSelection(displaySelection);
        pivotModel.setHideEmpty(AttributeHelper.getBooleanAttribute(attrs,
            "displayRecurringValues", false)); 
      } else if (name.equals(valuesTag)) {

        int[] displaySelection = AttributeHelper.getIntArrayAttribute(attrs, "displaySelection",
            AttributeHelper.getStringAttribute(attrs, "displaySelection", null) != null ? new int[0]
                : null);
        pivotModel.setValueSelection(displaySelection);
        int[] outputOrder = AttributeHelper.getIntArrayAttribute(attrs, "outputOrder", new int[0]);
        if (outputOrder.length > 0) {
          boolean[] ascending = new boolean[outputOrder.length];
          String[] outputNames = AttributeHelper.getStringArrayAttribute(attrs, "outputOrder", new String[0]);
          for (int i = 0; i < outputOrder.length; i++) {
            if (outputNames[i].startsWith("-")) {
              outputOrder[i] = 0 - outputOrder[i]; // Use minus to signal descending order sort
            } else {
              ascending[i] = true;
            }
          }
          pivotModel.setSortOrder(outputOrder, ascending);
          int topN = AttributeHelper.getIntAttribute(attrs, "topN", -1);
          if (topN > 0) {
            pivotModel.setLimit(topN);
          }
        }
        pivotModel.setShowTotals(AttributeHelper.getBooleanAttribute(attrs, "displayFactRows", /* Default */true));
      } else if (name.equals(columnTag)) {
        if (stateStack.elementAt(stateStack.size() - 2) == dimensionsState) {
          dimensionColumnCount++;
          boolean isNumeric = AttributeHelper.getBooleanAttribute(attrs, "isNumeric", false);
          String enumValues[] = isNumeric ? AttributeHelper.getStringListAttribute(attrs, "enumValues", (String[]) null, true) : null;
          // Bit set of the aggregates to compute
          int aggregates = 0;
          if (AttributeHelper.getBooleanAttribute(attrs, "computeTotal", true)) {
            aggregates |= 1;
          }
          if (AttributeHelper.getBooleanAttribute(attrs, "computeCount", false)) {
            aggregates |= 2;
          }
          if (AttributeHelper.getBooleanAttribute(attrs, "computeDistinctCount", false)) {
            aggregates |= 4;
          }
          if (AttributeHelper.getBooleanAttribute(attrs, "computeAverage", false)) {
            aggregates |= 8;
          }
          if (AttributeHelper.getBooleanAttribute(attrs, "computeMinimum", false)) {
            aggregates |= 0x10;
          }
          if (AttributeHelper.getBooleanAttribute(attrs, "computeMaximum", false)) {
            aggregates |= 0x20;
          }
          pivotModel.addDimension(AttributeHelper.getStringAttribute(attrs, "title", null),
              isNumeric, AttributeHelper.getStringAttribute(attrs, "selection", null),
              AttributeHelper.getStringAttribute(attrs, "format", null),
              enumValues,
              aggregates);
        } else {
          valueColumnCount++;
          pivotModel.addValue(AttributeHelper.getStringAttribute(attrs, "title", null),
              AttributeHelper.getBooleanAttribute(attrs, "isNumeric", false),
              AttributeHelper.getStringAttribute(attrs, "selection", null), null);
        }
      } else if (name.equals(dataTag)) {
        sink.startElement(columnAttributes);
        dataColumnIndex = 0;
      } else if (name.equals(dataRowTag)) {
        inDataRow = true;
        sink.handledTags();
        dataColumnIndex = 0;
      } else if (name.equals(dataColumnTag)) {
        if (!inDataRow && !dataWrapped) {
          dataWrapped = true;
          sink = new PivotDataSink(sink, pivotModel);
        }
        if (dataColumnIndex >= dimensionColumnCount + valueColumnCount) {
          throw new DocumentStructureException(
              Res.getCodedMessage(33024, "stylesheet",
                  "HlPxmlToPxmlStyleSheet.PivotTableProcessor.startElementEvent",
                  "Encountered a DATACOLUMN element for an undeclared column."));
        }
        sink.readValue(attrs, dataColumnIndex);
        dataColumnIndex++;
      } else {
        throw new CantHappenException("Huh?");
      }
      } catch (Throwable thrown) {
        throw rethrow(thrown);
      }
    }

    @Override
    public void handleEnd(String name) {
      stateStack.pop();
      if (name.equals(pivotTableTag)) {
        // Nothing to do here.
      } else if (name.equals(descriptionTag)) {
        sink.setSchema(pivotModel);
      } else if (name.equals(dimensionsTag)) {
        if (this.pivotModel.getDimensionSelection().getSize() == 1
            && this.pivotModel.getCaption().startsWith("Bar")) {
          chart.getPrevious().setNext(new PieChart(pivotModel.getCaption()));
        }
      } else if (name.equals(valuesTag) || name.equals(columnTag)) {
        // Nothing to do here.
      } else if (name.equals(dataTag)) {
        sink.endElement(columnAttributes);
      } else if (name.equals(dataRowTag)) {
        sink.flush();
        inDataRow = false;
        dataColumnIndex = 0;
      } else if (name.equals(dataColumnTag)) {
        // Nothing to do here.
      } else
        throw new CantHappenException("Huh?");
    }

    // Rethrows any throwable without declaring it.
    private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
    }

    class Transition {
      public static final String copyright = "(c) Copyright Example Corp.";
      String name;
      State target;

      Transition(String n, State t) {
        this.name = n;
        this.target = t;
      }
    }

    class State {
      public static final String copyright = "(c) Copyright Example Corp.";
      Transition[] transitions;

      public State(Transition[] ts) {
        this.transitions = ts;
      }

      public State(Transition[] ts, String selfLoop) {
        this.transitions = ts;
        addSelfTransition(selfLoop);
      }

      public void addSelfTransition(String name) {
        Transition[] newTransitions = new Transition[transitions.length + 1];
        for (int i = 0; i < transitions.length; i++) {
          newTransitions[i] = transitions[i];
        }
        newTransitions[transitions.length] = new Transition(name, this);
        transitions = newTransitions;
      }

      public State performTransition(String d) throws DocumentStructureException {
        for (int i = 0; i < transitions.length; i++) {
          if (transitions[i].name.equals(d)) {
            return transitions[i].target;
          }
        }
        StringBuffer b = new StringBuffer(
            transitions.length == 0 ? "" : transitions[0].name);
        for (int i = 1; i < transitions.length - 1; i++) {
          b.append("," + transitions[i].name);
        }
        if (transitions.length > 1) {
          b.append(" or " + transitions[transitions.length - 1].name);
        }

        throw new DocumentStructureException(Res.getCodedMessageWithArgs(
            33025,
            "stylesheet",
            "HlPxmlToPxmlStyleSheet.PivotTableProcessor.State.performTransition",
            "{0} element encountered at unexpected position.{1}",
            new Object[] {
                d,
                transitions.length == 0 ? "" : " Expected " + b.toString()}));
      }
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
					indices = indices.clone();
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

			@SneakyThrows
			public double parseNumber(Attributes atts, String s) {
				double result;
				try {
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
				return filterValue == null ? true : filterValue.equals(value);
			}

			/*
			 * bit masks for info about dimensions
			 */
			public boolean hasTotal() {
				// Each flag tests one bit of flags. A flags value of 5 sets hasTotal and hasDistinctCount.
				return (flags & 1) != 0;
			}

			public boolean hasCount() {
				return (flags & 2) != 0;
			}

			public boolean hasDistinctCount() {
				return (flags & 4) != 0;
			}

			public boolean hasAverage() {
				return (flags & 8) != 0;
			}

			public boolean hasMinimum() {
				return (flags & 16) != 0;
			}

			public boolean hasMaximum() {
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
			setNext(next);
		}

		//
		// Implementation
		//

		public void setNext(ChainedNode next) {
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
			AttributeHelper.requireAttributeIfMissing(atts, "value", value);
			readValueAs(atts, value, column_index);
		}

		void readValueAs(Attributes atts, String value, int column_index) {
			assert schema != null;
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
						mapping[i + c1] = map2[i] + s1;
					}
					NumberFormats new_schema = null;
					try {
						new_schema = schema.copy();
					} catch (CloneNotSupportedException e) {
						// Will not happen...
					}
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
			search: for (int i = size; i < dimensionCount; ++next) {
				for (int j = 0; j < i; ++j)
					if (order[j] == next)
						continue search;

				order[i++] = next;
			}
			columnOrders = new int[dimensionCount + 1][];
			// Generate the reverse order.
			int[] reverse = new int[dimensionCount];
			for (int i = 0; i < dimensionCount; ++i)
				reverse[order[i]] = i;
			// For each number of leading dimensions left out, map the
			// buffered values to their columns.
			for (int k, i = 0; i <= dimensionCount; ++i) {
				columnOrders[i] = new int[columnCount - i];
				// The dimensions that are still present.
				k = 0;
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
				throw sneakyThrow(thrown);
			}
		}

		/** Rethrows any exception without declaring it. */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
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
				rowBuffer = new Comparable[1000][];
			} else if (bufferedRows >= rowBuffer.length) {
				final Comparable[][] oldRows = rowBuffer;
				rowBuffer = new Comparable[oldRows.length * 2][];
				System.arraycopy(oldRows, 0, rowBuffer, 0, oldRows.length);
			}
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
			final int start = includeTotals ? n - 1 : n - 2;
			// Pass on the remaining subtotals, innermost first.
			if (getFormatter() != null) {
				for (int i = start; i >= 0; --i) {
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
				if (changed || keyChanged) {
					// A new group starts at this dimension.
					if (getFormatter() != null) {
						getFormatter().addValue(i, currentKeys[i]);
					}
					previousKeys[i] = currentKeys[i];
					// Start the totals of the group from this row's values.
					for (int j = 0; j < k; ++j) {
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
			return super.getNext();
		}

		@Override
		void startElement(final Attributes attributes) {
			if (this.schema.getSortOrder().getSize() > 0) {
				this.withGrandTotal = true;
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
					current.addChild(new RowEntry(values.clone()));
				}
			}
		}

		@Override
		void addBoundedRows(final int index, final int boundedRows, final int distinctCount,
				final double[] totals, final double[] minimas, final double[] maximas) {
			if (!this.withGrandTotal) {
				super.addBoundedRows(index, boundedRows, distinctCount, totals, minimas, maximas);
			} else {
				final TreeNode current = nodeAt(index + 1);
				assert current != null;
				assert current instanceof DimensionEntry;
				if (current != null) {
					((DimensionEntry) current).setAggregates(boundedRows, totals.clone(),
							minimas.clone(), maximas.clone());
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
				this.root.setAggregates(numberOfRows, totals.clone(), minimas.clone(),
						maximas.clone());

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
			if (!this.withGrandTotal) {
				super.handledTags();
			}
		}

		@Override
		void flush() {
			if (!this.withGrandTotal) {
				super.flush();
			}
		}

		/**
		 * sort tree entries recursively
		 */
		void sortEntries(final DimensionEntry entry, final int index, final ColumnComparator[] comparator) {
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
			getNext().addCoordinates(this.root.getNumberOfRows(), this.root.distinctCount(),
					this.root.getTotals(), this.root.getMins(), this.root.getMaxes());
		}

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
				case 8:
					return Double.compare(this.totals[index] / this.numberOfRows,
							((DimensionEntry) node).totals[index]
									/ ((DimensionEntry) node).numberOfRows);
				case 2:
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

			public ColumnComparator(final NumberFormats.Column column) {
				// determine the aggregation default sorting
				if (column.hasTotal()) {
					this.flags = 1;
				} else if (column.hasCount()) {
					this.flags = 2;
				} else if (column.hasDistinctCount()) {
					this.flags = 4;
				} else if (column.hasAverage()) {
					this.flags = 8;
				} else if (column.hasMinimum()) {
					this.flags = 16;
				} else if (column.hasMaximum()) {
					this.flags = 32;
				} else {
					this.flags = 1;
				}
			}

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
			for (int i = 0; !hasNames && i < ncols; i++) {
				if (schema.getColumn(i).getName() != null) {
					hasNames = true;
				}
			}
			attrs = new AttributesImpl(schema.getAttributes());
			AttributeHelper.removeAttribute(attrs, "length");
			AttributeHelper.setAttribute(attrs, "border", "2");
			AttributeHelper.setAttribute(attrs, "rule", "1");
			AttributeHelper.setAttribute(attrs, "fontBold", "true"); //Headings
			handleStartElement(TABLE_TAG, attrs);
			attrs.clear();
			handleStartElement(COLDEFS_TAG, attrs);
			for (int i = 0; i < ncols; i++) {
				NumberFormats.Column val = schema.getColumn(i);
				attrs.clear();
				if (val.isNumeric()) {
					writeTotalColumn((NumberFormats.NumericColumn) val, attrs);
				} else {
					writeDefaultColumn(val, attrs);
				}
				handleStartElement(COLDEF_TAG, attrs);
				handleEndElement(COLDEF_TAG);
			}
			handleEndElement(COLDEFS_TAG);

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
						NumberFormats.Column val = schema.getColumn(i);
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

		void writeDefaultColumn(NumberFormats.Column col, AttributesImpl attrs) {
			AttributeHelper.addAttribute(attrs, "pWidth", "100");
		}

		void writeTotalColumn(NumberFormats.NumericColumn col, AttributesImpl attrs) {
			assert schema != null;

			String name = col.getName() == null ? "" : col.getName();
			String format;

			if (col.hasLabels()) {
				FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(new Font("SansSerif", Font.PLAIN, 12));
				int maxWidth = 0;
				int maxIndex = 0;

				for (int i = 0; i < col.getLabelCount(); i++) {
					int width = metrics.stringWidth(col.formatLabel(i));
					if (width > maxWidth) {
						maxWidth = width;
						maxIndex = i;
					}
				}
				format = col.formatLabel(maxIndex);
			} else {
				format = col.getFormat() == null ? "000,000,000.00" : maskDigits(col.getFormat());
			}
			AttributeHelper.addAttribute(attrs, "fWidth", "max(width(\"" + name + " Total" + "\")," + "width(\"" + format + "\"))");
			AttributeHelper.addAttribute(attrs, "hAlign", col.hasLabels() ? "left" : "right");
		}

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
			if (rowCount == 0) {
				attrs.clear();
				handleStartElement(TBODY_TAG, attrs);
			}
			valueCount = 0;
		}

		@Override
		void addValue(int index, Comparable value) {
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
				int minUsed = ndim - valueCount;
				writeHeaderCells(ndim, schema.isHideEmpty() ? 0 : minUsed);
				int nval = schema.getValueCount();
				for (int i = 0; i < nval; i++) {
					attrs.clear();
					NumberFormats.Column col = schema.getValue(i);
					if (col.isNumeric()) {
						writeNumberCell(attrs, ((Double) values[i]).doubleValue(), ((NumberFormats.NumericColumn) col).getFormat(), (NumberFormats.NumericColumn) col);
					} else {
						writeTextCell(attrs, (String) values[i]);
					}
				}
				handleEndElement(ROW_TAG);
			}
			rowCount++;
		}

		void writeHeaderCells(int levels, int minUsed) {
			for (int i = 0; i < levels; i++) {
				attrs.clear();
				NumberFormats.Column col = schema.getDimension(i);
				if (i < minUsed) {
					writeCell(attrs);
					continue;
				}
				if (col.isNumeric()) {
					writeNumberCell(attrs, ((Double) values[i]).doubleValue(), ((NumberFormats.NumericColumn) col).getFormat(), (NumberFormats.NumericColumn) col);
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

		public void writeNumberCell(AttributesImpl attrs2, double value, String format, NumberFormats.NumericColumn nc) {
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

		public void writeNumericValue(AttributesImpl attrs2, Double value, String format, NumberFormats.NumericColumn nc) {
			assert value != null;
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
			if (compact) {
				return;
			}

			assert schema != null;
			int ndim = schema.getDimensionCount();
			int nspan = countColumnFlags(level);
			int rowId = 0;
			for (int i = 0; i < nspan; i++) {
				int extraCols = 0;
				int span = columnFlagAt(level, i);
				if (span == 4 && level >= ndim - 1) {
					continue;
				}
				attrs.clear();
				handleStartElement(ROW_TAG, attrs);
				if (rowId > 0 || schema.isShowTotals()) {
					writeHeaderCells(level, level);
				} else {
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
					NumberFormats.Column col = schema.getDimension(level);
					NumberFormats.NumericColumn numeric = (NumberFormats.NumericColumn) col;
					if (numeric.hasLabels()) {

						content = numeric.formatLabel(((Double) values[level]).doubleValue());

					} else {
						if (numeric.getFormat() != null) {
							String fmt = ((NumberFormats.NumericColumn) schema.getColumn(level)).getFormat();
							content = getStyleSheetPipe().getFormatter().format(((Double) values[level]).doubleValue(), fmt);
						} else {
							content = values[level].toString();
						}
					}

				} else {
					content = values[level].toString();
				}

				writeTextCell(attrs, aggregationCaption(span, content));

				extraCols += widen + 1;
				writeAggregateCells(span, rows, cols, sums, maxima, minima);
				extraCols += schema.getValueCount();
				handleEndElement(ROW_TAG);
				assert extraCols == schema.getColumnCount();
				rowId++;
			}
			lastLevel = level;
		}

		void writeAggregateCells(int span, int rows, int cols, double[] tempSum, double[] max, double[] min) {
			int valueCount = schema.getValueCount();
			for (int i = 0; i < valueCount; i++) {
				attrs.clear();
				String format;
				if (schema.getValue(i).isNumeric()) {
					format = ((NumberFormats.NumericColumn) schema.getValue(i)).getFormat();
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
					writeNumberCell(attrs, tempSum[i] / rows, format, null);
					break;
				case 16:
					writeNumberCell(attrs, max[i], format, null);
					break;
				case 32:
					writeNumberCell(attrs, min[i], format, null);
					break;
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
			int sz = countAllFlags();
			for (int i = 0; i < sz; i++) {
				int level = allFlagAt(i);
				attrs.clear();
				handleStartElement(ROW_TAG, attrs);
				if (ndim > 0) {
					attrs.clear();
					AttributeHelper.addAttribute(attrs, "hAlign", "left");
					int widen = ndim - 1;
					if (widen > 0) {
						AttributeHelper.addAttribute(attrs, "colspan", "" + widen);
					}
					writeLabelCell(attrs, overallCaption(level));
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
		@SneakyThrows
		void startElement(final Attributes attributes)
		{
			assert schema != null;

			elementAttributes = new AttributesImpl(this.schema.getAttributes());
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
			if (StyleSheetMain.compatLevel5)
				AttributeHelper.setAttribute(elementAttributes, "sortBy", "InputOrder");

			HlPxmlToPxmlStyleSheet.this.handleStartElement(HlPxmlToPxmlStyleSheet.mapChartTag, elementAttributes);
		}

		@Override
		void addValue(final int col, final Comparable value)
		{
			assert value != null;
			if (col == 0)
				key = this.formatValue(col, value);
		}

		@Override
		void addBoundedRows(final int startRow, final int endRow, final int row, final double[] values,
				final double[] rowValues, final double[] rowPercentages)
		{
			if (startRow == 0)
			{
				elementAttributes.clear();
				AttributeHelper.addAttribute(elementAttributes, "key", key);
				AttributeHelper.addAttribute(elementAttributes, "value", aggregateValue(startRow, 0, endRow, row, values, rowValues, rowPercentages) + "");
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
		@SneakyThrows
		void startElement(final Attributes attributes)
		{
			assert schema != null;

			elementAttributes = new AttributesImpl(this.schema.getAttributes());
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
			if (startRow == 1)
			{
				elementAttributes.clear();
				AttributeHelper.addAttribute(elementAttributes, "key", key);
				AttributeHelper.addAttribute(elementAttributes, "value", aggregateValue(startRow, 0, endRow, row, values, rowValues, rowPercentages) + "");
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
		@SneakyThrows
		void startElement(final Attributes attributes)
		{
			assert schema != null;

			elementAttributes = new AttributesImpl(this.schema.getAttributes());
			this.seriesIndex = this.schema.getDimensionCount() - 1;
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
			if (col == this.seriesIndex)
				this.seriesTitle = this.formatValue(col, value);
		}

		@Override
		void addValues(final Comparable[] values)
		{
			this.elementAttributes.clear();
			if (this.seriesTitle != null)
				AttributeHelper.addAttribute(this.elementAttributes, "seriesTitle", this.seriesTitle);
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

	/** A copy of the given entries, sorted by key, value or input order. */
	static class SortedEntries extends Vector
	{
		public SortedEntries(final Collection entries, final SortOrder order, final boolean asc)
		{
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
			Collections.sort(this, c);
		}
	}
	
}
