/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTmedium extends SimpleNode
{
	public ASTmedium(int id)
	{
		super(id);
	}
}
