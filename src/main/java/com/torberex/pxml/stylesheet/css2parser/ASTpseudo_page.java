/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTpseudo_page extends SimpleNode
{
	public ASTpseudo_page(int id)
	{
		super(id);
	}
}
