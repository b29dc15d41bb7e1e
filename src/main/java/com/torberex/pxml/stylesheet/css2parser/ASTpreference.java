/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTpreference extends SimpleNode
{
	public ASTpreference(int id)
	{
		super(id);
	}
}
