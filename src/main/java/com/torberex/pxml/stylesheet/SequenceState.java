/*
 * NFA node that chains two states so that the first leads into the second and the pair acts as one
 * state.
 */
package com.torberex.pxml.stylesheet;

/**
 * Sequence.
 */
class SequenceState extends NfaState
{

    public final static String COPYRIGHT =
        "(c) Copyright Example Vendor Inc.";

    NfaState first;
    NfaState second;

    public SequenceState(NfaState s1, NfaState s2)
    {
        super();
        assert s1 != null : "s1==null";
        assert s2 != null : "s2==null";

        this.first = s1;
        this.second = s2;
        // Because the two are linked here, edges added later go onto the second part, while
        // closure collection enters through the first part.
        first.addEdge(second);
    }

    public void addEdge(NfaState other)
    {
        second.addEdge(other);
    }

    public void collectStates(NfaStateSet v)
    {
        linkStates(v, first);
    }

    public void printTree(int indent)
    {
        super.printTree(indent);
        first.printTree(indent + 1);
    }
}
