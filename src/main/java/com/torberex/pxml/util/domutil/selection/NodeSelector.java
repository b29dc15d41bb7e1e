package com.torberex.pxml.util.domutil.selection;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.util.CantHappenException;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A chain of selectors, one per path step: each step tests the candidates from firstChild and
 * nextSibling against all constraints and hands a match to next, which searches beneath it.
 */
public abstract class NodeSelector
{
    NodeConstraint[] constraints;
    NodeSelector next;

    // constructor
    public NodeSelector(NodeConstraint[] constraints, NodeSelector next)
    {
        this.constraints = constraints;
        this.next = next;
    }

    /**
     * Find the first matching element. Complain, if not found
     * 
     * @param fragment
     *            the document fragment to be searched
     * 
     * @return: the located element.
     * 
     * @exception CantHappenException
     *                if the req. elt. was not found
     */
    public Element requireFirstElement(Node fragment)
    {
        // The cast throws ClassCastException if the path ends on a node that is not an element.
        Element e = (Element) findFirst(fragment);
        if (e == null)
        {
            throw new CantHappenException(Res.getCodedMessageWithArgs(
                    34800, "util",
                    "domutil.selection.NodeSelector.getMatchingElementComplain",
                    "Internal error: Can''t find element denoted by the path {0} in the document fragment {1}",
                    new Object[] {this.toString(), fragment.toString()}));
        }
        return e;
    }

    @Override
    public String toString()
    {
        // The output lists each step with its fully qualified class name, e.g.
        // "...ChildSelector{Name==a,Type==Element},...ChildSelector{Name==b}".
        StringBuffer b = new StringBuffer();
        b.append(this.getClass().getName() + "{");
        if (constraints != null && constraints.length > 0)
        {
            b.append(constraints[0].toString());
            for (int i = 1; i < constraints.length; i++)
            {
                b.append(",");
                b.append(constraints[i].toString());
            }
        }
        b.append("}");
        if (next != null)
            b.append("," + next.toString());
        return b.toString();
    }

    /**
     * Find the first matching element
     * 
     * @param fragment
     *            the document fragment to be searched
     * 
     * @return: the matching element if successful, null otherwise
     */
    public Element findFirstElement(Node fragment)
    {
        return ((Element) findFirst(fragment));
    }

    /**
     * Find the first matching node
     * 
     * @param fragment
     *            the document fragment to be searched
     * 
     * @return: the matching node if successful, null otherwise
     */
    public Node findFirst(Node fragment)
    {

        // search all children of the given fragment
        Node child = firstChild(fragment);

        while (child != null)
        {

            // count the leading constraints the node satisfies
            int j = 0;
            if (constraints != null)
            {
                // Testing stops at the first failing constraint; a null or empty array accepts
                // every candidate.
                while (j < constraints.length && constraints[j].matches(child))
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
                    return (child);
                }

                // find in subtree. If found, then the node found is the guy
                Node found;
                // If the rest of the path fails below this child, the search goes on with its
                // siblings.
                if ((found = next.findFirst(child)) != null)
                {
                    return (found);
                }
            }

            child = nextSibling(child);
        }

        // not found
        return (null);
    }

    /**
     * Collect all matching nodes
     * 
     * @param fragment
     *            the document fragment to be searched
     * 
     * @param parent_list
     *            receives the matching nodes
     */
    public void collect(Node fragment, Vector parent_list)
    {

        // search all children of the given fragment
        Node child = firstChild(fragment);

        while (child != null)
        {

            // count the leading constraints the node satisfies
            int j = 0;
            if (constraints != null)
            {
                while (j < constraints.length && constraints[j].matches(child))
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
                    // Only nodes matched by the last step are added; the list is appended to,
                    // never cleared.
                    parent_list.add(child);
                } else
                {
                    next.collect(child, parent_list);
                }
            }

            child = nextSibling(child);
        }
    }

    // ----------------------------------------------------------------
    // This is the method we do not know in the abstract representation
    // ----------------------------------------------------------------
    protected abstract Node firstChild(Node parent);

    /**
     * Subclasses decide which candidates a step visits; returning null ends the loop.
     */
    protected abstract Node nextSibling(Node sibling);
}
