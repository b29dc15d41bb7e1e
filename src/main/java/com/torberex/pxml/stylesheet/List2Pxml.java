/*
 * Turns the SAX events of a list document into PXML layout markup: a LIST root holding a TITLE, a
 * COLUMNLIST of COLUMNDESCRIPTION elements and a ROWLIST of ROW elements with COL children.
 * handleStartElement and handleEndElement drive a state machine. It first copies each column
 * description into the columns Vector. At ROWLIST, writeRowTemplate emits the page headers and
 * footer and opens the row container, and from then on each COL goes to writeColumn with the
 * descriptor at its position. In data rows, columns whose width works out to zero become invisible
 * INFONODE elements named rowsum, whose total attribute the reference boxes in the non-first
 * header and in the footer read back. The static StyleSheetMain.compatLevel1 flag chooses
 * throughout between orientation, fillingDirection and mirrored attributes on one side and
 * layoutDirection and swapX attributes on the other.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.NamespaceURIs;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Instances keep the parse state and the collected columns across events and nothing here resets
 * them, so one instance handles one list document.
 */
public class List2Pxml extends NSStyleSheet

{
    public final static String COPYRIGHT = "(c) Copyright Sample Vendor Inc.";

    static Logger log = Logger.getLogger(List2Pxml.class);

    final static String INFONODE_TAG = "INFONODE".intern();
    final static String PROPAGATINGBOX_TAG = "PROPAGATINGBOX".intern();
    final static String MINIPAGE_TAG = "MINIPAGE".intern();
    final static String WORDBOX_TAG = "WORDBOX".intern();
    final static String CLIPPINGBOX_TAG = "CLIPPINGBOX".intern();
    final static String NUMBERFORMATBOX_TAG = "NUMBERFORMATBOX".intern();
    final static String RULEBOX_TAG = "RULEBOX".intern();
    final static String PLACERBOX_TAG = "PLACERBOX".intern();
    final static String PAGENOBOX_TAG = "PAGENOBOX".intern();
    final static String LIST_TAG = "LIST".intern();
    final static String REFERENCEBOX_TAG = "REFERENCEBOX".intern();
    final static String PXML_TAG = "PXML".intern();
    final static String TITLE_TAG = "TITLE".intern();

    final static String COLUMNLIST_TAG = "COLUMNLIST".intern();
    final static String COLUMNDESCRIPTION_TAG = "COLUMNDESCRIPTION".intern();

    final static String ROWLIST_TAG = "ROWLIST".intern();
    final static String ROW_TAG = "ROW".intern();
    final static String COL_TAG = "COL".intern();

    /**
     * States in the order a well-formed list passes through them; IN_ROWS and IN_ROW alternate
     * once per ROW, and DONE is entered when an end element arrives while in IN_ROWS.
     */
    final static int STATE_START = 0;
    final static int STATE_IN_COLUMNS = 1;
    final static int STATE_COLUMNS_DONE = 2;
    final static int STATE_IN_ROWS = 3;
    final static int STATE_IN_ROW = 4;
    final static int STATE_DONE = 5;

    /**
     * Font set on the minipage of a multi-word cell whose first characters pass
     * containsRightToLeft.
     */
    final static String DEFAULT_FONT_NAME = "Tahoma";

    // The column descriptors held in a Vector
    Vector columns;
    /**
     * Set by init from fixed-column-width; when true each column's width comes from its own
     * relative-width attribute instead of the positional width table in writeColumn.
     */
    boolean fixedColumnWidth;
    String tableStyle;

    /**
     * Position of the next COL within the current ROW; reset to 0 at each ROW start and used as
     * the index into columns.
     */
    int columnIndex;
    /**
     * Holds one of the STATE_* values; only handleStartElement and handleEndElement change it.
     */
    int state;

    /**
     * Point sizes written as fontsize attributes: titleFontSize for the header boxes, the header
     * labels and references and the footer; colTitleFontSize for the column name line; rowFontSize
     * for the PAGE minipage.
     */
    int titleFontSize;
    int colTitleFontSize;
    int rowFontSize;

    /**
     * Stays null unless a TITLE element is seen in the start state; writeHeader then writes an
     * empty title.
     */
    String title;

    /**
     * Sets the defaults that init may override; the font sizes 16, 14 and 12 also serve as the
     * fallbacks init passes for missing attributes.
     */
    public List2Pxml(StyleSheet styleSheet)
    {
        super(styleSheet);

        columns = new Vector();
        fixedColumnWidth = false;
        tableStyle = null;
        state = STATE_START;
        titleFontSize = 16;
        colTitleFontSize = 14;
        rowFontSize = 12;
        title = null;
    }

    // Set the Namespace URI for the Element names.

    @Override
    protected String getNamespaceURI()
    {
        return NamespaceURIs.listNamespace;
    }

