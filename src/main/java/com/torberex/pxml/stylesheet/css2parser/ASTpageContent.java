/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTpageContent extends SimpleNode
{
	public ASTpageContent(int id)
	{
		super(id);
	}
}
