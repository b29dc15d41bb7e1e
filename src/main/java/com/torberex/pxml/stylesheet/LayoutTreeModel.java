/*
 * Acts as both the tree model and the selection model for a live layout tree, driven by
 * PageListener callbacks. onTreeStart swaps in a new root, and onNodeStart and onNodeEnd raise or
 * lower childCount, which limits how many of the root's children are shown. Other nodes report
 * their own child counts. The model remembers the selected root-level page in selectedNode. It
 * selects the first page when the first one arrives, or at tree end if nothing is selected.
 * selectNext, selectPrevious, selectFirst and selectLast move the selection among the root's
 * children.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.LayoutNode;
import com.torberex.pxml.layoutnode.LayoutTreeRoot;
import com.torberex.pxml.shared.PageListener;
import com.torberex.pxml.util.TreeNode;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class  LayoutTreeModel extends javax.swing.tree.DefaultTreeSelectionModel
                       implements PageListener, TreeModel
{
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

	private static final long serialVersionUID = 1L;
    /**
     * Placeholder root until onTreeStart supplies the real LayoutTreeRoot.
     */
    TreeNode root = new LayoutNode(0);
    /**
     * Number of root children currently exposed: incremented per started node, decremented per
     * ended node.
     */
    int childCount;
    /**
     * Listeners are stored as their own keys, which prevents duplicates; notification follows
     * Hashtable enumeration order, not registration order.
     */
    Hashtable listeners;
    /**
     * Last selected page, i.e. the second element of a root-to-page path, or null.
     */
    LayoutNode selectedNode;
    
    LayoutTreeModel() {
        listeners = new java.util.Hashtable();
        selectedNode = null;
    }
    public void setSelectionPaths( TreePath[] paths ) {
        super.setSelectionPaths( paths );
        // Only a path running from a LayoutTreeRoot to a LayoutNode updates selectedNode; other
        // paths leave the previous value in place.
        if ( paths != null && paths.length > 0 && paths[0] != null ) {
             if ( paths[0].getPathCount() >= 2 && 
                  paths[0].getPathComponent( 0 ) instanceof LayoutTreeRoot &&
                  paths[0].getPathComponent( 1 ) instanceof LayoutNode )
             {
                    selectedNode = (LayoutNode) paths[0].getPathComponent( 1 );
             }
        }
    }
    protected boolean isRootNode(TreeNode n) {
        // Any node without a parent counts as a root here.
        return n != null && n.parent == null;
    }
    /**
     * Selects the path root to node; a null node is ignored, which is how selectNext and
     * selectPrevious stop at either end.
     */
    protected void selectNode(TreeNode node) {
    	if ( node != null ) {
	    	// A root child at or beyond childCount is not visible yet, so it is not selected. For
	    	// example, with childCount 2 the node at index 2 is skipped.
	    	if ( isRootNode( node.parent ) && getIndexOfChild( node.parent, node ) >= childCount ) return;
	        TreePath path = new TreePath(new Object[] {root, node});
	        setSelectionPaths(new TreePath[] {path});
    	}
    }
    ///////
    // TreeModel interface
    ///////
    public Object getChild(Object parent, int index) {
        // Children of the root at or past childCount are reported as absent.
        if ( isRootNode((TreeNode)parent) && index >= childCount ) return null;
    	TreeNode c = ((TreeNode)parent).firstChild;
        // Walks the sibling chain index times; returns null if the chain ends first.
        for ( ; index-- > 0 && c != null; c = c.nextSibling ) ;
        return c;
    }
    public int getChildCount(Object parent) {
        // The root reports the started-node count, not its own linked child count.
        if ( isRootNode((TreeNode)parent) ) return childCount;
    	else return ((TreeNode)parent).childCount;
    }
    public Object getRoot() {
        return root;
    }
    public boolean isLeaf(Object node) {
        // A LayoutTreeRoot is never a leaf, even with no children.
        return !( node instanceof LayoutTreeRoot ) && ((TreeNode)node).childCount == 0;
    }
    public void valueForPathChanged(TreePath path, Object newValue) {
    }
    public int getIndexOfChild(Object parent, Object child) {
        int cnt = 0;
        TreeNode node = ((TreeNode)parent).firstChild; 
        while ( node != null && node != child ) {
            node = node.nextSibling;
            ++cnt;
        }
        // -1 when child is not in parent's sibling chain.
        return node == null ? -1 : cnt;
    }
    public void addTreeModelListener(TreeModelListener l) {
        if ( !listeners.containsKey(l) ) {
            listeners.put(l, l);
        }
    }
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(l);
    }
    /////
    // PageListener interface
    /////
    @Override
    public void onTreeStart(LayoutTreeRoot node) {
        // The event is built with the old root before the swap, then listeners are told the whole
        // structure changed.
        TreeModelEvent event = new TreeModelEvent(this, new Object[] {root});
        root = node;
        Enumeration e = listeners.keys();
        while ( e.hasMoreElements() ) {
            ((TreeModelListener)e.nextElement()).treeStructureChanged(event);
        }
    }
    @Override
    public void onNodeStart(LayoutNode node) {
        // Counted before notifying, so listeners that query getChildCount see the new node.
        ++childCount;
        Object[] path =     new Object[] {root};
        // Reports the insertion at the root's last child position, root.childCount - 1.
        int[] indices =     new int[] {root.childCount - 1};
        Object[] children = new Object[] {node};
        TreeModelEvent event = new TreeModelEvent(this, path, indices, children);
        Enumeration e = listeners.keys();
        while ( e.hasMoreElements() ) {
            ((TreeModelListener)e.nextElement()).treeNodesInserted(event);
        }
        // Selects the first page as soon as the root has exactly one child.
        if ( root.childCount == 1 ) {
            // select the first node
            selectFirst();
        }
    }
    @Override
    public void onTreeEnd(LayoutTreeRoot node) {
    	// Ensures a selection exists once the tree has finished, if none was made earlier.
    	if ( selectedNode == null ) {
    		selectFirst();
    	}
    }
    @Override
    public void onTreeComplete(LayoutTreeRoot node) {
    	// Hands the first page back to the root through releasePage.
    	node.releasePage( (LayoutNode)node.firstChild ); 
    }
    @Override
    public void onNodeEnd(LayoutNode node) {
        --childCount;
        Object[] path =     new Object[] {root};
        // The removal is always reported at index 0.
        int[] indices =     new int[] {0};
        Object[] children = new Object[] {node};
        // Clears the stored selection when the selected page is the one ending.
        if ( selectedNode == node ) selectedNode = null;
        TreeModelEvent event = new TreeModelEvent(this, path, indices, children);
        Enumeration e = listeners.keys();
        while ( e.hasMoreElements() ) {
            ((TreeModelListener)e.nextElement()).treeNodesRemoved(event);
        }
    }
    /////
    // public
    /////
    public void selectFirst() {
        selectNode( root.firstChild );
    }
    public void selectLast() {
        selectNode( root.lastChild );
    }
    public void selectNext() {
        // With no selection, Next starts from the first page and Previous from the last.
        if ( selectedNode == null ) selectFirst();
        else selectNode( selectedNode.nextSibling );
    }
    public void selectPrevious() {
        if ( selectedNode == null ) selectLast();
        else selectNode( selectedNode.previousSibling );
    }
}