    /**
     * Pairs with getNamespaceURI: the input side uses the list namespace, the output side the PXML
     * namespace.
     */
    @Override
    protected String getOutputNamespaceURI()
    {
        return NamespaceURIs.pxmlNamespace;
    }

    // Capture the parameters.

    @Override
    public void init(Attributes attr)
    {
        // Missing attributes fall back to false and plain. The font size lookups pass the current
        // field values as defaults, so an absent titleFontSize attribute keeps 16. init must run
        // before the LIST start event for rowFontSize to reach the PAGE minipage, and before
        // ROWLIST for the header sizes to apply.
        fixedColumnWidth = AttributeHelper.getBooleanAttribute(attr, "fixed-column-width", false);
        tableStyle = AttributeHelper.getStringAttribute(attr, "table-style", "plain");

        titleFontSize = AttributeHelper.getIntAttribute(attr, "titleFontSize", titleFontSize);
        colTitleFontSize = AttributeHelper.getIntAttribute(attr, "colTitleFontSize", colTitleFontSize);
        rowFontSize = AttributeHelper.getIntAttribute(attr, "rowFontSize", rowFontSize);
    }

    /**
     * Only an absent type or the exact value string gives left; any other value gives right, which
     * in data rows makes writeColumn render the cell through a number format box.
     */
    private String getAlignment(Attributes attr)
    {
        String type = AttributeHelper.getStringAttribute(attr, "type", null);

        if (type == null || type.equals("string"))
        {
            return "left";
        }
        else
        {
            return "right";
        }
    }

    /**
     * Returns 0.0 both when relative-width is missing and when it does not parse, the latter after
     * logging a warning; in fixed-width mode writeColumn then treats the column as hidden.
     */
    private double getRelativeWidth(Attributes attr)
    {
        String width = AttributeHelper.getStringAttribute(attr, "relative-width", null);

        if (width == null)
        {
            return 0.0;
        }

        try
        {
            return Double.parseDouble(width);
        }
        catch (NumberFormatException nfe)
        {
            log.warn(Res.formatMessage("stylesheet", "List2Pxml.getWidth", "getWidth() cannot parse relative-width from {0}", new Object[] { width }));
        }
        return 0.0;
    }

    // Write column information to the PXML file.

