package com.torberex.pxml.stylesheet;

import com.torberex.pxml.util.TreeNode;

import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;

/**
 * Watches a tree model and enables some actions if and only
 * if the model is not empty.
 * This tree model listener keeps track of changes in the tree model
 * and enables (or disables) the registered actions depending on
 * whether or not the root of the tree has any child nodes.
 *
 */
class TreeModelEnabler implements TreeModelListener {

	public final static String copyright = "(c) Copyright Example Corp.";
	static final int STATE_ENABLED  = 0;
	static final int STATE_DISABLED = 1;
	static final int STATE_UNKNOWN  = 2;

	Vector actions          = new Vector();
	TreeModel model         = null;
	/**
	 * Starts unknown so the first updateActions call sets the actions either way.
	 */
	int state               = STATE_UNKNOWN;
	
	/**
	 * Registeres an action with this tree model listener.
	 * The registered action will get enabled or disabled 
	 * when model changes are recorded by this listener.
	 * The action is disabled as long as there are no more 
	 * than zero nodes wrapped by the model watched by this listener.
	 * @param action
	 */
	public void addAction(AbstractAction action) {
		// Does not call updateActions, so an action added after setModel keeps its own state until
		// the next model event.
		actions.add(action);
	}



	/**
	 * Registeres a tree model with this listener so this listener 
	 * get aware of any structural changes on the nodes the model wraps.
	 * @param newModel
	 */
	public void setModel(TreeModel newModel) {
		// Detaches from the old model so its events no longer toggle the actions. newModel must
		// not be null, since a listener is added to it.
		if (model != null) {
			model.removeTreeModelListener(this);
		}
		model = newModel;
		model.addTreeModelListener(this);
		updateActions();
	}
	
	
	
	/**
	 * Implementation of the TreeModelListener interface.
	 * Gets called when the value of a node changes
	 */
	@Override
	public void treeNodesChanged(TreeModelEvent e) {
		updateActions();
	}
	
	/**
	 * Implementation of the TreeModelListener interface.
	 * Gets called when a node gets added to the model
	 */
	@Override
	public void treeNodesInserted(TreeModelEvent e) {
		updateActions();
	}
	
	/**
	 * Implementation of the TreeModelListener interface.
	 * Gets called when a node gets removed from the model
	 */
	@Override
	public void treeNodesRemoved(TreeModelEvent e) {
		updateActions();
	}
	
	/**
	 * Implementation of the TreeModelListener interface.
	 * Gets called when something big happened in the structure of the model
	 */
	@Override
	public void treeStructureChanged(TreeModelEvent e) {
		updateActions();
	}
	
	/**
	 * Enables or disables the registered actions depending on the state of the watched model
	 */
	protected void updateActions() {
		if (hasNodes()) {
			if (state == STATE_ENABLED) {
				// don't need to enable()
			} else {
				setActionsEnabled(true);
			}
		} else {
			if (state == STATE_DISABLED) {
				// don't need to disable()
			} else {
				setActionsEnabled(false);
			}
		}		
	}
	
	/**
	 * checks if more then zero nodes are wrapped by the watched
	 * tree model
	 */
	protected boolean hasNodes() {
		// Only direct children of the root count. A missing model or root counts as empty. The
		// root must be a TreeNode, or the cast throws ClassCastException.
		return model != null && model.getRoot() != null 
		    && ((TreeNode) model.getRoot()).childCount>0;
	}
	

	/**
	 * Tuens the registerd actions on/off
	 * @param enabled
	 */
	protected void setActionsEnabled(boolean enabled) {
		for (int i=0; i<actions.size(); i++) {
			((AbstractAction) actions.elementAt(i)).setEnabled(enabled);
		}
	}
	
}
