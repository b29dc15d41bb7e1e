/*
 * Turns a "path" attribute of single-letter drawing commands, each followed by numeric
 * expressions, into a GeneralPath. When painted, the path is filled, outlined or used as a clip.
 * init reads line width, colour, fill, clip flag, stroke and path, then sets the winding rule. It
 * then computes bounds at once, or, when initLate is set, leaves width and length at zero and lets
 * place() rebuild the path, winding rule, gradient and bounds. Expressions are evaluated with
 * PathVariableResolver, so maxx and maxy mean this node's width and height as reported by the
 * parent. Arc commands go through appendArc, and checked AttributeExceptions leave through
 * sneakyThrow unchecked.
 */
package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.DocGraphics2D;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.SerializableBasicStroke;
import com.torberex.pxml.util.SerializableGradientPaint;
import com.torberex.pxml.util.expressionparser.DimensionResolver;
import com.torberex.pxml.util.expressionparser.ExpressionException;
import com.torberex.pxml.util.expressionparser.ExpressionParser;
import com.torberex.pxml.util.expressionparser.UnknownUnitException;
import com.torberex.pxml.util.expressionparser.VariableResolver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

public class CanvasPath extends TransformNode {

	public static final String COPYRIGHT4 = "(c) Copyright Example Corp.";
	
	/**
	 * Stroke width; 1 when the attribute is absent, and copied into stroke by initStroke.
	 */
	double lineWidth;
	/**
	 * Outline colour; null means paintContent draws no outline.
	 */
	Color lineColor;
	SerializableBasicStroke stroke;
	boolean useAsClip;
	/**
	 * Built by buildPath; computeBounds may replace it with a translated copy.
	 */
	Shape shape;
	boolean fill;
	SerializableGradientPaint gradientPaint = null;
	/**
	 * Supplies maxx, maxy and unit names to every expression this node evaluates.
	 */
	VariableResolver resolver = new PathVariableResolver();
	/**
	 * Raw path text, kept so buildPath can rerun it from place().
	 */
	String path;
	/**
	 * Raw gradientPaint attribute: seven whitespace-separated tokens, or null.
	 */
	String gradientPaintSpec;
	/**
	 * When true, path, winding rule, gradient and bounds are rebuilt in place() after the parent's
	 * own placement.
	 */
	boolean initLate = false;
	/** If true the path keeps its coordinates, else it is moved so its box starts at 0,0. */
	boolean absoluteCoords;
	/** Set once the attributes have been read. */
	boolean initialized;
	
	public CanvasPath(int number) {
		super(number);
	}

	@Override
    public void init(Attributes attributes) {
		//default the coordinate space to absolute
		absoluteCoords = true;
		initialized = true; 
		super.init(attributes);
		initLineWidth(attributes);
		initLineColor(attributes);
		initFill(attributes);
		initUseAsClip(attributes);
		initStroke(attributes);		
		parseInitLate(attributes);
		readPath(attributes);
		initWindingRule(attributes);
		if(initLate) {
			width = 0;
			length = 0;
		} else {
			computeBounds();
		}
		initGradientPaintSpec(attributes);
	}

	/**
	 * Keeps the current value (false by default) when the attribute is absent.
	 */
	public void parseInitLate(Attributes attributes) {
		initLate = AttributeHelper.getBoolean(attributes,"initLate",initLate);
	}

	/**
	 * An absent attribute gives defaultValue unevaluated; a present but bad expression throws
	 * AttributeException naming the attribute.
	 */
	protected double parseLength(Attributes attributes,String attributeName,double defaultValue) throws AttributeException {
		String expression = AttributeHelper.getString(attributes,attributeName,null);
		if(expression == null) {
			return defaultValue;
		} else {
			return evaluateExpression(attributeName,expression);
		}
	}
	
	/**
	 * Unlike parseLength, the default is itself an expression string and goes through the
	 * evaluator.
	 */
	protected double parseLengthWithDefault(Attributes attributes,String attributeName,String defaultValue) throws AttributeException {
		String expression = AttributeHelper.getString(attributes,attributeName,defaultValue);
		return evaluateExpression(attributeName,expression);
	}

