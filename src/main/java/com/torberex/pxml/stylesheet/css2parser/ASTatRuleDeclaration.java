/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTatRuleDeclaration extends SimpleNode
{
	public ASTatRuleDeclaration(int id)
	{
		super(id);
	}
}