    protected void writeColumn(int index, boolean headerline, String value)
    {
        // Emits one cell for column index: its title when headerline is true, with value ignored,
        // or the given row value otherwise. index must be below columns.size(). Without fixed
        // widths the width is taken from this table by position, so index must also stay below its
        // 16 entries; positions 5 and up hold 0 and therefore give hidden columns.
        String[] widths = new String[] {"0.15", "0.4", "0.1", "0.15", "0.2", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};

        Attributes attr = (Attributes)columns.elementAt(index);
        AttributesImpl attrImp = new AttributesImpl();
        // Index 1 gives "max*0.4". A fixed width is a double, so 0.25 gives "max*0.25" and a zero
        // width gives "max*0.0", which the hidden-column test below also treats as hidden.
        String width = (fixedColumnWidth) ? "max*" + getRelativeWidth(attr) : "max*" + widths[index];
        String item;

        if (headerline)
        {
            // A description without a title attribute gives an empty header cell.
            item = AttributeHelper.getStringAttribute(attr, "title", "");
        }
        else
        {
            item = value;
        }

        String alignment = this.getAlignment(attr);

        // A zero width marks a hidden column: it shrinks to min and gets visible=false. In a data
        // row the cell becomes only an INFONODE named rowsum carrying the value as total, which
        // the header and footer reference boxes read. In the header line the title still renders
        // below, with visible=false kept in attrImp for the box written next.
        if (width.equals("max*0") || width.equals("max*0.0"))
        {
            width = "min";

            AttributeHelper.addAttribute(attrImp, "visible", "false");

            if (!headerline)
            {
                AttributeHelper.addAttribute(attrImp, "name", "rowsum");
                AttributeHelper.addAttribute(attrImp, "total", item);

                writeElement(INFONODE_TAG, attrImp);
                return;
            }
        }

        // Row values containing a space are written as one word box per word inside a minipage.
        // Header titles never take this path even when they contain spaces; they fall through to
        // the alignment branches below.
        if (hasSpace(item) && !headerline)
        {
            AttributeHelper.addAttribute(attrImp, "width", width);
            AttributeHelper.addAttribute(attrImp, "length", "min");
            AttributeHelper.addAttribute(attrImp, "alignment", "baseline");
            AttributeHelper.addAttribute(attrImp, "baselineType", "rightleft");

            if (!StyleSheetMain.compatLevel1)
            {
                AttributeHelper.addAttribute(attrImp, "layoutDirection", "swapped");
                AttributeHelper.addAttribute(attrImp, "swapX", "swapped");
            }
            
            writeStartElement(PROPAGATINGBOX_TAG, attrImp);

            // Cleared so the minipage does not inherit the outer box's width, alignment and
            // baseline attributes.
            attrImp.clear();
            AttributeHelper.addAttribute(attrImp, "width", "min");
            AttributeHelper.addAttribute(attrImp, "length", "max");

            // Only the first three characters are examined. Right-to-left text gets the default
            // font and the unnatural filling or layout direction for the active compat level,
            // while other text gets the swapped layout outside compat level 1.
            if (containsRightToLeft(item))
            {
                AttributeHelper.addAttribute(attrImp, "fontName", DEFAULT_FONT_NAME);
                if (StyleSheetMain.compatLevel1)
                {
                    AttributeHelper.addAttribute(attrImp, "fillingDirection", "unnatural");
                }
                else
                {
                    AttributeHelper.addAttribute(attrImp, "layoutDirection", "horizontalUnnatural");
                }
            }
            else
            {
                if (!StyleSheetMain.compatLevel1)
                {
                    AttributeHelper.addAttribute(attrImp, "layoutDirection", "swapped");
                    AttributeHelper.addAttribute(attrImp, "swapX", "swapped");
                }
            }

            writeStartElement(MINIPAGE_TAG, attrImp);

            attrImp.clear();
            // A single-space word box on the itemSeparator port comes before the words themselves.
            AttributeHelper.addAttribute(attrImp, "text", " ");
            if (StyleSheetMain.compatLevel1)
            {
                AttributeHelper.addAttribute(attrImp, "orientation", "vertical");
                AttributeHelper.addAttribute(attrImp, "fillingDirection", "lrtb");
                AttributeHelper.addAttribute(attrImp, "mirrored", "true");
            }
            AttributeHelper.addAttribute(attrImp, "port", "itemSeparator");
            writeElement(WORDBOX_TAG, attrImp);

            writeWords(attrImp, item);

            writeEndElement(MINIPAGE_TAG);
            writeEndElement(PROPAGATINGBOX_TAG);
        }
        else
        {
            // Right alignment comes from a non-string type. The clipping box carries the column
            // width. In data rows it holds a NUMBERFORMATBOX with the raw value and the German
            // locale (de, DE) for both input and output.
            if (alignment.equals("right"))
            {
                AttributeHelper.addAttribute(attrImp, "width", width);
                AttributeHelper.addAttribute(attrImp, "length", "min");
                AttributeHelper.addAttribute(attrImp, "alignment", "baseline");
                AttributeHelper.addAttribute(attrImp, "baselineType", "rightleft");

                if (!StyleSheetMain.compatLevel1)
                {
                    AttributeHelper.addAttribute(attrImp, "layoutDirection", "swapped");
                    AttributeHelper.addAttribute(attrImp, "swapX", "swapped");
                }

                writeStartElement(CLIPPINGBOX_TAG, attrImp);

                if (headerline)
                {
                    // Header titles of right-aligned columns are written as near-aligned word
                    // boxes; writeAlignedWordBox clears attrImp first, so the clipping box
                    // attributes are not repeated on it.
                    this.writeAlignedWordBox(attrImp, item, "near");
                }
                else
                {
                    attrImp.clear();
                    AttributeHelper.addAttribute(attrImp, "value", item);
                    if (StyleSheetMain.compatLevel1)
                    {
                        AttributeHelper.addAttribute(attrImp, "orientation", "vertical");
                        AttributeHelper.addAttribute(attrImp, "fillingDirection", "lrtb");
                        AttributeHelper.addAttribute(attrImp, "mirrored", "true");
                    }
                    AttributeHelper.addAttribute(attrImp, "inputLocaleLanguage", "de");
                    AttributeHelper.addAttribute(attrImp, "inputLocaleCountry", "DE");
                    AttributeHelper.addAttribute(attrImp, "outputLocaleLanguage", "de");
                    AttributeHelper.addAttribute(attrImp, "outputLocaleCountry", "DE");
                    writeElement(NUMBERFORMATBOX_TAG, attrImp);
                }

                writeEndElement(CLIPPINGBOX_TAG);
            }
            else
            {
                // Left-aligned single-word cells, including every header title of a left-aligned
                // column, become one word box carrying the width and the text.
                AttributeHelper.addAttribute(attrImp, "alignment", "baseline");
                AttributeHelper.addAttribute(attrImp, "baselineType", "rightleft");
                AttributeHelper.addAttribute(attrImp, "width", width);
                AttributeHelper.addAttribute(attrImp, "text", item);
                if (StyleSheetMain.compatLevel1)
                {
                    AttributeHelper.addAttribute(attrImp, "orientation", "vertical");
                    AttributeHelper.addAttribute(attrImp, "fillingDirection", "lrtb");
                    AttributeHelper.addAttribute(attrImp, "mirrored", "true");
                }
                writeElement(WORDBOX_TAG, attrImp);
            }
        }
    }

