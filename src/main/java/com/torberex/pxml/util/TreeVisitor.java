package com.torberex.pxml.util;

/**
 * A simple interface to visit nodes while traversing a tree.
 */
public interface TreeVisitor {
    /**
     * Called when a node is encountered.
     * 
     * @param node
     *            Current node .
     * @param level
     *            Indentation level.
     * @return Whether processing should continue or not.
     */
    abstract public boolean enter(TreeNode node, final int level);

    /**
     * Called when leaving a node.
     * 
     * @param node
     *            Current node .
     * @param level
     *            Indentation level.
     * @return Whether processing should continue or not.
     */
    abstract public boolean leave(TreeNode node, final int level);
}
