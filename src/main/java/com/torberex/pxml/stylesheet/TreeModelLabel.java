/*
 * Shows a page count taken from a tree model. setModel subscribes the label to the model, and each
 * of the four tree-change callbacks rebuilds the text. The text uses the child count of the event
 * path's first node when that node is a layout tree root.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.LayoutTreeRoot;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.util.TreeNode;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class TreeModelLabel extends BorderedLabel implements TreeModelListener
{
	public static final String COPYRIGHT16 = "(c) Copyright Example Vendor Inc.";
	
	private static final long serialVersionUID = 1L;

	TreeModel model;
	
	public TreeModelLabel()
	{ 
		model = null; 
		setVisible(false); 
	}
	
	/**
	 * Detaches from the previous model before attaching, so an old model no longer updates the
	 * label; m must not be null.
	 */
	public void setModel( TreeModel m )
	{
		if (model != null) model.removeTreeModelListener(this);
		model = m;
		model.addTreeModelListener(this);
	}
	
	@Override
	public void treeNodesChanged(TreeModelEvent event) { updateFromEvent(event); }
	
	@Override
	public void treeNodesInserted(TreeModelEvent event) { updateFromEvent(event); }
	
	@Override
	public void treeNodesRemoved(TreeModelEvent event) { updateFromEvent(event); }
	
	@Override
	public void treeStructureChanged(TreeModelEvent event) { updateFromEvent(event); }
	
	protected void updateFromEvent(TreeModelEvent event)
	{
		TreePath path = event.getTreePath();

		// An event whose path is null, empty or rooted elsewhere leaves the text unchanged but
		// still shows the label.
		if (path!=null && path.getPathCount()>=1
			&&path.getPathComponent(0) instanceof LayoutTreeRoot)
			setText(Res.getMessage("ViewerTotalPagesTotalPages")+
				((TreeNode) path.getPathComponent(0)).childCount
			);
		
		// The label starts hidden and stays hidden in batch mode.
		if (!StyleSheetMain.batchMode) setVisible(true);
	}
}
