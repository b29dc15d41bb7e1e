/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTdeclaration extends SimpleNode
{
	public ASTdeclaration(int id)
	{
		super(id);
	}
}
