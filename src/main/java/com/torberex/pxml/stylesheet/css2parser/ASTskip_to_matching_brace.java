/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTskip_to_matching_brace extends SimpleNode
{
	public ASTskip_to_matching_brace(int id)
	{
		super(id);
	}
}
