/*
 * Wraps a Graphics2D and, for each call, prints it to System.err as a line of Java source and then
 * forwards it to the wrapped object, returning that object's result. Calls whose arguments cannot
 * be rebuilt as literals (images, observers, iterators, getters) are printed as Java line comments
 * instead. Shapes, transforms, colors, fonts and int arrays are expanded by the dump helpers into
 * local declarations inside a brace block. Each proxy names itself gN from a shared counter, and
 * create() wraps the child graphics in a new proxy one indentation level deeper. After transform
 * and clip changes a non-Java DEBUG line reports the resulting transform and clip bounds.
 */
package com.torberex.pxml.util;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * Proxy for replaying Graphics2D requests on source-code form.
 * <p>
 * Every request is printed to System.err as Java source code and then
 * forwarded to the wrapped Graphics2D, so the printed requests can be
 * replayed to study drawing behaviour without running the original objects.
 */
@SuppressWarnings({ "serial", "unchecked", "deprecation", "rawtypes" })
public class Graphics2DDebugProxy extends Graphics2D {
	public static final String COPYRIGHT = "(c) Copyright Example Software Ltd.";

	// Target of every forwarded call; each override prints first and calls this afterwards, so the
	// printed line appears even if the delegate then throws.
	Graphics2D delegate;
	// Shared by all proxies and bumped once per construction, so the first proxy becomes g0, the
	// next g1, and so on.
	static int instanceCount=0;
	// Fixed at construction from the counter; getVarName() builds the printed variable name from
	// it.
	int id=instanceCount++;
	// Root mode prints a child's declaration from create() with no surrounding braces.
	public static final int MODE_ROOT=0;
	// Block mode wraps each child from create() in a brace block that the child's dispose()
	// closes.
	public static final int MODE_BLOCK=1;
	// Copied unchanged into every child made by create(), so a whole tree of proxies shares one
	// mode.
	int mode;
	// Base nesting depth in four-space steps; a proxy with no parent starts at 2 (eight spaces)
	// and each child adds one.
	int indentLevel=2;
	// Captured on the constructing thread; dispose() compares against it to decide whether to
	// print.
	String threadName=Thread.currentThread().toString();
	// Passing a parent makes this proxy print one level deeper than the parent, e.g. parent at 2
	// gives 3; with a null parent the default of 2 stays.
	public Graphics2DDebugProxy(Graphics2D delegate,int mode,Graphics2DDebugProxy parent) {
		this.delegate=delegate;
		this.mode=mode;
		if (parent!=null)
			indentLevel=parent.indentLevel+1;
	}
	
	// The name printed in the declaration line from create() and used in every later call prefix,
	// e.g. "g3".
	protected String getVarName() {
		return "g"+id;	
	}
	protected String getPrefix() {
		return getVarName()+".";
	}
	// Prints (indentLevel + delta) groups of four spaces with no newline; at indentLevel 2,
	// indent(1) gives 12 spaces, and a total of zero or less prints nothing.
	protected void indent(int delta) {
		delta+=indentLevel;
		while(delta-->0)
				System.err.print("    ");
	}
	// Writes the shape as GeneralPath construction code at depth il, ending with a local Shape s
	// that the caller's printed call can name.
	protected void dumpShape(int il,Shape shape) {
		// Any other Shape is copied into a GeneralPath so one iteration path serves all shape
		// types.
		if (!(shape instanceof GeneralPath))
			shape=new GeneralPath(shape);
		// An identity transform makes the iterator return the path's own coordinates, so the
		// printed numbers match what the delegate receives.
		PathIterator pathIterator=((GeneralPath)shape).getPathIterator(new AffineTransform());
		// Six slots cover the largest segment, a cubic with three points; shorter segments fill
		// only the first two or four.
		double[] coords=new double[6];
		indent(il);
		System.err.println("java.awt.geom.GeneralPath gp=new java.awt.geom.GeneralPath();");
		while (!pathIterator.isDone()) {
			// Each printed coordinate gets an "f" suffix, so a value of 10.5 is emitted as the
			// float literal 10.5f.
			int seg=pathIterator.currentSegment(coords);
			switch(seg) {
				case PathIterator.SEG_MOVETO:
					indent(il);System.err.println("gp.moveTo("+coords[0]+"f,"+coords[1]+"f);");
					break;
				case PathIterator.SEG_LINETO:
					indent(il);System.err.println("gp.lineTo("+coords[0]+"f,"+coords[1]+"f);");
					break;
				case PathIterator.SEG_QUADTO:
					indent(il);System.err.println("gp.quadTo("+coords[0]+"f,"+coords[1]+"f,"+coords[2]+"f,"+coords[3]+"f);");
					break;
				case PathIterator.SEG_CUBICTO:
					indent(il);System.err.println("gp.curveTo("+coords[0]+"f,"+coords[1]+"f,"+coords[2]+"f,"+coords[3]+"f,"+coords[4]+"f,"+coords[5]+"f);");
					break;
				case PathIterator.SEG_CLOSE:
					indent(il);System.err.println("gp.closePath();");
					break;
				default:
					System.err.println("HUH? ");
					break;
			}
			pathIterator.next();
		}
		// Assigning gp to s lets draw, fill, clip and setClip all print the same call text
		// whatever the original shape was.
		indent(il);System.err.println("Shape s=gp;");
	}
	//---------------------------------------------------------------------------------------------	
	// X. GRAPHICS 2D METHODS. JUST PRINT REQUEST AND THEN CALL DELEGATE
	//---------------------------------------------------------------------------------------------	
    @Override
	public void draw(Shape s) {
    	// The brace block scopes the locals gp and s, so two draw calls in a row replay without
    	// duplicate declarations.
    	indent(0);System.err.println("{");
    	dumpShape(1,s);
    	indent(1);System.err.println(getPrefix()+"draw(s);");
    	indent(0);System.err.println("}");
    	// Forwards the original shape object, not the GeneralPath copy made for printing.
    	delegate.draw(s); 
    }
	
