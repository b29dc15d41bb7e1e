package com.torberex.pxml.stylesheet;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Internal class: Transforms high level PXML to low level PXML
 */
public class HlPxmlToPxmlStyleSheet extends NSStyleSheet
{
    public final static String COPYRIGHT = "(c) Copyright Example Corp.";
    static Logger logger = Logger.getLogger(HlPxmlToPxmlStyleSheet.class);

    static final int MAX_CELLS = 300000;
    
    // common tag names
    static final String TABLE_TAG = "TABLE".intern();
    static final String COLDEF_TAG = "COLDEF".intern();
    static final String TBODY_TAG = "TBODY".intern();
    static final String ROW_TAG = "ROW".intern();

    // PXML output element
    static final String LAYOUTNODE_TAG = "LAYOUTNODE".intern();
    static final String MINIPAGE_TAG = "MINIPAGE".intern();
    static final String PROPAGATINGBOX_TAG = "PROPAGATINGBOX".intern();
    static final String TAG_WORDBOX = "WORDBOX".intern();

    // element names for the default element handlers
    static final String P_TAG = "P".intern();
    static final String TAG_BR = "BR".intern();

    // element name for field with text box processor
    static final String columnWordBoxTag = "COLUMNWORDBOX".intern();
    
    static final String CATEGORY_TAG = "CATEGORY".intern();
    static final String OL_TAG = "OL".intern();
    static final int DEFAULT_COUNT = 1;

    /**
     * The fidelity and format fields below are read by TextBoxProcessor when sizing fields. The
     * dbFormat values are inserted into width patterns as they stand.
     */
    boolean fidelity;
    double squeezeWidth;
    String dbFormatFront;
    String dbFormatThousands;
    String dbFormatDecimal;
    String dbFormatBack;
    String dbMoneyFront;
    String dbFormatMask;

    /**
     * Row sink which forwards pivot data to the next sink in the chain.
     */
    static class PivotRowSink extends RowSink
    {
        public PivotRowSink(PivotRowSink next)
        {
            super(next);
        }

        /**
         * The cast relies on next being a PivotRowSink, which the constructor enforces. At the end
         * of the chain this returns null.
         */
        PivotRowSink getNextPivotSink()
        {
            return (PivotRowSink) next;
        }

        void addCategoryValue(int column, Comparable value)
        {
            // Each call is forwarded only when a further pivot sink exists, so the last sink in
            // the chain drops the data.
            if (getNextPivotSink() != null)
            {
                getNextPivotSink().addCategoryValue(column, value);
            }
        }

        void addKeys(Comparable[] keys)
        {
            if (getNextPivotSink() != null)
            {
                getNextPivotSink().addKeys(keys);
            }
        }

        void addCellValues(int row, int column, int level, double[] values, double[] minimums, double[] maximums)
        {
            if (getNextPivotSink() != null)
            {
                getNextPivotSink().addCellValues(row, column, level, values, minimums, maximums);
            }
        }

        void addTotalValues(int index, int level, double[] values, double[] minimums, double[] maximums)
        {
            if (getNextPivotSink() != null)
            {
                getNextPivotSink().addTotalValues(index, level, values, minimums, maximums);
            }
        }

        /**
         * Formats a value of the given column, using the column's number format if it has one.
         */
        String formatValue(int column, Comparable value)
        {
            // A numeric column that has a format must hold a Double, or the cast fails. A null
            // value throws NullPointerException at toString.
            if (definition.getColumn(column).isNumeric())
            {
                TableDefinition.NumericColumn numericColumn = (TableDefinition.NumericColumn) definition.getColumn(column);
                if (numericColumn.hasFormat())
                {
                    return numericColumn.format(((Double) value).doubleValue());
                }
            }
            return value.toString();
        }
    }

    /**
     * Table made of two key columns and one numeric value column.
     */
    class KeyValueTable
    {
        RowSink sink;

