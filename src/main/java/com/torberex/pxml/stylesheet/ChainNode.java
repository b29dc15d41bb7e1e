/*
 * Wraps one NFA state so that a path can continue past it. The constructor attaches an inner tail
 * state to the wrapped state, and the successor given later through addEdge is kept in next.
 */
package com.torberex.pxml.stylesheet;

class ChainNode extends NfaState
{
    /**
    This is the copyright string for this class.
    */
	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";

    NfaState first;
    NfaState last;

	NfaState next;

    public ChainNode(NfaState s)
    {
        first = s;
		first.addEdge(new TailNode());
    }
    
	class TailNode extends NfaState {
		/**
		This is the copyright string for this class.
		*/
		public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";

		/**
		 * The tail links the same two states as the chain node itself, the wrapped state and the
		 * successor.
		 */
		@Override
		public void collectStates(NfaStateSet set) {
	        linkStates(set, first);
	        linkStates(set, next);
		}
	}

    @Override
    public void addEdge(NfaState s) {
        next = s;
    }

    @Override
    public void collectStates(NfaStateSet set)
    {
        linkStates(set, first);
        linkStates(set, next);
    }
    
    @Override
    public void printTree(int level)
    {
        super.printTree(level);
        first.printTree(level+1);
        // Needs addEdge to have been called first, because next starts null.
        next.printTree(level+1);
    }

}
