/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTafterImportDeclaration extends SimpleNode
{
	public ASTafterImportDeclaration(int id)
	{
		super(id);
	}
}
