/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTconvertStringIndex extends SimpleNode
{
	public ASTconvertStringIndex(int id)
	{
		super(id);
	}
}
