package com.torberex.pxml.util;

import java.io.Serializable;

/**
 * A very simple (doubly linked) tree. The tree architecture is generic and does not depend on the nodes contents at all. Nodes can
 * be traversed using common technics such as {@link TreeNode#traverseForward(TreeVisitor) traverseForward} or
 * {@link TreeNode#traverseUpForward(TreeVisitor) traverseUpForward}. In addition, thread safety is achieved by locking the current
 * node for each node manipulation operation: <strong>That does not mean that node traversing is thread safe!</strong>
 */
public class TreeNode implements Serializable {
    /**
     * Copyright notice.
     */
    public static final String copyright = "(c) Copyright Sample Corp.";

    /**
     * Links are public and unsynchronized. Callers that edit them directly must keep firstChild
     * and lastChild both null or both set, keep sibling links symmetric, and keep childCount equal
     * to the length of the chain from firstChild.
     */
    public TreeNode firstChild; /* Reference to the first child node or null */
    public TreeNode lastChild;
    /* Reference to the last child node or null */
    public TreeNode parent; /* Reference to the parent node or null */
    public TreeNode previousSibling; /* Reference to the previous sibling node or null */
    public TreeNode nextSibling; /* Reference to the next sibling node or null */
    public int childCount = 0; /* Number of direct children nodes */

    /**
     * Creates a new node in the tree.
     */
    public TreeNode() {
        firstChild = null;
        firstChild = null;
        lastChild = null;
        parent = null;
        previousSibling = null;
        nextSibling = null;
    }

    /**
     * Inserts <code>child</code> in front of all other children of this node. If <code>child</code> is <code>null</code>,
     * <code>null</code> is returned.
     * 
     * @param child
     *            The node to insert, which should be new.
     * @return The prepended node.
     */
    public synchronized TreeNode prependChild(final TreeNode child) {
        if (child == null) {
            return null;
        }
        // The child is not detached from any former parent or siblings. Pass a detached node;
        // otherwise its old neighbours keep referring to it and its old parent's childCount stays
        // unchanged.
        child.parent = this;
        child.previousSibling = null;
        child.nextSibling = firstChild;
        firstChild = child;
        if (child.nextSibling != null) {
            child.nextSibling.previousSibling = child;
        }
        // An empty list gains its only node as both first and last child.
        if (lastChild == null) {
            lastChild = child;
        }
        childCount++;
        return child;
    }

    /**
     * Inserts <code>child</code> behind all other children of this node. If <code>child</code> is <code>null</code>,
     * <code>null</code> is returned.
     * 
     * @param child
     *            The node to insert, which should be new.
     * @return The appended node.
     */
    public synchronized TreeNode appendChild(final TreeNode child) {
        if (child == null) {
            return null;
        }
        child.parent = this;
        child.nextSibling = null;
        child.previousSibling = lastChild;
        lastChild = child;
        if (child.previousSibling != null) {
            child.previousSibling.nextSibling = child;
        }
        if (firstChild == null) {
            firstChild = child;
        }
        childCount++;
        return child;
    }

    /**
     * Inserts a node before this node, as a child of the same parent. If <code>sibling</code> is <code>null</code>,
     * <code>null</code> is returned.
     * 
     * @param sibling
     *            A <code>TreeNode</code> which should not be <code>null</code>.
     * @return The inserted node, <code>null</code> in case of error.
     */
    public synchronized TreeNode insertBefore(final TreeNode sibling) {
        if (sibling == null) {
            return null;
        }
        // Only this node's monitor is held; the parent and previous sibling are written without
        // taking theirs. The sibling should be detached, as in prependChild.
        sibling.parent = parent;
        sibling.nextSibling = this;
        sibling.previousSibling = previousSibling;
        if (parent != null) {
            if (parent.firstChild == this) {
                parent.firstChild = sibling;
            }
            parent.childCount++;
        }
        if (previousSibling != null) {
            previousSibling.nextSibling = sibling;
        }
        // Updated last, because the lines above read the old previousSibling to splice in the new
        // node.
        previousSibling = sibling;
        return sibling;
    }

