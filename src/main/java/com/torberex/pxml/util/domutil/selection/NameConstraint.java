package com.torberex.pxml.util.domutil.selection;

import org.w3c.dom.Node;

/**
 * A selection criterion for a node's name
 */
public class NameConstraint implements NodeConstraint
{
    public static final String copyright = "(c) Copyright Example Vendor Corp.";

    // The name to match
    String name;

    /**
     * Constructor
     * 
     * @param name
     *            the name of the requested node
     */
    public NameConstraint(String name)
    {
        this.name = name;
    }

    /**
     * Check if a node is matches
     * 
     * @param node
     *            the node to check
     * 
     * @return: true if name match
     */
    @Override
    public boolean matches(Node node)
    {
        // Compares the qualified name, prefix included, so "x:a" does not match "a"; text nodes
        // report "#text".
        return (name.equals(node.getNodeName()));
    }

    @Override
    public String toString()
    {
        return ("Name==" + this.name);
    }
}
