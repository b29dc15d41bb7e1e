/*
 * A SimpleNode subclass that only hands its node id to SimpleNode.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class ASTexternalSelector extends SimpleNode
{
	public ASTexternalSelector(int id)
	{
		super(id);
	}
}
