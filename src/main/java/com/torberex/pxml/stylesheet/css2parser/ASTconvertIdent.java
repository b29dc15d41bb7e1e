/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTconvertIdent extends SimpleNode
{
	public ASTconvertIdent(int id)
	{
		super(id);
	}
}
