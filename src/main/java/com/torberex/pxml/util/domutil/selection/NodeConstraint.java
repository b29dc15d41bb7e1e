package com.torberex.pxml.util.domutil.selection;

import org.w3c.dom.Node;

/**
 * A selection criterion for the NodeSelector
 * 
 * See: NodeSelector
 */
public interface NodeConstraint
{
    /**
     * true if the given node matches the constraint, false otherwise.
     * 
     * @param node
     *            the interior node to be checkd
     * 
     * @return: true if the match is successful
     */
    public boolean matches(Node node);
}
