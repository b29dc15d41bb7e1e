package com.torberex.pxml.util.domutil.selection;

import org.w3c.dom.Node;

/**
 * A selection criterion for the node's type
 */
public class TypeConstraint implements NodeConstraint
{
    public static final String copyright = "(c) Copyright Example Vendor Corp.";

    // node type to match
    int type;

    /**
     * Constructor
     * 
     * @param type
     *            the node type to match
     */
    public TypeConstraint(int type)
    {
        this.type = type;
    }

    /**
     * Check if a node is matches
     * 
     * @param node
     *            the node to check
     * 
     * @return: true if the type matchescriterion
     */
    @Override
    public boolean matches(Node node)
    {
        // type must be one of the DOM node type codes, such as Node.ELEMENT_NODE.
        return (type == node.getNodeType());
    }

    @Override
    public String toString()
    {
        // Only element and attribute types get a name; any other type prints its number, which
        // also appears in the requireFirstElement message.
        switch (type)
        {
        case Node.ELEMENT_NODE:
            return ("Type==Element");
        case Node.ATTRIBUTE_NODE:
            return ("Type==Attribute");
        default:
            return ("Type==" + this.type);
        }
    }
}
