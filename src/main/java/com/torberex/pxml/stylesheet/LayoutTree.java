/*
 * A JTree set up for layout nodes: hidden root, the icon-aware LayoutNodeRenderer, and per-cell
 * tooltips.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.LayoutNode;

import javax.swing.JTree;
import javax.swing.ToolTipManager;

class  LayoutTree extends JTree
{
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

	private static final long serialVersionUID = 1L;

    LayoutTree() {
        super();
        // the root is not displayed
        setRootVisible(false);
        setCellRenderer(new LayoutNodeRenderer());
        // A JTree shows cell tooltips only once it is registered with the shared ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(this);
    }
    public void resetModel() {
        // The selection model is detached first, then the tree model.
        setSelectionModel(null);
        setModel(null);
    }
    /**
     * Returns the node's toString for both LayoutNode and other values; the renderer also uses
     * this for its tooltips.
     */
    public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if ( value instanceof LayoutNode ) {
            return ((LayoutNode)value).toString();
        } else {
            return value.toString();
        }
    }
}
