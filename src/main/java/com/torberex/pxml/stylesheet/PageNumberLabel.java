package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.LayoutNode;
import com.torberex.pxml.layoutnode.LayoutTreeRoot;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.util.TreeNode;

import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

class  PageNumberLabel extends BorderedLabel implements javax.swing.event.TreeSelectionListener 
{
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

	private static final long serialVersionUID = 1L;
    TreeSelectionModel selectionModel = null;
    /**
     * Hidden until a page is selected.
     */
    public PageNumberLabel() {
        super();
        setVisible(false);
    }
    /**
     * Moves the listener from the old model to the new one. model must not be null.
     */
    public void setSelectionModel( TreeSelectionModel model ) {
        if ( selectionModel != null ) selectionModel.removeTreeSelectionListener(this);
        selectionModel = model;
        selectionModel.addTreeSelectionListener(this);
    }
    
    //////
    // TreeSelectionListener interface
    //////
    public void valueChanged(javax.swing.event.TreeSelectionEvent event) {
        TreePath newPath = event.getNewLeadSelectionPath();
        if ( newPath != null && newPath.getPathCount() >= 2 ) {
             if ( newPath.getPathComponent(0) instanceof LayoutTreeRoot &&
                  newPath.getPathComponent(1) instanceof LayoutNode )
             {
                    TreeNode node = (TreeNode)newPath.getPathComponent(1);
                    // Counts the node and its previous siblings, giving a 1-based page number. The
                    // third page shows 3.
                    int cnt = 0;
                    while ( node != null ) {
                        node = node.previousSibling;
                        ++cnt;
                    }
                    // In batch mode the label stays hidden, but its text is still updated.
                    if ( !StyleSheetMain.batchMode ) setVisible(true);
                      setText( Res.getMessage( "ViewerPageNoCurrentPage" )+cnt );
             }
        } else {
              // A cleared or too-short selection hides the label. A long-enough path of other
              // types changes nothing.
              setVisible(false);
        }
    }
}
