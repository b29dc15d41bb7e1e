/*
 * Callback interface for start and end events of a layout tree and its nodes; only onNodeStart may
 * throw a checked SAXException to its caller.
 */
package com.torberex.pxml.shared;

import com.torberex.pxml.layoutnode.LayoutNode;
import com.torberex.pxml.layoutnode.LayoutTreeRoot;

import org.xml.sax.SAXException;

public interface PageListener
{

	void onTreeStart(LayoutTreeRoot root);

	void onNodeStart( LayoutNode target ) throws SAXException;

	void onTreeEnd(LayoutTreeRoot root);

	void onTreeComplete(LayoutTreeRoot treeRoot);

	void onNodeEnd( LayoutNode target );

}
