/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTsimple_selector extends SimpleNode
{
	public ASTsimple_selector(int id)
	{
		super(id);
	}
}
