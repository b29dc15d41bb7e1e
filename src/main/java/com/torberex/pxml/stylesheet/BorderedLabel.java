/*
 * Gives a Swing label a lowered etched frame, with two pixels of padding above and below the text
 * and one pixel at each side; the outer empty border adds no space.
 */
package com.torberex.pxml.stylesheet;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.EtchedBorder;

class BorderedLabel extends JLabel
{
	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";
	
	private static final long serialVersionUID = 1L;

	BorderedLabel()
	{
		setBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(0,0,0,0),
                BorderFactory.createCompoundBorder(
                    new EtchedBorder(EtchedBorder.LOWERED),
                    BorderFactory.createEmptyBorder(2, 1, 2, 1)
                )
            )
        );
	}
}
