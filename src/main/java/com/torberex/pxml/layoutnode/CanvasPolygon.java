/*
 * Builds a closed polygon in the inherited path from the "xyList" attribute, a
 * whitespace-separated list of x,y expressions. The CanvasShape hook parseExtraAttributes drives
 * it. Parse errors are rethrown unchecked through sneakyThrow.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;

import java.util.StringTokenizer;

import org.xml.sax.Attributes;

public class CanvasPolygon extends CanvasShape {

	public static final String COPYRIGHT = "(c) Copyright Example Corp.";
	
	public CanvasPolygon(int number) {
		super(number);
	}

	@Override
	protected void parseExtraAttributes(Attributes atts) {
		try {
			String xyListString = AttributeHelper.getString(atts, "xyList", null);
			AttributeHelper.checkRequired(atts,"xyList",xyListString);
			boolean swapXY = AttributeHelper.getBoolean(atts,"swapXY",false);
			StringTokenizer tokens = new StringTokenizer(xyListString);
			int xyCount = tokens.countTokens();
			// An odd count such as "0 0 10", with 3 items, is rejected before anything is drawn.
			if(xyCount % 2 != 0) {
				throw new AttributeException(atts,"xyList",Res.getCodedMessageWithArgs(
						31303,
						"layoutnode",
						"CanvasPolygon.initShape",
						"Number of items in xyList not a multiple of 2 (value={0} count={1}",
						new Object[] { xyListString, xyCount }));
			}
			double x = 0d;
			double firstX = 0d;
			double firstY = 0d;
			//read in each x,y co-ordinate pair
			for(int i=0;i<xyCount;++i) {
				double value = evaluateExpression("xyList",tokens.nextToken());
				if(i%2 == 0) {
					x = value;
				} else {
					if(i == 1) {
						firstX = x;
						firstY = value;
						// swapXY swaps each pair, including the closing point.
						if(swapXY) {
							path.moveTo((float)value,(float)x);
						} else {
							path.moveTo((float)x,(float)value);
						}
					} else {
						if(swapXY) {
							path.lineTo((float)value,(float)x);
						} else {
							path.lineTo((float)x,(float)value);
						}
					}
				}
			}
			//close the polygon
			if(xyCount > 0) {
				if(swapXY) {
					path.lineTo((float)firstY,(float)firstX);
				} else {
					path.lineTo((float)firstX,(float)firstY);
				}
			}	
		} catch (AttributeException e) {
			//passed on without being declared
			throw sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
