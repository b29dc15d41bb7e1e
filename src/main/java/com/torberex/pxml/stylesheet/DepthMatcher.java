package com.torberex.pxml.stylesheet;

/**
Class used to represent a selector step in an NFA. It allows to ensure that, when a rule matches
an XML path, the last element matched corresponds to the last step of the selector.
*/
class DepthMatcher extends NfaState
{
	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";
	
	boolean sibling;
	int depth;
	NfaState next;
	
	public DepthMatcher(int depth, boolean sibling) {
		this.depth = depth;
		this.sibling = sibling;
	}
	
	@Override
	public void addEdge(NfaState s) {
		next = s;
	}
	
	@Override
	public void collectMatches(NfaStateSet set, PathElement elem, boolean sib) {
		// Advances to next only when the sibling flag agrees and the element matches at this
		// depth. Otherwise this path ends here.
		if (sibling == sib && elem.matchesSelector(depth))
			set.add(next);
	}

	@Override
	public String toString() {
		return super.toString()+":"+depth+", sibling="+sibling;
	}

	@Override
	public void printTree(int level)
	{
		super.printTree(level);
		// next must have been set through addEdge.
		next.printTree(level+1);
	}
}
