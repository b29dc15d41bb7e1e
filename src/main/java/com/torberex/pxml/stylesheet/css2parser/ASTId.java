/*
 * setValue fills both fields after construction, and toString shows the node's SimpleNode string,
 * a colon and the token text.
 */
package com.torberex.pxml.stylesheet.css2parser;

/**
 * A leaf holding one token: its text and its token kind.
 */
public class ASTId extends SimpleNode
{
	public String image;
	public int kind;

	public ASTId(int id)
	{
		super(id);
	}

	public void setValue(String image, int kind)
	{
		this.image = image;
		this.kind = kind;
	}

	@Override
	public String toString()
	{
		return super.toString() + ":" + image;
	}
}
