/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTprio extends SimpleNode
{
	public ASTprio(int id)
	{
		super(id);
	}
}
