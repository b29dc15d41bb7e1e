/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTignoreStatement extends SimpleNode
{
	public ASTignoreStatement(int id)
	{
		super(id);
	}
}
