/*
 * Adds two string-measuring functions, width and length, to the expression parser's default
 * functions, and passes every other name to the inherited resolver. Both functions measure their
 * one string argument with the Font and FontRenderContext that the provider returns at the moment
 * the function runs, so the provider must have usable values by then. The parser pushes the
 * argument, calls execute, then reads the numeric result. The static field
 * StyleSheetMain.stringMeasuringMethod chooses between glyph-vector logical bounds and
 * Font.getStringBounds.
 */
package com.torberex.pxml.shared;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.expressionparser.DefaultFunctionResolver;
import com.torberex.pxml.util.expressionparser.Function;
import com.torberex.pxml.util.expressionparser.FunctionExecutionException;
import com.torberex.pxml.util.expressionparser.UnknownFunctionException;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.io.Serializable;

public class WidthLengthFunctionResolver extends DefaultFunctionResolver
		implements Serializable {
	public static final String copyright20 = "(c) Copyright Example Vendor Inc.";

	/**
	 * Supplies the font and rendering context. Both are requested again on every measurement, so a
	 * change made between evaluations is used by the next one.
	 */
	public interface FontAndFontRenderContextProvider {
		public Font getFont();
		public FontRenderContext getFontRenderContext();
	}
	
	public WidthLengthFunctionResolver(FontAndFontRenderContextProvider provider) {
		this.provider = provider;
	}

	FontAndFontRenderContextProvider provider;
	@Override
	public Function resolve(String name) throws UnknownFunctionException {

		// Names match case-insensitively, so WIDTH or Width also resolve. Each call returns a
		// fresh instance because the argument and the result live in instance fields.
		if (name.equalsIgnoreCase("width")) {
			return new WidthFunction();
		} else if (name.equalsIgnoreCase("length")) {
			return new LengthFunction();
		} else {
			return super.resolve(name);
		}
	}

	/**
	 * Shared base for the two functions. It declares one String parameter and a Numeric return,
	 * and keeps the pushed argument in value and the measured number in result. It rejects the
	 * numeric-parameter and string-result calls with CantHappenException.
	 */
	abstract class FunctionNumericString implements Function {

		String value;
		double result;

		@Override
		public Function.Type getReturnType() {
			return Function.Type.Numeric;
		}

		@Override
		public int getParamCount() {
			return 1;
		}

		@Override
		public Function.Type getParamType(int i) {
			return Function.Type.String;
		}

		@Override
		public void pushString(String param) {
			value = param;
		}

		@Override
		public void pushNumber(double param) {
			throw new CantHappenException(Res.formatMessage("shared",
					"WidthLengthFunctionResolver.FunctionNumericString.pushNumeric",
					"pushNumeric called on function {0}. The function takes only one string parameter",
					new Object[] { getName() }));
		}

		@Override
		public String getStringResult() {
			throw new CantHappenException(
					Res.formatMessage("shared",
							"WidthLengthFunctionResolver.FunctionNumericString.getStringReturnValue",
							"getStringReturnValue called on function {0}. The function returns a numeric value",
							new Object[] { getName() }));
		}

		@Override
		public double getNumericResult() {
			// Returns whatever the last execute stored. Before any execute it is 0.0.
			return result;
		}

		@Override
		public void execute() throws FunctionExecutionException {
			// Any exception thrown while measuring reaches the parser as a
			// FunctionExecutionException naming this function. This includes a
			// NullPointerException from a null provider or font.
			try {
				computeValue();
			} catch (Exception ex) {
				throw new FunctionExecutionException(this, ex);
			}
		}

		// Below is the method that concrete classes must implement
		abstract void computeValue();

	}

	class WidthFunction extends FunctionNumericString {
		public static final String copyright = "(c) Copyright Example Vendor Inc.";

		@Override
		public String getName() {
			return "width";
		}

		@Override
		void computeValue() {
			// With method 1 the result is the width of the glyph vector's logical bounds. Any
			// other value uses the font's string bounds.
			if ( com.torberex.pxml.main.StyleSheetMain.stringMeasuringMethod == 1 ) {
				GlyphVector gv = provider.getFont().createGlyphVector(provider.getFontRenderContext(), value);
				result = gv.getLogicalBounds().getWidth();
				
			} else {
				result = provider.getFont().getStringBounds(value, provider.getFontRenderContext()).getWidth();
				
			}
		}
	}

	class LengthFunction extends FunctionNumericString {
		public static final String copyright = "(c) Copyright Example Vendor Inc.";

		@Override
		public String getName() {
			return "length";
		}

		@Override
		void computeValue() {
			if (com.torberex.pxml.main.StyleSheetMain.stringMeasuringMethod == 1) {
				GlyphVector gv = provider.getFont().createGlyphVector(provider.getFontRenderContext(), value);
				// length reports the height of the same bounds that width measures, not a
				// character count.
				result = gv.getLogicalBounds().getHeight();
				
			} else {
				result = provider.getFont().getStringBounds(value, provider.getFontRenderContext()).getHeight();
				
			}
		}
	}

}
