/*
 * Node contract that the parser's node stack uses to link and close nodes.
 */
package com.torberex.pxml.stylesheet.css2parser;

/**
 * A node of the parse tree built by CssParser.
 */
public interface Node
{
	void open();

	void close();

	void setParent(Node n);

	Node getParent();

	void addChild(Node n, int i);

	Node getChild(int i);

	int getChildCount();
}
