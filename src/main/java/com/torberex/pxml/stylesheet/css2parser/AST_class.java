/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class AST_class extends SimpleNode
{
	public AST_class(int id)
	{
		super(id);
	}
}
