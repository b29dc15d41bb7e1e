package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.NamespaceURIs;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class transforms an XML list to an HTML table. The transformation keeps state between element events.
 */

public class List2Html extends NSStyleSheet {
    public static final String copyright = "(c) Copyright Sample Corp.";
    static Logger logger = Logger.getLogger(List2Html.class);

    static final String thTag = "TH".intern();
    static final String tdTag = "TD".intern();
    static final String tableTag = "TABLE".intern();
    static final String trTag = "TR".intern();
    static final String listTag = "LIST".intern();
    static final String titleTag = "TITLE".intern();
    static final String htmlTag = "HTML".intern();
    static final String columnDescriptionTag = "COLUMNDESCRIPTION".intern();
    static final String rowListTag = "ROWLIST".intern();
    static final String rowTag = "ROW".intern();
    static final String colTag = "COL".intern();
    static final String columnListTag = "COLUMNLIST".intern();

    static final int stateInitial = 0;
    // State preceding output of header : column descriptions are being accumulated
    static final int stateColumnDefs = 1;
    // State after the column list has ended, awaiting the row list
    static final int stateAwaitRows = 2;
    // awaiting next row to occur
    static final int stateAwaitRow = 3;
    // Next we read data in rows
    static final int stateInRow = 4;
    // Be done ...
    static final int stateDone = 5;

    // when set, each cell gets a WIDTH computed from the column's relative-width
    boolean fixedColumnWidth = false;
    String tableStyle = null;

    Vector columns = new Vector();
    int columnIndex;
    // Current state of the transformation
    int state = stateInitial;

    @Override
	protected String getNamespaceURI() {
        return NamespaceURIs.listNamespace;
    }

    @Override
	protected String getOutputNamespaceURI() {
        return NamespaceURIs.xhtmlNamespace;
    }

    public List2Html(StyleSheet next) {
        super(next);
    }

    @Override
	public void init(Attributes r) {
        fixedColumnWidth = AttributeHelper.getBooleanAttribute(r, "fixed-column-width", false);
        tableStyle = AttributeHelper.getStringAttribute(r, "table-style", "plain");
    }

    private String getAlignment(Attributes r) {
        String type = AttributeHelper.getStringAttribute(r, "type", null);
        // Only a missing type or "string" aligns left; every other type, numeric or not, aligns
        // right.
        if ((type == null) || type.equals("string")) return "left";
        return "right";
    }

    private double getRelativeWidth(Attributes r) {
        String width = AttributeHelper.getStringAttribute(r, "relative-width", null);
        if (width == null) return 0.0;
        try {
            return new Double(width).doubleValue();
        } catch (NumberFormatException e) {
            logger.warn(Res.formatMessage("stylesheet", "List2Html.getWidth", "getWidth() cannot parse relative-width from {0}", new Object[] { width }));
            // An unparsable width is logged and treated like a missing one rather than stopping
            // the transformation.
            return 0.0;
        }
    }

    protected void writeCell(int index, boolean isHeader, String content) {
        Attributes def = (Attributes) columns.elementAt(index);
        AttributesImpl atts = new AttributesImpl();
        AttributeHelper.setAttribute(atts, "ALIGN", getAlignment(def));
        // The colno id ties a cell to its column description by index, the same in header and data
        // rows.
        AttributeHelper.setAttribute(atts, "id", "colno" + index);
        if (fixedColumnWidth) {
            // A relative-width of 0.25 gives "25.0%"; a missing or unparsable width gives "0.0%".
            String percent = String.valueOf(getRelativeWidth(def) * 100.0) + "%";
            AttributeHelper.setAttribute(atts, "WIDTH", percent);
        }

        if (isHeader) {
            writeStartElement(thTag, atts);
            // Header cells take their text from the column's title attribute, and the content
            // argument is ignored.
            getNext().characters(AttributeHelper.getStringAttribute(def, "title", ""));
            writeEndElement(thTag);
        } else {
            writeStartElement(tdTag, atts);
            getNext().characters(content);
            writeEndElement(tdTag);
        }
    }