    /**
     * Inserts a new node as the sibling following this one. If <code>sibling</code> is <code>null</code>, <code>null</code> is
     * returned.
     * 
     * @param sibling
     *            The new sibling of this node.
     * @return The inserted node, <code>null</code> in case of error.
     */
    public synchronized TreeNode insertAfter(final TreeNode sibling) {
        if (sibling == null) {
            return null;
        }
        sibling.parent = parent;
        sibling.previousSibling = this;
        sibling.nextSibling = nextSibling;
        if (parent != null) {
            if (parent.lastChild == this) {
                parent.lastChild = sibling;
            }
            parent.childCount++;
        }
        if (nextSibling != null) {
            nextSibling.previousSibling = sibling;
        }
        // Updated last, for the same reason as in insertBefore.
        nextSibling = sibling;
        return sibling;
    }

    /**
     * Removes this node from the tree and frees any references to it.
     */
    public synchronized void remove() {
        // The node's own children stay attached, so its whole subtree leaves the tree with it.
        if (parent != null) {
            if (parent.firstChild == this) {
                parent.firstChild = nextSibling;
            }
            if (parent.lastChild == this) {
                parent.lastChild = previousSibling;
            }
            parent.childCount--;
        }
        if (previousSibling != null) {
            previousSibling.nextSibling = nextSibling;
        }
        if (nextSibling != null) {
            nextSibling.previousSibling = previousSibling;
        }
        // Cleared only after the neighbours are relinked, since that step reads these fields.
        parent = null;
        previousSibling = null;
        nextSibling = null;
    }

    /**
     * Replaces this node in the tree with a new node. The current node is removed and freed, others loose references to it will
     * become obsolete.
     * 
     * @param other
     *            The replacement node
     */
    public synchronized void replaceWith(final TreeNode other) {
        // The replacement is linked next to this node while this node's links are still intact,
        // and only then is this node unlinked. The neighbour's insert method takes that
        // neighbour's monitor while this one is held.
        if (previousSibling != null) {
            previousSibling.insertAfter(other);
        } else if (nextSibling != null) {
            nextSibling.insertBefore(other);
        } else if (parent != null) {
            parent.appendChild(other);
        } else {
            // a node without parent or siblings cannot be replaced
            assert false;
        }
        // With assertions disabled, a node with no parent or siblings is left unchanged and other
        // is not attached anywhere.
        remove();
    }

    /**
     * Retrieves the first child in sequence.
     * 
     * @return First child, or <code>null</code> if it cannot be found.
     */
    public TreeNode getFirstSibling() {
        if (parent != null) {
            return parent.firstChild;
        } else {
            // Without a parent the walk starts at the previous sibling, so a node that heads its
            // chain returns null rather than itself.
            TreeNode node = previousSibling;
            while (node != null && node.previousSibling != null) {
                node = node.previousSibling;
            }
            return node;
        }
    }

    /**
     * Retrieves the last child in sequence.
     * 
     * @return Last child, or <code>null</code> if it cannot be found.
     */
    public TreeNode getLastSibling() {
        if (parent != null) {
            return parent.lastChild;
        } else {
            // Likewise, a parentless node that ends its chain returns null.
            TreeNode node = nextSibling;
            while (node != null && node.nextSibling != null) {
                node = node.nextSibling;
            }
            return node;
        }
    }

    /**
     * Visits a node and its descendants.
     * 
     * @param visitor
     *            A {@link TreeVisitor} to process the nodes.
     * @return Whether visiting should continue or not.
     */
    public boolean traverse(TreeVisitor visitor) {
        return traverse(visitor, 0);
    }

    /**
     * Visits a node and its descendants.
     * 
     * @param visitor
     *            A {@link TreeVisitor} to process the nodes.
     * @param level
     *            Indentation level.
     * @return Whether visiting should continue or not.
     */
    public boolean traverse(TreeVisitor visitor, final int level) {
        // Order is enter, then all children one level deeper, then leave. A false from any call
        // stops the whole traversal, and leave is not called for nodes whose walk was cut short.
        if (!visitor.enter(this, level)) {
            return false;
        }
        // Starting a forward sibling walk at the first child covers every child.
        if (firstChild != null && !firstChild.traverseForward(visitor, level + 1)) {
            return false;
        }
        if (!visitor.leave(this, level)) {
            return false;
        }
        return true;
    }

    /**
     * Visits a node siblings in forward order, including the current node.
     * 
     * @param visitor
     *            A {@link TreeVisitor} to process the nodes.
     * @return Whether visiting should continue or not.
     */
    public boolean traverseForward(final TreeVisitor visitor) {
        return traverseForward(visitor, 0);
    }

