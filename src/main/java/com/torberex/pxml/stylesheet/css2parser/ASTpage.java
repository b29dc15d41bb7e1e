/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTpage extends SimpleNode
{
	public ASTpage(int id)
	{
		super(id);
	}
}