    /**
     * Clears attrImp and writes a horizontal band 2point wide across the full length: a RULEBOX in
     * the given color, or, for null, an empty CLIPPINGBOX of the same size that leaves a gap.
     * writeHeader calls it as black, null, black to get a double rule.
     */
    protected void writeLine(AttributesImpl attrImp, String color)
    {

        attrImp.clear();
        if (StyleSheetMain.compatLevel1)
        {
            AttributeHelper.addAttribute(attrImp, "orientation", "horizontal");
        }
        else
        {
            AttributeHelper.addAttribute(attrImp, "layoutDirection", "horizontalNatural");
        }
        AttributeHelper.addAttribute(attrImp, "width", "2point");
        AttributeHelper.addAttribute(attrImp, "length", "max");
        if (color != null) // render a line.
        {
            AttributeHelper.addAttribute(attrImp, "color", color);
            writeElement(RULEBOX_TAG, attrImp);
        }
        else // render nothing.
        {
            writeElement(CLIPPINGBOX_TAG, attrImp);
        }
    }

    /**
     * Same output as writeWordBox plus an alignment attribute; whatever the caller left in attrImp
     * is discarded by the clear.
     */
    protected void writeAlignedWordBox(AttributesImpl attrImp, String data, String align)
    {
        attrImp.clear();
        AttributeHelper.addAttribute(attrImp, "text", data);
        if (StyleSheetMain.compatLevel1)
        {
            AttributeHelper.addAttribute(attrImp, "orientation", "vertical");
            AttributeHelper.addAttribute(attrImp, "fillingDirection", "lrtb");
            AttributeHelper.addAttribute(attrImp, "mirrored", "true");
        }
        AttributeHelper.addAttribute(attrImp, "alignment", align);

        writeElement(WORDBOX_TAG, attrImp);
    }

    /**
     * Every call clears attrImp first, so when it returns the object holds only this word box's
     * attributes and callers must refill it before reuse.
     */
    protected void writeWordBox(AttributesImpl attrImp, String data)
    {
        attrImp.clear();
        AttributeHelper.addAttribute(attrImp, "text", data);
        if (StyleSheetMain.compatLevel1)
        {
            AttributeHelper.addAttribute(attrImp, "orientation", "vertical");
            AttributeHelper.addAttribute(attrImp, "fillingDirection", "lrtb");
            AttributeHelper.addAttribute(attrImp, "mirrored", "true");
        }
        writeElement(WORDBOX_TAG, attrImp);
    }

    /**
     * Splits text on single space characters and writes one word box per non-empty piece; runs of
     * spaces therefore produce no empty boxes between words.
     */
    protected void writeWords(AttributesImpl attrImp, String text)
    {
        attrImp.clear();

        int from = 0;
        int to = 0;

        // Trace for "a  b": from 0 finds to 1 and writes "a"; from 2 finds to 2, which is skipped
        // as empty; from 3 finds no space and the loop ends.
        while ((to = text.indexOf(' ', from)) >= 0)
        {
            if (to > from)
            {
                writeWordBox(attrImp, text.substring(from, to));
            }
            from = to + 1;
        }
        // The remaining piece is always written, so "" or a trailing space yields one empty word
        // box, and "a  b" ends with "b".
        writeWordBox(attrImp, text.substring(from));
    }

    /**
     * Only the ASCII space counts; tabs and other whitespace do not make a value multi-word.
     */
    protected boolean hasSpace(String text)
    {
        return text.indexOf(' ', 0) >= 0;
    }

    /**
     * Returns true as soon as one of the first three characters reaches the threshold. An empty
     * string gives false, and a qualifying character at position 3 or later is not seen.
     */
    protected boolean containsRightToLeft(String text)
    {
        boolean found = false;

        for (int i = 0; i < Math.min(text.length(), 3); i++)
        {
            if (text.charAt(i) >= 1488) // Hebrew is RTL
            {
                found = true;
                break;
            }
        }
        return found;
    }

    // Write the header elements to the PXML file.