	/**
	 * Units go to the context's dimension resolver, names to PathVariableResolver and functions to
	 * functionResolver. Parse errors are rewrapped with the attribute name.
	 */
	protected double evaluateExpression(String attributeName,String expression) throws AttributeException {
		double value = 0.0;
		DimensionResolver dimensionResolver = getContext().getDimensionResolver();
		try {
			value = ExpressionParser.evalNumeric(expression,dimensionResolver,resolver,functionResolver);
			return value;
		} catch (ExpressionException e) {
			throw new AttributeException(getAttributes(),attributeName,e.getMessage(),e);
		}
	}

	protected void initLineWidth(Attributes atts) {
		String lineWidthSpec = AttributeHelper.getString(atts,"lineWidth",null);
		if(lineWidthSpec != null) {
			lineWidth = evalLength("lineWidth",lineWidthSpec);
		} else {
			lineWidth = 1;
		}
	}


	protected void initLineColor(Attributes atts) {
		lineColor = readColorAttribute(atts,"lineColor",(Color)null);		
	}


	protected void initFill(Attributes atts) {
		fill = AttributeHelper.getBoolean(atts,"fill",true);
	}


	protected void initUseAsClip(Attributes atts) {
		useAsClip = AttributeHelper.getBoolean(atts,"useAsClip",false);		
	}


	protected void initStroke(Attributes atts) {
		stroke = new SerializableBasicStroke((float)lineWidth);
	}

	protected void initWindingRule(Attributes atts) {
		// The instanceof test also skips a null shape. "evenOdd" maps to 0 and "nonZero" to 1,
		// matching GeneralPath.WIND_EVEN_ODD and WIND_NON_ZERO; an absent attribute keeps the
		// path's current rule.
		if(shape instanceof GeneralPath) {
			GeneralPath generalShape = (GeneralPath) shape;
			generalShape.setWindingRule(
					AttributeHelper.getEnumValue(atts,"windingRule",new String[]{"evenOdd","nonZero"},new int[]{0,1}, generalShape.getWindingRule()));			
		}
	}

	/**
	 * Example: a path box at x=10, y=20, 30 wide and 40 high. Absolute gives width 40, length 60
	 * and bounds equal to the box. Relative gives width 30, length 40, the shape shifted by
	 * (-10,-20) and bounds 0,0,30,40.
	 */
	protected void computeBounds() {
		Rectangle2D bnds = shape.getBounds2D();
		if(!absoluteCoords) {
			width = bnds.getWidth();
			length = bnds.getHeight();
			//translate the path to the corrected origin
			shape = new AffineTransform(1,0,0,1,-bnds.getX(),-bnds.getY()).createTransformedShape(shape);
			bounds = new Bounds(0,0,width,length);
		} else {
			width = bnds.getX()+bnds.getWidth();
			length = bnds.getY()+bnds.getHeight();
			bounds = new Bounds(bnds);
		}
	}
	
	protected double getMinY() {
		// Zero until computeBounds has set bounds.
		return bounds != null ? bounds.getMinPoint().getY() : 0;
	}

	protected double getMinX() {
		return bounds != null ? bounds.getMinPoint().getX() : 0;
	}

	@Override
    protected Bounds createBounds() {
		return bounds;
	}

