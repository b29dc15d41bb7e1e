/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTfunction extends SimpleNode
{
	public ASTfunction(int id)
	{
		super(id);
	}
}
