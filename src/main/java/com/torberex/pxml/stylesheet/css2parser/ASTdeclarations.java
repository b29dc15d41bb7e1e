/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTdeclarations extends SimpleNode
{
	public ASTdeclarations(int id)
	{
		super(id);
	}
}
