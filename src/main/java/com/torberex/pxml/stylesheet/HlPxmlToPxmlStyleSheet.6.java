package com.torberex.pxml.stylesheet;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.DocumentStructureException;
import com.torberex.pxml.shared.NamespaceURIs;
import com.torberex.pxml.util.Util;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

// High level PXML to PXML stylesheet
public class HlPxmlToPxmlStyleSheet extends NSStyleSheet {
  public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";
  static Logger logger = Logger.getLogger(HlPxmlToPxmlStyleSheet.class);

  static final String PXML_TAG = "PXML".intern();
  static final String THEAD_TAG = "THEAD".intern();
  static final String TFOOT_TAG = "TFOOT".intern();
  static final String COLDEFS_TAG = "COLDEFS".intern();
  static final String TBODY_TAG = "TBODY".intern();
  static final String ROW_TAG = "ROW".intern();
  static final String LAYOUTNODE_TAG = "LAYOUTNODE".intern(); // layoutNode
  static final String MINIPAGE_TAG = "MINIPAGE".intern();
  static final String PROPAGATINGBOX_TAG = "PROPAGATINGBOX".intern();
  static final String STRIPELAYOUTER_TAG = "STRIPELAYOUTER".intern();
  static final String TAG_WORDBOX = "WORDBOX".intern();
  static final String IMAGEBOX_TAG = "IMAGEBOX".intern();
  static final String CANVASPATH_TAG = "CANVASPATH".intern();
  static final String CATEGORY_TAG = "CATEGORY".intern();
  static final String OL_TAG = "OL".intern();
  static final String UL_TAG = "UL".intern();
  static final String LI_TAG = "LI".intern();
  static final int DEFAULT_COUNT = 1;

  /**
   * Links formatters into a chain: each add method passes the call on to the next formatter, and
   * the last one in the chain drops it.
   */
  static class DelegatingFormatter extends ChainedNode {
    public DelegatingFormatter(DelegatingFormatter previous) {
      super(previous);
    }

    DelegatingFormatter getNext() {
      return (DelegatingFormatter) next;
    }

    void addValue(int level, Comparable category) {
      if (getNext() != null)
        getNext().addValue(level, category);
    }

    void addValues(Comparable[] categories) {
      if (getNext() != null)
        getNext().addValues(categories);
    }

    void addBoundedRows(int idx0, int idx1, int n, double[] buf1, double[] buf2, double[] buf3) {
      if (getNext() != null)
        getNext().addBoundedRows(idx0, idx1, n, buf1, buf2, buf3);
    }

    void addCoordinates(int idx0, int idx1, double[] buf1, double[] buf2, double[] buf3) {
      if (getNext() != null)
        getNext().addCoordinates(idx0, idx1, buf1, buf2, buf3);
    }

    /**
     * For a numeric dimension with labels, the value must be a Double, or the cast fails; every
     * other value is shown with toString().
     */
    String formatValue(int level, Comparable value) {
      if (schema.getDimension(level).isNumeric()) {
        Schema.NumericColumn dim = (Schema.NumericColumn) schema.getDimension(level);
        if (dim.hasLabels()) {
          return dim.formatLabel(((Double) value).doubleValue());
        }
      }
      return value.toString();
    }

  }

  static class IndexedValue {
    /**
     * Shared by every instance and never reset here, so indexes follow creation order across all
     * lists, not within one.
     */
    static int count = 0;
    String label;
    double value;
    int index;

    public IndexedValue(String label, double value) {
      this.label = label;
      this.value = value;
      index = count++;
    }

    public void setValue(double value) {
      this.value = value;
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
  }

  static class NamePrefix extends IndexedValue {
    int prefixLength;

    /**
     * The label must begin with the prefix (checked only when assertions are on); getPrefix
     * returns the first prefixLength characters of the label.
     */
    public NamePrefix(String prefix, String label, double value) {
      super(label, value);
      prefixLength = prefix.length();
      assert label.startsWith(prefix);
    }

    public String getPrefix() {
      return label.substring(0, prefixLength);
    }

    public int getPrefixLength() {
      return prefixLength;
    }
  }

  /**
   * Root of the open-element chain; getListParent walks parent links up to this node, whose parent
   * is null.
   */
  SaxNode currentNode = new SaxNode(null, NamespaceURIs.pxmlNamespace, "ROOT");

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
      // Compared by reference, so callers must pass the OL_TAG constant itself, as handleStart
      // does; an equal but different string would be treated as UL.
      if (tag == OL_TAG) {
        OrderedListState state = new OrderedListState();
        // The list state lives on the node so each LI can find it through getListParent; the
        // state's type tells OL from UL there.
        npod.userData = state;
        // Numbering starts at 1 unless startNumber is given; formatLabel adds the running counter
        // to it.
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
        // -1 marks that no bullet type was chosen; the check below then picks one from the nesting
        // depth.
        bullet.bulletType = AttributeHelper.getIntOption(attrs, "type", bullets, bulletTypes, -1);

        // if no type is specified, the bullet type is dependent on the level of the UL
        if (bullet.bulletType < 0) {
          // Counts only enclosing UL elements, not OL: a top-level UL gets disc, the next level
          // circle, and deeper levels square.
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
      // The incoming direction is replaced so the list box always stacks its items top to bottom;
      // the caller's length and width are kept, and only missing ones default to min and max.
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
      // Starts at the current node, so the nearest OL or UL wins, which for nested lists is the
      // innermost one.
      SaxNode parent = currentNode;
      for (; parent != null; parent = parent.parent)
        if (parent.name.equals(UL_TAG) || parent.name.equals(OL_TAG))
          break;
      // An LI outside any list has no numbering or bullet state, so it is rejected.
      if (parent == null)
        throw new DocumentStructureException(Res.getCodedMessage(33022, "stylesheet",
            "HlPxmlToPxmlStyleSheet.ListProcessor.getListParentComplain", "LI element is not nested within a OL or UL element"));
      return parent;
    }

    public void openListItem(Attributes attrs) {
      // Opens the first of three boxes for each item: this outer MINIPAGE, a marker STRIPELAYOUTER
      // closed within this method, and a content MINIPAGE left open for the item's children.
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

      // The marker box gets fresh attributes; none of the LI's own attributes carry over past this
      // point.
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
      // anchorY 1 places the marker's bottom edge at the marker offset.
      AttributeHelper.addAttribute(phAtts, "y", markerOffset);
      AttributeHelper.addAttribute(phAtts, "anchorY", "1");

      SaxNode list = getListParent();

      if (list.userData instanceof BulletListState) {
        BulletListState bullet = (BulletListState) getListParent().userData;
        // Bullets and images are centred in the marker column. Ordinal labels further down are
        // pinned to its left edge instead.
        AttributeHelper.addAttribute(phAtts, "x", "max/2");
        AttributeHelper.addAttribute(phAtts, "anchorX", "0.5");
        String markerUrl = AttributeHelper.getStringAttribute(attrs, "iconURL", null);
        // An iconURL takes priority over the bullet type.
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
        // The counter starts at 0, so the first item shows startNumber; it rises only after each
        // label is written.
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
      // With startNumber 3, the second item (counter 1) gives 4, shown as "4.", "d.", "D.", "iv."
      // or "IV.".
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

    /**
     * Spreadsheet-column style lettering with no zero digit: 1→a, 26→z, 27→aa, 28→ab. For 28: (27
     * % 26)=1 gives 'b', then 27/26=1 gives 'a'. Zero or negative input gives an empty string.
     */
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
}
