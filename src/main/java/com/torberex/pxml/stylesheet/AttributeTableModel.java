/*
 * Shows the attributes recorded for one element as a read-only, three-column Swing table. Each
 * call reads straight from the shared ElementAttributes entry at elementIndex, so the table
 * reflects that entry's current contents without copying them.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;

class  AttributeTableModel extends javax.swing.table.AbstractTableModel {
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    
	private static final long serialVersionUID = 1L;
	/**
	 * Shared store of recorded elements, indexed in step with elementIndex.
	 */
	ElementAttributes attributes;
    int elementIndex;
    /**
     * Header texts are looked up through Res once, when the model is built.
     */
    String[] columnNames = { Res.getMessage( "ViewerAttribTableNameTitle" ),
                             Res.getMessage( "ViewerAttribTableValueTitle" ),
                             Res.getMessage( "ViewerAttribTableDefaultValueTitle" )};

    AttributeTableModel(ElementAttributes atts, int index) {
        super();
        attributes = atts;
        elementIndex = index;
    }
    ///////
    // TableModel interface
    ///////
    public int getColumnCount() {
        return 3;
    } 
    public int getRowCount() {
        // One row per attribute of the chosen element, recomputed on every call.
        return attributes.getAttributes(elementIndex).getLength();
    }
    public Object getValueAt(int row, int col) {
        org.xml.sax.Attributes atts = attributes.getAttributes(elementIndex);
        switch ( col ) {
        case 0: return atts.getLocalName(row);
        case 1: return atts.getValue(row);
        // The default-value column is always the empty string.
        case 2: return "";
        default:
            // can't happen
            return null;
        }
    }
    public String getColumnName(int col) {
        return columnNames[col];
    }
    public boolean isCellEditable(int row, int column) {
        // Every cell is read-only, so setValueAt below is never needed and ignores its input.
        return false;
    }
    public void setValueAt(Object o, int i, int j) {}
}
