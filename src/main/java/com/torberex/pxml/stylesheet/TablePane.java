package com.torberex.pxml.stylesheet;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

class TablePane extends JTabbedPane
{
	/**
	This is the copyright string for this class.
	*/
	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";
	
	private static final long serialVersionUID = 1L;

	ElementAttributes model;

	TablePane(ElementAttributes attributes)
	{
		super(JTabbedPane.TOP);
		model = attributes;
		setSize(300,300);
		refreshTabs();
	}
 
	/**
	    This refreshes the display to take into account the new tab for the
	    attribute block replacing the older attribute block.
	    */
	public void refreshTabs() {
		// Clears all tabs first, so repeated calls rebuild the tabs instead of duplicating them.
		// Each block i gets a tab titled by its name.
		this.removeAll();
		int num = model.size();
	
		for (int i=0; i<num; i++) {
			AttributeTableModel atm = new AttributeTableModel( model, i );
			JTable table = new JTable(atm);
	
			addTab( model.getName(i), null, new JScrollPane(table), "" );
		}
	}

}
