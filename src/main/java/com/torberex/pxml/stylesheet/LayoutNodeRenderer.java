/*
 * Draws layout-tree cells with node-specific icons and a tooltip that repeats the cell text. The
 * rendered value is stored in currentNode only while the superclass builds the component, because
 * the superclass asks the icon getters for an icon during that call. The overridden getters read
 * currentNode and fall back to the default icons.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.LayoutNode;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;

class  LayoutNodeRenderer extends javax.swing.tree.DefaultTreeCellRenderer {
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    
	private static final long serialVersionUID = 1L;
    /**
     * Non-null only while getTreeCellRendererComponent is running.
     */
    Object currentNode = null;
    public java.awt.Component getTreeCellRendererComponent(
            JTree tree, Object value,
            boolean sel,
            boolean expanded,
            boolean leaf, int row,
            boolean hasFocus) {
        // Must be set before calling super, which calls getOpenIcon, getClosedIcon or getLeafIcon
        // to choose the icon.
        currentNode = value;
        java.awt.Component component = 
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if ( component instanceof javax.swing.JComponent ) {
            ((JComponent)component).setToolTipText(tree.convertValueToText(value, sel, expanded, leaf, row, hasFocus));
        }
        // Cleared so that icon getters called outside rendering return the defaults.
        currentNode = null;
        return component;
    }
    public Icon getOpenIcon() {
        if ( currentNode != null && currentNode instanceof LayoutNode ) {
            Icon result = ((LayoutNode)currentNode).getOpenIcon();
            // A null icon from the node falls through to the renderer's default.
            if ( result != null ) return result;
        }
        return super.getOpenIcon();
    }
    public Icon getClosedIcon() {
        if ( currentNode != null && currentNode instanceof LayoutNode ) {
            Icon result = ((LayoutNode)currentNode).getClosedIcon();
            if ( result != null ) return result;
        }
        return super.getClosedIcon();
    }
    public Icon getLeafIcon() {
        if ( currentNode != null && currentNode instanceof LayoutNode ) {
            Icon result = ((LayoutNode)currentNode).getLeafIcon();
            if ( result != null ) return result;
        }
        return super.getLeafIcon();
    }
}
