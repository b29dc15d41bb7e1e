package com.torberex.pxml.util.domutil.selection;

import org.w3c.dom.Node;

/**
 * A selection criterion for a given local name
 */
public class LocalNameConstraint implements NodeConstraint
{
    public static final String copyright = "(c) Copyright Example Vendor Corp.";

    // The name to match
    String localName;

    /**
     * Constructor
     * 
     * @param localName
     *            the local name of the requested node
     */
    public LocalNameConstraint(String localName)
    {
        this.localName = localName;
    }

    /**
     * Check if a node matches
     * 
     * @param node
     *            the node to check
     * 
     * @return: true if names match
     */
    @Override
    public boolean matches(Node node)
    {
        // Calling equals on the stored name makes a node with a null local name, as DOM gives
        // nodes created without namespaces, a non-match.
        return (localName.equals(node.getLocalName()));
    }

    @Override
    public String toString()
    {
        return ("LocalName==" + this.localName);
    }
}
