/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTfontFace extends SimpleNode
{
	public ASTfontFace(int id)
	{
		super(id);
	}
}
