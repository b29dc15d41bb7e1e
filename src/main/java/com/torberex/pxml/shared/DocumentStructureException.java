/*
 * Checked SAX exception that carries only a message string, passed straight to SAXException.
 */
package com.torberex.pxml.shared;

import org.xml.sax.SAXException;

public class DocumentStructureException extends SAXException
{
	public static final String copyrightNotice = "(c) Copyright Example Software Inc.";
	
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * ctor
	 */
	public DocumentStructureException(String string)
	{
		super( string );
	}

}
