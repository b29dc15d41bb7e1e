/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTconvertString extends SimpleNode
{
	public ASTconvertString(int id)
	{
		super(id);
	}
}