    /**
     * Opens the table and writes the header row from the column descriptions accumulated in the stateColumnDefs state.
     */
    protected void writeHeader() {
        AttributesImpl atts = new AttributesImpl();
        AttributeHelper.setAttribute(atts, "BORDER", "2");
        writeStartElement(tableTag, atts);

        // The attribute set is reused, so BORDER must be cleared before the TR gets its own id.
        atts.clear();
        AttributeHelper.setAttribute(atts, "id", "header");
        writeStartElement(trTag, atts);

        // With no column descriptions the header row is written empty.
        for (int i = 0; i < columns.size(); i++)
            writeCell(i, true, null);
        writeEndElement(trTag);
    }

    //Handle Start Element
    @Override
	public void handleStartElement(String name, Attributes r) {
        switch (state) {
            case stateInitial :
                // initial state : a list element opens the HTML section,
                // a title element is written out, and a column list
                // switches to accumulating column descriptions
                if (name.equals(listTag)) {
                    // The list element's attributes are passed through unchanged to the HTML
                    // element.
                    writeStartElement(htmlTag, r);
                }
                // Write the title, or a default text when none is given
                else if (name.equals(titleTag)) {
                    String titleString = AttributeHelper.getStringAttribute(r, "text", null);
                    AttributesImpl atts = new AttributesImpl();
                    writeStartElement(titleTag, atts);
                    if (titleString != null)
                        getNext().characters(titleString);
                    else {
                        getNext().characters(Res.getLocalizedMessage("stylesheet", "List2Html.startMyElementEvent", "List generated by List2Html StyleSheet"));
                    }
                    writeEndElement(titleTag);
                }

                // Try to determine whether we can switch state to "accumulate column description "
                else if (name.equals(columnListTag)) {
                    state = stateColumnDefs;
                }
                break;
            case stateColumnDefs :
                if (name.equals(columnDescriptionTag)) {
                    // Accumulate column definitions - create an AttributesImpl
                    // instance out of attributes.
                    AttributesImpl atts = new AttributesImpl(r);
                    // A SAX parser may reuse the Attributes object after the callback returns, so
                    // keeping r itself could leave every column with the last values seen.
                    columns.addElement(atts);
                }
                break;
            case stateAwaitRows :
                // We have now encountered row tags
                // response to rows is to switch state and output the
                // header
                // and wait for a row to occur.
                if (name.equals(rowListTag)) {
                    // The TABLE opened here is closed only when the ROWLIST ends while awaiting a
                    // row.
                    writeHeader();
                    state = stateAwaitRow;
                }
                break;
            case stateAwaitRow :
                if (name.equals(rowTag)) {
                    // We have a row coming . generate the
                    // starting tr tag - move to stateInRow
                    // and reset the column index
                    writeStartElement(trTag, r);
                    // Resetting per row makes each row's first COL map to column 0.
                    columnIndex = 0;
                    state = stateInRow;
                }
                break;
            case stateInRow :
                if (name.equals(colTag)) {
                    // Each COL takes the next column description by position, so a row must not
                    // have more COL elements than there are column descriptions, or elementAt
                    // throws.
                    writeCell(columnIndex++, false, AttributeHelper.getStringAttribute(r, "text", ""));
                }
                break;
        }
    }

    //Handle End Element
    @Override
	public void handleEndElement(String name) {
        switch (state) {
            case stateColumnDefs :
                // This literal has the same text as columnListTag, and equals compares content, so
                // either works.
                if (name.equals("COLUMNLIST")) {
                    state = stateAwaitRows;
                }
                break;

            case stateAwaitRow :
                if (name.equals(rowListTag)) writeEndElement(tableTag);
                // Any end element while awaiting a row ends the row list:
                // the table is closed if it is the row list's end, and we
                // move to stateDone. Any following row is then skipped.
                state = stateDone;
                break;
            case stateInRow :
                // a row has been closed - return to stateAwaitRow
                if (name.equals(rowTag)) {
                    writeEndElement(trTag);
                    state = stateAwaitRow;
                }
                break;
            case stateDone :
                // HTML is closed only in stateDone, so a LIST that ends before the row list has
                // finished leaves it open.
                if (name.equals("LIST")) writeEndElement(htmlTag);
        }
    }    
}
