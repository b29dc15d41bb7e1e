/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTelement_name extends SimpleNode
{
	public ASTelement_name(int id)
	{
		super(id);
	}
}
