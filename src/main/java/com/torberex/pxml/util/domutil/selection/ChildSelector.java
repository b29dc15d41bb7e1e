/*
 * Supplies NodeSelector's traversal hooks so findFirst and collect walk every direct DOM child of
 * the parent, first to last, descending into each match through the next selector.
 */
package com.torberex.pxml.util.domutil.selection;

import org.w3c.dom.Node;

/**
 * Select a child node. An implementation of the abstract nextSibling() method.
 */
public class ChildSelector extends NodeSelector
{
    public static final String copyright = "(c) Copyright Example Vendor Corp.";

    public ChildSelector(NodeConstraint[] constraints, NodeSelector next)
    {
        super(constraints, next);
    }

    @Override
    protected Node firstChild(Node parent)
    {
        return (parent.getFirstChild());
    }

    @Override
    protected Node nextSibling(Node node)
    {
        return (node.getNextSibling());
    }
}