    protected void writeHeader(AttributesImpl attrImp, boolean fp)
    {
        // Writes one page header box: fp true fills the firstPageHeader port, false the
        // anyPageHeader port, which additionally carries a label and a rowsum reference. Top to
        // bottom it holds a double rule, the title line, the page number placer, another double
        // rule and the column name line with its own rule and gap, all inside one outer clipping
        // box that is closed at the end.
        if (StyleSheetMain.compatLevel1)
        {
            AttributeHelper.addAttribute(attrImp, "orientation", "vertical");
		}
        attrImp.clear();
        if (fp)
        {
            AttributeHelper.addAttribute(attrImp, "port", "firstPageHeader");
            AttributeHelper.addAttribute(attrImp, "name", "FP-HEADER");
        }
        else
        {
            AttributeHelper.addAttribute(attrImp, "port", "anyPageHeader");
            AttributeHelper.addAttribute(attrImp, "name", "BF-HEADER");
        }
        AttributeHelper.addAttribute(attrImp, "length", "min");
        AttributeHelper.addAttribute(attrImp, "width", "max");
        AttributeHelper.addAttribute(attrImp, "color", "black");
        AttributeHelper.addAttribute(attrImp, "fontname", "Serif");
        AttributeHelper.addAttribute(attrImp, "fontsize", String.valueOf(titleFontSize));

        writeStartElement(CLIPPINGBOX_TAG, attrImp);
        {
            this.writeLine(attrImp, "black");
            this.writeLine(attrImp, null);
            this.writeLine(attrImp, "black");

            //----- title line -----
            attrImp.clear();
            AttributeHelper.addAttribute(attrImp, "length", "max");
            AttributeHelper.addAttribute(attrImp, "width", "min");
            AttributeHelper.addAttribute(attrImp, "fontname", "SansSerif");
            AttributeHelper.addAttribute(attrImp, "fontsize", String.valueOf(titleFontSize));
            AttributeHelper.addAttribute(attrImp, "alignment", "near");
            writeStartElement(CLIPPINGBOX_TAG, attrImp);
            {
                // writeWords splits the title, so a multi-word title becomes several word boxes
                // and a null title becomes a single empty one.
                this.writeWords(attrImp, title != null ? title : "");

                //----- filling box -----
                attrImp.clear();
                if (StyleSheetMain.compatLevel1)
                {
                    AttributeHelper.addAttribute(attrImp, "orientation", "horizontal");
                }
                else
                {
                    AttributeHelper.addAttribute(attrImp, "layoutDirection", "horizontalNatural");
                }
                AttributeHelper.addAttribute(attrImp, "length", "max*0.03");
                AttributeHelper.addAttribute(attrImp, "width", "0.1point");
                AttributeHelper.addAttribute(attrImp, "name", "SPACE");
                // The SPACE box separates the title words from the date text that follows it.
                writeElement(CLIPPINGBOX_TAG, attrImp);

                //----- Date: -----
                String dateStr = Res.getLocalizedMessage("stylesheet", "List2Pxml.output_header", "Date: 02/17/2000");
                this.writeWordBox(attrImp, dateStr);

                // Only the anyPageHeader variant adds the label and a REFERENCEBOX reading the
                // total attribute of the rowsum node within the PAGE minipage. It uses
                // referencePage -1 where the footer uses 0, and 0.00 as referenceDefault.
                if (!fp)
                {
                    attrImp.clear();
                    AttributeHelper.addAttribute(attrImp, "text", Res.getLocalizedMessage("stylesheet", "List2Pxml.output_header", "From Prev:"));
                    AttributeHelper.addAttribute(attrImp, "fontname", "SansSerif");
                    AttributeHelper.addAttribute(attrImp, "fontsize", String.valueOf(titleFontSize));
                    if (StyleSheetMain.compatLevel1)
                    {
                        AttributeHelper.addAttribute(attrImp, "orientation", "vertical");
                        AttributeHelper.addAttribute(attrImp, "fillingDirection", "lrtb");
                        AttributeHelper.addAttribute(attrImp, "mirrored", "true");
                    }
                    writeElement(WORDBOX_TAG, attrImp);

                    attrImp.clear();
                    AttributeHelper.addAttribute(attrImp, "width", "3cm");
                    AttributeHelper.addAttribute(attrImp, "length", "min");
                    // PAGE matches the name given to the minipage opened in handleStartElement for
                    // the LIST element.
                    AttributeHelper.addAttribute(attrImp, "pageName", "PAGE");
                    AttributeHelper.addAttribute(attrImp, "referenceName", "rowsum");
                    AttributeHelper.addAttribute(attrImp, "referenceAttribute", "total");
                    AttributeHelper.addAttribute(attrImp, "referencePage", "-1");
                    AttributeHelper.addAttribute(attrImp, "referenceOnPage", "-1");
                    AttributeHelper.addAttribute(attrImp, "referenceDefault", "0.00");
                    AttributeHelper.addAttribute(attrImp, "fontname", "SansSerif");
                    AttributeHelper.addAttribute(attrImp, "fontsize", String.valueOf(titleFontSize));
                    if (StyleSheetMain.compatLevel1)
                    {
                        AttributeHelper.addAttribute(attrImp, "orientation", "vertical");
                        AttributeHelper.addAttribute(attrImp, "fillingDirection", "lrtb");
                        AttributeHelper.addAttribute(attrImp, "mirrored", "true");
                    }
                    this.writeElement(REFERENCEBOX_TAG, attrImp);
                }
            }

            // Placer box at y max*0.85 holding the Page: label and a PAGENOBOX for the PAGE
            // minipage; it is self-placing and is closed before the title line's clipping box.
            attrImp.clear();
            AttributeHelper.addAttribute(attrImp, "orientation", "horizontal");
            AttributeHelper.addAttribute(attrImp, "x", "0");
            AttributeHelper.addAttribute(attrImp, "y", "max*0.85");
            AttributeHelper.addAttribute(attrImp, "width", "min");
            AttributeHelper.addAttribute(attrImp, "length", "min");
            AttributeHelper.addAttribute(attrImp, "alignment", "near");
            AttributeHelper.addAttribute(attrImp, "selfPlacing", "true");
            this.writeStartElement(PLACERBOX_TAG, attrImp);

            this.writeWordBox(attrImp, "Page:");

            attrImp.clear();
            AttributeHelper.addAttribute(attrImp, "pageName", "PAGE");
            if (StyleSheetMain.compatLevel1)
            {
                AttributeHelper.addAttribute(attrImp, "orientation", "vertical");
                AttributeHelper.addAttribute(attrImp, "fillingDirection", "lrtb");
                AttributeHelper.addAttribute(attrImp, "mirrored", "true");
            }
            this.writeElement(PAGENOBOX_TAG, attrImp);

            this.writeEndElement(PLACERBOX_TAG);

            //----- end page number line -----
            this.writeEndElement(CLIPPINGBOX_TAG);

            this.writeLine(attrImp, "black");
            this.writeLine(attrImp, null);
            this.writeLine(attrImp, "black");
        }

        //------ column name line -----
        attrImp.clear();
        // The column name line uses colTitleFontSize and calls writeColumn with headerline true
        // for every collected descriptor, so all COLUMNDESCRIPTION elements must have been seen
        // before ROWLIST triggers this.
        AttributeHelper.addAttribute(attrImp, "length", "max");
        AttributeHelper.addAttribute(attrImp, "width", "min");
        AttributeHelper.addAttribute(attrImp, "fontname", "Serif");
        AttributeHelper.addAttribute(attrImp, "fontsize", String.valueOf(colTitleFontSize));
        if (!StyleSheetMain.compatLevel1)
        {
            AttributeHelper.addAttribute(attrImp, "layoutDirection", "swapped");
            AttributeHelper.addAttribute(attrImp, "swapX", "swapped");
        }

        this.writeStartElement(CLIPPINGBOX_TAG, attrImp);

        for (int i = 0; i < columns.size(); i++)
        {
            writeColumn(i, true, null);// input value is for rows, not for headers.
        }

        this.writeEndElement(CLIPPINGBOX_TAG);//line

        // Below the column names comes a single black rule and a gap, not the double rule used
        // above the title.
        this.writeLine(attrImp, "black");
        this.writeLine(attrImp, null);

        //----- end of column name line -----
        this.writeEndElement(CLIPPINGBOX_TAG);//outer clipping box
    }

