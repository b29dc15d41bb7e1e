package com.torberex.pxml.stylesheet;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.DocumentStructureException;
import com.torberex.pxml.shared.NamespaceURIs;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This is the stylesheet for converting high-level PXML to low-level PXML.
 */
public class HlPxmlToPxmlStyleSheet extends NSStyleSheet {

  public static final String copyright = "(c) Copyright Example Corp.";
  
  static Logger logger = Logger.getLogger(HlPxmlToPxmlStyleSheet.class);

  static final int LIMIT = 300000;

  static final String PXML_TAG = "PXML".intern();
  static final String TABLE_TAG = "TABLE".intern();
  static final String THEAD_TAG = "THEAD".intern();
  static final String COLDEFS_TAG = "COLDEFS".intern();
  static final String COLDEF_TAG = "COLDEF".intern();
  static final String TBODY_TAG = "TBODY".intern();
  static final String ROW_TAG = "ROW".intern();
  static final String LAYOUTNODE_TAG = "LAYOUTNODE".intern();
  static final String MINIPAGE_TAG = "MINIPAGE".intern();
  static final String CATEGORY_TAG = "CATEGORY".intern();
  static final String XYITEM_TAG = "XYITEM".intern();
  static final int DEFAULT_COUNT = 1;

  /**
   * Sentinel parent for the top-level elements of the document.
   */
  SaxNode currentNode = new SaxNode(null, NamespaceURIs.pxmlNamespace, "ROOT");

  /**
   * Subclasses use escapeCommas before writing text where a bare comma would act as a separator.
   */
  abstract class CommaEscapingHandler extends ElementHandler {

    CommaEscapingHandler() {
      super();
    }

    // prefixes each comma with a backslash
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

  /**
   * Every setter only forwards to the parent. On a node with no parent, the calls do nothing.
   */
  static class ForwardingChartData extends ChartData {

    public ForwardingChartData(ForwardingChartData parent) {
      super(parent);
    }

    ForwardingChartData getParent() {
      return (ForwardingChartData) parent;
    }

    void setKey(int index, Comparable key) {
      if (getParent() != null) {
        getParent().setKey(index, key);
      }
    }

    void setKeys(Comparable[] keys) {
      if (getParent() != null) {
        getParent().setKeys(keys);
      }
    }

    void setData(int series, int category, int item, double[] first, double[] second, double[] third) {
      if (getParent() != null) {
        getParent().setData(series, category, item, first, second, third);
      }
    }

    void setData(int series, int category, double[] first, double[] second, double[] third) {
      if (getParent() != null) {
        getParent().setData(series, category, first, second, third);
      }
    }

    // numeric columns with a format render the key through that format
    String formatKey(int column, Comparable key) {
      if (columnInfo.getColumn(column).isNumeric()) {
        ColumnInfo.NumericColumn numericColumn = (ColumnInfo.NumericColumn) columnInfo.getColumn(column);
        if (numericColumn.hasFormat()) {
          return numericColumn.format(((Double) key).doubleValue());
        }
      }
      return key.toString();
    }
  }

  static class NamedValue {

    /**
     * Shared by all instances, so sequence records creation order across every NamedValue.
     */
    static int counter;
    String name;
    double value;
    int sequence;

    public NamedValue(String name, double value) {
      this.name = name;
      this.value = value;
      sequence = counter++;
    }

    public void setValue(double value) {
      this.value = value;
    }

    public String getName() {
      return name;
    }

    public double getValue() {
      return value;
    }

    public int getSequence() {
      return sequence;
    }
  }

  static class PrefixedNamedValue extends NamedValue {

    int prefixLength;

    public PrefixedNamedValue(String prefix, String name, double value) {
      super(name, value);
      prefixLength = prefix.length();
      // Checked only when assertions are enabled. getPrefix assumes name begins with the prefix
      // and is at least that long.
      assert name.startsWith(prefix);
    }

    public String getPrefix() {
      return name.substring(0, prefixLength);
    }

    public int getPrefixLength() {
      return prefixLength;
    }
  }

  class TableHandler extends ElementHandler {

    public static final String copyright = "(c) Copyright Example Corp.";
    
    class ColumnState {
      
      public static final String copyright = "(c) Copyright Example Corp.";
      
      int colIndex = 0;
      double ruleWidth = -1;
      String ruleColor = null;
    }

    class HeaderFooterState {
      
      public static final String copyright = "(c) Copyright Example Corp.";
      
      int count = 0;
      boolean header;

      public HeaderFooterState(boolean header) {
        this.header = header;
      }
    }

    /**
     * This instance is shared by every rule and padding helper, so each use clears it before
     * adding attributes.
     */
    AttributesImpl scratchAttributes = new AttributesImpl();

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
        // A "transparent" color omits bgColor entirely instead of passing the value through.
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
        // Horizontal rules use length "max", while vertical rules use "expand".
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

      // Border and rule colors default to black when the table sets none.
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

        // Defaults are added to this copy, so the incoming attributes are left unchanged.
        AttributesImpl columnAttributes = new AttributesImpl(attributes);

        SaxNode coldefsNode = tableNode.findDescendantPath(getNamespaceURI(), new String[] { TABLE_TAG, COLDEFS_TAG }, new String[] { null, null }, new String[] { null, null });
        
        if ( coldefsNode == null )
      	  throw new DocumentStructureException(Res.getCodedMessage(33016, "stylesheet", "HlPxmlToPxmlStyleSheet.TableProcessor.startTableCol", "Missing COLDEF section in TABLE"));