    @Override
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
    	// Printed as a comment because the image, transform and observer appear only through their
    	// toString output, which is not compilable source.
    	indent(0);System.err.println("//"+getPrefix()+"drawImage("+img+","+xform+","+obs+");");    	
    	return delegate.drawImage(img,xform,obs); 
    } 

    @Override
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
    	indent(0);System.err.println("//"+getPrefix()+"drawImage("+img+","+op+","+x+","+y+");");    	
    	delegate.drawImage(img,op,x,y); 
    }
    
    @Override
	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
    	indent(0);System.err.println("//"+getPrefix()+"drawRenderedImage("+img+","+xform+");");    	
    	delegate.drawRenderedImage(img,xform); 
    }
    
    @Override
	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
    	indent(0);System.err.println("//"+getPrefix()+"drawRenderableImage("+img+","+xform+");");
    	delegate.drawRenderableImage(img,xform); 
    }
    
    @Override
	public void drawChars(char data[], int offset, int length, int x, int y) {
    	// Only the slice from offset of length characters is printed; for data "hello", offset 1
    	// and length 3 the literal is "ell".
    	indent(0);System.err.println(getPrefix()+"drawChars(\""+new String(data,offset, length)+"\","+x+","+y+");");
    	delegate.drawChars(data,offset, length, x, y);
    }

    @Override
	public void drawString(String str, int x, int y) {
    	indent(0);System.err.println(getPrefix()+"drawString(\""+str+"\","+x+","+y+");");
        delegate.drawString(str, x, y); 
    }

    @Override
	public void drawString(String s,float x,float y) {
    	// The "f" suffixes make the replayed call pick the float overload rather than the int one.
    	indent(0);System.err.println(getPrefix()+"drawString(\""+s+"\","+x+"f,"+y+"f);");
    	delegate.drawString(s,x, y);
    }
    
    @Override
	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
    	// Attributed text can only be shown by the iterator's toString, so the call is kept as a
    	// comment.
    	indent(0);System.err.println("//"+getPrefix()+"drawString("+iterator+","+x+","+y+");");
    	delegate.drawString(iterator, x,y);
    }

    @Override
	public void drawString(AttributedCharacterIterator iterator,float x,float y) {
    	indent(0);System.err.println("//"+getPrefix()+"drawString("+iterator+","+x+","+y+");");
    	delegate.drawString(iterator,x,y);
    }
    
    @Override
	public void drawGlyphVector(GlyphVector g, float x,float y) {
    	// Adds the glyph codes mapped through glyphText as a readable trailer next to the raw
    	// vector description.
    	indent(0);System.err.println("//"+getPrefix()+"drawGlyphVector("+g+",x="+x+",y="+y+",text=\""+glyphText(g)+"\");");
    	delegate.drawGlyphVector(g, x,y);
    }
    // Builds one character per glyph, in glyph order; an empty vector gives an empty string.
    protected String glyphText(GlyphVector g) {
    	StringBuffer sb=new StringBuffer();
    	for (int i=0;i<g.getNumGlyphs();i++) {    		
    		int code=g.getGlyphCode(i);
    		// Each glyph code is shifted by the distance from 'D' to 'a' (29), so code 68 becomes
    		// 97, printed as 'a'.
    		sb.append((char)(code+'a'-'D'));
    	}
    	return sb.toString();
    }
    @Override
	public void fill(Shape s) {
    	// Same block layout as draw: the path is rebuilt into s and then filled.
    	indent(0);System.err.println("{");
    	dumpShape(1,s);
    	indent(1);System.err.println(getPrefix()+"fill(s);");
    	indent(0);System.err.println("}");
    	delegate.fill(s); 
    }
    
    @Override
	public boolean hit(Rectangle rect, Shape s,boolean onStroke) {
    	// The rectangle and shape print through toString only, so the hit test is recorded as a
    	// comment.
    	indent(0);System.err.println("//"+getPrefix()+"hit("+rect+","+s+","+onStroke+");");
    	return delegate.hit(rect, s, onStroke);
    }
    @Override
	public GraphicsConfiguration getDeviceConfiguration() {
    	indent(0);System.err.println("//"+getPrefix()+"getDeviceConfiguration()");
    	return delegate.getDeviceConfiguration(); 
    }
 
    @Override
	public void setComposite(Composite comp) { 
    	indent(0);System.err.println("//"+getPrefix()+"setComposite("+comp+");");
    	delegate.setComposite(comp);
    }
    @Override
	public void setPaint(Paint paint) { 
    	indent(0);System.err.println("//"+getPrefix()+"setPaint("+paint+");");
    	delegate.setPaint(paint);
    }
    
    @Override
	public void setStroke(Stroke s) { 
    	indent(0);System.err.println("//"+getPrefix()+"setStroke("+s+");");
    	delegate.setStroke(s);
    }
    
    @Override
	public void setRenderingHint(RenderingHints.Key hintKey,Object hintValue) { 
    	indent(0);System.err.println("//"+getPrefix()+"setRenderingHint("+hintKey+","+hintValue+");");
    	delegate.setRenderingHint(hintKey, hintValue);
    }
    
    @Override
	public Object getRenderingHint(RenderingHints.Key hintKey) { 
    	indent(0);System.err.println("//"+getPrefix()+"setRenderingHint("+hintKey+");");
    	return delegate.getRenderingHint(hintKey);
    }

    @Override
	public void setRenderingHints(Map hints) { 
    	indent(0);System.err.println("//"+getPrefix()+"setRenderingHints("+hints+");");
    	delegate.setRenderingHints(hints);
    }

    @Override
	public void addRenderingHints(Map hints) { 
    	indent(0);System.err.println("//"+getPrefix()+"addRenderingHints("+hints+");");
    	delegate.addRenderingHints(hints);
    }
    
    // Getter calls are commented out because replay does not need their results.
    @Override
	public RenderingHints getRenderingHints() { 
    	indent(0);System.err.println("//"+getPrefix()+"getRenderingHints();");
    	return delegate.getRenderingHints();
    }
    
    @Override
	public void translate(int x,int y) { 
    	indent(0);System.err.println(getPrefix()+"translate("+x+","+y+");");
    	delegate.translate(x, y);
    	// Runs after the delegate call so the reported transform already includes this
    	// translation.
    	printDebugState();
    }

    @Override
	public void translate(double tx,double ty) {
    	indent(0);System.err.println(getPrefix()+"translate("+tx+","+ty+");");
        delegate.translate(tx,ty); 
        printDebugState();
    }
    
    @Override
	public void rotate(double theta) {
    	indent(0);System.err.println(getPrefix()+"rotate("+theta+");");
        delegate.rotate(theta); 	
        printDebugState();
    }
    
    @Override
	public void rotate(double theta,double x,double y) {
    	indent(0);System.err.println(getPrefix()+"rotate("+theta+","+x+","+y+");");
        delegate.rotate(theta,x,y); 	
        printDebugState();
    }
    
    @Override
	public void scale(double sx,double sy) {
    	indent(0);System.err.println(getPrefix()+"scale("+sx+","+sy+");");
        delegate.scale(sx,sy);	
        printDebugState();
    }
    
    @Override
	public void shear(double shx,double shy) {
    	indent(0);System.err.println(getPrefix()+"shear("+shx+","+shy+");");
        delegate.shear(shx,shy);	
        printDebugState();
    }
    // Prints a six-argument AffineTransform constructor in the order scaleX, shearY, shearX,
    // scaleY, translateX, translateY; a pure translation by (10,20) prints new
    // AffineTransform(1.0,0.0,0.0,1.0,10.0,20.0).
    protected void dumpTransform(int il,AffineTransform tr)  {
    	indent(il);
    	System.err.println("AffineTransform at=new AffineTransform("+
    			""+tr.getScaleX()+","+tr.getShearY()+","+	
    			""+tr.getShearX()+","+tr.getScaleY()+","+
    			""+tr.getTranslateX()+","+tr.getTranslateY()+");");    					
    }
    @Override
	public void transform(AffineTransform tr) {
    	// The transform is printed in full as local at inside braces and then concatenated onto
    	// the replay graphics' transform.
    	indent(0);System.err.println("{");
    	dumpTransform(1,tr);
    	indent(1);System.err.println(getPrefix()+"transform(at);");
    	indent(0);System.err.println("}");
        delegate.transform(tr);
        printDebugState();
    }
    
    @Override
	public void setTransform(AffineTransform tr) {
    	// Unlike transform(), the replayed call replaces the current matrix with the printed one.
    	indent(0);System.err.println("{");
    	dumpTransform(1,tr);
    	indent(1);System.err.println(getPrefix()+"setTransform(at);");
    	indent(0);System.err.println("}");
        delegate.setTransform(tr);
        printDebugState();
    }
    
    @Override
	public AffineTransform getTransform() {
    	indent(0);System.err.println("//"+getPrefix()+"getTransform();");
    	return delegate.getTransform();
    }
    
    @Override
	public Paint getPaint() {
    	indent(0);System.err.println("//"+getPrefix()+"getPaint();");
    	return delegate.getPaint();
    }
    
    @Override
	public Composite getComposite() {
    	indent(0);System.err.println("//"+getPrefix()+"getComposite();");
    	return delegate.getComposite();
    }
    // Emits a local Color c built from the red, green and blue components; callers refer to c in
    // the call they print next.
    protected void dumpColor(int il,Color color) {
    	indent(il);System.err.println("Color c=new Color("+
    								color.getRed()+","+
    								color.getGreen()+","+
    								color.getBlue()+");");
    }
    @Override
	public void setBackground(Color color) {
    	// Same brace-and-local pattern as setColor, so repeated calls each declare their own c.
    	indent(0);System.err.println("{");
    	dumpColor(1,color);
    	indent(1);System.err.println(getPrefix()+"setBackground(c);");
    	indent(0);System.err.println("}");
    	delegate.setBackground(color);
    }
    
    @Override
	public Color getBackground() {
    	indent(0);System.err.println("//"+getPrefix()+"getBackground();");
    	return delegate.getBackground();
    }
    
    @Override
	public Stroke getStroke() {
    	indent(0);System.err.println("//"+getPrefix()+"getStroke();");
    	return  delegate.getStroke();	
    }
    @Override
	public FontRenderContext getFontRenderContext() {
    	indent(0);System.err.println("//"+getPrefix()+"getFontRenderContext();");
    	return delegate.getFontRenderContext();
    }
    //---------------------------------------------------------------------------------------------	
	// X. GRAPHICS METHODS. JUST PRINT REQUEST AND THEN CALL DELEGATE
	//---------------------------------------------------------------------------------------------	
    @Override
	public Graphics create() {
    	// The child proxy wraps the delegate's own copy and receives this proxy as parent, so its
    	// printing is indented one level deeper.
    	Graphics2DDebugProxy g2=new Graphics2DDebugProxy((Graphics2D)delegate.create(),mode,this);
    	// In root mode the declaration is printed at this proxy's own depth with no block around
    	// it.
    	if (mode==MODE_ROOT)
    		indent(0);
    	else {
    		// In block mode a brace is opened here and left open; the child's dispose() prints the
    		// matching closing brace.
    		indent(0);
    		System.err.println("{");
    		indent(1);
    	}
    	// The declared name matches the child's getVarName(), so lines later printed by the child,
    	// like "g1.fillRect(...)", refer to this variable; e.g. g0 at depth 2 prints "{" at eight
    	// spaces and this line at twelve.
    	System.err.println("Graphics2D "+g2.getVarName()+"=(Graphics2D)"+getPrefix()+"create();");
    	return g2;
    }
    @Override
	public Color getColor() {
    	indent(0);System.err.println("//"+getPrefix()+"getColor();");
    	return delegate.getColor();
    }
    @Override
	public void setColor(Color color) {
    	// Same block as setBackground: c is declared at one level deeper and then passed to
    	// setColor.
    	indent(0);
    	System.err.println("{");
    	dumpColor(1,color);
    	indent(1);System.err.println(getPrefix()+"setColor(c);");
    	indent(0);System.err.println("}");
    	delegate.setColor(color);
    }
    
    @Override
	public void setPaintMode() {
    	indent(0);System.err.println("//"+getPrefix()+"setPaintMode();");
    	delegate.setPaintMode();
    }
    
    @Override
	public void setXORMode(Color color) {
    	indent(0);System.err.println("{");
    	dumpColor(1,color);
    	indent(1);System.err.println(getPrefix()+"setXORMode(c);");
    	indent(0);System.err.println("}");
    	delegate.setXORMode(color);
    }
    
    @Override
	public Font getFont()  {
    	indent(0);System.err.println("//"+getPrefix()+"getFont();");
    	return delegate.getFont();
    }
    // Rebuilds the font as source: an empty HashMap, one map.put for each attribute key present in
    // the font's attribute map, then a Font made from that map and held in local f.
    protected void dumpFont(int il,Font font) {
    	Map map=font.getAttributes();	
    	indent(il);System.err.println("java.util.HashMap map=new java.util.HashMap();");
    	// For color attributes, a Color value is emitted as local c through dumpColor, any other
    	// Paint is replaced by Color.black, and other values print as null.
    	if (map.containsKey(java.awt.font.TextAttribute.BACKGROUND)) {
    		Object o=map.get(java.awt.font.TextAttribute.BACKGROUND);
    		String cn=null;
    		if (o instanceof Color) {
    			dumpColor(1,(Color)o);cn="c";
    		} else if (o instanceof Paint) {
    			cn="Color.black";
    		}
    		indent(il);System.err.println("map.put(TextAttribute.BACKGROUND,"+cn+");");
    	}
    	if (map.containsKey(java.awt.font.TextAttribute.BIDI_EMBEDDING)) {
    		// The casts in this method assume each attribute holds the type read here; a value of
    		// another type throws ClassCastException before anything reaches the delegate.
    		Integer run=(Integer)map.get(java.awt.font.TextAttribute.BIDI_EMBEDDING);
    		if (run==null)
    			{ indent(il);System.err.println("map.put(TextAttribute.BIDI_EMBEDDING,null);");}
    		else {
				indent(il);System.err.println("map.put(TextAttribute.BIDI_EMBEDDING,new Integer("+run+"));");
    		}
    	}
    	if (map.containsKey(java.awt.font.TextAttribute.CHAR_REPLACEMENT)) {
    	}
    	if (map.containsKey(java.awt.font.TextAttribute.FAMILY)) {
    		String name=(String)map.get(java.awt.font.TextAttribute.FAMILY);
    		if (name==null)
    			{ indent(il);System.err.println("map.put(TextAttribute.FAMILY,null);");}
    		else {
    			indent(il);System.err.println("map.put(TextAttribute.FAMILY,\""+name+"\");");
    		}
    	}
    	if (map.containsKey(java.awt.font.TextAttribute.FONT)) {
    	}
    	if (map.containsKey(java.awt.font.TextAttribute.FOREGROUND)) {
    		Object o=map.get(java.awt.font.TextAttribute.FOREGROUND);
    		String cn=null;
    		if (o instanceof Color) {
    			dumpColor(1,(Color)o);cn="c";
    		} else if (o instanceof Paint) {
    			cn="Color.black";
    		}
    		indent(il);System.err.println("map.put(TextAttribute.FOREGROUND,"+cn+");");
    	}
    	if (map.containsKey(java.awt.font.TextAttribute.INPUT_METHOD_UNDERLINE)) {
    		// Values equal to a known underline constant print as that constant's name so the
    		// replay stays readable; any other integer prints as a number.
    		Integer run=(Integer)map.get(java.awt.font.TextAttribute.INPUT_METHOD_UNDERLINE);
    		if (run==null) {
    			indent(il);System.err.println("map.put(TextAttribute.INPUT_METHOD_UNDERLINE,null);");
    		} else if (run.intValue()==TextAttribute.UNDERLINE_LOW_ONE_PIXEL.intValue()) {
    			indent(il);System.err.println("map.put(TextAttribute.INPUT_METHOD_UNDERLINE,TextAttribute.UNDERLINE_LOW_ONE_PIXEL);");
    		} else if (run.intValue()==TextAttribute.UNDERLINE_LOW_TWO_PIXEL.intValue()) {
    			indent(il);System.err.println("map.put(TextAttribute.INPUT_METHOD_UNDERLINE,TextAttribute.UNDERLINE_LOW_TWO_PIXEL);");
    		} else if (run.intValue()==TextAttribute.UNDERLINE_LOW_DOTTED.intValue()) {
    			indent(il);System.err.println("map.put(TextAttribute.INPUT_METHOD_UNDERLINE,TextAttribute.UNDERLINE_LOW_DOTTED);");
    		} else if (run.intValue()==TextAttribute.UNDERLINE_LOW_GRAY.intValue()) {
    			indent(il);System.err.println("map.put(TextAttribute.INPUT_METHOD_UNDERLINE,TextAttribute.UNDERLINE_LOW_GRAY);");
    		} else if (run.intValue()==TextAttribute.UNDERLINE_LOW_DASHED.intValue()) {
    			indent(il);System.err.println("map.put(TextAttribute.INPUT_METHOD_UNDERLINE,TextAttribute.UNDERLINE_LOW_DASHED);");
    		} else {
				indent(il);System.err.println("map.put(TextAttribute.INPUT_METHOD_UNDERLINE,new Integer("+run+"));");
			}    		
    	}
    	if (map.containsKey(java.awt.font.TextAttribute.JUSTIFICATION)) {
    		Float run=(Float)map.get(java.awt.font.TextAttribute.JUSTIFICATION);
    		if (run==null) {
    			indent(il);System.err.println("map.put(TextAttribute.JUSTIFICATION,null);");
    		} else {
				indent(il);System.err.println("map.put(TextAttribute.JUSTIFICATION,new Float("+run+"));");
			}    		
    	}
    	if (map.containsKey(java.awt.font.TextAttribute.NUMERIC_SHAPING)) {
    	}
    	if (map.containsKey(java.awt.font.TextAttribute.POSTURE)) {
    		Float run=(Float)map.get(java.awt.font.TextAttribute.POSTURE);
    		if (run==null) {
    			indent(il);System.err.println("map.put(TextAttribute.POSTURE,null);");
    		} else {
				indent(il);System.err.println("map.put(TextAttribute.POSTURE,new Float("+run+"));");
			}    		   		
    	}
    	if (map.containsKey(java.awt.font.TextAttribute.RUN_DIRECTION)) {
    		Boolean run=(Boolean)map.get(java.awt.font.TextAttribute.RUN_DIRECTION);
    		if (run==null) {
    			indent(il);System.err.println("map.put(TextAttribute.RUN_DIRECTION,null);");
    		} else {
    			String cn=(run.booleanValue()==true)?"TextAttribute.RUN_DIRECTION_LTR":"TextAttribute.RUN_DIRECTION_RTL";
				indent(il);System.err.println("map.put(TextAttribute.RUN_DIRECTION,"+cn+");");
			}
    	}
    	if (map.containsKey(java.awt.font.TextAttribute.SIZE)) {
    		Float run=(Float)map.get(java.awt.font.TextAttribute.SIZE);
    		if (run==null) {
    			indent(il);System.err.println("map.put(TextAttribute.SIZE,null);");
    		} else {
				indent(il);System.err.println("map.put(TextAttribute.SIZE,new Float("+run+"));");
			}    		
    	}
    	if (map.containsKey(java.awt.font.TextAttribute.STRIKETHROUGH)) {
    		Boolean enabled=(Boolean)map.get(java.awt.font.TextAttribute.STRIKETHROUGH);
    		if (enabled==null) {
    			indent(il);System.err.println("map.put(TextAttribute.STRIKETHROUGH,null);");
    		} else {
				indent(il);System.err.println("map.put(TextAttribute.STRIKETHROUGH,new Boolean("+enabled+"));");
			}    		
    	}
    	if (map.containsKey(java.awt.font.TextAttribute.SUPERSCRIPT)) {
    		// Super- and subscript values are matched to their named constants the same way, with
    		// other integers printed as numbers.
    		Integer run=(Integer)map.get(java.awt.font.TextAttribute.SUPERSCRIPT);
    		if (run==null) {
    			indent(il);System.err.println("map.put(TextAttribute.SUPERSCRIPT,null);");
    		} else if (run.intValue()==TextAttribute.SUPERSCRIPT_SUPER.intValue()) {
    			indent(il);System.err.println("map.put(TextAttribute.SUPERSCRIPT,TextAttribute.SUPERSCRIPT_SUPER);");
    		} else if (run.intValue()==TextAttribute.SUPERSCRIPT_SUB.intValue()) {
    			indent(il);System.err.println("map.put(TextAttribute.SUPERSCRIPT,TextAttribute.SUPERSCRIPT_SUB);");
    		} else {
				indent(il);System.err.println("map.put(TextAttribute.SUPERSCRIPT,new Integer("+run+"));");
			}    		
    	}
    	if (map.containsKey(java.awt.font.TextAttribute.SWAP_COLORS)) {
    		Boolean enabled=(Boolean)map.get(java.awt.font.TextAttribute.SWAP_COLORS);
    		if (enabled==null) {
    			indent(il);System.err.println("map.put(TextAttribute.SWAP_COLORS,null);");
    		} else {
				indent(il);System.err.println("map.put(TextAttribute.SWAP_COLORS,new Boolean("+enabled+"));");
			}
    	}
    	if (map.containsKey(java.awt.font.TextAttribute.TRANSFORM)) {
    	}
    	if (map.containsKey(java.awt.font.TextAttribute.UNDERLINE)) {
    		Integer run=(Integer)map.get(java.awt.font.TextAttribute.UNDERLINE);
    		if (run==null) {
    			indent(il);System.err.println("map.put(TextAttribute.UNDERLINE,null);");
    		} else {
				indent(il);System.err.println("map.put(TextAttribute.UNDERLINE,new Integer("+run+"));");
			}
    	}
    	if (map.containsKey(java.awt.font.TextAttribute.WEIGHT)) {
    		Float run=(Float)map.get(java.awt.font.TextAttribute.WEIGHT);
    		if (run==null) {
    			indent(il);System.err.println("map.put(TextAttribute.WEIGHT,null);");
    		} else {
				indent(il);System.err.println("map.put(TextAttribute.WEIGHT,new Float("+run+"));");
			}    		
    	}
    	if (map.containsKey(java.awt.font.TextAttribute.WIDTH)) {
    		Float run=(Float)map.get(java.awt.font.TextAttribute.WIDTH);
    		if (run==null) {
    			indent(il);System.err.println("map.put(TextAttribute.WIDTH,null);");
    		} else {
				indent(il);System.err.println("map.put(TextAttribute.WIDTH,new Float("+run+"));");
			}    		
    	}
    	// Creates local f from the filled map; setFont and getFontMetrics then print calls that
    	// name f.
    	indent(il);System.err.println("java.awt.Font f=new java.awt.Font(map);");
    }
    @Override
	public void setFont(Font font) {
    	// The font is expanded inside braces so map, c and f stay local to this one call.
    	indent(0);System.err.println("{");
    	dumpFont(1,font);
    	indent(1);System.err.println(getPrefix()+"setFont(f);");
    	indent(0);System.err.println("}");
    	delegate.setFont(font);
    }
    @Override
	public FontMetrics getFontMetrics(Font f) {
    	// The font is rebuilt so the log shows it, but the metrics call itself is only a comment
    	// since its result is not replayed.
    	indent(0);System.err.println("{");
    	dumpFont(1,f);
    	indent(0);System.err.println("//"+getPrefix()+"getFontMetrics(f);");
    	indent(0);System.err.println("}");
    	return delegate.getFontMetrics(f);
    }
    @Override
	public FontMetrics getFontMetrics() {
    	indent(0);System.err.println("//"+getPrefix()+"getFontMetrics();");
    	return delegate.getFontMetrics();
    }
    @Override
	public Rectangle getClipBounds() {
    	indent(0);System.err.println("//"+getPrefix()+"getClipBounds();");
    	return delegate.getClipBounds();
    }
    @Override
	public void clipRect(int x,int y,int width,int height) {
    	// Integer clips are printed as direct calls with literal arguments, so no locals or braces
    	// are needed.
    	indent(0);System.err.println(getPrefix()+"clipRect("+x+","+y+","+width+","+height+");");
        delegate.clipRect(x, y, width, height);
    }
    
    @Override
	public void setClip(int x,int y,int width,int height) {
    	indent(0);System.err.println(getPrefix()+"setClip("+x+","+y+","+width+","+height+");");
        delegate.setClip(x, y, width, height);
    }
    // Reads the delegate's current matrix and prints it with four decimals as two rows, each
    // holding scale or shear values followed by the translation.
    void printTransform() {
    	AffineTransform at=delegate.getTransform();
    	if (at==null)
    		System.err.print("null");
    	// Translating the identity by (10,20) prints [[1.0000, 0.0000, 10.0000], [0.0000, 1.0000,
    	// 20.0000]].
    	System.err.printf("[[%.4f, %.4f, %.4f], [%.4f, %.4f, %.4f]]",at.getScaleX(),at.getShearX(),at.getTranslateX(),
    															at.getShearY(),at.getScaleY(),at.getTranslateY());
    }
    // The line starts with "DEBUG C&T:" and is not Java, so a replay must drop it; it shows the
    // transform and then the clip bounds read from the delegate.
    void printDebugState() {
    	System.err.print("DEBUG C&T: tr=");printTransform();
    	System.err.println(", clip="+delegate.getClipBounds());
    }
    @Override
	public void clip(Shape s) {
    	// The clip shape is rebuilt as s and applied with clip(s), after which the resulting
    	// transform and clip are reported.
    	indent(0);System.err.println("{");
    	dumpShape(1,s);
    	indent(1);System.err.println(getPrefix()+"clip(s);");
    	indent(0);System.err.println("}");
    	delegate.clip(s); 
    	printDebugState();
    }

    @Override
	public Shape getClip() {
    	// The current clip bounds are added as a trailing comment, since the clip shape itself has
    	// no source form.
    	indent(0);System.err.println("//"+getPrefix()+"getClip(); //bounds="+delegate.getClipBounds());
    	return delegate.getClip();
    }
    
    @Override
	public void setClip(Shape clip) {
    	// Same block as clip(Shape), but the replayed call replaces the clip instead of
    	// intersecting with it.
    	indent(0);System.err.println("{");
    	dumpShape(1,clip);
    	indent(1);System.err.println(getPrefix()+"setClip(s);");
    	indent(0);System.err.println("}");
    	delegate.setClip(clip);
    	printDebugState();
    }
     
    @Override
	public void copyArea(int x,int y,int width,int height,int dx,int dy) {
    	indent(0);System.err.println(getPrefix()+"copyArea("+x+","+y+","+width+","+height+","+dx+","+dy+");");
    	delegate.copyArea(x, y, width, height, dx, dy);
    }
    @Override
	public void drawLine(int x1,int y1,int x2,int y2) {
    	indent(0);System.err.println(getPrefix()+"drawLine("+x1+","+y1+","+x2+","+y2+");");
    	delegate.drawLine(x1, y1, x2, y2);	
    }

    @Override
	public void drawRect(int x,int y,int width,int height) {
    	indent(0);System.err.println(getPrefix()+"drawRect("+x+","+y+","+width+","+height+");");
    	delegate.drawRect(x, y, width, height); 
    }

    @Override
	public void fillRect(int x,int y,int width,int height) {
    	indent(0);System.err.println(getPrefix()+"fillRect("+x+","+y+","+width+","+height+");");
    	delegate.fillRect(x, y, width, height);
    }
    
    @Override
	public void clearRect(int x,int y,int width,int height) {
    	indent(0);System.err.println(getPrefix()+"clearRect("+x+","+y+","+width+","+height+");");
    	delegate.clearRect(x, y, width, height);
    }
    
    @Override
	public void drawRoundRect(int x,int y,int width,int height,int arcWidth,int arcHeight) {
    	indent(0);System.err.println(getPrefix()+"drawRoundRect("+x+","+y+","+width+","+height+","+arcWidth+","+arcHeight+");");
    	delegate.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    } 
    
    @Override
	public void fillRoundRect(int x,int y,int width,int height,int arcWidth,int arcHeight) {
    	indent(0);System.err.println(getPrefix()+"fillRoundRect("+x+","+y+","+width+","+height+","+arcWidth+","+arcHeight+");");
    	delegate.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
    
    @Override
	public void drawOval(int x,int y,int width,int height) {
    	indent(0);System.err.println(getPrefix()+"drawOval("+x+","+y+","+width+","+height+");");
    	delegate.drawOval(x, y, width, height);
    }

    @Override
	public void fillOval(int x,int y,int width,int height) {
    	indent(0);System.err.println(getPrefix()+"fillOval("+x+","+y+","+width+","+height+");");
    	delegate.fillOval(x, y, width, height);
    }
    
    @Override
	public void drawArc(int x,int y,int width,int height,int startAngle,int arcAngle) {
    	indent(0);System.err.println(getPrefix()+"drawArc("+x+","+y+","+width+","+height+","+startAngle+","+arcAngle+");");
    	delegate.drawArc(x, y, width, height, startAngle, arcAngle);
    }
  
    @Override
	public void fillArc(int x,int y,int width,int height,int startAngle,int arcAngle) {
    	indent(0);System.err.println(getPrefix()+"fillArc("+x+","+y+","+width+","+height+","+startAngle+","+arcAngle+");");
    	delegate.fillArc(x, y, width, height, startAngle, arcAngle);
    }
    
    // Prints a local int array declaration of the whole array, with no line break after the
    // closing "};"; callers print only the first nPoints entries' count separately.
    protected void dumpIntArray(int il,int a[],String name) {
    	indent(il);System.err.print("int[] "+name+"={");
    	// An empty array prints as "{}" because the loop and first element are both skipped.
    	if (a.length>0) {
    		System.err.print(a[0]);
    		for (int i=1;i<a.length;i++)
    		{	System.err.print(","+a[i]); 
    			// Breaks the line after every tenth index, so a 25-element array ends lines after
    			// a[10] and a[20], the first line holding eleven values.
    			if (i%10==0)
    			{System.err.println();indent(il);}
    		}
    	}
    	System.err.print("};");
    }
    @Override
	public void drawPolyline(int xPoints[],int yPoints[],int nPoints) {
    	// The arrays are declared as x and y in a brace block so the point data replays without
    	// name clashes.
    	indent(0);System.err.println("{");
    	dumpIntArray(1,xPoints,"x");
    	dumpIntArray(1,yPoints,"y");
    	indent(1);System.err.println(getPrefix()+"drawPolyline(x,y,"+nPoints+");");
    	indent(0);System.err.println("}");
    	delegate.drawPolyline(xPoints, yPoints, nPoints);	
    }

    @Override
	public void drawPolygon(int xPoints[],int yPoints[],int nPoints) {
    	indent(0);System.err.println("{");
    	// The polygon arrays use the names xPoints and yPoints, which the printed call below
    	// refers to.
    	dumpIntArray(1,xPoints,"xPoints");
    	dumpIntArray(1,yPoints,"yPoints");
    	indent(1);System.err.println(getPrefix()+"drawPolygon(xPoints,yPoints,"+nPoints+");");
    	indent(0);System.err.println("}");
    	delegate.drawPolygon(xPoints, yPoints, nPoints);
    }
   
    @Override
	public void fillPolygon(int xPoints[],int yPoints[],int nPoints) {
    	indent(0);System.err.println("{");
    	dumpIntArray(1,xPoints,"xPoints");
    	dumpIntArray(1,yPoints,"yPoints");
    	indent(1);System.err.println(getPrefix()+"fillPolygon(xPoints,yPoints,"+nPoints+");");
    	indent(0);System.err.println("}");
    	delegate.fillPolygon(xPoints, yPoints, nPoints);
    }
    
    @Override
	public boolean drawImage(Image img,int x,int y,ImageObserver observer) {
    	// Image draws are logged only as comments, and the delegate's boolean result is returned
    	// unchanged.
    	indent(0);System.err.println("//"+getPrefix()+"drawImage("+img+","+x+","+y+","+observer+");");
    	return delegate.drawImage(img, x, y, observer);
    } 

    @Override
	public boolean drawImage(Image img,int x,int y,int width,int height,ImageObserver observer) {
    	indent(0);System.err.println("//"+getPrefix()+"drawImage("+img+","+x+","+y+","+width+","+height+","+observer+");");
    	return delegate.drawImage(img, x, y, width, height, observer);
    } 
    
    @Override
	public boolean drawImage(Image img,int x,int y,Color bgcolor,ImageObserver observer) {
    	indent(0);System.err.println("//"+getPrefix()+"drawImage("+img+","+x+","+y+","+bgcolor+","+observer+");");
    	return delegate.drawImage(img, x, y, bgcolor, observer);
    } 

    @Override
	public boolean drawImage(Image img,int x,int y,int width,int height,Color bgcolor,ImageObserver observer) {
    	indent(0);System.err.println("//"+getPrefix()+"drawImage("+img+","+x+","+y+","+width+","+height+","+bgcolor+","+observer+");");
    	return delegate.drawImage(img, x, y, width, height, bgcolor, observer);
    }
    
    @Override
	public boolean drawImage(Image img,int dx1,int dy1,int dx2,int dy2,int sx1,int sy1,int sx2,int sy2,ImageObserver observer) {
    	indent(0);System.err.println("//"+getPrefix()+"drawImage("+img+","+dx1+","+dy1+","+dx2+","+dy2+","+sx1+","+sy1+","+sx2+","+sy2+","+observer+");");
    	return delegate.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    } 

    @Override
	public boolean drawImage(Image img,int dx1,int dy1,int dx2,int dy2,int sx1,int sy1,int sx2,int sy2,Color bgcolor,ImageObserver observer) {
    	indent(0);System.err.println("//"+getPrefix()+"drawImage("+img+","+dx1+","+dy1+","+dx2+","+dy2+","+sx1+","+sy1+","+sx2+","+sy2+","+bgcolor+","+observer+");");
    	return delegate.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
    }
    
    @Override
	public void dispose() {
    	// only trace disposal from the thread that created this proxy
    	if (threadName.equals(Thread.currentThread().toString())) {
	    	// Printing happens only on the creating thread, but the delegate is disposed on any
	    	// thread.
	    	indent(0);System.err.println(getPrefix()+"dispose();");
	    	// In block mode this closes the brace opened by the parent's create(); indent(-1)
	    	// places it one level up, e.g. a child at depth 3 prints "}" at depth 2, level with
	    	// that brace.
	    	if (mode==MODE_BLOCK)
	    	{indent(-1);System.err.println("}");}
    	}
    	delegate.dispose();
    }
}