	/**
	 * Tokens are read in the order x1 y1 color1 x2 y2 color2 cyclic. A null spec leaves
	 * gradientPaint as it was, and any count other than seven is an error.
	 */
	protected void initGradientPaint()  {
		try {
			if(gradientPaintSpec == null) {
				return;
			}
			StringTokenizer tokens = new StringTokenizer(gradientPaintSpec);
			if(tokens.countTokens() != 7) {
				throw new AttributeException(getAttributes(),"gradientPaint",
						Res.getCodedMessage(
								31296,
								"layoutnode",
								"CanvasPath.initGradientPaint",
								"Invalid number of arguments in gradient paint specification (Required are x1, y1, color1, x2, y2, color2, cyclic)"));
			}
			Point2D.Double point1 = new Point2D.Double();
			Point2D.Double point2 = new Point2D.Double();
			// x1
			point1.x = parseGradientX(tokens.nextToken(),gradientPaintSpec,"x1");
			// y1
			point1.y = parseGradientY(tokens.nextToken(),gradientPaintSpec,"y1");
			// color1
			Color color1 = parseGradientColor(tokens.nextToken(),gradientPaintSpec,"color1");
			// x2
			point2.x = parseGradientX(tokens.nextToken(),gradientPaintSpec,"x2");
			// y2
			point2.y = parseGradientY(tokens.nextToken(),gradientPaintSpec,"y2");
			// color2
			Color color2 = parseGradientColor(tokens.nextToken(),gradientPaintSpec,"color2");
			// cyclic
			boolean cyclic = parseGradientCyclic(tokens.nextToken(),gradientPaintSpec);
			gradientPaint = new SerializableGradientPaint(point1,color1,point2,color2,cyclic);
		} catch (AttributeException e) {
			//passed on without being declared
			throw sneakyThrow(e);
		}
	}

	/**
	 * x tokens go through evalX, so the error is rewrapped under the token's own name, x1 or x2.
	 */
	protected double parseGradientX(String token, String gradientPaintSpec2, String name) throws AttributeException {
		double value = 0;
		try {
			//the call below may throw AttributeException without declaring it
			if(false) {
				throw (AttributeException) null;
			}
			value = evalX("gradientPaint", token);
		} catch(AttributeException e) {
			throw new AttributeException(
					this.getAttributes(),
					name,
					Res.getCodedMessageWithArgs(
							31297,
							"layoutnode",
							"CanvasPath.parseXExpression",
							"Failed to parse PXML x expression value {0} from the gradientPaint initializer {1}. Parse Error:{2}",
							new Object[] {
									name,
									gradientPaintSpec2,
									e.getMessage()
							}),
					e);
		}
		return value;
	}

	/**
	 * Same as parseGradientX but evaluated through evalY for y1 and y2.
	 */
	protected double parseGradientY(String token, String gradientPaintSpec2, String name) throws AttributeException {
		double value = 0;
		try {
			//the call below may throw AttributeException without declaring it
			if(false) {
				throw (AttributeException) null;
			}
			value = evalY("gradientPaint", token);
		} catch(AttributeException e) {
			throw new AttributeException(
					this.getAttributes(),
					name,
					Res.getCodedMessageWithArgs(
							31298,
							"layoutnode",
							"CanvasPath.parseYExpression",
							"Failed to parse PXML y expression value {0} from the gradientPaint initializer {1}. Parse Error:{2}",
							new Object[]{
									name,
									gradientPaintSpec2,
									e.getMessage()
							}),
					e);
		}
		return value;
	}

	protected Color parseGradientColor(String token, String gradientPaintSpec2, String name) throws AttributeException {
		// color
		Color color = null;
		try {
			//the call below may throw AttributeException without declaring it
			if(false) {
				throw (AttributeException) null;
			}
			// The token itself is passed as the colour value, with no fallback colour.
			color = parseColorAttribute(getAttributes(),token,name,(Color)null);
		} catch(AttributeException e) {
			throw new AttributeException(getAttributes(),"gradientPaint",
					Res.getCodedMessageWithArgs(
							31299,
							"layoutnode",
							"CanvasPath.parseColor",
							"Failed to parse PXML color value {0} from the gradientPaint initializer {1}. Parse Error:{2}",
							new Object[] {
									name, gradientPaintSpec2, e.getMessage()
							}),
					e);
		}
		return color;
	}

