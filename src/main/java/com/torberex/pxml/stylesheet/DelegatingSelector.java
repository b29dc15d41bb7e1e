/*
 * An NFA state with a single edge that forwards state collection and tree printing to its target;
 * each addEdge call replaces the previous target rather than adding another.
 */
package com.torberex.pxml.stylesheet;

class DelegatingSelector extends NfaState {
	public static final String copyright36 = "(c) Copyright Example Corp.";
	NfaState target;
	
	/* (non-Javadoc)
	 * @see com.torberex.pxml.stylesheet.NfaState#addEdge(com.torberex.pxml.stylesheet.NfaState)
	 */
	@Override
	public void addEdge(NfaState target) {
		this.target = target;
	}

	/* (non-Javadoc)
	 * @see com.torberex.pxml.stylesheet.NfaState#collectStates(com.torberex.pxml.stylesheet.NfaStateSet)
	 */
	@Override
	public void collectStates(NfaStateSet result) {
		// Collection goes through linkStates with the stored target, which is null until addEdge
		// has been called.
		linkStates(result, target);
	}

	/* (non-Javadoc)
	 * @see com.torberex.pxml.stylesheet.NfaState#printTree(int)
	 */
	@Override
	public void printTree(int level) {
		super.printTree(level);
		target.printTree(level+1);
	}
}
