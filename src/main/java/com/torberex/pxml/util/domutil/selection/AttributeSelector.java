package com.torberex.pxml.util.domutil.selection;

import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Search for an attribute
 */
public class AttributeSelector extends NodeSelector
{
    public static final String copyright = "(c) Copyright Example Vendor Corp.";

    /**
     * attributes and index hold the iteration state between firstChild and nextSibling, so one
     * instance cannot run two iterations at once, and nextSibling ignores its argument.
     */
    NamedNodeMap attributes;
    int index;

    public AttributeSelector(NodeConstraint[] constraints, NodeSelector next)
    {
        super(constraints, next);
    }

    @Override
    protected Node firstChild(Node parent)
    {
        // In DOM, getAttributes returns null for nodes that are not elements, so the parent must
        // be an element.
        attributes = parent.getAttributes();
        index = 0;
        // index is post-incremented, so the next nextSibling call returns item 1; an element
        // without attributes yields null at once.
        return ((attributes.getLength() > index ? attributes.item(index++) : null));
    }

    @Override
    protected Node nextSibling(Node node)
    {
        return ((attributes.getLength() > index ? attributes.item(index++) : null));
    }

    @Override
    public Node findFirst(Node parent)
    {
        // search all attributes of the given parent
        NamedNodeMap atts = parent.getAttributes();

        for (int i = 0; i < atts.getLength(); i++)
        {
            // count the leading constraints the attribute satisfies
            int j = 0;
            if (constraints != null)
            {
                while (j < constraints.length && constraints[j].matches(atts.item(i)))
                {
                    j++;
                }
            }

            // all constraints satisfied
            if ((constraints == null || j >= constraints.length))
            {
                // it's the one in question if there are no following elements in the search tree
                if (next == null)
                {
                    // The parent is returned, not the matching attribute.
                    return (parent);
                }

                // let the following selector search the parent. If found, then the node found is the guy
                Node found;
                // next searches the same parent, not the attribute, and runs again for every
                // matching attribute.
                if ((found = next.findFirst(parent)) != null)
                {
                    return (found);
                }
            }
        }

        // not found
        return (null);
    }

    public void collectAttributes(Node parent, Vector matches)
    {
        // search all attributes of the given parent
        NamedNodeMap atts = parent.getAttributes();

        for (int i = 0; i < atts.getLength(); i++)
        {
            // count the leading constraints the attribute satisfies
            int j = 0;
            if (constraints != null)
            {
                while (j < constraints.length && constraints[j].matches(atts.item(i)))
                {
                    j++;
                }
            }

            // all constraints satisfied
            if ((constraints == null || j >= constraints.length))
            {
                // it's the one in question if there are no following elements in the search tree
                if (next == null)
                {
                    // The parent is added once per matching attribute, so it can appear several
                    // times in matches.
                    matches.add(parent);
                } else
                {
                    // let the following selector search the parent; the node it finds is collected
                    Node found = next.findFirst(parent);
                    if (found != null)
                    {
                        matches.add(found);
                    }
                }
            }
        }
    }
}
