/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTattrib extends SimpleNode
{
	public ASTattrib(int id)
	{
		super(id);
	}
}
