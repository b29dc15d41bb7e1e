/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTcombinator extends SimpleNode
{
	public ASTcombinator(int id)
	{
		super(id);
	}
}
