/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTimportDeclaration extends SimpleNode
{
	public ASTimportDeclaration(int id)
	{
		super(id);
	}
}
