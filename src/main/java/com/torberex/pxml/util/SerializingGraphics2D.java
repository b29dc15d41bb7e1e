/*
 * Records Graphics2D calls as a stream of serialized command objects and later replays them on
 * another Graphics2D. Each drawing or state call builds a small DrawCommand that holds its
 * arguments in a form that can be written, and hands it to writeCommand, which writes it to the
 * shared ObjectOutputStream and resets the stream. replay reads the commands back in the same
 * order and calls execute on each one against the target. State setters also keep a local copy of
 * transform, clip, hints, paint, font and colours, so getters can answer without a target.
 * Graphics from create share the stream and, when disposed, emit commands that put the target back
 * into the parent's transform and clip.
 */
package com.torberex.pxml.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * An implementation of the Graphics2D API that serializes every graphic command to an ObjectOutputStream
 * To recreate the original image an ObjectInputStream can be replayed 
 */
public class SerializingGraphics2D extends Graphics2D implements Cloneable 
{
    public static final String COPYRIGHT = "(c) Copyright Example Software Corp.";
    /**
     * Shared trace logger that the command constructors and writeCommand use to report arguments
     * they cannot serialize and therefore drop.
     */
    static Logger LOG = Logger.getLogger(SerializingGraphics2D.class);
    
    /**
     * Every command goes to this stream, and children from create share it; with the no-argument
     * constructor it stays null until setOutput, so it must be set before the first call that
     * writes a command.
     */
    ObjectOutputStream       output;
    /**
     * The fields from here on mirror what was last set through this object so getters can answer
     * locally; nothing is ever read back from the replay target.
     */
    Composite        composite;
    Paint            paint;
    Stroke           stroke;
    /**
     * Created lazily by the first hint call; while it is null, getRenderingHint answers null.
     */
    Map              renderingHints;
    /**
     * Null stands for identity. The transforming methods create it on first use, and getTransform
     * returns a fresh identity while it is null.
     */
    AffineTransform  transform;
    Color            background;
    Color            color;
    FontRenderContext fontRenderContext;
    Font             font;
    /**
     * After create this is the same object as the parent's clip until clip or setClip assigns a
     * new one; dispose relies on that reference identity.
     */
    Shape            clip;
    /**
     * Set only by create; when it is non-null, dispose writes commands that return the replay
     * target to the parent's transform and clip.
     */
    SerializingGraphics2D parent;
    /**
     * Guards dispose so its restore and flush run at most once per object.
     */
    boolean          disposed;

    /**
     * Makes a shallow clone that shares the output stream and every other reference, but copies
     * hints and transform so that changing them in the copy does not alter this object's mirrored
     * state.
     */
    protected SerializingGraphics2D copy() 
    {
        SerializingGraphics2D result = null;
        // Cannot fail because the class implements Cloneable; null is returned only to satisfy the
        // checked exception.
        try { result = (SerializingGraphics2D) super.clone(); } 
        catch (CloneNotSupportedException ex) { return null; }
        if (renderingHints != null)
            result.renderingHints = new HashMap(renderingHints);
        if (transform != null)
            result.transform = (AffineTransform) transform.clone();
        return result;
    }
    
    /**
     * Leaves output null; setOutput must be called before any drawing or state call.
     */
    public SerializingGraphics2D() {}

    public SerializingGraphics2D(ObjectOutputStream output) 
    { 
        this.output = output;
    }

    /**
     * Only later commands go to the new stream; commands already written stay in the old one.
     */
    public void setOutput(ObjectOutputStream output)
    {
		this.output = output;
	}
    
    /**
     * Read <b>commands</b> from the input stream and execute the commands on the graphics object 
     */
    public static void replay(ObjectInputStream input, Graphics2D graphics) throws IOException
    {
        // Commands run strictly in recording order, because state commands such as transform or
        // clip affect every draw after them. The loop ends at a null object or at end of stream,
        // and the end of stream is swallowed so a stream that simply stops replays cleanly. A
        // missing command class is rethrown unchecked, and other IO errors propagate.
        try {
            DrawCommand command;
            while ((command = (DrawCommand) input.readObject()) != null)  
                command.execute(graphics);
            }
        catch (ClassNotFoundException ex) { throw new CantHappenException(ex); } 
        catch (EOFException ex) {}
    }

    @Override
    public void draw(Shape shape) 
    {
        writeCommand(new Draw(shape));
    }
    
    /**
     * Records an outline draw. A shape that is not Serializable is copied into a GeneralPath so
     * its geometry can still be written.
     */
    static class Draw extends DrawCommand 
    {
        Shape shape;
        Draw(Shape shape) 
        {
		    if (shape instanceof Serializable)
		        this.shape = shape;
            else
                this.shape = new GeneralPath(shape);
        }
        void execute(Graphics2D graphics) { graphics.draw(shape); }
    }

    @Override
    public boolean drawImage(Image image, AffineTransform transform, ImageObserver observer) 
    {
        // The image is converted to a BufferedImage at once and sent down the rendered-image path.
        // The observer is ignored and true is always returned, because the pixels are already
        // captured.
        drawRenderedImage(toBufferedImage(image), transform);
        return true;
    }

    @Override
    public void drawImage(BufferedImage image, BufferedImageOp op, int x,int y) 
    { 
        // The filter runs now, on the recording side, so only its output is stored and the target
        // only has to place it. For x=10, y=20 the matrix is a pure translation that puts the
        // image's top-left at (10, 20).
        drawRenderedImage(
            op.filter(image, null), /* Executed immediately */
            new AffineTransform(1, 
                                0, 
                                0, 
                                1,
                                x, 
                                y)/* Executed on other side */
            ); 
    }