    // Write footer box.

    protected void writeFooter(AttributesImpl attrImp)
    {
        // The footer fills the anyPageFooter port with three nested clipping boxes. The middle one
        // uses the unnatural horizontal direction, and the innermost, near-aligned one holds the
        // running total.
        attrImp.clear();
        AttributeHelper.addAttribute(attrImp, "port", "anyPageFooter");
        AttributeHelper.addAttribute(attrImp, "length", "max");
        AttributeHelper.addAttribute(attrImp, "width", "min");
        AttributeHelper.addAttribute(attrImp, "name", "AL-TAIL");
        AttributeHelper.addAttribute(attrImp, "alignment", "near");
        if (!StyleSheetMain.compatLevel1)
        {
            AttributeHelper.addAttribute(attrImp, "layoutDirection", "swapped");
            AttributeHelper.addAttribute(attrImp, "swapX", "swapped");
        }

        writeStartElement(CLIPPINGBOX_TAG, attrImp);
        {
            attrImp.clear();
            if (StyleSheetMain.compatLevel1)
            {
                AttributeHelper.addAttribute(attrImp, "orientation", "horizontal");
                AttributeHelper.addAttribute(attrImp, "fillingDirection", "unnatural");
            }
            else
            {
                AttributeHelper.addAttribute(attrImp, "layoutDirection", "horizontalUnnatural");
            }
            AttributeHelper.addAttribute(attrImp, "width", "min");
            AttributeHelper.addAttribute(attrImp, "length", "max");
            AttributeHelper.addAttribute(attrImp, "alignment", "near");
            writeStartElement(CLIPPINGBOX_TAG, attrImp);
            {
                //----- left part of footer line -----
                attrImp.clear();
                if (StyleSheetMain.compatLevel1)
                {
                    AttributeHelper.addAttribute(attrImp, "orientation", "horizontal");
                }
                else
                {
                    AttributeHelper.addAttribute(attrImp, "layoutDirection", "horizontalNatural");
                }
                AttributeHelper.addAttribute(attrImp, "length", "min");
                AttributeHelper.addAttribute(attrImp, "width", "min");
                AttributeHelper.addAttribute(attrImp, "alignment", "near");
                writeStartElement(CLIPPINGBOX_TAG, attrImp);
                {
                    attrImp.clear();
                    // The Current Total: label is followed by a 3.5cm REFERENCEBOX to the rowsum
                    // total with referencePage 0, the value the non-first header reads with -1.
                    AttributeHelper.addAttribute(attrImp, "text", Res.getLocalizedMessage("stylesheet", "List2Pxml.output_tail", "Current Total:"));
                    AttributeHelper.addAttribute(attrImp, "fontname", "SansSerif");
                    AttributeHelper.addAttribute(attrImp, "fontsize", String.valueOf(titleFontSize));
                    AttributeHelper.addAttribute(attrImp, "color", "black");
                    if (StyleSheetMain.compatLevel1)
                    {
                        AttributeHelper.addAttribute(attrImp, "orientation", "vertical");
                        AttributeHelper.addAttribute(attrImp, "fillingDirection", "lrtb");
                        AttributeHelper.addAttribute(attrImp, "mirrored", "true");
                    }
                    this.writeElement(WORDBOX_TAG, attrImp);

                    attrImp.clear();
                    AttributeHelper.addAttribute(attrImp, "width", "3.5cm");
                    AttributeHelper.addAttribute(attrImp, "length", "min");
                    AttributeHelper.addAttribute(attrImp, "pageName", "PAGE");
                    AttributeHelper.addAttribute(attrImp, "referenceName", "rowsum");
                    AttributeHelper.addAttribute(attrImp, "referenceAttribute", "total");
                    AttributeHelper.addAttribute(attrImp, "referencePage", "0");
                    AttributeHelper.addAttribute(attrImp, "referenceOnPage", "-1");
                    AttributeHelper.addAttribute(attrImp, "referenceDefault", "0.00");
                    AttributeHelper.addAttribute(attrImp, "fontname", "SansSerif");
                    AttributeHelper.addAttribute(attrImp, "fontsize", String.valueOf(titleFontSize));
                    AttributeHelper.addAttribute(attrImp, "color", "black");
                    if (StyleSheetMain.compatLevel1)
                    {
                        AttributeHelper.addAttribute(attrImp, "orientation", "vertical");
                        AttributeHelper.addAttribute(attrImp, "fillingDirection", "lrtb");
                        AttributeHelper.addAttribute(attrImp, "mirrored", "true");
                    }
                    this.writeElement(REFERENCEBOX_TAG, attrImp);
                }
                this.writeEndElement(CLIPPINGBOX_TAG);
                //----- end of left part of footer line -----
            }
            this.writeEndElement(CLIPPINGBOX_TAG);//footer line

        }
        this.writeEndElement(CLIPPINGBOX_TAG);//outer clipping box
    }