    /**
     * Visits a node siblings in forward order, including the current node.
     * 
     * @param visitor
     *            A {@link TreeVisitor} to process the nodes.
     * @param level
     *            Indentation level.
     * @return Whether visiting should continue or not.
     */
    public boolean traverseForward(TreeVisitor visitor, final int level) {
        boolean result = true;
        // The loop body is empty: the condition visits each node and stops at the first false. For
        // siblings A, B, C where B's visit returns false, C is skipped and false is returned.
        for (TreeNode node = this; node != null && (result = node.traverse(visitor, level)); node = node.nextSibling) {
            ;
        }
        return result;
    }

    /**
     * Visits a node and its descendants in reverse order.
     * 
     * @param visitor
     *            A {@link TreeVisitor} to process the nodes.
     * @return Whether visiting should continue or not.
     */
    public boolean traverseReverse(final TreeVisitor visitor) {
        return traverseReverse(visitor, 0);
    }

    /**
     * Visits a node and its descendants in reverse order.
     * 
     * @param visitor
     *            A {@link TreeVisitor} to process the nodes.
     * @param level
     *            Indentation level.
     * @return Whether visiting should continue or not.
     */
    public boolean traverseReverse(TreeVisitor visitor, final int level) {
        if (!visitor.enter(this, level)) {
            return false;
        }
        // Tests firstChild but starts at lastChild, relying on both being set together.
        if (firstChild != null && !lastChild.traverseBackward(visitor, level + 1)) {
            return false;
        }
        if (!visitor.leave(this, level)) {
            return false;
        }
        return true;
    }

    /**
     * Visits a node siblings in reverse order, including the current node.
     * 
     * @param visitor
     *            A {@link TreeVisitor} to process the nodes.
     * @return Whether visiting should continue or not.
     */
    public boolean traverseBackward(final TreeVisitor visitor) {
        return traverseBackward(visitor, 0);
    }

    /**
     * Visits a node siblings in reverse order, including the current node.
     * 
     * @param visitor
     *            A {@link TreeVisitor} to process the nodes.
     * @param level
     *            Indentation level.
     * @return Whether visiting should continue or not.
     */
    public boolean traverseBackward(TreeVisitor visitor, final int level) {
        boolean result = true;
        for (TreeNode node = this; node != null && (result = node.traverseReverse(visitor, level)); node = node.previousSibling) {
            ;
        }
        return result;
    }

    /**
     * Visits the next sibling and its descendants, then does the same for the parent, etc...
     * 
     * @param visitor
     *            A {@link TreeVisitor} to process the nodes.
     * @return Whether visiting should continue or not.
     */
    public boolean traverseUpForward(final TreeVisitor visitor) {
        return traverseUpForward(visitor, 0);
    }

    /**
     * Visits the next sibling and its descendants, then does the same for the parent, etc...
     * 
     * @param visitor
     *            A {@link TreeVisitor} to process the nodes.
     * @param level
     *            Indentation level.
     * @return Whether visiting should continue or not.
     */
    public boolean traverseUpForward(TreeVisitor visitor, final int level) {
        // This node itself is never visited, only the siblings after it and then the later
        // siblings of each ancestor. The level drops by one per ancestor, so starting at 0 gives
        // -1 for the parent's siblings.
        if (nextSibling != null && !nextSibling.traverseForward(visitor, level)) {
            return false;
        }
        if (parent != null && !parent.traverseUpForward(visitor, level - 1)) {
            return false;
        }
        return true;
    }

    /**
     * Visits the previous sibling and its descendants in reverse order, then does the same for the parent, etc...
     * 
     * @param visitor
     *            A {@link TreeVisitor} to process the nodes.
     * @return Whether visiting should continue or not.
     */
    public boolean traverseUpBackward(final TreeVisitor visitor) {
        return traverseUpBackward(visitor, 0);
    }

    /**
     * Visits the previous sibling and its descendants in reverse order, then does the same for the parent, etc...
     * 
     * @param visitor
     *            A {@link TreeVisitor} to process the nodes.
     * @param level
     *            Indentation level.
     * @return Whether visiting should continue or not.
     */
    public boolean traverseUpBackward(final TreeVisitor visitor, final int level) {
        // Mirror of traverseUpForward using earlier siblings in reverse order; levels drop the
        // same way.
        if (previousSibling != null && !previousSibling.traverseBackward(visitor, level)) {
            return false;
        }
        if (parent != null && !parent.traverseUpBackward(visitor, level - 1)) {
            return false;
        }
        return true;
    }

}
