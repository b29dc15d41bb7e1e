/*
 * A SAXException subtype that carries only a message text, with no wrapped cause or location.
 */
package com.torberex.pxml.stylesheet;

import org.xml.sax.SAXException;

public class ProcessingException extends SAXException
{
	public static final String copyright =
		"(c) Copyright Example Corp.";

  private static final long serialVersionUID = 1L;

  public
    ProcessingException(String msg)
  {
    super(msg);
  }

  
}
