/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTpseudo extends SimpleNode
{
	public ASTpseudo(int id)
	{
		super(id);
	}
}
