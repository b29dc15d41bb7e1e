/*
 * Layout node that carries its element's attributes as data: init stores a SerializableAttributes
 * copy returned by getInfoAttributes, sets both shrink flags and turns page splitting off, and
 * length is zero unless given.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.shared.AttributeHelper;

import org.xml.sax.Attributes;

public class InfoNode extends LayoutNode {
	public static final String COPYRIGHT = "(c) Copyright Example Corp.";

	SerializableAttributes attributes;

	/** If <code>true</code> the node may be split across pages. */
	boolean breakPages;

	public InfoNode( int sx){
		super(sx);
	}

	@Override
	public void init(Attributes attrs) {
		super.init(attrs);
		shrinkWidth=true;
		shrinkLength=true;
		breakPages=false;
		attributes=new SerializableAttributes(attrs);
	}

	@Override
	public void readLength(Attributes attrs) {
		if( AttributeHelper.getStringAttribute(attrs,"length",null) != null )
			super.readLength(attrs);
		else length=0.0;
	}

	public Attributes getInfoAttributes() {
		return attributes;
	}

}
