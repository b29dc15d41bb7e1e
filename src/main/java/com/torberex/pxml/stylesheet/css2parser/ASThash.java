/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASThash extends SimpleNode
{
	public ASThash(int id)
	{
		super(id);
	}
}