    @Override
    public void drawRenderedImage(RenderedImage image, AffineTransform transform) 
    { 
	    // The command constructor PNG-encodes the image right away, so later changes to the
	    // caller's image do not reach the recording.
	    writeCommand(new DrawRenderedImage(image, transform)); 
    }

    /**
     * Holds the image as PNG bytes plus the transform. On replay the bytes are decoded again, and
     * an image that was null stays null.
     */
    static class DrawRenderedImage extends DrawCommand 
    {
        SerializedImage image;
        AffineTransform transform;
        DrawRenderedImage(RenderedImage image, AffineTransform transform) 
        {
		    this.image = new SerializedImage(image);
		    this.transform = transform;
        }
        void execute(Graphics2D graphics) { graphics.drawRenderedImage(image.toImage(), transform); }
    }

    @Override
    public void drawRenderableImage(RenderableImage image, AffineTransform transform) 
    { 
	    // A renderable image is turned into its default rendering here, so the recording carries
	    // pixels rather than the renderable description.
	    drawRenderedImage(image.createDefaultRendering(), transform); 
    }
    
    @Override
    public void drawString(String str, int x, int y) 
    { 
        // Integer coordinates are widened to float so both overloads record the same DrawText
        // command.
        drawString(str, (float) x, (float) y); 
        }
    
    @Override
    public void drawString(String str, float x, float y) 
    { 
        writeCommand(new DrawText(str, x, y)); 
    }
    
