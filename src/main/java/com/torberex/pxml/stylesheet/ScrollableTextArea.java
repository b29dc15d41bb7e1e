/*
 * Wraps a JTextArea in a scroll pane, with scroll bars shown only when needed, and exposes append,
 * clear and emptiness checks.
 */
package com.torberex.pxml.stylesheet;

import javax.swing.ScrollPaneConstants;

class ScrollableTextArea extends javax.swing.JScrollPane {
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

	private static final long serialVersionUID = 1L;
    javax.swing.JTextArea textArea;
    ScrollableTextArea(int rows, int cols) {
        textArea = new javax.swing.JTextArea( rows, cols );
        setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The text area becomes the viewport's view, so its text scrolls with the pane.
        setViewportView( textArea );
    }
    public void appendText(String text) {
        textArea.append( text );
    }
    public void clearText() {
        // Setting null text empties the area.
        textArea.setText(null);
    }
    public boolean hasText() {
        // Checks the document length, so whitespace-only text also counts as text.
        return textArea.getDocument().getLength() > 0;
    }
}