        public KeyValueTable(Attributes attributes, String name, String firstKey, String secondKey, String valueName, boolean withTotals, boolean sorted)
        {
            if (sorted)
            {
                // When the input is declared sorted, no SortingSink stage is added and both key
                // columns are marked as sorted. Otherwise a SortingSink precedes the pivot and no
                // sorted columns are declared.
                sink = new BufferingSink(new PivotingSink(new TableWriter(), withTotals));
            }
            else
            {
                sink = new BufferingSink(new SortingSink(new PivotingSink(new TableWriter(), withTotals)));
            }
            TableDefinition definition = new TableDefinition(attributes, name, "Table", AttributeHelper.getBooleanAttribute(attributes, "fidelity", false));
            // Column indices are fixed: 0 and 1 are the keys and 2 is the numeric value. addRow
            // relies on this layout.
            definition.addKeyColumn(firstKey, false, null, null, null, 1);
            definition.addKeyColumn(secondKey, false, null, null, null, 1);
            definition.addValueColumn(valueName, true, null, null);
            if (sorted)
            {
                definition.setSortedColumns(new int[] { 0, 1 });
            }
            else
            {
                definition.setSortedColumns(new int[0]);
            }
            sink.setTableDefinition(definition);
        }

        void start(Attributes attributes)
        {
            sink.startTable(attributes);
        }

        void addRow(String firstKey, String secondKey, double value)
        {
            sink.startRow();
            sink.setValue(firstKey, 0);
            sink.setValue(secondKey, 1);
            // The value is boxed as a Double, which is the type formatValue casts numeric values
            // back to.
            sink.setValue(new Double(value), 2);
            sink.endRow();
        }

        void end(Attributes attributes)
        {
            sink.endTable(attributes);
        }
    }

    /**
     * Indexed value whose label starts with a known prefix.
     */
    static class PrefixedValue extends IndexedValue
    {
        int prefixLength;

        public PrefixedValue(String prefix, String label, double value)
        {
            super(label, value);
            prefixLength = prefix.length();
            // The assert is checked only when assertions are enabled. getPrefix relies on the
            // label really starting with the prefix.
            assert label.startsWith(prefix);
        }

        public String getPrefix()
        {
            // The prefix is recovered from the label by length rather than being stored.
            return label.substring(0, prefixLength);
        }

        public int getPrefixLength()
        {
            return prefixLength;
        }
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
                
                // Width and length default to "max" and "min" only when the caller gave none, so
                // explicit sizes win.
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
                // Left maps to "far" and right to "near". Any other value, including a differently
                // cased one, throws AttributeException.
                if(align.equals("left")) {
                    AttributeHelper.addAttribute(call, "alignment", "far");
                } else if(align.equals("right")) {
                    AttributeHelper.addAttribute(call, "alignment", "near");
                } else if(align.equals("center")) {
                    AttributeHelper.addAttribute(call, "alignment", "center");
                } else {
                    throw new AttributeException(attributes,"align",Res.getCodedMessageWithArgs(33021,"stylesheet", "HlPxmlToPxmlStyleSheet.ParagraphProcessor.outputParagraphP", "invalid value {0} for align attribute (must be one of \"left\", \"right\" or \"center\")", new Object[]{align}));
                }
                // Under compatLevel1 no layoutDirection is set on the inner box.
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
                
                // Indent takes precedence: when both are given, hang is ignored. Hang produces a
                // zero-width first-line node followed by the hang width on every other line.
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
                // Everything is rethrown unchanged, including the checked AttributeException,
                // without being wrapped or declared.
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
            // Closing happens in the reverse of the opening order in outputParagraph: MINIPAGE
            // first, then PROPAGATINGBOX.
            closeElement(MINIPAGE_TAG);
            closeElement(PROPAGATINGBOX_TAG);
        }
        /**
         * There is nothing to close, since outputBreak only calls emitElementWithClass and opens
         * no element.
         */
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
            // This node is left open, and the WORDBOX opened below nests inside it. closeTextBox
            // must close them in the reverse order.
            setAttributeWithDefault(attributes, call, "length", "min");

            FormatInfo formatInfo = parseFormat(attributes);

            String caption = AttributeHelper.getStringAttribute(attributes, "caption", null);
            // A caption widens the box when it is wider than the formatted value. The width
            // becomes max(width("caption"), format width).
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
            // Only character, date and interval types report rightAligned, and those become "far".
            // Numeric and formatted values get "near".
            AttributeHelper.addAttribute(call, "alignment", formatInfo.rightAligned ? "far" : "near");
            setAttributeWithDefault(attributes, call, "bgColor", null);
            AttributeHelper.addAttribute(call, "fidelity", (fidelity ? "true" : "false"));

