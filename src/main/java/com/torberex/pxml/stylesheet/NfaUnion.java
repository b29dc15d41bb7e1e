/*
 * Alternation node in the selector NFA: edges added to the union go to both branches, and state
 * collection walks both.
 */
package com.torberex.pxml.stylesheet;

class NfaUnion extends NfaState 
{
    public static final String copyright48 = "(c) Copyright Sample Vendor Inc.";

    
    NfaState left;
    NfaState right;
    
    public NfaUnion(NfaState leftChild, NfaState rightChild)
    {
        left = leftChild;
        right = rightChild;
    }
    
    @Override
    public void addEdge(NfaState edge) 
    {
        // Both branches get the same successor, so either path leads to it.
        left.addEdge(edge);
        right.addEdge(edge);
    }

    @Override
    public void collectStates(NfaStateSet states) 
    {
        // Left is collected before right, which sets their order in the set.
        linkStates(states, left);
        linkStates(states, right);
    }

    @Override
    public void printTree(int indent)
    {
        super.printTree(indent);
        left.printTree(indent+1);
        right.printTree(indent+1);
    }
}