	protected boolean parseGradientCyclic(String token, String gradientPaintSpec2) throws AttributeException {
		boolean cyclic = false;
		try {
			//the call below may throw AttributeException without declaring it
			if(false) {
				throw (AttributeException) null;
			}
			// The boolean is parsed from the token with false as default, and errors are reported
			// against the node's name attribute.
			cyclic = AttributeHelper.parseBoolean(AttributeException.getNameAttribute(getAttributes()),token,"cyclic",false);
		} catch(AttributeException e) {
			throw new AttributeException(getAttributes(),"gradientPaint",
					Res.getCodedMessageWithArgs(
							31300,
							"layoutnode",
							"CanvasPath.parseCyclic",
							"Failed to parse boolean value \"cyclic\" from the gradientPaint initializer {0}. Parse Error:{1}",
							new Object[] {
									gradientPaintSpec2,
									e.getMessage()
							}),
					e);
		}
		return cyclic;
	}

	@Override
    public void applyClip(Graphics2D g) {
		super.applyClip(g);
		if(useAsClip) {
			// Graphics2D.clip intersects with the clip that super.applyClip has just set, so the
			// two restrictions combine.
			g.clip(shape);
		}
	}

	@Override
    public void paintContent(Graphics2D g) {
		// On a DocGraphics2D with both fill and outline, a single drawShapeWithColor call gets the
		// fill paint as current paint and the outline colour as an argument. The previous paint is
		// restored afterwards.
		if(fill && lineColor != null && g instanceof DocGraphics2D) {
			Paint oldPaint = g.getPaint();
			g.setPaint(gradientPaint != null ? gradientPaint : getColor());
			((DocGraphics2D) g).drawShapeWithColor(shape, lineColor);
			g.setPaint(oldPaint);
		} else {
			Color oldColor = g.getColor();
			if(fill) {
				// setColor also replaces the paint, so the gradient has to be set after it, not
				// before.
				g.setColor(getColor());
				Paint oldPaint = null;
				if(gradientPaint != null) {
					oldPaint = g.getPaint();
					g.setPaint(gradientPaint);
				}
				g.fill(shape);
				if(gradientPaint != null) {
					g.setPaint(oldPaint);
				}
			}
			if(lineColor != null) {
				Stroke oldStroke = g.getStroke();
				// The stroke is swapped only for the outline; the fill above uses no stroke.
				g.setStroke(stroke);
				g.setColor(lineColor);
				g.draw(shape);
				g.setStroke(oldStroke);
			}
			// Restoring the colour also resets the paint that was in force before this method.
			g.setColor(oldColor);
		}
	}
	
	/**
	 * Resolves names inside this node's expressions: maxx and maxy ask the parent for this node's
	 * relative width and height. Any other name is treated as a unit and converted to points.
	 * String lookups are unsupported.
	 */
	class PathVariableResolver implements VariableResolver,Serializable {
		
		public static final String COPYRIGHT = "(c) Copyright Example Corp.";
		@Override
		public double getNumericValue(String name) throws UnknownUnitException {
			if(name.equals("maxx")) {
				return getParent().getRelativeWidth(CanvasPath.this);
			} else if(name.equals("maxy")) {
				return getParent().getRelativeHeight(CanvasPath.this);
			} else {
				return getContext().getDimensionResolver().unitToPoints(name);
			}
		}
		@Override
		public String getStringValue(String name) {
			throw new CantHappenException("Huh?");
		}
	}

	@Override
	public void place() {
		// The parent's placement runs first so the late rebuild below sees placed sizes.
		// computeBounds must come after initPathChecked, because it reads the new shape.
		super.place();
		if(initLate) {
			initPathChecked();
			initWindingRule(getAttributes());
			initGradientPaintChecked();
			computeBounds();
		}
	}

	protected void initGradientPaintChecked() {
		try {
			//the call below may throw AttributeException without declaring it
			if(false) {
				throw (AttributeException) null;
			}
			initGradientPaint();
		} catch (AttributeException e) {
			// Turns a late parse failure into an unchecked CantHappenException.
			throw new CantHappenException(e);
		}
	}

	protected void initGradientPaintSpec(Attributes attributes) {
		gradientPaintSpec = AttributeHelper.getString(attributes,"gradientPaint",null);
		initGradientPaint();
	}
	
	protected void initPathChecked() {
		try {
			//the call below may throw AttributeException without declaring it
			if(false) {
				throw (AttributeException) null;
			}
			buildPath();
		} catch (AttributeException e) {
			throw new CantHappenException(e);
		}
	}

