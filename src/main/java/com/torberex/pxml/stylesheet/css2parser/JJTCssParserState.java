/*
 * Builds a parse tree bottom-up on a node stack. Opening a scope records the stack height, and a
 * successful close pops everything above it into the scope's node as children before pushing that
 * node. Enclosing marks are saved in a list and restored on every close, so scopes nest.
 */
package com.torberex.pxml.stylesheet.css2parser;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of nodes built by CssParser. Each open scope marks the stack; closing it makes the
 * nodes pushed since the mark the children of the scope's node.
 */
public class JJTCssParserState
{
	private final List<Node> nodes = new ArrayList<>();
	private final List<Integer> marks = new ArrayList<>();

	/** Number of nodes on the stack. */
	private int sp = 0;

	/** Stack size at which the current scope was opened. */
	private int mk = 0;

	/** Drops all nodes and scopes. */
	public void clear()
	{
		nodes.clear();
		marks.clear();
		sp = 0;
		mk = 0;
	}

	public Node popNode()
	{
		// When the pop goes below the current mark, the enclosing scope's mark is restored.
		if (--sp < mk)
			mk = marks.remove(marks.size() - 1);
		return nodes.remove(nodes.size() - 1);
	}

	public void openNodeScope(Node n)
	{
		marks.add(mk);
		mk = sp;
		n.open();
	}

	/**
	 * Closes the scope of n after an error: the nodes pushed in it are dropped and n is not
	 * pushed.
	 */
	public void closeNodeScope(Node n)
	{
		while (sp > mk)
			popNode();
		mk = marks.remove(marks.size() - 1);
	}

	/**
	 * If condition holds, the nodes pushed since n's scope opened become its children, in order,
	 * and n is pushed; otherwise they stay on the stack.
	 */
	public void closeNodeConditionally(Node n, boolean condition)
	{
		if (condition)
		{
			int a = sp - mk;
			mk = marks.remove(marks.size() - 1);
			while (a-- > 0)
			{
				Node c = popNode();
				c.setParent(n);
				// a counts down, so the last node pushed gets the highest index: three nodes land
				// at 2, 1 and 0, which keeps push order.
				n.addChild(c, a);
			}
			n.close();
			nodes.add(n);
			++sp;
		}
		else
			mk = marks.remove(marks.size() - 1);
	}
}
