/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTmedia extends SimpleNode
{
	public ASTmedia(int id)
	{
		super(id);
	}
}
