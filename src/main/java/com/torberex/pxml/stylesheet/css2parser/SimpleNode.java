/*
 * A parse-tree node that holds a type index, a parent, an array of children indexed by position
 * and a free value object. toString looks the type up in CssParserTreeConstants.NODE_NAMES, and
 * dump prints the subtree, adding one space of indent per level.
 */
package com.torberex.pxml.stylesheet.css2parser;

public class SimpleNode implements Node
{
	protected Node parent;
	protected Node[] children;
	protected int nodeType;
	protected Object value;
	protected CssParser parser;

	public SimpleNode(int i)
	{
		this.nodeType = i;
	}

	public SimpleNode(CssParser p, int i)
	{
		this(i);
		parser = p;
	}

	@Override
	public void open() {}

	@Override
	public void close() {}

	@Override
	public void setParent(Node n)
	{ this.parent = n; }

	@Override
	public Node getParent()
	{ return this.parent; }

	@Override
	public void addChild(Node n, int i)
	{
		// The array grows to exactly i + 1, so getChildCount reports the highest index set plus
		// one, and any slots skipped over stay null.
		if (children == null)
		{
			children = new Node[i + 1];
		}
		else if (i >= children.length)
		{
			Node c[] = new Node[i + 1];
			System.arraycopy(children, 0, c, 0, children.length);
			children = c;
		}

		children[i] = n;
	}

	@Override
	public Node getChild(int i)
	{
		return children[i];
	}

	@Override
	public int getChildCount()
	{
		return (children == null) ? 0 : children.length;
	}

	public void setValue(Object v)
	{
		this.value = v;
	}

	public Object getValue()
	{
		return this.value;
	}

	@Override
	public String toString()
	{
		return CssParserTreeConstants.NODE_NAMES[nodeType];
	}

	public String indentedString(String initial)
	{
		StringBuilder sb = new StringBuilder(initial);
		sb.append(toString());

		return sb.toString();
	}

	public void dump(String indent)
	{
		System.out.println(indentedString(indent));
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				SimpleNode n = (SimpleNode)children[i];
				// Null slots left by addChild with gaps are skipped.
				if (n != null)
					n.dump(indent + " ");

			}
		}
	}
}