    /**
     * Only the string and position are stored. On replay the text is drawn with whatever font,
     * paint and transform the target holds at that point in the stream.
     */
    static class DrawText extends DrawCommand 
    {
        String text;
        float x, y;
        DrawText(String text, float x, float y) 
        {
            this.text = text;
            this.x = x; 
            this.y = y;
        }
        void execute(Graphics2D graphics) { graphics.drawString(text, x, y); }
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y) 
    { 
        // Widened to float so both overloads produce one command type.
        drawString(iterator, (float) x, (float)y); 
        }
    
    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) 
    { 
        writeCommand(new DrawAttributedString(iterator, x, y)); 
    }
    
    /**
     * Keeps the iterator only if it is Serializable. Otherwise the field stays null and a trace
     * message is logged; the command is still written and read, but replay skips the draw.
     */
    static class DrawAttributedString extends DrawCommand 
    {
        AttributedCharacterIterator iterator;
        float x, y;
        DrawAttributedString(AttributedCharacterIterator iterator, float x, float y) 
        {
		    if (iterator instanceof Serializable)
                this.iterator = iterator;
            else
                LOG.trace("WARNING: " + getClass().getName() + ": drawString() with a not serializable AttributedCharacterIterator of type " + iterator.getClass().getName() + " called");
            this.x = x; 
            this.y = y;
        }
        void execute(Graphics2D graphics) { if (iterator != null) graphics.drawString(iterator, x, y); }
    }

    @Override
    public void drawGlyphVector(GlyphVector glyphVector, float x,float y) 
    { 
        // Glyphs become their outline placed at (x, y) and are recorded as a filled shape, so the
        // target needs neither the font nor the glyph vector.
        fill(glyphVector.getOutline(x, y)); 
    }
    
    @Override
    public void fill(Shape shape) 
    { 
        writeCommand(new FillShape(shape)); 
    }
    
    /**
     * Converts shapes the same way Draw does, but replays them as a fill.
     */
    static class FillShape extends DrawCommand 
    {
        Shape shape;
        FillShape(Shape shape) 
        {
		    if (shape instanceof Serializable)
                this.shape = shape;
            else
                this.shape = new GeneralPath(shape);
        }
        void execute(Graphics2D graphics) { graphics.fill(shape); }
    }

    @Override
 	public boolean hit(Rectangle rect, Shape text, boolean onStroke) 
 	{
 		assert false;
 		return false;
 	}
 	
    @Override
 	public GraphicsConfiguration getDeviceConfiguration() 
 	{
 		assert false;
 		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        GraphicsConfiguration result = g.getDeviceConfiguration();
 		return result;
 	}
    
    @Override
    public void setComposite(Composite composite) 
    { 
        // The local copy is set even when the composite cannot be serialized, so getComposite can
        // report a composite that the replay never applies.
        this.composite = composite;
        writeCommand(new SetComposite(composite)); 
        }

    @Override
    public void setPaint(Paint paint) 
    { 
        // A null paint is ignored entirely: neither the mirrored paint nor the stream changes.
        if (paint == null)
            return;
        this.paint = paint;
        writeCommand(new SetPaint(paint)); 
        }
    
    @Override
    public void setStroke(Stroke stroke) 
    { 
        // The mirror takes any stroke. The command may drop it, in which case the target keeps its
        // previous stroke.
        this.stroke = stroke;
        writeCommand(new SetStroke(stroke)); 
        }
    
    @Override
    public void setRenderingHint(RenderingHints.Key key, Object value) 
    { 
        // The map is created on the first single hint.
        if (renderingHints == null) 
            renderingHints = new HashMap();
        renderingHints.put(key, value);
        // Recorded as a single-hint command, so the target keeps its other hints.
        writeCommand(new SetRenderingHint(key, value)); 
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key key) 
    { 
        return renderingHints == null ? null : renderingHints.get(key); 
        }
    
    @Override
    public void setRenderingHints(Map hints) 
    { 
        // The map is copied so the caller can keep changing its own. Both the mirror and, on
        // replay, the target's hints are replaced as a whole.
        renderingHints = new HashMap(hints);
        writeCommand(new SetRenderingHints(hints)); 
        }
    
    @Override
    public void addRenderingHints(Map hints) 
    { 
        // The first call builds the map from the argument; later calls merge into it, with new
        // values winning for keys already present.
        if (renderingHints == null) 
            renderingHints = new HashMap(hints);
        else
            renderingHints.putAll(hints);
        writeCommand(new AddRenderingHints(hints)); 
	}

    @Override
    public RenderingHints getRenderingHints() 
    { 
	    // Returns a new RenderingHints each time, which is empty while no hint has been set.
	    return new RenderingHints(renderingHints); 
    }

    @Override
    public void translate(int tx, int ty) 
    { 
        // Widened to double and handled by the double overload.
        translate ((double) tx, (double) ty); 
    }
    
    @Override
    public void translate(double tx, double ty) 
    {
        // The mirror starts from identity, so it tracks only the transforms recorded here, not one
        // the replay target already had.
        if (transform == null) transform = new AffineTransform(); 
        transform.translate(tx, ty);
	    writeCommand(new Translate(tx, ty)); 
    }

    @Override
    public void rotate(double theta) 
    {
        if (transform == null) transform = new AffineTransform(); 
        transform.rotate(theta);
	    writeCommand(new Rotate(theta)); 
    }

    @Override
    public void rotate(double theta, double x, double y) 
    {
        if (transform == null) transform = new AffineTransform(); 
        // Rotation about a pivot is recorded as its own command, so the target performs the same
        // combined operation.
        transform.rotate(theta, x, y);
	    writeCommand(new Rotate3(theta, x, y)); 
    }

    @Override
    public void scale(double sx, double sy) 
    {
        if (transform == null) transform = new AffineTransform(); 
        transform.scale(sx, sy);
	    writeCommand(new Scale(sx, sy)); 
    }

    @Override
    public void shear(double shx, double shy) 
    {
        if (transform == null) transform = new AffineTransform(); 
        transform.shear(shx, shy);
	    writeCommand(new Shear(shx, shy)); 
    }

    @Override
    public void transform(AffineTransform transform) 
    {
        if (this.transform == null) this.transform = new AffineTransform(); 
        // concatenate post-multiplies, the same order Graphics2D.transform uses, so both the
        // mirror and the target apply the argument in current user space.
        this.transform.concatenate(transform);
	    writeCommand(new ConcatTransform(transform)); 
    }

    @Override
    public void setTransform(AffineTransform transform) 
    { 
        // The mirror keeps a clone so later edits to the caller's object do not alter it. The
        // command holds the caller's object, but writeCommand serializes it at once, which
        // captures its current values.
        this.transform = transform == null ? null : (AffineTransform) transform.clone();
	    writeCommand(new SetTransform(transform)); 
    }

    @Override
    public AffineTransform getTransform() 
    { 
	    // Always returns a new object, so callers cannot change the mirrored transform through it.
	    return this.transform == null 
               ? new AffineTransform()
               : (AffineTransform) this.transform.clone(); 
    }

    @Override
    public Paint getPaint() 
    { 
        return paint; 
	}

    @Override
    public Composite getComposite() 
    { 
        return composite; 
        }
    
    @Override
    public void setBackground(Color background) 
    { 
        this.background = background; 
        writeCommand(new SetBackground(background)); 
    }
    
    @Override
    public Color getBackground() 
    { 
        return background; 
        }
    
    @Override
    public Stroke getStroke() 
    { 
        return stroke; 
        }
    
    @Override
    public FontRenderContext getFontRenderContext() 
    { 
        // With no stored context, returns a new one with an identity transform, no anti-aliasing
        // and fractional metrics on.
        return fontRenderContext == null 
             ? new FontRenderContext(null, false, true)
             : fontRenderContext; 
        }
    
    @Override
    public Graphics create() 
    { 
        // The child writes to the same stream, and the replay has only one target. Any parent
        // draws made before the child is disposed are therefore replayed with the child's
        // transform and clip.
        SerializingGraphics2D result = copy();
        if (result != null) result.parent = this;
        return result; 
        }
    
    //
    // Color and Font
    //

    @Override
    public Color getColor() 
    { 
        return color; 
        }
    
    @Override
    public void setColor(Color color) 
    { 
        this.color = color; 
        // The colour is mirrored and recorded; replay applies it as the target's current colour.
        writeCommand(new SetColor(color)); 
    }

    @Override
    public void setPaintMode() 
    { 
        // The paint or XOR mode is not mirrored locally and exists only in the stream.
        writeCommand(new SetPaintMode()); 
    }

    @Override
    public void setXORMode(Color color ) 
    { 
        writeCommand(new SetXorMode(color)); 
        }

    static class SetXorMode extends DrawCommand 
    {
        Color color;
        SetXorMode(Color color) { this.color = color; }
        void execute(Graphics2D graphics) { graphics.setXORMode(color); }
    }

    static class SetPaintMode extends DrawCommand 
    {
        SetPaintMode() 
        {
            }
        void execute(Graphics2D graphics) { graphics.setPaintMode(); }
    }
    
    static class SetColor extends DrawCommand 
    {
        Color color;
        SetColor(Color color) { this.color = color; }
        void execute(Graphics2D graphics) { graphics.setColor(color); }
    }
    
    static class SetBackground extends DrawCommand 
    {
        Color color;
        SetBackground(Color color) { this.color = color; }
        void execute(Graphics2D graphics) { graphics.setBackground(color); }
    }
    
    static class SetTransform extends DrawCommand 
    {
        AffineTransform transform;
        SetTransform(AffineTransform transform) { this.transform = transform; }
        void execute(Graphics2D graphics) { graphics.setTransform(transform); }
    }
    
    /**
     * Replayed with Graphics2D.transform, which concatenates onto the target's current transform
     * instead of replacing it; dispose relies on this to undo a child's changes.
     */
    static class ConcatTransform extends DrawCommand 
    {
        AffineTransform transform;
        ConcatTransform(AffineTransform transform) { this.transform = transform; }
        void execute(Graphics2D graphics) { graphics.transform(transform); }
    }
    
    static class Shear extends DrawCommand 
    {
        double shx, shy;
        Shear(double shx, double shy) { this.shx = shx; this.shy = shy; }
        void execute(Graphics2D graphics) { graphics.shear(shx, shy); }
    }
    
    static class Scale extends DrawCommand 
    {
        double sx, sy;
        Scale(double sx, double sy) { this.sx = sx; this.sy = sy; }
        void execute(Graphics2D graphics) { graphics.scale(sx, sy); }
    }
    
    static class Rotate3 extends DrawCommand 
    {
        double theta, x, y;
        Rotate3(double theta, double x, double y) { this.theta = theta; this.x = x; this.y = y; }
        void execute(Graphics2D graphics) { graphics.rotate(theta, x, y); }
    }
    
    static class Rotate extends DrawCommand 
    {
        double theta;
        Rotate(double theta) { this.theta = theta; }
        void execute(Graphics2D graphics) { graphics.rotate(theta); }
    }
    
    static class Translate extends DrawCommand 
    {
        double tx, ty;
        Translate(double tx, double ty) { this.tx = tx; this.ty = ty; }
        void execute(Graphics2D graphics) { graphics.translate(tx, ty); }
    }
    
    /**
     * Reuses the entry filtering of SetRenderingHints and changes only the replay call, from
     * replacing the hints to merging them.
     */
    static class AddRenderingHints extends SetRenderingHints 
    {
        AddRenderingHints(Map hints) { super(hints); }
        void execute(Graphics2D graphics) { graphics.addRenderingHints(hints); }
    }
    
    static class SetRenderingHints extends DrawCommand 
    {
        /**
         * Holds only the entries that passed the filter in the constructor.
         */
        HashMap hints = new HashMap();
        SetRenderingHints(Map hints) 
        { 
            Map.Entry entry;
            for (Iterator it = hints.entrySet().iterator(); it.hasNext();)
            {                
                entry = (Map.Entry) it.next();                
                Object key = entry.getKey(); 
            	Object value = entry.getValue(); 
				// An entry is kept only if its key is Serializable and its value is null or
				// Serializable. Each failing part is logged separately, so an entry with both a
				// bad key and a bad value logs two messages.
				if (key  instanceof Serializable && (value == null || value instanceof Serializable))
				    this.hints.put (key, value);
				if (! (key  instanceof Serializable)) 
				    LOG.trace("WARNING: " + getClass().getName() + ": setRenderingHints() with a not serializable Key of type "    + key.getClass().getName()    + " called");
				if (value != null && ! (value instanceof Serializable)) 
				    LOG.trace("WARNING: " + getClass().getName() + ": setRenderingHints() with a not serializable Object of type " + value.getClass().getName()  + " called");
				}}
		void execute(Graphics2D graphics) { graphics.setRenderingHints(hints); }
    }
    
    /**
     * A key that cannot be serialized leaves key null, and replay skips the command. A value that
     * cannot be serialized becomes null while the key is still replayed.
     */
    static class SetRenderingHint extends DrawCommand 
    {
        RenderingHints.Key    key;
        Object value;
        SetRenderingHint(RenderingHints.Key key, Object value) 
        { 
            if (key instanceof Serializable)
    		    this.key = key;
            else
                LOG.trace("WARNING: " + getClass().getName() + ": " + "setRenderingHint() with a not serializable Key of type " + key.getClass().getName() + " called");
			if (value == null || value instanceof Serializable)
			    this.value = value;
            else
                LOG.trace("WARNING: " + getClass().getName() + ": " + "setRenderingHint() with a not serializable Object of type " + value.getClass().getName() + " called");
        }
        void execute(Graphics2D graphics) { if (key != null) graphics.setRenderingHint(key, value); }
    }
    
    static class SetStroke extends DrawCommand 
    {
        Stroke stroke;
        SetStroke(Stroke stroke) 
        { 
	        // A Serializable stroke is kept as is, and a plain BasicStroke is wrapped in
	        // SerializableBasicStroke. Any other stroke is dropped, leaving the field null so
	        // replay keeps the target's current stroke.
	        if (stroke instanceof Serializable)
	            this.stroke = stroke;
            else if (stroke instanceof BasicStroke)
                this.stroke = new SerializableBasicStroke((BasicStroke) stroke);
            else
                LOG.trace("WARNING: " + getClass().getName() + ": setStroke() with a not serializable Stroke of type " + stroke.getClass().getName() + " called");
        }
        void execute(Graphics2D graphics) { if (stroke != null) graphics.setStroke(stroke); }
    }

    static class SetPaint extends DrawCommand 
    {
        Paint paint;
        SetPaint(Paint paint) 
        { 
		    // A paint that cannot be serialized is dropped, and replay keeps the target's current
		    // paint, while getPaint still returns the new one.
		    if (paint instanceof Serializable)
                this.paint = paint;
            else
                LOG.trace("WARNING: " + getClass().getName() + ": setPaint() with a not serializable Paint of type " + paint.getClass().getName() + " called");
        }
        void execute(Graphics2D graphics) { if (paint != null) graphics.setPaint(paint); }
    }
    
    static class SetComposite extends DrawCommand 
    {
        Composite composite;
        SetComposite(Composite composite) 
        { 
		    // The same rule as SetPaint: a composite that cannot be serialized is dropped and
		    // skipped on replay.
		    if (composite instanceof Serializable)
                this.composite = composite;
            else
                LOG.trace("WARNING: " + getClass().getName() + ": setComposite() with a not serializable Composite of type " + composite.getClass().getName() + " called");
        }
        void execute(Graphics2D graphics) { if (composite != null) graphics.setComposite(composite); }
    }

    @Override
 	public void copyArea(int x, int y, int width, int height, int dx, int dy) 
 	{
 	    // The copy happens only on the replay target, using whatever has been drawn there up to
 	    // this point in the stream.
 	    writeCommand(new CopyArea(x, y, width, height, dx, dy));
 	}
 	
	@Override
    public void drawLine(int x1, int y1, int x2, int y2)
    {
        writeCommand(new DrawLine(x1, y1, x2, y2));
    }
 	
	@Override
    public void drawRect(int x1, int y1, int width, int height)
    {
        writeCommand(new DrawRect(x1, y1, width, height));
    }
 	
	@Override
    public void fillRect(int x1, int y1, int width, int height)
    {
        writeCommand(new FillRect(x1, y1, width, height));
    }
 	
	@Override
    public void clearRect(int x1, int y1, int width, int height)
    {
        writeCommand(new ClearRect(x1, y1, width, height));
    }
 	
	@Override
    public void drawRoundRect(int x1, int y1, int width, int height, int arcWidth, int arcHeight)
    {
        writeCommand(new DrawRoundRect(x1, y1, width, height, arcWidth, arcHeight));
    }
	@Override
    public void fillRoundRect(int x1, int y1, int width, int height, int arcWidth, int arcHeight)
    {
        writeCommand(new FillRoundRect(x1, y1, width, height, arcWidth, arcHeight));
    }
	@Override
    public void drawOval(int x1, int y1, int width, int height)
    {
        writeCommand(new DrawOval(x1, y1, width, height));
    }
	@Override
    public void fillOval(int x1, int y1, int width, int height)
    {
        writeCommand(new FillOval(x1, y1, width, height));
    }
	@Override
    public void drawArc(int x1, int y1, int width, int height, int startAngle, int arcAngle)
    {
        writeCommand(new DrawArc(x1, y1, width, height, startAngle, arcAngle));
    }
	@Override
    public void fillArc(int x1, int y1, int width, int height, int startAngle, int arcAngle)
    {
        writeCommand(new FillArc(x1, y1, width, height, startAngle, arcAngle));
    }
	@Override
    public void drawPolyline(int xPoints[], int yPoints[], int nPoints)
    {
        writeCommand(new DrawPolyline(xPoints, yPoints, nPoints));
    }
	@Override
    public void drawPolygon(int xPoints[], int yPoints[], int nPoints)
    {
        writeCommand(new DrawPolygon(xPoints, yPoints, nPoints));
    }
	@Override
    public void fillPolygon(int xPoints[], int yPoints[], int nPoints)
    {
        writeCommand(new FillPolygon(xPoints, yPoints, nPoints));
    }
	
	@Override
 	public boolean drawImage(Image image, int x, int y, ImageObserver observer)
 	{
 	    // Uses the same translation-only matrix as the BufferedImageOp overload; for x=3, y=4 the
 	    // image's top-left lands at (3, 4).
 	    drawRenderedImage(
            toBufferedImage(image),
            new AffineTransform(1, 
                                0, 
                                0, 
                                1,
                                x, 
                                y));
        return true;
    }
	
	@Override
 	public boolean drawImage(Image image, int x, int y, int width, int height, ImageObserver observer)
 	{
 	    // The sized and tinted variants convert the image inside their command constructors and
 	    // store PNG bytes. Scaling and colouring happen only on replay, and the observer is
 	    // ignored.
 	    writeCommand(new DrawImageSized(image, x, y, width, height));
        return true;
    }
	
	@Override
 	public boolean drawImage(Image image, int x, int y, Color tint, ImageObserver observer)
 	{
 	    // On replay the tint is passed as drawImage's background colour, which is painted under
 	    // the image's non-opaque pixels.
 	    writeCommand(new DrawImageTinted(image, x, y, tint));
        return true;
    }
	
	@Override
 	public boolean drawImage(Image image, int x, int y, int width, int height, Color tint, ImageObserver observer)
 	{
 	    writeCommand(new DrawImageSizedTinted(image, x, y, width, height, tint));
        return true;
    }
	
	@Override
 	public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, 
	                         int sx1, int sy1, int sx2, int sy2, 
	                         ImageObserver observer)
 	{
 	    // The whole image is stored, not just the source region. On replay, the rectangle (sx1,
 	    // sy1)-(sx2, sy2) is mapped onto (dx1, dy1)-(dx2, dy2).
 	    writeCommand(new DrawImageRegion(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2));
        return true;
    }
	
	@Override
 	public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, 
                             int sx1, int sy1, int sx2, int sy2, 
	                         Color tint, ImageObserver observer)
 	{
 	    writeCommand(new DrawImageRegionTinted(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, tint));
        return true;
    }
	
    /**
     * A null clip stays null, and a clip that is not Serializable becomes a GeneralPath. Replay
     * uses Graphics2D.clip, which intersects with the target's current clip.
     */
    static class ClipShape extends DrawCommand 
    {
        Shape clip;
        ClipShape(Shape clip) 
        { 
		    if (clip instanceof Serializable)
                this.clip = clip;
            else if (clip != null)
                this.clip = new GeneralPath(clip);
        }
        void execute(Graphics2D graphics) { graphics.clip(clip); }
    }

    @Override
    public void dispose() 
    { 
        // Graphics.finalize calls dispose again, on the finalizer thread.
        if (disposed)
            return;
        disposed = true;
        // The restore is written only for children from create; a top-level object just flushes.
        if (parent != null)
        {
            // Undo the child's transform relative to the parent's, so the replay target keeps its own
            // transform (SetTransform would replace it).
            try
            {
                // If the target sits at child transform C and the parent is P, concatenating C^-1
                // * P gives C * C^-1 * P = P. For example, with a parent at identity and a child
                // translated by (5, 0), the inverse is a translation by (-5, 0) and the target
                // ends back at identity.
                AffineTransform restore = getTransform().createInverse();
                restore.concatenate(parent.getTransform());
                writeCommand(new ConcatTransform(restore));
                }
            catch (NoninvertibleTransformException ex) { writeCommand(new SetTransform(parent.getTransform())); }
            // Compares references: any clip or setClip in the child assigns a new object, which
            // triggers a reset to the parent's clip.
            if (clip != parent.clip)
                writeCommand(new SetClipShape(parent.clip));
        }
        try
        { 
            // Flushes but does not close the shared stream, so the parent and any other children
            // can keep writing.
            output.flush();
            }
        catch (IOException ex) { throw new RuntimeException(ex); }
    }
	
    @Override
    public Font getFont() 
    { 
        return font; 
        }
    
    @Override
    public void setFont(Font font) 
    { 
        this.font = font;
        writeCommand(new SetFont(font)); 
    }
    
    static class SetFont extends DrawCommand 
    {
        Font font;
        SetFont(Font font) 
        { 
            this.font = font;
            }
        void execute(Graphics2D graphics) { graphics.setFont(font); }
    }

    @Override
    public FontMetrics getFontMetrics(Font font) 
    { 
        // Metrics come from the default toolkit, not from the replay target.
        return Toolkit.getDefaultToolkit().getFontMetrics(font); 
        }
	
    @Override
    public Rectangle getClipBounds() 
    { 
        // A null clip means no clip has been set, and the bounds are then null too.
        return clip == null 
             ? null
             : clip.getBounds(); 
        }
    
    @Override
    public void clipRect(int x, int y, int width, int height) 
    { 
	    // Routed through clip so the mirror intersects and the stream records a ClipShape.
	    clip(new Rectangle2D.Double(x, y, width, height)); 
    }
    
    @Override
    public void setClip(int x, int y, int width, int height) 
    { 
        setClip (new Rectangle2D.Double(x, y, width, height)); 
    }
    
    @Override
    public void clip(Shape shape) 
    { 
        // The first clip is stored as given, and later ones intersect through Area. Clipping to
        // (0,0,100,100) and then to (50,50,100,100) leaves (50,50,50,50).
        if (clip == null) 
            clip = shape;
        else if (shape != null)
        {
            Area newClip = new Area(clip);
            newClip.intersect(new Area(shape));
            clip = newClip;
            }
		// The stream records the argument, not the intersection, because Graphics2D.clip on the
		// replay target performs the intersection itself.
		writeCommand(new ClipShape(shape));
        }
    
    @Override
    public Shape getClip() 
    { 
        return clip; 
        }
    
    @Override
    public void setClip(Shape clip) 
    { 
        // Stores the caller's shape without copying, and getClip returns that same object.
        this.clip = clip;
        writeCommand(new SetClipShape(clip)); 
    }
    
    /**
     * Converts the shape as ClipShape does, but replay replaces the target's clip instead of
     * intersecting with it.
     */
    static class SetClipShape extends DrawCommand 
    {
        Shape clip;
        SetClipShape(Shape clip) 
        { 
		    if (clip instanceof Serializable)
                this.clip = clip;
            else if (clip != null)
                this.clip = new GeneralPath(clip);
        }
        void execute(Graphics2D graphics) { graphics.setClip(clip); }
    }

    /**
     * The polygon and polyline commands keep references to the caller's arrays. writeCommand
     * serializes them at once, so later edits to the arrays do not reach the stream, and the whole
     * arrays are written even when nPoints is smaller.
     */
    static class FillPolygon extends DrawCommand 
    {
		int xPoints[], yPoints[], nPoints;
        FillPolygon(int xPoints[], int yPoints[], int nPoints) 
        { 
        	this.xPoints = xPoints;
        	this.yPoints = yPoints;
        	this.nPoints = nPoints;
		}
        void execute(Graphics2D graphics) { graphics.fillPolygon(xPoints, yPoints, nPoints); }
	}

    static class DrawPolygon extends DrawCommand 
    {
		int xPoints[], yPoints[], nPoints;
        DrawPolygon(int xPoints[], int yPoints[], int nPoints) 
        { 
        	this.xPoints = xPoints;
        	this.yPoints = yPoints;
        	this.nPoints = nPoints;
		}
        void execute(Graphics2D graphics) { graphics.drawPolygon(xPoints, yPoints, nPoints); }
	}

    static class DrawPolyline extends DrawCommand 
    {
		int xPoints[], yPoints[], nPoints;
        DrawPolyline(int xPoints[], int yPoints[], int nPoints) 
        { 
        	this.xPoints = xPoints;
        	this.yPoints = yPoints;
        	this.nPoints = nPoints;
		}
        void execute(Graphics2D graphics) { graphics.drawPolyline(xPoints, yPoints, nPoints); }
	}

    static class FillArc extends DrawCommand 
    {
		int x, y, width, height, startAngle, arcAngle;
        FillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
        { 
        	this.x          = x;
        	this.y          = y;
        	this.width      = width;
        	this.height     = height;
        	this.startAngle = startAngle;
        	this.arcAngle   = arcAngle;
		}
        void execute(Graphics2D graphics) { graphics.fillArc(x, y, width, height, startAngle, arcAngle); }
	}

    static class DrawArc extends DrawCommand 
    {
		int x, y, width, height, startAngle, arcAngle;
        DrawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
        { 
        	this.x          = x;
        	this.y          = y;
        	this.width      = width;
        	this.height     = height;
        	this.startAngle = startAngle;
        	this.arcAngle   = arcAngle;
		}
        void execute(Graphics2D graphics) { graphics.drawArc(x, y, width, height, startAngle, arcAngle); }
	}

    static class FillOval extends DrawCommand 
    {
		int x, y, width, height;
        FillOval(int x, int y, int width, int height)
        { 
        	this.x = x;
        	this.y = y;
        	this.width = width;
        	this.height = height;
		}
        void execute(Graphics2D graphics) { graphics.fillOval(x, y, width, height); }
	}

    static class DrawOval extends DrawCommand 
    {
		int x, y, width, height;
        DrawOval(int x, int y, int width, int height)
        { 
        	this.x = x;
        	this.y = y;
        	this.width = width;
        	this.height = height;
		}
        void execute(Graphics2D graphics) { graphics.drawOval(x, y, width, height); }
	}

    static class FillRoundRect extends DrawCommand 
    {
		int x, y, width, height, arcWidth, arcHeight;
        FillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
        { 
        	this.x = x;
        	this.y = y;
        	this.width = width;
        	this.height = height;
        	this.arcWidth = arcWidth;
        	this.arcHeight = arcHeight;
		}
        void execute(Graphics2D graphics) { graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight); }
	}

    static class DrawRoundRect extends DrawCommand 
    {
		int x, y, width, height, arcWidth, arcHeight;
        DrawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
        { 
        	this.x = x;
        	this.y = y;
        	this.width = width;
        	this.height = height;
        	this.arcWidth = arcWidth;
        	this.arcHeight = arcHeight;
		}
        void execute(Graphics2D graphics) { graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight); }
	}

    static class ClearRect extends DrawCommand 
    {
		int x, y, width, height;
        ClearRect(int x, int y, int width, int height)
        { 
        	this.x = x;
        	this.y = y;
        	this.width = width;
        	this.height = height;
		}
        void execute(Graphics2D graphics) { graphics.clearRect(x, y, width, height); }
	}

    static class FillRect extends DrawCommand 
    {
		int x, y, width, height;
        FillRect(int x, int y, int width, int height)
        { 
        	this.x = x;
        	this.y = y;
        	this.width = width;
        	this.height = height;
		}
        void execute(Graphics2D graphics) { graphics.fillRect(x, y, width, height); }
	}

    static class DrawRect extends DrawCommand 
    {
		int x, y, width, height;
        DrawRect(int x, int y, int width, int height)
        { 
        	this.x = x;
        	this.y = y;
        	this.width = width;
        	this.height = height;
		}
        void execute(Graphics2D graphics) { graphics.drawRect(x, y, width, height); }
	}

    static class DrawLine extends DrawCommand 
    {
		int x1, y1, x2, y2;
        DrawLine(int x1, int y1, int x2, int y2)
        { 
        	this.x1 = x1;
        	this.y1 = y1;
        	this.x2 = x2;
        	this.y2 = y2;
		}
        void execute(Graphics2D graphics) { graphics.drawLine(x1, y1, x2, y2); }
	}

    static class CopyArea extends DrawCommand 
    {
		int x, y, width, height, dx, dy;
        CopyArea(int x, int y, int width, int height, int dx, int dy) 
        {
        	this.x = x;
        	this.y = y;
        	this.width = width;
        	this.height = height;
        	this.dx = dx;
        	this.dy = dy;
		}
        void execute(Graphics2D graphics) { graphics.copyArea(x, y, width, height, dx, dy); }
	}

 	@Override
 	protected Object clone() { return copy(); }

 	/** Serialized image backed by a byte array. */
    static class SerializedImage implements Serializable {
    	byte[]     bytes;
    	public SerializedImage(RenderedImage image) {
    		if (image != null) { // else bytes=null is forwarded
    			ByteArrayOutputStream output;
    			output = new ByteArrayOutputStream();
    			// Errors while writing to the in-memory stream are wrapped as unchecked.
    			try { ImageIO.write(image, "png", output); } 
    			catch (IOException ex) { throw new CantHappenException(ex); }
    			bytes = output.toByteArray();
    		}
    	}
    	public BufferedImage toImage() {
    		try {
				// Null or empty bytes give null; ImageIO.read also gives null when no reader
				// recognizes the data.
				return bytes == null || bytes.length <= 0 ?
					null :
					ImageIO.read(new ByteArrayInputStream(bytes));
			} catch (IOException ex) { throw new CantHappenException(ex); }
    	}
    }
    
    /** Write a command to the output stream. */
    void writeCommand(Object command) {
    	// reset clears the stream's handle table after each command. An object written again, such
    	// as a transform changed between calls, is then serialized with its current values instead
    	// of as a back-reference to the first copy, and the table does not grow with every
    	// command.
    	try { output.writeObject(command); output.reset(); } 
		catch (NotSerializableException ex) {
			LOG.trace(
				"WARNING: " + getClass().getName() + 
				": failed to serialize " + command.getClass().getName() + 
				". Error:" + ex.getMessage());
		} 
		catch (IOException ex) { throw new RuntimeException(ex); }
	}

    static BufferedImage toBufferedImage(Image image) {
        // A BufferedImage is returned as is, not copied.
        if (image instanceof BufferedImage)
            return (BufferedImage)image;
        // This code ensures that all the pixels in the image are loaded
        image = new ImageIcon(image).getImage();
        // Determine if the image has transparent pixels
        boolean hasAlpha = hasAlpha(image);
        // Create a buffered image with a format that's compatible with the screen
        BufferedImage bimage = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        try { // Determine the type of transparency of the new buffered image
            // Opaque images get an OPAQUE compatible image, and any alpha selects BITMASK.
            int transparency = Transparency.OPAQUE;
            if (hasAlpha)
                transparency = Transparency.BITMASK;
            // Create the buffered image
            GraphicsDevice gs = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gs.getDefaultConfiguration();
            bimage = gc.createCompatibleImage(
                image.getWidth(null), image.getHeight(null), transparency);
        } 
        catch (HeadlessException e) { } // No screen
        if (bimage == null) { // Create a buffered image using the default color model
            int type = BufferedImage.TYPE_INT_RGB;
            if (hasAlpha)
                type = BufferedImage.TYPE_INT_ARGB;
            // The sizes are known here because ImageIcon already waited for the image to load.
            bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        }
        // Copy image to buffered image
        Graphics g = bimage.createGraphics();
        // Paint the image onto the buffered image
        g.drawImage(image, 0, 0, null);
        // Releases only the temporary graphics used for the copy; the returned image stays usable.
        g.dispose();
        return bimage;
    }
    
    /**
     * A BufferedImage answers from its colour model. Any other image has one pixel grabbed so the
     * PixelGrabber's colour model can be asked, and an interrupt during the grab is swallowed.
     */
    static boolean hasAlpha(Image image) {
        if (image instanceof BufferedImage)
            return ((BufferedImage) image).getColorModel().hasAlpha();
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, 1, 1, false);
        try        { grabber.grabPixels(); } 
        catch (InterruptedException e) { }
        return grabber.getColorModel().hasAlpha();
        }



    static class DrawImageSized extends DrawCommand 
    {
        SerializedImage image;
        int x, y, width, height;
        DrawImageSized(Image image, int x, int y, int width, int height) 
        {
        	this.image = new SerializedImage(toBufferedImage(image));
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
		}
        /**
         * The decoded image is already complete, so no observer is needed on replay.
         */
        void execute(Graphics2D graphics) { graphics.drawImage(this.image.toImage(), x, y, width, height, null); }
	}
    
    static class DrawImageTinted extends DrawCommand 
    {
        SerializedImage image;
        int x, y;
        Color bgcolor;
        DrawImageTinted(Image image, int x, int y, Color bgcolor) 
        {
        	this.image = new SerializedImage(toBufferedImage(image));
            this.x = x;
            this.y = y;
            this.bgcolor = bgcolor;
		}
        void execute(Graphics2D graphics) { graphics.drawImage(this.image.toImage(), x, y, bgcolor, null); }
	}
    
    static class DrawImageSizedTinted extends DrawCommand 
    {
        SerializedImage image;
        int x, y, width, height;
        Color bgcolor;
        DrawImageSizedTinted(Image image, int x, int y, int width, int height, Color bgcolor) 
        {
        	this.image = new SerializedImage(toBufferedImage(image));
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.bgcolor = bgcolor;
		}
        void execute(Graphics2D graphics) { graphics.drawImage(this.image.toImage(), x, y, width, height, bgcolor, null); }
	}
    
    static class DrawImageRegion extends DrawCommand 
    {
        SerializedImage image;
        int dx1, dy1, dx2, dy2;
        int sx1, sy1, sx2, sy2;
        DrawImageRegion(Image image, 
                        int dx1, int dy1, int dx2, int dy2, 
                        int sx1, int sy1, int sx2, int sy2) 
        {
        	this.image = new SerializedImage(toBufferedImage(image));
            this.dx1 = dx1;
            this.dy1 = dy1;
            this.dx2 = dx2;
            this.dy2 = dy2;
            this.sx1 = sx1;
            this.sy1 = sy1;
            this.sx2 = sx2;
            this.sy2 = sy2;
		}
        void execute(Graphics2D graphics) { graphics.drawImage(this.image.toImage(), dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null); }
	}
    
    static class DrawImageRegionTinted extends DrawCommand 
    {
        SerializedImage image;
        int dx1, dy1, dx2, dy2;
        int sx1, sy1, sx2, sy2;
        Color bgcolor;
        DrawImageRegionTinted(Image image, 
                              int dx1, int dy1, int dx2, int dy2, 
                              int sx1, int sy1, int sx2, int sy2,
                              Color bgcolor) 
        {
        	this.image = new SerializedImage(toBufferedImage(image));
            this.dx1 = dx1;
            this.dy1 = dy1;
            this.dx2 = dx2;
            this.dy2 = dy2;
            this.sx1 = sx1;
            this.sy1 = sy1;
            this.sx2 = sx2;
            this.sy2 = sy2;
            this.bgcolor = bgcolor;
		}
        void execute(Graphics2D graphics) { graphics.drawImage(this.image.toImage(), dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, null); }
	}
  
    /**
     * Base of every recorded command. Subclasses are static nested classes so serializing them
     * never pulls in the enclosing graphics object; their fields are the whole payload, and
     * execute replays one call on the target.
     */
    abstract static class DrawCommand implements Serializable 
	{
		abstract void execute(Graphics2D g);
	}
}
