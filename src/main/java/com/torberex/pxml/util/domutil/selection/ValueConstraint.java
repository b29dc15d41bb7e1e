package com.torberex.pxml.util.domutil.selection;

import org.w3c.dom.Node;

/**
 * A selection criterion for a node's value
 */
public class ValueConstraint implements NodeConstraint
{
    public static final String copyright = "(c) Copyright Example Vendor Corp.";

    // value to match
    String value;

    /**
     * Constructor
     * 
     * @param value
     *            the value to match
     */
    public ValueConstraint(String value)
    {
        this.value = value;
    }

    /**
     * Check if a node is matches
     * 
     * @param node
     *            the node to check
     * 
     * @return: true if the value matches
     */
    @Override
    public boolean matches(Node node)
    {
        // DOM gives elements a null node value, so this only matches nodes such as attributes or
        // text.
        return (value.equals(node.getNodeValue()));
    }

    @Override
    public String toString()
    {
        return ("Value==" + this.value);
    }
}
