package com.torberex.pxml.stylesheet;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.NamespaceURIs;
import com.torberex.pxml.util.CantHappenException;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class HlPxmlToPxmlStyleSheet extends NSStyleSheet {
	public static final String      COPYRIGHT                   = "(c) Copyright Example Vendor Inc.";
    static Logger                   logger                      = Logger.getLogger(HlPxmlToPxmlStyleSheet.class);
    static final int                MAX_CELLS                   = 300000;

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

    /**
     * Each value equals the number in its name: 1 << 1 is 2, up to 1 << 5, which is 32.
     */
    static final int                flagBit2                    = 1 << 1;
    static final int                flagBit4                    = 1 << 2;
    static final int                flagBit8                    = 1 << 3;
    static final int                flagBit16                   = 1 << 4;
    static final int                flagBit32                   = 1 << 5;

    /**
     * Sentinel root. Nodes opened at top level get it as their parent, so while tags are balanced
     * the pop in handleEndElement always has a parent to step back to.
     */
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
            // swapY works in opposite directions in the two modes: true adds mirrored only in
            // legacy layout, and false adds swapX only in the other mode.
            if (StyleSheetMain.legacyLayout) { // orientation/mirrored attributes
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
            // Example: "a,b,c" becomes "a\,b\,c". text must not be null.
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
            // PXML is left open here and closed by closeRoot at the end tag, so output for the
            // elements inside PXML is written within it.
            writeStartElement(PXML_TAG, attributes);

            AttributesImpl attrs = new AttributesImpl();

            AttributeHelper.addAttribute(attrs, "width", "max");
            AttributeHelper.addAttribute(attrs, "length", "max");
            writeStartElement(LAYOUTNODE_TAG, attrs);

            attrs.clear();
            // Anchoring the text at its middle and placing it at the node's midpoint centres the
            // message in the full-size node.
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
	
    
    /**
     * Rewrites table markup into MINIPAGE and LAYOUTNODE boxes. Per-table and per-header state
     * lives in the userData of the TABLE, THEAD and TFOOT nodes.
     */
    class TableHandler extends ElementHandler {
    	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";
    	
    	
    	AttributesImpl              scratchAttributes = new AttributesImpl();
    	
    	@Override
    	public String [] handledTags() {
    		return new String [] { TABLE_TAG, THEAD_TAG, TFOOT_TAG, COLDEFS_TAG, COLDEF_TAG, TBODY_TAG, ROW_TAG, TAG_COL };
    	}
    	
    	@Override
    	protected boolean opensNode(String name) {
           // Only these tags get a node of their own. ROW, COL and TBODY are handled against the
           // enclosing node.
           return name.equals(TABLE_TAG)
            	|| name.equals(COLDEFS_TAG)
            	|| name.equals(COLDEF_TAG)
            	|| name.equals(THEAD_TAG)
            	|| name.equals(TFOOT_TAG);
        }
    	
        @Override
        protected boolean closesNode(String name) {
            // COLDEFS and COLDEF nodes are kept in the tree after their end tags; all other table
            // nodes are removed.
            return !name.equals(COLDEFS_TAG) && !name.equals(COLDEF_TAG);
         }
    	
        @Override
        public void handleStart(SaxNode elem, String name, Attributes attributes) {
        	if (name.equals(TABLE_TAG)) {
        		// The state is attached before startTable runs, so rows can reach the column
        		// counter through the TABLE node.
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
        		startRow2(elem, attributes);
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
        
        /**
         * Returns the state of the nearest THEAD or TFOOT between elem and its TABLE, or null if
         * there is none.
         */
        HeaderFooterState findHeaderFooterState(SaxNode elem) {
        	for (SaxNode n = elem; n != null; n = n.getParent()) {
        		if (n.name.equals(THEAD_TAG) || n.name.equals(TFOOT_TAG)) {
        			return (HeaderFooterState)n.userData;
        		}
        		else if (n.name.equals(TABLE_TAG)) {
        			// Stopping at the nearest TABLE keeps a row of a table nested inside an outer
        			// THEAD or TFOOT from picking up the outer header or footer state. Rows in
        			// TBODY get null.
        			break;		// test for THEAD/TFOOT state stops at TABLE
        		}
        	}
        	return null;
        }
        
        protected void startTable(SaxNode elem, Attributes attributes) {

            AttributesImpl attrs = new AttributesImpl(attributes);

            // Border and rule attributes are stripped from the copy that goes to the boxes. The
            // rules are still drawn from the unmodified attributes below.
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
            // The inner box always gets width max and length min, whatever the TABLE specified.
            AttributeHelper.removeAttribute(attrs, "width");
            AttributeHelper.addAttribute(attrs, "width", "max");
            AttributeHelper.removeAttribute(attrs, "length");
            AttributeHelper.addAttribute(attrs, "length", "min");
            
            // Both MINIPAGEs stay open after this method; the inner one holds the rows.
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

            // type picks the page port, e.g. "even" on THEAD gives "evenPageHeader". A missing
            // type gives anyPageHeader or anyPageFooter.
            String s = (String) AttributeHelper.getObjectOption(attributes, "type", new String [] { "any", "even", "odd", "first" },
                    header ? new String [] { "anyPageHeader", "evenPageHeader", "oddPageHeader", "firstPageHeader" } : new String [] {
                        "anyPageFooter", "evenPageFooter", "oddPageFooter", "firstPageFooter" }, header ? "anyPageHeader" : "anyPageFooter");
            
            AttributeHelper.removeAttribute(attrs, "type");
            AttributeHelper.removeAttribute(attrs, "port");
            // The port always comes from type, replacing any port given on the element.
            AttributeHelper.addAttribute(attrs, "port", s);
   
            openElementWithClass(LAYOUTNODE_TAG, attrs, header ? "grwThead" : "grwTfoot");
        }

        void applyHeaderFooterRule(SaxNode elem, SaxNode table) {
        	HeaderFooterState hfs = findHeaderFooterState(elem);
        	if (hfs != null) {
	            // Rules and the enclosing MINIPAGE are written only for the first row; after that,
	            // count only records that this happened. Footers get an extra rule before their
	            // box. The MINIPAGE is still open when this method returns.
	            if (hfs.count == 0) {
	            	
	                // first row in thead or tfoot
	                
	            	if (!hfs.header) {
	                    String ruleColor = AttributeHelper.getStringAttribute(table.attributes, "ruleColor", "black");
	                    addHorizontalRule(table.attributes, "h", "rule", null, ruleColor);
	                }
	            	
		    		AttributesImpl attrs = new AttributesImpl();
		            AttributeHelper.addAttribute(attrs, "width", "max");
		            AttributeHelper.addAttribute(attrs, "length", "min");
		            
		            if (StyleSheetMain.legacyLayout) {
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
        protected void startRow2(SaxNode elem, Attributes attributes) {
        	// Since ROW opens no node, elem is the enclosing node. A TABLE must be at or above it,
        	// and its userData must be the ColumnState set in handleStart.
        	SaxNode table = elem.getSelfOrAncestor(TABLE_TAG); 		       
        	
            // if it's first row in thead or tfoot, we need to draw some lines
            applyHeaderFooterRule(elem, table);

            ((ColumnState)table.userData).colIndex = 0;
            
            AttributesImpl attrs = new AttributesImpl(attributes);

            // These defaults are the reverse of the table's (width max, length min).
            String temp = AttributeHelper.getStringAttribute(attrs, "width", null);
            if (temp == null) {
                AttributeHelper.addAttribute(attrs, "width", "min");
            }
            temp = AttributeHelper.getStringAttribute(attrs, "length", null);
            if (temp == null) {
                AttributeHelper.addAttribute(attrs, "length", "max");
            }

            copyTransformSourceId(attributes, attrs);

            // Outside legacy layout a row is forced to run left to right, and any swapX given on
            // the row is dropped.
            if (!StyleSheetMain.legacyLayout) {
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
            // The walk only stops at TABLE, where it returns null, so elem must have a TABLE at or
            // above it.
            if (elem.name.equals(TABLE_TAG)) {
                return null;
            }
            return lookupInheritedAttribute(elem.parent, prefixes, local);
        }
        
        // tries each prefix letter before the capitalized name, then the plain name
        protected String lookupPrefixedAttribute(Attributes attrs, String prefixes, String local) {
            // Example: prefixes "hv" with local "rule" tries "hRule", then "vRule", then "rule".
            // local must be non-empty.
            String capitalized = Character.toUpperCase(local.charAt(0)) + local.substring(1);
            for (int i = 0; i < prefixes.length(); i++) {
                String temp = AttributeHelper.getStringAttribute(attrs, prefixes.charAt(i) + capitalized, null);
                if (temp != null) {
                    return temp;
                }

            }
            return AttributeHelper.getStringAttribute(attrs, local, null);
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
        // Defaults: fidelity true, compact (read from produceOutputForExcel) false, squeezeWidth
        // 1.0.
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
        
        // Ten groups of "000" joined by nine separators. With the default "," this is
        // "000,000,...,000": 39 characters, of which 30 are digits, the same count as zeroPadding.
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
    	if (StyleSheetMain.degradedMode) {
    		// This is registered before the others, so any later handler that also lists PXML
    		// would replace it in handlersByTag.
    		registerHandler(new DegradedProcessorHandler());
    	}
    	
    	registerHandler(new TableHandler());
        registerHandler(new ParagraphProcessor());
        registerHandler(new OrderedListProcessor());
        registerHandler(new ChartBuilder());
        registerHandler(new PivotTableNumberNode());
        registerHandler(new BulletListProcessor());
        registerHandler(new ListProcessor());
        registerHandler(new PivotTableProcessor());
      
    }
    
    /**
     * The token is appended to an existing class after a space, e.g. "grwRow" on class "x" gives
     * "x grwRow". attrs is changed in place, so tokens accumulate when the same attrs is reused.
     */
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
    		// A handler registered later for the same tag replaces the earlier one in the table.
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
        		// Only tags whose handler opens a node are pushed. For other handled tags (ROW,
        		// COL, TBODY), handleStart gets the enclosing node instead. That is why the row
        		// code searches upward for TABLE, THEAD and TFOOT.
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
        	// The handler runs before the node is popped, so during handleEnd currentNode is still
        	// the element being closed.
        	handler.handleEnd(name);
        	if (handler.opensNode(name)) {
	        	if (currentNode == null) {
	        		throw new CantHappenException(Res.getCodedMessageWithArgs(33013, "stylesheet","HlPxmlToPxmlStyleSheet.endMyElementEvent", "Internal error: closing tag=\"{0}\"", new Object[] { name}));
	        	}
	        	
	        	// The node on top must match the closing tag. A mismatch means opensNode gave
	        	// different answers at start and end, and processing stops with an exception.
	        	if (!name.equals(currentNode.name)) {
	        		throw new CantHappenException(Res.getCodedMessageWithArgs(33014, "stylesheet","HlPxmlToPxmlStyleSheet.endMyElementEvent", "Internal error: Expected closing ''{0}'' tag. Got \"{1}\" tag instead", new Object[] { currentNode.name, name}));
	        	}
	        	
	        	// drop the finished element from the tree unless the handler keeps it
	        	if (handler.closesNode(name)) {
	        		// When closesNode is false (COLDEFS, COLDEF), the finished node stays in its
	        		// parent's child list and remains reachable from the parent after its end tag.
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
			// Indices come from one static counter shared by all instances and never reset. They
			// therefore increase in creation order across the whole class, not per table.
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
			// getPrefix returns the first prefixLength characters of the label. The assert that
			// the label starts with prefix runs only with assertions enabled.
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

    // passes every call on to the next sink of the chain
    static class PivotSink extends ChainedNode {

        public PivotSink(PivotSink next) {
            super(next);
        }

        /**
         * The cast assumes next is a PivotSink.
         */
        PivotSink getNext() {
            return (PivotSink) next;
        }

        /**
         * Each call is passed on to the next sink. The last sink in the chain, whose next is null,
         * drops it.
         */
        void define(int level, Comparable value) {
            if (getNext() != null) {
                getNext().define(level, value);
            }
        }

        void defineDimension(Comparable[] path) {
            if (getNext() != null) {
                getNext().defineDimension(path);
            }
        }

        void addValues(int rowLevel, int columnLevel, int index, double[] values, double[] minima, double[] maxima) {
            if (getNext() != null) {
                getNext().addValues(rowLevel, columnLevel, index, values, minima, maxima);
            }
        }

        void addTotals(int rowLevel, int columnLevel, double[] values, double[] minima, double[] maxima) {
            if (getNext() != null) {
                getNext().addTotals(rowLevel, columnLevel, values, minima, maxima);
            }
        }

        // numeric columns with a format use it, everything else its toString()
        String formatValue(int column, Comparable value) {
            // For a numeric column with a format, value must be a Double. A null value fails in
            // toString.
            if (schema.getColumn(column).isNumeric()) {
                PivotTableSchema.NumericColumn numericColumn = (PivotTableSchema.NumericColumn) schema.getColumn(column);
                if (numericColumn.hasFormat()) {
                    return numericColumn.format(((Double) value).doubleValue());
                }
            }
            return value.toString();
        }
    }
	
}
