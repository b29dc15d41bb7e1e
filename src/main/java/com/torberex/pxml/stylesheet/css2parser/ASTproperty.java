/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTproperty extends SimpleNode
{
	public ASTproperty(int id)
	{
		super(id);
	}
}
