/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTunaryOperator extends SimpleNode
{
	public ASTunaryOperator(int id)
	{
		super(id);
	}
}
