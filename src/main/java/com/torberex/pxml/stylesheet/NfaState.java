/*
 * Base state of a selector NFA. Each instance takes a unique id from a counter shared by all
 * states, which NfaStateSet uses as a bit index. Subclasses override the no-op edge, collection
 * and matching hooks and extend printTree to dump their structure to standard error.
 */
package com.torberex.pxml.stylesheet;

class NfaState 
{
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    
    /**
     * Shared by all instances; it only increases, so each id is unique across all instances.
     */
    static int nextId = 0;
    
    int id = 0;
    boolean visited = false;

    public NfaState() 
    {
        id = nextId++;
    }
    
    /**
     * Returns one past the highest id given out so far, useful as the upper bound when sizing an
     * NfaStateSet.
     */
    public static int getIdCounter()
    {
        return nextId;
    }
    
    public int getId()
    {
        return id;
    }

    public void addEdge(NfaState edge) 
    {}

    public void collectStates(NfaStateSet states) 
    {}

    public void collectMatches(NfaStateSet matches, PathElement element, boolean mustMatchAll)
    {}
    
    /**
     * Adds the child, then lets it add its own reachable states; NfaStateSet ignores repeats.
     */
    protected void linkStates(NfaStateSet states, NfaState child) 
    {
        states.add(child);
        child.collectStates(states);
    }
    
    public String toString()
    {
        return getClass().getName()+" ("+id+")";
    }
    
    /**
     * Two spaces per indent level.
     */
    protected void printIndent(int indent)
    {
        while (indent-- > 0)
        {
            System.err.print("  ");
        }

    }
    public void printTree(int indent)
    {
        printIndent(indent);
        System.err.println(toString());
    }
}