	/**
	 * The path attribute is required; the shape is built straight away even when initLate is set.
	 */
	protected void readPath(Attributes attributes) {
		path = AttributeHelper.getString(attributes, "path", null);
		AttributeHelper.checkRequired(attributes,"path",path);
		buildPath();
	}

	/**
	 * Runs a two-state machine over whitespace tokens. State 0 expects a one-letter command, and
	 * state 1 collects argCount arguments and then draws. Lower-case commands are relative to the
	 * current point (tx,ty); upper-case ones are absolute. Arguments that run out at the end of
	 * the text draw nothing.
	 */
	protected void buildPath() {
		try {
			GeneralPath generalPath = new GeneralPath();
			shape = generalPath;
			StringTokenizer tokens = new StringTokenizer(path);
			int tokenCount = tokens.countTokens();
			float tx = 0f,ty = 0f;
			char savedCommand = 'm';
			// Seven slots, the most any command (the arc) takes.
			float args[] = new float[7];
			
			// Offset from the current point to the reflected control point, used as the first
			// control point by s, S, t and T. Moves, lines and arcs reset it to zero.
			float savedOffsetX = 0,savedOffsetY = 0;
			int argCount = 0;
			int index = 0;
			int state = 0;
			for(int i=0;i<tokenCount;++i) {
				String token = tokens.nextToken();
				if(state == 0) {
					// A number where a command is expected repeats the last command. Example: "M 0
					// 0 L 10 0 20 10" gives moveTo(0,0), lineTo(10,0) and then, with L reused,
					// lineTo(20,10).
					if(Character.isDigit(token.charAt(0)) || (token.charAt(0) == '-') || token.charAt(0)== '.') {
						state = 1;
						index = 0;
					}
				}
				switch(state) {
				case 0: //command state
					// A command fused with its number, such as "M10", has length 3 and is rejected
					// here.
					if(token.length() != 1) {
						throw new AttributeException(getAttributes(),"path",Res.getCodedMessageWithArgs(
								31301,
								"layoutnode",
								"CanvasPath.initPath",
								"Invalid command \"{0}\" in path \"{1}\"",
								new Object[]{token,path}));
					}
					savedCommand = token.charAt(0);
					switch(savedCommand) {
					case 'm':
					case 'M':
					case 'l':
					case 'L':
					case 't':
					case 'T':
						argCount = 2;
						break;
					case 'h':
					case 'H':
					case 'v':
					case 'V':
						argCount = 1;
						break;
					case 'c':
					case 'C':
						argCount = 6;
						break;
					case 's':
					case 'S':
					case 'q':
					case 'Q':
						argCount = 4;
						break;
					case 'a':
					case 'A':
						argCount = 7;
						break;
					case 'z':
					case 'Z':
						// Closing needs no arguments, so state stays 0; tx and ty keep the last
						// drawn point.
						generalPath.closePath();
						argCount = 0;
						break;
					default:
						throw new AttributeException(getAttributes(),"path",Res.getCodedMessageWithArgs(
								31302,
								"layoutnode",
								"CanvasPath.initPath",
								"Unknown command \"{0}\" in path \"{1}\"",
								new Object[]{token,path}));
					}
					if(argCount > 0) {
						//go to the arg state
						state = 1;
					}
					index = 0;	
					break;
				case 1: //arg state
					args[index++] = (float) evaluateExpression("path", token);
					//do the command?
					if(index >= argCount) {
						switch(savedCommand) {
						case 'm':
							generalPath.moveTo(tx+args[0],ty+args[1]);
							tx+=args[0];
							ty+=args[1];
							savedOffsetX = 0;
							savedOffsetY = 0;
							break;
						case 'M':
							generalPath.moveTo(args[0],args[1]);
							tx = args[0];
							ty = args[1];
							savedOffsetX = 0;
							savedOffsetY = 0;
							break;
						case 'l':
							generalPath.lineTo(tx+args[0],ty+args[1]);
							tx+=args[0];
							ty+=args[1];
							savedOffsetX = 0;
							savedOffsetY = 0;
							break;
						case 'L':
							generalPath.lineTo(args[0],args[1]);
							tx = args[0];
							ty = args[1];
							savedOffsetX = 0;
							savedOffsetY = 0;
							break;
						case 'h':
							generalPath.lineTo(tx+args[0],ty);
							tx+=args[0];
							savedOffsetX = 0;
							savedOffsetY = 0;
							break;
						case 'H':
							generalPath.lineTo(args[0],ty);
							tx = args[0];
							savedOffsetX = 0;
							savedOffsetY = 0;
							break;
						case 'v':
							generalPath.lineTo(tx,ty+args[0]);
							ty+=args[0];
							savedOffsetX = 0;
							savedOffsetY = 0;
							break;
						case 'V':
							generalPath.lineTo(tx,args[0]);
							ty = args[0];
							savedOffsetX = 0;
							savedOffsetY = 0;
							break;
						case 't':
							// The control point is the current point plus the saved offset. The
							// new offset is end minus that control point, so a following t
							// reflects it again.
							generalPath.quadTo(savedOffsetX+tx,savedOffsetY+ty,tx+args[0],ty+args[1]);
							savedOffsetX = tx + args[0] - tx - savedOffsetX;
							savedOffsetY = ty + args[1] - ty - savedOffsetY;
							tx += args[0];
							ty += args[1];
							break;
						case 'T':
							generalPath.quadTo(savedOffsetX+tx,savedOffsetY+ty,args[0],args[1]);
							savedOffsetX = args[0] - tx - savedOffsetX;
							savedOffsetY = args[1] - ty - savedOffsetY;
							tx = args[0];
							ty = args[1];
							break;
						case 's':
							// Example: after "c 0 0 5 -5 10 0" from (0,0), the offset is (10-5,
							// 0+5) = (5,5). So "s 15 -5 20 0" starts its curve with control point
							// (15,5).
							generalPath.curveTo(tx+savedOffsetX,ty+savedOffsetY,tx+args[0],ty+args[1],tx+args[2],ty+args[3]);
							savedOffsetX = args[2] - args[0];
							savedOffsetY = args[3] - args[1];
							tx += args[2];
							ty += args[3];
							break;
						case 'S':
							generalPath.curveTo(tx+savedOffsetX,ty+savedOffsetY,args[0],args[1],args[2],args[3]);
							savedOffsetX = args[2] - args[0];
							savedOffsetY = args[3] - args[1];
							tx = args[2];
							ty = args[3];
							break;
						case 'c':
							generalPath.curveTo(tx+args[0],ty+args[1],tx+args[2],ty+args[3],tx+args[4],ty+args[5]);
							savedOffsetX = args[4] - args[2];
							savedOffsetY = args[5] - args[3];
							tx += args[4];
							ty += args[5];
							break;
						case 'C':
							generalPath.curveTo(args[0],args[1],args[2],args[3],args[4],args[5]);
							savedOffsetX = args[4] - args[2];
							savedOffsetY = args[5] - args[3];
							tx = args[4];
							ty = args[5];
							break;
						case 'q':
							generalPath.quadTo(tx+args[0],ty+args[1],tx+args[2],ty+args[3]);
							savedOffsetX = args[2] - args[0];
							savedOffsetY = args[3] - args[1];
							tx += args[2];
							ty += args[3];
							break;
						case 'Q':
							generalPath.quadTo(args[0],args[1],args[2],args[3]);
							savedOffsetX = args[2] - args[0];
							savedOffsetY = args[3] - args[1];
							tx = args[2];
							ty = args[3];
							break;
						case 'a':
							// args[2] is converted from degrees to radians, and the two flags
							// count as true when nonzero. For lower case, only the endpoint is
							// relative.
							appendArc(generalPath,tx,ty,args[0],args[1],(args[2]/180.0d)*Math.PI,(args[3] != 0d),(args[4] != 0d),(double)tx+args[5],(double)ty+args[6]);
							savedOffsetX = 0;
							savedOffsetY = 0;
							tx += args[5];
							ty += args[6];
							break;
						case 'A':
							appendArc(generalPath,tx,ty,args[0],args[1],(args[2]/180.0d)*Math.PI,(args[3] != 0d),(args[4] != 0d),args[5],args[6]);
							savedOffsetX = 0;
							savedOffsetY = 0;
							tx = args[5];
							ty = args[6];
							break;
						}
						state = 0;
					}
					break;
				}
			}
		} catch (AttributeException e) {
			//passed on without being declared
			throw sneakyThrow(e);
		}
	}

