/*
 * Limits NodeSelector's child walk to the parent's first DOM child, so findFirst and collect test
 * at most one node per level.
 */
package com.torberex.pxml.util.domutil.selection;

import org.w3c.dom.Node;

/**
 * Selects only firstchild, nextSibling always returns NULL
 */
public class FirstChildSelector extends NodeSelector
{
    public static final String copyright = "(c) Copyright Example Vendor Corp.";

    public FirstChildSelector(NodeConstraint[] constraints, NodeSelector next)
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
        // A first child that fails the constraints therefore ends the search at this level with no
        // result.
        return (null);
    }
}
