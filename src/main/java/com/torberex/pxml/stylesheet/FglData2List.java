/*
 * Turns an FglData2 document into a list document. The input root becomes a LIST, the field
 * descriptions of one named record become a TITLE and a COLUMNLIST, and the records of one named
 * list become ROW elements with one COL per field. handleStartElement and handleEndElement drive
 * one state machine held in state: find the record description, collect its fields, find the list,
 * emit rows, then done. Fields gathered in columns are consumed by writeColumns when the list
 * opens, so the record description must come before the list in the input. Settings come from
 * init.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.NamespaceURIs;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * StyleSheet which converts FglData2 tables to flowable lists. FglData2List can
 * be configured with <code>new FglData2List(prev)</code>, where <code>prev</code> should be
 * the previous StyleSheet in the pipeline.
 */
public class FglData2List extends NSStyleSheet
{
    public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Software Inc.";

    static Logger logger = Logger.getLogger(FglData2List.class);

    static final String TITLE_ELEMENT = "TITLE".intern(); 
    static final String COLUMNLIST_ELEMENT = "COLUMNLIST".intern(); 
    static final String COLUMNDESCRIPTION_ELEMENT = "COLUMNDESCRIPTION".intern(); 
    static final String FGLDATA_ELEMENT = "FGLDATA".intern();
    static final String RECORDDESCRIPTION_ELEMENT = "RECORDDESCRIPTION".intern();
    static final String LIST_ELEMENT = "LIST".intern();
    static final String RECORD_ELEMENT = "RECORD".intern();
    static final String FIELD_ELEMENT = "FIELD".intern();
    static final String COL_ELEMENT = "COL".intern();
    static final String ROW_ELEMENT = "ROW".intern();
    static final String ROWLIST_ELEMENT = "ROWLIST".intern(); 
    static final String FIELDDESCRIPTION_ELEMENT = "FIELDDESCRIPTION".intern();

    /**
     * Set by init: listName and recordName pick the LIST and RECORDDESCRIPTION by their name
     * attribute, recordName also picks RECORD elements by their type attribute, and title becomes
     * the TITLE text.
     */
    String listName = null;
    String recordName = null;
    String title = null;
    /**
     * Copies of the chosen record's FIELDDESCRIPTION attributes in input order; writeColumns reads
     * them and then empties the vector.
     */
    Vector columns = new Vector();
    
    /**
     * Moves only forward, except that STATE_IN_LIST and STATE_IN_ROW alternate once per matching
     * record.
     */
    int state = STATE_SEARCH_RECORD;

    /**
     * Listed in the order they are reached; an element that fails the current state's test
     * produces no output at all.
     */
    final static int STATE_SEARCH_RECORD = 0;
    final static int STATE_COLLECTING_FIELDS = 1;
    final static int STATE_SEARCH_LIST = 2;
    final static int STATE_IN_LIST = 3;
    final static int STATE_IN_ROW = 4;
    final static int STATE_DONE = 5;
    
    public FglData2List(StyleSheet prev)
    {
        super(prev);
    }

    @Override
    protected String getNamespaceURI()
    {
        return NamespaceURIs.fglDataNamespace;
    }

    @Override
    protected String getOutputNamespaceURI()
    {
        return NamespaceURIs.listNamespace;
    }

    @Override
    public void init(Attributes attributes)
    {
        // whichList and whichRecord have no default, and a null name never equals any attribute,
        // so with either missing no list or record is matched.
        listName = AttributeHelper.getStringAttribute(attributes, "whichList", null);
        recordName = AttributeHelper.getStringAttribute(attributes, "whichRecord", null);
        title = AttributeHelper.getStringAttribute(attributes, "whatTitle", "Untitled");
    }

    private String getColumnName(Attributes attributes) 
    {
        // Prefers alias, then name, then Unnamed, so the result is never null; alias Total with
        // name amt gives Total.
        String result = AttributeHelper.getStringAttribute(attributes, "alias", null);
        if (result == null)
            result = AttributeHelper.getStringAttribute(attributes, "name", null);
        if (result == null)
            result = "Unnamed";
        return result;
    }

    private int getColumnLength(Attributes attributes)
    {
        // The title's character count, used as a width; Unnamed gives 7.
        return getColumnName(attributes).length();
    }

