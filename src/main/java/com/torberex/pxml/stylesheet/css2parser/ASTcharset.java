/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTcharset extends SimpleNode
{
	public ASTcharset(int id)
	{
		super(id);
	}
}
