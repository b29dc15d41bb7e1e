package com.torberex.pxml.stylesheet;

/**
 *
 * Passes its successor state on when the sibling flag it was created with
 * matches the flag it is tried with.
 * 
 */

class SiblingSelector extends NfaState {
	public static final String copyright35 = "(c) Copyright Example Corp.";
	boolean sibling; NfaState nextNode;

	public SiblingSelector(boolean siblingFlag) {
		this.sibling = siblingFlag;
	}
	
	@Override
	public void addEdge(NfaState nextNode) {
		// Holds a single successor. A second addEdge replaces the first.
		this.nextNode = nextNode;
	}

	/* (non-Javadoc)
	 * @see com.torberex.pxml.stylesheet.NfaState#collectMatches(com.torberex.pxml.stylesheet.NfaStateSet, com.torberex.pxml.stylesheet.PathElement, boolean)
	 */
	@Override
	public void collectMatches(NfaStateSet matches, PathElement top, boolean isSibling) {
		// The successor is added only when the flags agree. Otherwise nothing is added and this
		// path ends here.
		if(sibling == isSibling) {
			matches.add(nextNode);
		}
	}

	/* (non-Javadoc)
	 * @see com.torberex.pxml.stylesheet.NfaState#toString()
	 */
	@Override
	public String toString() {
		return super.toString() + ", sibling=" + sibling;
	}
	/* (non-Javadoc)
	 * @see com.torberex.pxml.stylesheet.NfaState#printTree(int)
	 */
	@Override
	public void printTree(int level) {
		super.printTree(level);
		// nextNode must have been set through addEdge before printing.
		nextNode.printTree(level+1);
	}
}