    private String getColumnType(Attributes attributes)
    {
        // Only a missing type or one starting with char( or varchar( counts as string; smallint,
        // decimal and any other type are reported as numeric.
        String type = AttributeHelper.getStringAttribute(attributes, "type", null);
        if (type == null) return "string";

        if (type.startsWith("char(")) 
            return "string";
        if (type.startsWith("varchar(")) 
            return "string";

        return "numeric";
    }

    private int getColumnWidth(Attributes attributes)
    {
        String type = AttributeHelper.getStringAttribute(attributes, "type", null);
        
        // A missing type uses the title length alone, without the limit of 30 applied further
        // down.
        if (type == null) return getColumnLength(attributes);
        
        int pStart;
        int pFin;
        
        if (type.startsWith("char(")) 
        {
            // For char(n) and varchar(n) the digits run from just after the parenthesis to the
            // last character; char(20) gives substring(5,7), which is 20.
            pStart = 5;
            pFin = type.length()-1;
        }
        else if (type.startsWith("smallint"))
        {
            // smallint has a fixed width of 6, whatever the title length.
            return 6;
        }
        else if (type.startsWith("varchar(")) 
        {
            pStart = 8;
            pFin = type.length()-1;
        }
        else if (type.startsWith("money(")) 
        {
            pStart = 6;
            // Only the precision before the comma counts; decimal(10,2) gives substring(8,10),
            // which is 10.
            pFin = type.indexOf(",");
        }
        else if (type.startsWith("decimal(")) 
        {
            pStart = 8;
            pFin = type.indexOf(",");
        }
        else
        {
            // Any other type uses the unclamped title length.
            return getColumnLength(attributes);
        }
        // Without a comma, as in decimal(12), the closing parenthesis ends the number instead,
        // giving 12.
        if (pFin < 0) pFin = type.length()-1;
        
        int len;
        try
        {
            len = Integer.parseInt(type.substring(pStart,pFin));
        }
        catch(NumberFormatException e)
        {
            logger.warn(Res.formatMessage("stylesheet", "FglData2List.getSizeInCharacters", "cannot parse length from {0}", new Object[]{type}));
            // A length that does not parse, such as char(n), gives a fixed width of 5 after a
            // warning.
            return 5;
        }

        int colNameLen = getColumnLength(attributes);
        
        // Both values are capped at 30 before comparing, so char(200) with a short title gives 30.
        if (len > 30) len = 30; // limit W
        if (colNameLen > 30) colNameLen = 30; // limit W

        // The wider of the two wins: char(3) titled amount gives 6, and char(20) titled amount
        // gives 20.
        if (len < colNameLen) return colNameLen;

        return len;
    }

    /**
     * Emits the list header: a TITLE, then a COLUMNLIST with one COLUMNDESCRIPTION per collected
     * field, then opens the ROWLIST that stays open across all rows.
     */
    protected void writeColumns()
    {
        AttributesImpl attrs = new AttributesImpl();
        AttributeHelper.addAttribute(attrs, "text", title);

        writeElement(TITLE_ELEMENT, attrs);
        
        attrs.clear();
        writeStartElement(COLUMNLIST_ELEMENT, attrs);
        int totalW = 0;
        // The first pass sums all widths so that the second pass can give each column's width as a
        // share of the total.
        for (int i = 0; i < columns.size(); i+=1)
        {
            Attributes colBellow = (Attributes) columns.elementAt(i);
            totalW += getColumnWidth(colBellow);
        }
        
        for (int i = 0; i < columns.size(); i+=1)
        {
            Attributes colAttrs = (Attributes) columns.elementAt(i);
            attrs.clear();
            AttributeHelper.addAttribute(attrs, "title", getColumnName(colAttrs));
            AttributeHelper.addAttribute(attrs, "type", getColumnType(colAttrs));
            // Width divided by total: widths 10 and 30 give 0.25 and 0.75.
            AttributeHelper.addAttribute(attrs, "relative-width", String.valueOf(((double)getColumnWidth(colAttrs))/totalW));
            writeElement(COLUMNDESCRIPTION_ELEMENT, attrs);
        }
        writeEndElement(COLUMNLIST_ELEMENT);

        columns.removeAllElements();
        
        attrs.clear();
        // Closed by handleEndElement when the matching LIST ends.
        writeStartElement(ROWLIST_ELEMENT, attrs);
    }

