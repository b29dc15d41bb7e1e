/*
 * Lays child components out in a row from the left edge, wrapping as FlowLayout does, with a
 * border that adds no space.
 */
package com.torberex.pxml.stylesheet;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

class LeftAlignedPanel extends JPanel
{
	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";
	
	private static final long serialVersionUID = 1L;

	LeftAlignedPanel()
	{
		FlowLayout layout = new FlowLayout();
		layout.setAlignment(FlowLayout.LEFT);
		setLayout(layout);
		setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
	}
}
