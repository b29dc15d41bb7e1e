/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTruleSet extends SimpleNode
{
	public ASTruleSet(int id)
	{
		super(id);
	}
}