            // Open the wordbox
            openElementWithClass(TAG_WORDBOX, call,"grwTextBoxWordBox");
        }

        protected void setAttributeWithDefault(Attributes attributes, AttributesImpl call, String attributeName, String defaultValue)
        {
            // A null default means the attribute is copied only when present in the input.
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
                        // Only the first '$' becomes the front currency string. Every later '$'
                        // stands for a digit position, so "$$$" yields dbFormatFront followed by
                        // "00".
                        if (front == 0)
                            buffer.append(dbFormatFront);
                        else
                            buffer.append('0');
                        front++;
                        break;
                    case '@': // back currency mark
                        // Only the first '@' becomes the back currency string. Later ones count as
                        // digits, in the same way as '$'.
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
                        // At most one '(' and one ')' reach the pattern, however many the format
                        // holds. The counters stay above zero, so the trailing '-' is suppressed.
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

                // A currency mark with no bracket anywhere in the format leaves room for a
                // trailing minus sign. If any '(' is present, the brackets stand for the sign
                // instead and no '-' is added. For example "$$,$$#.##" scans to dbFormatFront,
                // "0", dbFormatThousands, "000", dbFormatDecimal, "00", and then gets '-'.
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
                // The length is everything between the first '(' and the final character, so the
                // type is expected to end with ')'. "DECIMAL(10,2)" gives type "DECIMAL" and
                // length "10,2".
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
                    // Up to 4 characters are sized with "W" at full width. Longer fields use "M"
                    // scaled by squeezeWidth. CHAR(10) with squeezeWidth 0.8 becomes
                    // 10*width("M")*0.8.
                    if (precision.digits <= 4)
                        return new FormatInfo(true, precision.digits + "*" + widthExpression("W"));
                    else
                        return new FormatInfo(true, precision.digits + "*" + widthExpression("M") + '*' + squeezeWidth);
                }
                else if (type.equals("VARCHAR") || type.equals("NVARCHAR"))
                {
                    // Without an explicit length, the width follows the length of the value
                    // attribute. An empty or absent value gives digits 0 and so a zero-width
                    // expression.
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
                    // DATE, DATETIME and INTERVAL are sized by their own value text, and an empty
                    // value measures "".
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
                // Unknown types are logged and then fall through to the width of ten 'M'
                // characters.
                logger.warn(Res.formatMessage("stylesheet", "HlPxmlToPxmlStyleSheet.TextBoxProcessor.getFormattingInformation", "unknown data type {0}", new Object[]{attrType}));

            }
            // This is also the result for every type branch that does not return. Such values are
            // not right aligned.
            return new FormatInfo(false, widthExpression("MMMMMMMMMM"));
        }
        
        /**
         * Converts a textual expression into an expression to find its width
         * @param text the text
         * @return the corresponding width expression
         */
        protected String widthExpression(String text)
        {
            // The text is placed between the double quotes unchanged.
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
            // Integer positions come from the start of dbFormatMask, so the mask must be at least
            // digits - scale characters long. Scale may not exceed the 30 zeros below, or
            // substring throws. For MONEY with digits 16 and scale 2 this gives "-" + dbMoneyFront
            // + 14 mask characters + dbFormatDecimal + "00" + dbMoneyFront.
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
            // With no length in the type, the type-specific defaults are used unchanged, e.g. 16
            // and 0 for DECIMAL.
            if (length == null)
                return new Precision(digits, scale);
            // A comma at index 0 is not treated as a separator. The whole text then goes to
            // parseInt, which throws NumberFormatException, as it does for any non-numeric length.
            // "10,2" gives digits 10 and scale 2. "20" gives digits 20 and keeps the default
            // scale.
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
            // The WORDBOX is closed before the LAYOUTNODE, the reverse of the order in which
            // outputTextBox opened them.
            closeElement(TAG_WORDBOX);
            closeElement(LAYOUTNODE_TAG);
        }
    }


    abstract class EscapingProcessor extends ElementHandler
    {
        // prefixes every comma with a backslash
        protected String escapeCommas(String text)
        {
            StringBuffer buffer = new StringBuffer();
            int length = text.length();
            for (int i = 0; i < length; i++)
            {
                char character = text.charAt(i);
                // Each comma gains a preceding backslash and other characters pass through, so
                // "a,b" becomes "a\,b". An empty text gives an empty result.
                if (character == ',')
                    buffer.append('\\');
                buffer.append(character);
            }
            return buffer.toString();
        }
    }
}
