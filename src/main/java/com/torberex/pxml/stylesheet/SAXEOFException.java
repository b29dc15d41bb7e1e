/*
 * SAXException subclass that differs only by type; it carries a message and adds no state.
 */
package com.torberex.pxml.stylesheet;

import org.xml.sax.SAXException;

public class SAXEOFException extends SAXException
{
 public static final String COPYRIGHT = "(c) Copyright Example Corp.";

	private static final long serialVersionUID = 1L;

public SAXEOFException(String message) {
    super(message);
  }
}