    // Write the Header(s) and Footer of the Page.

    protected void writeRowTemplate()
    {
        // Called once, at the ROWLIST start. It writes both header variants and the footer,
        // sharing one AttributesImpl that each writer clears, then opens the LINE propagating box
        // that every later cell is written into; that box stays open until handleEndElement sees
        // the end of ROWLIST.
        AttributesImpl attrImp = new AttributesImpl();

        this.writeHeader(attrImp, true);
        this.writeHeader(attrImp, false);
        this.writeFooter(attrImp);

        //----- propagating box -----
        attrImp.clear();
        AttributeHelper.addAttribute(attrImp, "length", "max");
        AttributeHelper.addAttribute(attrImp, "width", "min");
        AttributeHelper.addAttribute(attrImp, "name", "LINE");
        AttributeHelper.addAttribute(attrImp, "fontName", "SansSerif");
        AttributeHelper.addAttribute(attrImp, "color", "blue");
        this.writeStartElement(PROPAGATINGBOX_TAG, attrImp);
    }

    // Process the Element Start Event.

    @Override
    public void handleStartElement(String localName, Attributes attr)
    {
        // Elements not expected in the current state are ignored. TITLE only counts before
        // COLUMNLIST, since COLUMNLIST moves the state on, and the title is consumed when ROWLIST
        // writes the headers.
        switch (state)
        {
            case STATE_START:

                if (localName.equals(LIST_TAG))
                {
                    // The LIST element's own attributes are copied onto the PXML root and reused
                    // for the PAGE minipage. The swap attributes are added only for the root and
                    // are removed again, or orientation is added in compat level 1, before the
                    // minipage is written, which is why the root must be written before tmp is
                    // changed.
                    AttributesImpl tmp = new AttributesImpl(attr);
                    if (!StyleSheetMain.compatLevel1)
                    {
                        AttributeHelper.addAttribute(tmp, "layoutDirection", "swapped");
                        AttributeHelper.addAttribute(tmp, "swapX", "swapped");
                    }
                    this.writeStartElement(PXML_TAG, tmp);

                    
                    if (StyleSheetMain.compatLevel1)
                    {
                        AttributeHelper.addAttribute(tmp, "orientation", "vertical");
                    }
                    else
                    {
                        AttributeHelper.removeAttribute(tmp, "layoutDirection");
                        AttributeHelper.removeAttribute(tmp, "swapX");
                    }
                    AttributeHelper.addAttribute(tmp, "length", "max");
                    AttributeHelper.addAttribute(tmp, "width", "max");
                    AttributeHelper.addAttribute(tmp, "name", "PAGE");
                    AttributeHelper.addAttribute(tmp, "color", "red");
                    AttributeHelper.addAttribute(tmp, "fontname", "SansSerif");
                    AttributeHelper.addAttribute(tmp, "fontsize", String.valueOf(rowFontSize));

                    // The minipage named PAGE is the target of the page number and reference
                    // boxes; it stays open, together with the PXML root, until LIST ends in the
                    // DONE state.
                    this.writeStartElement(MINIPAGE_TAG, tmp);
                }
                else if (localName.equals(TITLE_TAG))
                {
                    // A TITLE without a text attribute gives the localized No Title fallback,
                    // whereas no TITLE element at all leaves title null.
                    String tmp = AttributeHelper.getStringAttribute(attr, "text", Res.getLocalizedMessage("stylesheet", "List2Pxml.startMyElementEvent", "No Title"));
                    this.title = tmp;
                }
                else if (localName.equals(COLUMNLIST_TAG))
                {
                    this.state = STATE_IN_COLUMNS;
                }
                break;

            case STATE_IN_COLUMNS:

                if (localName.equals(COLUMNDESCRIPTION_TAG))
                {
                    // Copied because SAX parsers may reuse the Attributes object after the
                    // callback returns; each copy's position in columns is the column index.
                    AttributesImpl tmp = new AttributesImpl(attr);
                    this.columns.addElement(tmp);
                }
                break;

            case STATE_COLUMNS_DONE:

                if (localName.equals(ROWLIST_TAG))
                {
                    // Only reachable after the end of COLUMNLIST, so the header line is built from
                    // the complete column list.
                    writeRowTemplate();
                    this.state = STATE_IN_ROWS;
                }
                break;

            case STATE_IN_ROWS:

                if (localName.equals(ROW_TAG))
                {
                    this.columnIndex = 0;
                    this.state = STATE_IN_ROW;
                }
                break;

            case STATE_IN_ROW:

                if (localName.equals(COL_TAG))
                {
                    String tmp = AttributeHelper.getStringAttribute(attr, "text", "");
                    // Each COL takes the next descriptor in order. A row with more COL elements
                    // than descriptors makes elementAt throw ArrayIndexOutOfBoundsException, and a
                    // COL without a text attribute passes an empty value.
                    this.writeColumn(this.columnIndex++, false, tmp);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Closes what handleStartElement opened. The end of COLUMNLIST enables rows, the end of ROW
     * returns to IN_ROWS, the end of ROWLIST closes the LINE box, and the end of LIST in DONE
     * closes the PAGE minipage and the PXML root in reverse order of opening.
     */
    @Override
    public void handleEndElement(String localName)
    {
        switch (state)
        {
            case STATE_START:
                break;

            case STATE_IN_COLUMNS:

                if (localName.equals(COLUMNLIST_TAG))
                {
                    this.state = STATE_COLUMNS_DONE;
                }
                break;

            case STATE_COLUMNS_DONE:
                break;

            case STATE_IN_ROWS:

                if (localName.equals(ROWLIST_TAG))
                {
                    // Closes the LINE propagating box that writeRowTemplate left open.
                    writeEndElement(PROPAGATINGBOX_TAG);
                }
                // From here on only the end of LIST has any effect.
                this.state = STATE_DONE;
                break;

            case STATE_IN_ROW:

                if (localName.equals(ROW_TAG))
                {
                    this.state = STATE_IN_ROWS;
                }
                break;

            case STATE_DONE:

                if (localName.equals(LIST_TAG))
                {
                    this.writeEndElement(MINIPAGE_TAG);
                    this.writeEndElement(PXML_TAG);
                }
                break;

            default:
                break;
        }
    }
}
