/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTskipStatement extends SimpleNode
{
	public ASTskipStatement(int id)
	{
		super(id);
	}
}
