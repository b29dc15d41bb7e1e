/*
 * Wraps the SAX attribute list so that name-based lookups and updates refuse a null namespace URI
 * or local name with an IllegalArgumentException instead of reaching the superclass. Each override
 * checks its arguments first and then delegates the unchanged call, so storage, indexing and
 * lookup all stay those of AttributesImpl. The exception text comes from Res.getCodedMessage with
 * a number, the "util" group, a method key and a default English text. Methods not overridden
 * here, including the index-based ones, behave exactly as in the superclass.
 */
package com.torberex.pxml.util;

import com.torberex.pxml.locale.Res;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A class derived from the standard {@link AttributesImpl} that rejects null
 * namespace URIs and local names with an {@link IllegalArgumentException}.
 * <p>It checks getType, getValue, addAttribute, setAttribute and setURI,
 * but does not check indices.
 */
public class NullCheckingAttributesImpl extends AttributesImpl {
	public final static String copyright =
		"(c) Copyright Sample Vendor Inc.";


	/**
	 * Starts empty, so every entry later added by name passes through the checks of addAttribute
	 * below.
	 */
	public NullCheckingAttributesImpl() {
		super();
	}

	/**
	 * Starts as a copy of the given list through the superclass constructor.
	 */
	public NullCheckingAttributesImpl(Attributes attributes) {
		super(attributes);
	}


	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.AttributesImpl#getType(java.lang.String, java.lang.String)
	 */
	@Override
	public String getType(String uri, String localName) {
		// The uri is checked before localName, so when both are null the uri message is thrown. An
		// empty uri, which SAX uses for no namespace, passes. Each check has its own message code,
		// 34200 to 34208 across this class.
		if (uri == null)
			throw new IllegalArgumentException(
					Res.getCodedMessage(
							34200,
							"util",
							"AttributesImpl1.getType",
							"Internal error: uri is not allowed"+
							" to be null"));
		if (localName == null)
			throw new IllegalArgumentException(
					Res.getCodedMessage(
							34201,
							"util",
							"AttributesImpl1.getType",
							"Internal error: localName is not allowed"+
							" to be null"));
		// Both parts are present here; when no attribute has that uri and localName pair the
		// superclass still answers null, as SAX defines, so callers must handle null.
		return super.getType(uri, localName);
	}


	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.AttributesImpl#getValue(java.lang.String, java.lang.String)
	 */
	@Override
	public String getValue(String uri, String localName) {
		// Same two checks in the same order as getType, with their own message codes so the report
		// shows that getValue was the caller.
		if (uri == null)
			throw new IllegalArgumentException(
					Res.getCodedMessage(
							34202,
							"util",
							"AttributesImpl1.getValue",
							"Internal error: uri is not allowed"+
							" to be null"));
		if (localName == null)
			throw new IllegalArgumentException(
					Res.getCodedMessage(
							34203,
							"util",
							"AttributesImpl1.getValue",
							"Internal error: localName is not allowed"+
							" to be null"));
		return super.getValue(uri, localName);
	}



	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.AttributesImpl#addAttribute(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void addAttribute(String uri, String localName, String qName, String type,
			String value) {
		// qName, type and value are passed on unchecked.
		if (uri == null)
			throw new IllegalArgumentException(
					Res.getCodedMessage(
							34204,
							"util",
							"AttributesImpl1.addAttribute",
							"Internal error: uri is not allowed"+
							" to be null"));
		if (localName == null)
			throw new IllegalArgumentException(
					Res.getCodedMessage(
							34205,
							"util",
							"AttributesImpl1.addAttribute",
							"Internal error: localName is not allowed"+
							" to be null"));
		// The superclass appends the entry after the existing ones, so its index is the length the
		// list had before this call.
		super.addAttribute(uri, localName, qName, type, value);
	}




	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.AttributesImpl#setAttribute(int, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void setAttribute(int index, String uri, String localName, String qName,
			String type, String value) {
		// The index is not checked here and is left to the superclass.
		if (uri == null)
			throw new IllegalArgumentException(
					Res.getCodedMessage(
							34206,
							"util",
							"AttributesImpl1.setAttribute",
							"Internal error: uri is not allowed"+
							" to be null"));
		// Both names are tested before anything is changed, so a rejected call leaves the entry at
		// that index as it was.
		if (localName == null)
			throw new IllegalArgumentException(
					Res.getCodedMessage(
							34207,
							"util",
							"AttributesImpl1.setAttribute",
							"Internal error: localName is not allowed"+
							" to be null"));
		// An index outside the list is reported by the superclass, which throws
		// ArrayIndexOutOfBoundsException.
		super.setAttribute(index, uri, localName, qName, type, value);
	}



	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.AttributesImpl#setURI(int, java.lang.String)
	 */
	@Override
	public void setURI(int index, String uri) {
		// Only the uri is checked because this setter changes nothing else; the local name stored
		// at the index stays as it is.
		if (uri == null)
			throw new IllegalArgumentException(
					Res.getCodedMessage(
							34208,
							"util",
							"AttributesImpl1.setURI",
							"Internal error: uri is not allowed"+
							" to be null"));
		super.setURI(index, uri);
	}
}