	/**
	 * Appends an elliptical arc from (x0,y0) to (x1,y1), following the
	 * endpoint parameterization of the SVG elliptical arc.
	 * A zero radius gives a straight line.
	 */
	protected void appendArc(
			GeneralPath generalPath,
			double x0,
			double y0,
			double rx,
			double ry,
			double angle,
			boolean largeArcFlag,
			boolean sweepFlag,
			double x1,
			double y1) {
		
		// Identical endpoints add no segment at all, as in SVG.
		if(x0 == x1 && y0 == y1) {
			return;
		}
		if(rx == 0 || ry == 0) {
			generalPath.lineTo((float)x1,(float)y1);
			return;
		}
		
		//no negative distances
		if(rx < 0) {
			rx = -rx;
		}
		if(ry < 0) {
			ry = -ry;
		}
		
		//scratch array for rotatePoint
		double pts[] = new double[2];
		
		//precompute sin & cos of angle
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		
		//find (x1',y1') -- step 1 of svg pseudo code
		rotatePoint(pts,cos,sin,-sin,cos,(x0-x1)/2,(y0-y1)/2);
		double x1p = pts[0];
		double y1p = pts[1];

		
		//step 2 of svg pseudo code -- ensure that rx and ry are large enough
		double k = ((x1p*x1p)/(rx*rx))+((y1p*y1p)/(ry*ry));
		// k > 1 means the radii cannot reach both endpoints. Example: (0,0) to (10,0) with angle 0
		// and rx=ry=2 gives x1p=-5, y1p=0 and k=6.25. Both radii are then scaled by 2.5, which
		// makes them about 5.
		if(k > 1) {
			//grow it just slightly so that there will definitely
			// be only one solution for cxp and cyp
			double s = Math.sqrt(k) * 1.00001d;
			rx *= s;
			ry *= s;
		}
		
		//find coefficient for cxp and cyp -- step 3 of svg pseudo code
		k = Math.sqrt(
				((rx*rx*ry*ry)-(rx*rx*y1p*y1p)-(ry*ry*x1p*x1p))
				/
				((rx*rx*y1p*y1p)+(ry*ry*x1p*x1p))
		);
		
		//this is (cxp,cyp) -- step 4 of svg pseudo code
		double cxp = k*rx*y1p/ry;
		double cyp = -k*ry*x1p/rx;
		
		//switch sign if largeArcFlag == sweepFlag
		if(largeArcFlag == sweepFlag) {
			cxp = -cxp;
			cyp = -cyp;
		}
		
		//find (cx,cy) -- step 5 of svg pseudo code
		rotatePoint(pts,cos,-sin,sin,cos,cxp,cyp);
		double cxr = pts[0];
		double cyr = pts[1];
		// In the example above, cx is 5 and cy is a small value close to zero.
		double cx = cxr + ((x0+x1)/2);
		double cy = cyr + ((y0+y1)/2);
		
		//find theta1 & delta theta
		double theta1 = angleBetween(1,0,(x1p-cxp)/rx,(y1p-cyp)/ry);
		// Start and sweep are measured on the unit circle after dividing by the radii. The sweep
		// is taken from the start vector to the reflected end vector.
		double delta_theta = normalizeAngle(angleBetween((x1p-cxp)/rx,(y1p-cyp)/ry,(-x1p-cxp)/rx,(-y1p-cyp)/ry),Math.PI*2);

		// sweepFlag demands a positive sweep, otherwise a negative one, so a full turn is added or
		// taken away as needed.
		if(sweepFlag) {
			if(delta_theta < 0) {
				delta_theta += (Math.PI * 2);
			}
		} else {
			if(delta_theta > 0) {
				delta_theta -= (Math.PI * 2);
			}
		}
		
		// If rounding still yields NaN, no arc segment is appended.
		if(!Double.isNaN(delta_theta)) {
			//the java arc (with extent possible > 360)
			Arc2D.Double arc = new Arc2D.Double(0,0,rx*2,ry*2,(((Math.PI * 2) - theta1)/ Math.PI)*180,-(delta_theta/ Math.PI)*180,Arc2D.OPEN);
			AffineTransform at = new AffineTransform();
			//move to the correct location
			at.translate(cx-rx,cy-ry);
			//update the center co-ordinates
			at.translate(rx,ry);
			//apply arc rotation
			at.rotate(angle);
			//back to origin
			at.translate(-rx,-ry);
			// connect=true joins the arc to the current point rather than starting a new subpath.
			generalPath.append(arc.getPathIterator(at),true);
		}
	}

