/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASToperator extends SimpleNode
{
	public ASToperator(int id)
	{
		super(id);
	}
}
