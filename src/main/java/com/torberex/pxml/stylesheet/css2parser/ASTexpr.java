/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTexpr extends SimpleNode
{
	public ASTexpr(int id)
	{
		super(id);
	}
}
