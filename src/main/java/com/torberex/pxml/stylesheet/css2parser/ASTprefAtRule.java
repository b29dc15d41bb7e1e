/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTprefAtRule extends SimpleNode
{
	public ASTprefAtRule(int id)
	{
		super(id);
	}
}