	//debugging method for finding problems with windings
	static void debugShape(Shape shape) {
		// Prints every segment of the untransformed shape to standard error.
		debugPathIterator(shape.getPathIterator(new AffineTransform()));
	}
	
	//debugging method for finding problems with windings
	static void debugPathIterator(PathIterator it) {
		while(!it.isDone()) {
			double points[] = new double[6];
			switch(it.currentSegment(points)) {
			case PathIterator.SEG_MOVETO:
				System.err.println("DEBUG MOVETO "+points[0]+","+points[1]);
				break;
			case PathIterator.SEG_LINETO:
				System.err.println("DEBUG LINETO "+points[0]+","+points[1]);
				break;
			case PathIterator.SEG_QUADTO:
				System.err.println("DEBUG QUADTO "+points[0]+","+points[1]+" "+points[2]+","+points[3]);
				break;
			case PathIterator.SEG_CUBICTO:
				System.err.println("DEBUG CUBICTO "+points[0]+","+points[1]+" "+points[2]+","+points[3]+" "+points[4]+","+points[5]);
				break;
			case PathIterator.SEG_CLOSE:
				System.err.println("DEBUG CLOSE");
				break;
			default:
				System.err.println("DEBUG HUH ?");
				break;
			}
			it.next();
		}		
	}

