/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTterm extends SimpleNode
{
	public ASTterm(int id)
	{
		super(id);
	}
}
