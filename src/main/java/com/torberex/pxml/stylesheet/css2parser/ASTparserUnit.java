/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTparserUnit extends SimpleNode
{
	public ASTparserUnit(int id)
	{
		super(id);
	}
}