    @Override
    public void handleStartElement(String name, Attributes attrs)
    {
        switch (state)
        {
            case STATE_SEARCH_RECORD:
                // we want to find the record description with the desired name
                if (name.equals(FGLDATA_ELEMENT))
                {
                    // pass the fgldata element along (this effectively
                    // converts it to a list element)
                    writeStartElement(LIST_ELEMENT, attrs);
                }
                else if (name.equals(RECORDDESCRIPTION_ELEMENT))
                {
                    String rName = AttributeHelper.getStringAttribute(attrs, "name", null);
                    // A description with another name is skipped together with its fields, because
                    // the state stays unchanged.
                    if ((rName!=null)&&rName.equals(recordName))
                        state = STATE_COLLECTING_FIELDS;
                }
                break;
            
            case STATE_COLLECTING_FIELDS:
                // we collect names of all fields until record description ends
                if (name.equals(FIELDDESCRIPTION_ELEMENT))
                {
                    // Copied because a SAX Attributes object is only valid during the callback
                    // that receives it.
                    AttributesImpl fAttrs = new AttributesImpl(attrs);
                    columns.addElement(fAttrs);
                }
                break;
            
            case STATE_SEARCH_LIST:
                // we want to find the list with the desired name
                if (name.equals(LIST_ELEMENT))
                {
                    String lName = AttributeHelper.getStringAttribute(attrs, "name", null);
                    // Only the list named by whichList starts output; other lists and their
                    // records produce nothing.
                    if ((lName!=null)&&lName.equals(listName))
                    {
                        writeColumns();
                        state = STATE_IN_LIST;
                    }
                }
                break;
            case STATE_IN_LIST:
                if (name.equals(RECORD_ELEMENT))
                {
                    String type = AttributeHelper.getStringAttribute(attrs, "type", null);
                    // Records of another type make no row, and their fields are ignored because
                    // the state stays STATE_IN_LIST.
                    if ((type!=null)&&type.equals(recordName))
                    {
                        AttributesImpl rAttrs = new AttributesImpl();
                        // ROW carries no attributes; those of the record are not carried over.
                        writeStartElement(ROW_ELEMENT, rAttrs);
                        state = STATE_IN_ROW;
                    }
                }
                break;
            case STATE_IN_ROW:
                if (name.equals(FIELD_ELEMENT))
                {
                    AttributesImpl sAttrs = new AttributesImpl();
                    // Each FIELD becomes a COL whose text is the field's value attribute, or empty
                    // text when that attribute is missing.
                    AttributeHelper.addAttribute(sAttrs, "text", AttributeHelper.getStringAttribute(attrs, "value", ""));
                    writeElement(COL_ELEMENT, sAttrs);
                }
                break;
        }
    }

    @Override
    public void handleEndElement(String name)
    {
        switch (state)
        {
            case STATE_COLLECTING_FIELDS:
                // The end of the chosen description stops collection; FIELDDESCRIPTION elements
                // seen after it are not added.
                if (name.equals(RECORDDESCRIPTION_ELEMENT))
                    state = STATE_SEARCH_LIST;
                break;
            case STATE_IN_LIST:
                if (name.equals(LIST_ELEMENT))
                {
                    // Closes the ROWLIST opened by writeColumns; the LIST opened for FGLDATA stays
                    // open until FGLDATA ends.
                    writeEndElement(ROWLIST_ELEMENT);
                    state = STATE_DONE;
                }
                break;
            case STATE_IN_ROW:
                if (name.equals(RECORD_ELEMENT))
                {
                    writeEndElement(ROW_ELEMENT);
                    // Goes back to waiting for the next matching record in the same list.
                    state = STATE_IN_LIST;
                }
                break;
            case STATE_DONE:
                // The end of FGLDATA becomes the end of LIST only in STATE_DONE.
                if (name.equals(FGLDATA_ELEMENT))
                    writeEndElement(LIST_ELEMENT); // close the list element we previously opened
                break;
        }
    }
}
