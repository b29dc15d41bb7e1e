/*
 * Per-layout context wrapping one style sheet: it owns a FontRenderContext with identity
 * transform, antialiasing off and fractional metrics on, and forwards lookups of layouter, next
 * sheet, pipe name, translator, formatter and dimension resolver to the sheet or its pipe.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.stylesheet.PxmlLayouter;
import com.torberex.pxml.stylesheet.StyleSheet;
import com.torberex.pxml.stylesheet.StyleSheetPipe;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.LStr;
import com.torberex.pxml.util.dvm.MyNumConv;
import com.torberex.pxml.util.expressionparser.DimensionResolver;

import java.awt.font.FontRenderContext;

public class LayoutContext {

	public static final String COPYRIGHT = "(c) Copyright Example Corp.";

	protected StyleSheet styleSheet;
	protected FontRenderContext fontRenderContext=null;

	public LayoutContext(StyleSheet ls) {
		styleSheet=ls;
		fontRenderContext= new FontRenderContext(null,false,true);
		if (fontRenderContext==null) throw new CantHappenException(
																Res.getCodedMessage(31328,"layoutnode","LayoutContext.LayoutContext","Internal error: GrabPrintable::getFontRenderContext() returned null"));
	}

	/**
	 * Returns null when the style sheet is not itself a PxmlLayouter.
	 */
	public PxmlLayouter getLayouter(){
		return styleSheet instanceof PxmlLayouter? (PxmlLayouter)styleSheet : null;
	}

	public StyleSheet getNextStyleSheet(){
		return styleSheet.getNext();
	}

	/**
	 * Null when the sheet has no pipe; ImageBox resolves relative image URLs against this value.
	 */
	public String getPipeName(){
		StyleSheetPipe ssp = styleSheet.getStyleSheetPipe();
		return (ssp==null)? null : ssp.getSystemId();
	}

	/**
	 * Requires a pipe; with assertions off a missing pipe gives a NullPointerException here and in
	 * getFormatter.
	 */
	public LStr.Translator getTranslator(){
		StyleSheetPipe styleSheetPipe=styleSheet.getStyleSheetPipe();
		
		assert(styleSheetPipe!=null);
		return styleSheetPipe.getTranslator();
	}

	public MyNumConv.Formatter getFormatter(){
		StyleSheetPipe styleSheetPipe = styleSheet.getStyleSheetPipe();
		
		assert(styleSheetPipe!=null);
		return styleSheetPipe.getFormatter();
	}
		
	public FontRenderContext getFontRenderContext(){
		return fontRenderContext;
	}

	public DimensionResolver getDimensionResolver(){
		return styleSheet.getDimensionResolver();
	}

}