        String vRuleWidth = lookupPrefixedAttribute(tableNode.attributes, "v", "rule");
        // A table without a vertical rule counts its rules as width "0" in the width expressions.
        if (vRuleWidth == null)
          vRuleWidth = "0";

        // The column totals are built once per table, on its first COL. After that, ruleColor is
        // no longer null, so later columns reuse the same totals. Here ruleColor holds a string
        // expression summing the fixed widths, and ruleWidth holds the sum of the pWidth weights.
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
              // Fixed widths may carry units, so they are joined as text rather than added as
              // numbers.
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

          // Adds one vertical rule between each pair of columns. For example, COLDEFs with
          // fWidth=2cm, pWidth=1 and pWidth=3, and a rule of 1pt, give ruleColor "0+2cm+2*1pt" and
          // ruleWidth 4.0.
          state.ruleColor += "+" + (count - 1) + "*" + vRuleWidth;
        }

        int colspan = AttributeHelper.getIntAttribute(attributes, "colspan", 0);
        // colspan 0 means a single column. The last index covered, colIndex + colspan, must be a
        // valid COLDEF index.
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

        // Covers 1 + colspan COLDEFs. A COLDEF without fWidth adds its pWidth, or 0 if it has
        // none.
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

        // A spanned column also takes over the colspan rules that would have separated the merged
        // columns.
        fixedWidth += "+" + colspan + "*" + vRuleWidth;
        String width = fixedWidth;

        if (pWidth > 0) {
          String restSpace = "max-(" + state.ruleColor + ")";
          // The proportional part gets this column's share of the space left after the fixed
          // widths. With the totals above and pWidth 3, the width adds
          // "+(max-(0+2cm+2*1pt))*(3.0/4.0)". Both numbers are doubles, so they print with ".0".
          String weight = pWidth + "/" + state.ruleWidth;

          width += "+(" + restSpace + ")" + "*" + "(" + weight + ")";
        }

        // A column that reaches the last COLDEF takes "rest" instead of the computed expression.
        // This absorbs any rounding in the proportional shares.
        if (state.colIndex + colspan >= coldefsNode.getChildCount() - 1) {
          // this is the last column
          width = "rest";
        }

        // An explicit width, length or alignment on the COL wins over the computed default.
        if (AttributeHelper.getStringAttribute(columnAttributes, "width", null) == null)
          AttributeHelper.addAttribute(columnAttributes, "width", width);

        if (AttributeHelper.getStringAttribute(columnAttributes, "length", null) == null)
          AttributeHelper.addAttribute(columnAttributes, "length", "min");

        if (AttributeHelper.getStringAttribute(columnAttributes, "alignment", null) == null)
          AttributeHelper.addAttribute(columnAttributes, "alignment", vAlignment);
        copyTransformSourceId(attributes, columnAttributes);
        if (!StyleSheetMain.compatLevel1) {
          // Removing swapX first keeps a single swapX attribute, which is always "true" here.
          AttributeHelper.removeAttribute(columnAttributes, "layoutDirection");
          AttributeHelper.removeAttribute(columnAttributes, "swapX");
          AttributeHelper.addAttribute(columnAttributes, "swapX", "true");
        }
        // This opens two MINIPAGE elements, an outer one here and an inner one below.
        // closeTableCells and closeTableHeader each write two end tags to match.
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

        // Skips past every COLDEF this COL spanned, so the next COL lines up with the right
        // definition.
        state.colIndex += 1 + colspan;
      } catch (Throwable thrown) {
        // Every failure, including the checked structure and attribute exceptions, leaves this
        // method as an unchecked throw.
        throw rethrowUnchecked(thrown);
      }
    }

    /**
     * The first matching align value wins; any other value throws. Horizontal "left" maps to "far"
     * and "right" to "near", while vertical "top" maps to "near".
     */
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
      // A missing lborder falls back to vborder; rborder does the same below.
      if (lBorderWidth == null)
        lBorderWidth = AttributeHelper.getStringAttribute(tableNode.attributes, "vborder",
            (String) null);
      String color = AttributeHelper.getStringAttribute(tableNode.attributes, "borderColor", "black");
      // Transparent becomes null here, so no bgColor is written for it.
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
    	// The assert is checked only when assertions are enabled; the null test below guards the
    	// unasserted run.
    	HeaderFooterState state = findHeaderFooterState(currentNode);
      assert(state != null);

      // The content box exists only once count is above zero. Otherwise, only the enclosing
      // LAYOUTNODE is closed.
      if ( state != null && state.count > 0 ) {
          // close the content box, then optionally draw the closing horizontal rule
          writeEndElement(MINIPAGE_TAG);
          if ( insertHRule ) {
        	  SaxNode tableNode = currentNode.getSelfOrAncestor(TABLE_TAG);
        	  String color = AttributeHelper.getStringAttribute(tableNode.attributes, "ruleColor", "black");
        	  addHorizontalRule(tableNode.attributes, "h", "rule", null, color);
          }
      }

      // The LAYOUTNODE is closed whatever the state, including when the state is null.
      writeEndElement(LAYOUTNODE_TAG);
    }

    // rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // The cast to a type variable is unchecked after erasure, so the original throwable is
      // thrown unchanged. The method never returns normally; callers write "throw" only to satisfy
      // the compiler.
      throw (T) thrown;
    }
  }
}