	/**
	 * Multiplies the matrix [x1 y1; x2 y2] by the vector (x,y)
	 * and stores the result in pts.
	 */
	protected void rotatePoint(double pts[],double x1,double y1, double x2, double y2, double x, double y) {
		// Example: with cos=0 and sin=1, rotatePoint(pts,0,1,-1,0,3,4) gives (4,-3).
		pts[0] = x1 * x + y1 * y;
		pts[1] = x2 * x + y2 * y;
	}

	/**
	 * Returns the signed angle between 2 vectors
	 */
	protected double angleBetween(double u1,double u2,double v1,double v2) {
		// The sign comes from the cross product, and a zero cross product counts as positive. acos
		// gives 0 to π, and a zero-length vector yields NaN.
		double sign = u1*v2 - u2*v1 < 0 ? -1d : 1d;
		double dot = u1*v1+u2*v2;
		return sign * Math.acos(dot/(Math.sqrt(u1*u1+u2*u2) * Math.sqrt(v1*v1+v2*v2)));
	}
	

	/**
	 * Brings the angle into the range -kPi <= angle <= kPi
	 * by adding or subtracting kPi
	 */
	protected double normalizeAngle(double angle, double kPi) {
		// Example with kPi=2π: 7.0 becomes about 0.717, and -7.0 becomes about -0.717.
		while(angle > kPi) {
			angle -= kPi;
		}
		while(angle < -kPi) {
			angle += kPi;
		}
		return angle;
	}

	/**
	 * The cast to T is erased, so the checked exception leaves unchanged with no throws clause.
	 * The return type lets callers write "throw sneakyThrow(e)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
