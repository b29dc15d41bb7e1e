/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTcolorprofile extends SimpleNode
{
	public ASTcolorprofile(int id)
	{
		super(id);
	}
}
