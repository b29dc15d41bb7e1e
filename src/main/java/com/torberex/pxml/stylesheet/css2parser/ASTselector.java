/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTselector extends SimpleNode
{
	public ASTselector(int id)
	{
		super(id);
	}
}
