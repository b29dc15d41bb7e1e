/*
 * Translates Java2D drawing calls into C++ source text for a Qt QPainter named painter, printed
 * line by line to a PrintStream, while mirroring just enough state (transform, color, stroke,
 * font, clip, composite) to answer getters and skip output for repeated settings. The indent and
 * outdent methods write matching braces, and every multi-line command that declares a C++ local
 * such as path, pen, matrix, gradient or font is wrapped in its own brace scope so repeated names
 * do not collide. The constructor opens a scope with painter.save(), create and createForNode
 * clone the context and open a nested one, and dispose writes painter.restore() and closes it, so
 * each context must be disposed once, on its creating thread, for the braces and save/restore
 * pairs to balance. Calls with no Qt mapping write a C++ comment line naming the call and return a
 * neutral value such as null, false, true or an empty hints object.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.LayoutNode;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.DocGraphics2D;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.SerializableBasicStroke;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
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
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.PrintStream;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * Extension to Java's {@link java.awt.Graphics2D} that records drawing calls as C++/Qt commands to a PrintStream.
 */
public class QtGraphics2D extends DocGraphics2D implements Cloneable {
    public static final String COPYRIGHT = "(c) Copyright Example Vendor Corp.";

    // Extend Graphics2D to make an AWT-like interface that records all calls into translated versions for Qt.
    // Most functionality is either ignored, or partially implemented
    Composite composite = null;
    /**
     * Only setClip(Shape) updates this field; clipRect, setClip(int,int,int,int) and clip(Shape)
     * write Qt clip commands but leave it unchanged.
     */
    Shape clip = null;
    /**
     * setFont compares against this by reference, so passing the same Font object again writes
     * nothing.
     */
    Font font = new Font("SansSerif", Font.PLAIN, 12);
    /**
     * Mirror of the world transform built up so far; each transform call updates it in step with
     * the emitted command, setTransform derives its relative matrix from it, and clone gives each
     * child its own copy.
     */
    AffineTransform transform = new AffineTransform();
    /**
     * Number of four-space units written before each line; indent raises it and outdent lowers it.
     */
    int indentLevel;
    PrintStream out;
    /**
     * Colour used by applyPen for the pen; setColor compares against it by reference.
     */
    Color color = Color.black;
    Stroke stroke = new BasicStroke();
    /**
     * Set by dispose; after that writeIndent throws, so further output through this context fails.
     */
    boolean disposed = false;
    /**
     * Captured from Thread.toString() at construction and compared in dispose; clones copy the
     * same value, so a child made on another thread still matches the creator's thread.
     */
    String threadName;
    /**
     * A 2x2 in-memory image's graphics, used only to answer getFontMetrics, since this recorder
     * has no real device to measure with.
     */
    Graphics2D scratchGraphics;

    /**
     * The given indent is the level of the opening brace; everything after it is written one level
     * deeper, and the initial brush of opaque black matches the starting color field.
     */
    public QtGraphics2D(PrintStream out, int indent) {
        super();
        threadName = Thread.currentThread().toString();
        scratchGraphics = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB).createGraphics();

        this.out = out;
        this.indentLevel = indent;

        indent();
        writeIndent();
        out.println("painter.save();");
        writeIndent();
        out.println("painter.setBrush(QBrush(QColor(0,0,0,255)));");
    }

    /**
     * Writes the brace at the current level before incrementing, so the brace lines up with the
     * surrounding code and the lines up to the matching outdent are nested one level deeper.
     */
    protected void indent() {
        writeIndent();
        out.println("{");
        indentLevel++;
    }

    /**
     * Decrements before writing so the closing brace lines up with its opening brace.
     */
    protected void outdent() {
        indentLevel--;
        writeIndent();
        out.println("}");
    }

    /**
     * Nearly every emitted line begins here, so the disposed check stops most output from a
     * context after dispose.
     */
    protected void writeIndent() {
        if (disposed)
            throw new CantHappenException(Res.getCodedMessage(33111, "stylesheet",
                    "QtGraphics2D.indent", "Internal error: function called on a disposed context"));

        for (int i = 0; i < indentLevel; i++) {
            out.print("    ");
        }
    }

    /**
     * Strokes s in colour c without changing the context's colour: the color field is swapped only
     * while applyPen builds the pen, and the emitted C++ saves the old pen and puts it back after
     * drawPath. Unlike draw, the brush is left as it is.
     */
    @Override
    public void drawShapeWithColor(Shape s, Color c) {
        indent();
        appendPath(s);
        writeIndent();
        out.println("QPen oldPen=painter.pen();");
        // applyPen reads the color field rather than taking a parameter, so the field itself must
        // hold c while it runs.
        Color old = color;
        color = c;
        applyPen();
        color = old;
        writeIndent();
        out.println("painter.drawPath(path);");
        writeIndent();
        out.println("painter.setPen(oldPen);");
        outdent();
    }

    /**
     * Builds the shape as a local path in its own brace scope, then strokes it with whatever pen
     * the painter currently has.
     */
    @Override
    public void draw(Shape s) {
        indent();
        appendPath(s);
        writeIndent();
        out.println("QBrush oldBrush=painter.brush();");
        writeIndent();
        // The brush is cleared so drawPath strokes the outline only. It is put back afterwards
        // for the commands that follow.
        out.println("painter.setBrush(Qt::NoBrush);");
        writeIndent();
        out.println("painter.drawPath(path);");
        writeIndent();
        out.println("painter.setBrush(oldBrush);");
        outdent();
    }

    /**
     * Image variants with no Qt translation write only a C++ comment naming the call; returning
     * true tells the caller the image is complete, so no observer callback is expected.
     */
    @Override
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        writeIndent();
        out.println("//boolean drawImage(Image img, AffineTransform xform, ImageObserver obs)");
        return true;
    }

    @Override
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        writeIndent();
        out.println("//void drawImage(BufferedImage img, BufferedImageOp op, int x, int y)");
    }

    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        writeIndent();
        out.println("//void drawRenderedImage(RenderedImage img, AffineTransform xform)");
    }

    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        writeIndent();
        out.println("//void drawRenderableImage(RenderableImage img, AffineTransform xform)");
    }

    /** Escape quotes in string and return the escaped string suitable for inserting inside a C string. */
    protected String escapeString(String s) {
        // Double quotes and backslashes are escaped, and line breaks become \n or \r escapes.
        // Example: say "hi" becomes say \"hi\".
        StringBuffer sb = new StringBuffer();
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            if (ch == '\n') {
                sb.append("\\n");
                continue;
            }
            if (ch == '\r') {
                sb.append("\\r");
                continue;
            }
            // Every other character, including non-ASCII text, is copied unchanged.
            if (ch == '"' || ch == '\\')
                sb.append('\\');
            sb.append(ch);
        }
        return sb.toString();
    }

    @Override
    public void drawString(String str, int x, int y) {
        // Java's baseline origin is passed straight through as the Qt text position using the
        // integer overload.
        writeIndent();
        out.println("painter.drawText(" + x + "," + y + ",\"" + escapeString(str) + "\");");
    }

    @Override
    public void drawString(String str, float x, float y) {
        writeIndent();
        // QPointF keeps fractional positions that the integer overload would lose.
        out.println("painter.drawText(QPointF(" + x + "," + y + "),\"" + escapeString(str) + "\");");
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        writeIndent();
        out.println("//void drawString(AttributedCharacterIterator iterator, int x, int y)");
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        writeIndent();
        out.println("//void drawString(AttributedCharacterIterator iter, float x, float y)");
    }

    /**
     * The text comes from glyphVectorToString, so the drawn string is only a debugging aid, and a
     * warning comment line is written before it.
     */
    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y) {
        writeIndent();
        out.println("//WARNING: drawGlyphVector() called");
        writeIndent();
        out.println("painter.drawText(QPointF(" + x + "," + y + "),\"" + escapeString(glyphVectorToString(g)) + "\");");
    }

    /**
     * Note: this is just for debug! This doesn't map Java glyph codes onto the standard unicode values that Qt uses,
     * and the result is not a Java Unicode string.
     */
    protected String glyphVectorToString(GlyphVector g) {
        // Each glyph code is shifted by a fixed character offset and cast to char, so the result
        // has exactly getNumGlyphs characters.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < g.getNumGlyphs(); i++)
            sb.append((char) (g.getGlyphCode(i) + 'a' - 'D'));
        return sb.toString();
    }

    /**
     * Declares a C++ local named path in the current scope and replays the shape's segments into
     * it, so callers wrap it in indent/outdent; a second declaration in one scope would not
     * compile. Coordinates are written in user space with an f suffix, e.g. 10 becomes 10.0f, and
     * the painter's world matrix applies the transform.
     */
    protected void appendPath(Shape s) {
        if (!(s instanceof GeneralPath))
            s = new GeneralPath(s);
        // An identity transform keeps the coordinates untransformed, since translate, rotate and
        // the others are already sent to the painter.
        PathIterator it = ((GeneralPath) s).getPathIterator(new AffineTransform());
        // Six slots is the most a segment fills: a cubic segment gives two control points and an
        // end point.
        double[] coords = new double[6];

        writeIndent();
        out.println("QPainterPath path;");
        while (!it.isDone()) {
            switch (it.currentSegment(coords)) {
            case PathIterator.SEG_MOVETO:
                writeIndent();
                out.println("path.moveTo(" + coords[0] + "f," + coords[1] + "f);");
                break;
            case PathIterator.SEG_LINETO:
                writeIndent();
                out.println("path.lineTo(" + coords[0] + "f," + coords[1] + "f);");
                break;
            case PathIterator.SEG_QUADTO:
                writeIndent();
                out.println("path.quadTo(" + coords[0] + "f," + coords[1] + "f," + coords[2] + "f," + coords[3]
                        + "f);");
                break;
            case PathIterator.SEG_CUBICTO:
                writeIndent();
                out.println("path.cubicTo(" + coords[0] + "f," + coords[1] + "f," + coords[2] + "f," + coords[3] + "f,"
                        + coords[4] + "f," + coords[5] + "f);");
                break;
            case PathIterator.SEG_CLOSE:
                writeIndent();
                out.println("path.closeSubpath();");
                break;
            // PathIterator defines only the five segment types above, so this branch only writes a
            // marker line without indentation.
            default:
                out.println("//HUH? ");
                break;
            }
            it.next();
        }
    }

    @Override
    public void fill(Shape s) {
        indent();
        appendPath(s);
        writeIndent();
        out.println("painter.fillPath(path,painter.brush());");
        outdent();
    }

    @Override
    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        writeIndent();
        out.println("//boolean hit(Rectangle rect, Shape s, boolean onStroke)");
        return false;
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        writeIndent();
        out.println("//WARNING: getDeviceConfiguration() called");
        return null;
    }

    @Override
    public void setComposite(Composite comp) {
        composite = comp;
        if (comp instanceof AlphaComposite) {
            AlphaComposite ac = (AlphaComposite) comp;
            writeIndent();
            out.println("painter.setOpacity(" + ac.getAlpha() + ");");
            // The indentation is written once before the switch, so whichever mode line follows is
            // indented.
            writeIndent();
            switch (ac.getRule()) {
            case AlphaComposite.CLEAR:
                out.println("painter.setCompositionMode(QPainter::CompositionMode_Clear);");
                break;
            case AlphaComposite.SRC:
                out.println("painter.setCompositionMode(QPainter::CompositionMode_Source);");
                break;
            case AlphaComposite.SRC_OVER:
                out.println("painter.setCompositionMode(QPainter::CompositionMode_SourceOver);");
                break;
            case AlphaComposite.DST_OVER:
                out.println("painter.setCompositionMode(QPainter::CompositionMode_DestinationOver);");
                break;
            case AlphaComposite.SRC_IN:
                out.println("painter.setCompositionMode(QPainter::CompositionMode_SourceIn);");
                break;
            case AlphaComposite.DST_IN:
                out.println("painter.setCompositionMode(QPainter::CompositionMode_DestinationIn);");
                break;
            case AlphaComposite.SRC_OUT:
                out.println("painter.setCompositionMode(QPainter::CompositionMode_SourceOut);");
                break;
            case AlphaComposite.DST_OUT:
                out.println("painter.setCompositionMode(QPainter::CompositionMode_DestinationOut);");
                break;
            case AlphaComposite.DST:
                out.println("painter.setCompositionMode(QPainter::CompositionMode_Destination);");
                break;
            case AlphaComposite.SRC_ATOP:
                out.println("painter.setCompositionMode(QPainter::CompositionMode_SourceAtop);");
                break;
            case AlphaComposite.DST_ATOP:
                out.println("painter.setCompositionMode(QPainter::CompositionMode_DestinationAtop);");
                break;
            case AlphaComposite.XOR:
                out.println("painter.setCompositionMode(QPainter::CompositionMode_Xor);");
                break;
            default:
                throw new CantHappenException(Res.getCodedMessageWithArgs(33112, "stylesheet",
                        "QtGraphics2D.setComposite", "Internal error: Illegal composite rule {0}", new Object[] {
                            Integer.valueOf(ac.getRule())
                        }));
            }
        } else {
            if (null != comp) {
                writeIndent();
                out.println("//WARNING: void setComposite(" + comp.getClass().getName() + " comp) called");
            }
        }
    }

    /**
     * Components are in the 0 to 255 range in red, green, blue, alpha order, e.g. Color.red
     * becomes QColor(255,0,0,255).
     */
    protected String colorToQt(Color c) {
        return "QColor(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha() + ")";
    }

    /**
     * A Color sets only the brush, not the color field or pen, so getColor and later strokes are
     * unaffected. A GradientPaint puts point1/color1 at Qt position 0 and point2/color2 at
     * position 1, inside its own scope; cyclic maps to ReflectSpread, otherwise PadSpread. Any
     * other paint gets a warning comment and null writes nothing.
     */
    @Override
    public void setPaint(Paint paint) {
        if (paint instanceof Color) {
            Color color = (Color) paint;
            writeIndent();
            out.println("painter.setBrush(QBrush(" + colorToQt(color) + "));");
        } else if (paint instanceof GradientPaint) {
            GradientPaint gp = (GradientPaint) paint;
            Point2D p1 = gp.getPoint1();
            Point2D p2 = gp.getPoint2();
            Color c1 = gp.getColor1();
            Color c2 = gp.getColor2();

            indent();
            writeIndent();
            out.println("QLinearGradient gradient(" + p1.getX() + "," + p1.getY() + "," + p2.getX() + "," + p2.getY()
                    + ");");
            writeIndent();
            out.println("gradient.setColorAt(0," + colorToQt(c1) + ");");
            writeIndent();
            out.println("gradient.setColorAt(1," + colorToQt(c2) + ");");
            writeIndent();
            if (gp.isCyclic())
                out.println("gradient.setSpread(QGradient::ReflectSpread);");
            else
                out.println("gradient.setSpread(QGradient::PadSpread);");
            writeIndent();
            out.println("painter.setBrush(gradient);");
            outdent();
        } else if (null != paint) {
            writeIndent();
            out.println("//WARNING: void setPaint(" + paint.getClass().getName() + " paint) called");
        }
    }

    /**
     * Maps the stroke's end cap to Qt's name; BUTT becomes FlatCap since both end exactly at the
     * endpoint. Any other value throws.
     */
    protected String capStyleName(BasicStroke bs) {
        switch (bs.getEndCap()) {
        case BasicStroke.CAP_BUTT:
            return "Qt::FlatCap";
        case BasicStroke.CAP_ROUND:
            return "Qt::RoundCap";
        case BasicStroke.CAP_SQUARE:
            return "Qt::SquareCap";
        default:
            throw new CantHappenException(Res.getCodedMessageWithArgs(33113, "stylesheet",
                    "QtGraphics2D.getQtCapStyleFromCurrentBasicStroke",
                    "Internal error: Invalid end cap value {0}", new Object[] {
                        Integer.valueOf(bs.getEndCap())
                    }));
        }
    }

    /**
     * Maps the stroke's line join to Qt's name and throws for any value outside the three
     * BasicStroke constants.
     */
    protected String joinStyleName(BasicStroke bs) {
        switch (bs.getLineJoin()) {
        case BasicStroke.JOIN_MITER:
            return "Qt::MiterJoin";
        case BasicStroke.JOIN_ROUND:
            return "Qt::RoundJoin";
        case BasicStroke.JOIN_BEVEL:
            return "Qt::BevelJoin";
        default:
            throw new CantHappenException(Res.getCodedMessageWithArgs(33114, "stylesheet",
                    "QtGraphics2D.getQtJoinStyleFromCurrentBasicStroke", "Internal error: Invalid line join {0}",
                    new Object[] {
                        Integer.valueOf(bs.getLineJoin())
                    }));
        }
    }

    /**
     * Builds a pen from the current color field and stroke inside its own scope, because it
     * declares a local named pen. A SerializableBasicStroke is unwrapped to its BasicStroke; an
     * empty or null dash array gives a single solid-line constructor, a dash array gives a dash
     * vector plus setters, and any other stroke falls back to a pen built from the colour alone.
     */
    protected void applyPen() {
        BasicStroke bs;
        if (stroke instanceof BasicStroke) {
            bs = (BasicStroke) stroke;
        } else if (stroke instanceof SerializableBasicStroke) {
            bs = ((SerializableBasicStroke) stroke).getStroke();
        } else {
            bs = null;
        }

        if (null != bs) {
            indent();
            float[] pat = bs.getDashArray();
            if (null == pat || pat.length == 0) {
                writeIndent();
                out.println("QPen pen(" + colorToQt(color) + "," + bs.getLineWidth() + "," + "Qt::SolidLine" + ","
                        + capStyleName(bs) + "," + joinStyleName(bs) + ");");
            } else {
                writeIndent();
                out.println("QPen pen(" + colorToQt(color) + ");");
                writeIndent();
                out.println("QVector<qreal> dashes;");
                writeIndent();
                // The dash vector is written with the stream operator, e.g. a dash array of {4,2}
                // prints dashes<<4.0<<2.0;.
                out.print("dashes");
                for (int i = 0; i < pat.length; i++) {
                    out.print("<<" + pat[i]);
                }
                out.println(";");
                writeIndent();
                // These statements are written with print, not println, so they share one output
                // line, which C++ accepts; a later println ends that line.
                out.print("pen.setDashPattern(dashes);");
                writeIndent();
                out.print("pen.setWidthF(" + bs.getLineWidth() + ");");
                writeIndent();
                out.print("pen.setCapStyle(" + capStyleName(bs) + ");");
                writeIndent();
                out.print("pen.setJoinStyle(" + joinStyleName(bs) + ");");
            }
            if (bs.getLineJoin() != BasicStroke.JOIN_MITER) {
                writeIndent();
                out.println("pen.setMiterLimit(" + bs.getMiterLimit() + ");");
            }
            writeIndent();
            out.println("painter.setPen(pen);");
            outdent();
        } else {
            writeIndent();
            out.println("painter.setPen(QPen(" + colorToQt(color) + "));");
        }
    }

    @Override
    public void setStroke(Stroke s) {
        if (stroke != s) {
            stroke = s;
            applyPen();
            if (null != s && !(s instanceof BasicStroke)) {
                writeIndent();
                out.println("//WARNING: void setStroke(" + s.getClass().getName() + " stroke) called");
            }
        }
    }

    /**
     * Matches the value by reference against the RenderingHints constants and returns that
     * constant's name for the logged comment; anything else, including null, gives a marker text
     * instead of throwing.
     */
    protected String renderingHintValueName(Object value) {
        if (value == RenderingHints.VALUE_ANTIALIAS_ON)
            return "VALUE_ANTIALIAS_ON";
        if (value == RenderingHints.VALUE_ANTIALIAS_OFF)
            return "VALUE_ANTIALIAS_OFF";
        if (value == RenderingHints.VALUE_ANTIALIAS_DEFAULT)
            return "VALUE_ANTIALIAS_DEFAULT";
        if (value == RenderingHints.VALUE_RENDER_SPEED)
            return "VALUE_RENDER_SPEED";
        if (value == RenderingHints.VALUE_RENDER_QUALITY)
            return "VALUE_RENDER_QUALITY";
        if (value == RenderingHints.VALUE_RENDER_DEFAULT)
            return "VALUE_RENDER_DEFAULT";
        if (value == RenderingHints.VALUE_DITHER_DISABLE)
            return "VALUE_DITHER_DISABLE";
        if (value == RenderingHints.VALUE_DITHER_ENABLE)
            return "VALUE_DITHER_ENABLE";
        if (value == RenderingHints.VALUE_DITHER_DEFAULT)
            return "VALUE_DITHER_DEFAULT";
        if (value == RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            return "VALUE_TEXT_ANTIALIAS_ON";
        if (value == RenderingHints.VALUE_TEXT_ANTIALIAS_OFF)
            return "VALUE_TEXT_ANTIALIAS_OFF";
        if (value == RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT)
            return "VALUE_TEXT_ANTIALIAS_DEFAULT";
        if (value == RenderingHints.VALUE_FRACTIONALMETRICS_OFF)
            return "VALUE_FRACTIONALMETRICS_OFF";
        if (value == RenderingHints.VALUE_FRACTIONALMETRICS_ON)
            return "VALUE_FRACTIONALMETRICS_ON";
        if (value == RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT)
            return "VALUE_FRACTIONALMETRICS_DEFAULT";
        if (value == RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
            return "VALUE_INTERPOLATION_NEAREST_NEIGHBOR";
        if (value == RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            return "VALUE_INTERPOLATION_BILINEAR";
        if (value == RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            return "VALUE_INTERPOLATION_BICUBIC";
        if (value == RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED)
            return "VALUE_ALPHA_INTERPOLATION_SPEED";
        if (value == RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY)
            return "VALUE_ALPHA_INTERPOLATION_QUALITY";
        if (value == RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT)
            return "VALUE_ALPHA_INTERPOLATION_DEFAULT";
        if (value == RenderingHints.VALUE_COLOR_RENDER_SPEED)
            return "VALUE_COLOR_RENDER_SPEED";
        if (value == RenderingHints.VALUE_COLOR_RENDER_QUALITY)
            return "VALUE_COLOR_RENDER_QUALITY";
        if (value == RenderingHints.VALUE_COLOR_RENDER_DEFAULT)
            return "VALUE_COLOR_RENDER_DEFAULT";
        if (value == RenderingHints.VALUE_STROKE_DEFAULT)
            return "VALUE_STROKE_DEFAULT";
        if (value == RenderingHints.VALUE_STROKE_NORMALIZE)
            return "VALUE_STROKE_NORMALIZE";
        if (value == RenderingHints.VALUE_STROKE_PURE)
            return "VALUE_STROKE_PURE";
        return "ERROR!! unknown value";
    }

    @Override
    public void setRenderingHint(RenderingHints.Key key, Object value) {
        writeIndent();
        out.println("//void setRenderingHint(" + renderingHintKeyName(key) + "," + renderingHintValueName(value) + ")");
    }

    /**
     * Reference lookup of the hint key's constant name, with a marker text for unknown keys or
     * null.
     */
    protected String renderingHintKeyName(RenderingHints.Key key) {
        if (key == RenderingHints.KEY_ANTIALIASING)
            return "KEY_ANTIALIASING";
        if (key == RenderingHints.KEY_RENDERING)
            return "KEY_RENDERING";
        if (key == RenderingHints.KEY_DITHERING)
            return "KEY_DITHERING";
        if (key == RenderingHints.KEY_TEXT_ANTIALIASING)
            return "KEY_TEXT_ANTIALIASING";
        if (key == RenderingHints.KEY_FRACTIONALMETRICS)
            return "KEY_FRACTIONALMETRICS";
        if (key == RenderingHints.KEY_INTERPOLATION)
            return "KEY_INTERPOLATION";
        if (key == RenderingHints.KEY_ALPHA_INTERPOLATION)
            return "KEY_ALPHA_INTERPOLATION";
        if (key == RenderingHints.KEY_COLOR_RENDERING)
            return "KEY_COLOR_RENDERING";
        if (key == RenderingHints.KEY_STROKE_CONTROL)
            return "KEY_STROKE_CONTROL";
        return "ERROR!! unknown key";
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key key) {
        writeIndent();
        out.println("//WARNING: Object getRenderingHint(" + renderingHintKeyName(key) + ") called");
        return null;
    }

    @Override
    public void setRenderingHints(Map hints) {
        writeIndent();
        out.println("//void setRenderingHints(Map hints)");
    }

    @Override
    public void addRenderingHints(Map hints) {
        writeIndent();
        out.println("//void addRenderingHints(Map hints)");
    }

    @Override
    public RenderingHints getRenderingHints() {
        writeIndent();
        out.println("//WARNING RenderingHints getRenderingHints() called");
        return new RenderingHints(null);
    }

    @Override
    public void translate(int x, int y) {
        if (x != 0 || y != 0) {
            writeIndent();
            out.println("painter.translate(" + x + "," + y + ");");
            transform.translate(x, y);
        }
    }

    @Override
    public void translate(double tx, double ty) {
        // Same as the int version, with zero offsets skipped.
        if (tx != 0 || ty != 0) {
            writeIndent();
            out.println("painter.translate(" + tx + "," + ty + ");");
            transform.translate(tx, ty);
        }
    }

    @Override
    public void rotate(double theta) {
        if (theta != 0.0) {
            writeIndent();
            out.println("painter.rotate(" + Math.toDegrees(theta) + ");");
            transform.rotate(theta);
        }
    }

    @Override
    public void rotate(double theta, double x, double y) {
        writeIndent();
        out.println("painter.translate(" + x + "," + y + ");");
        writeIndent();
        out.println("painter.rotate(" + Math.toDegrees(theta) + ");");
        writeIndent();
        out.println("painter.translate(" + -x + "," + -y + ");");
        transform.rotate(theta, x, y);
    }

    @Override
    public void scale(double sx, double sy) {
        if (sx != 1.0 || sy != 1.0) {
            writeIndent();
            out.println("painter.scale(" + sx + "," + sy + ");");
            transform.scale(sx, sy);
        }
    }

    @Override
    public void shear(double shx, double shy) {
        writeIndent();
        out.println("painter.shear(" + shx + "," + shy + ");");
        transform.shear(shx, shy);
    }

    /**
     * Declares a C++ local named matrix, so callers wrap it in a scope. Java's getters map to Qt's
     * order m11=scaleX, m12=shearY, m21=shearX, m22=scaleY; e.g. a pure translation by (5,7) gives
     * QMatrix matrix(1.0,0.0,0.0,1.0,5.0,7.0).
     */
    protected void appendMatrix(AffineTransform xform) {
        writeIndent();
        // QMatrix arguments: m11, m12, m21, m22, dx, dy
        out.println("QMatrix matrix(" + xform.getScaleX() + "," + xform.getShearY() + "," + xform.getShearX() + ","
                + xform.getScaleY() + "," + xform.getTranslateX() + "," + xform.getTranslateY() + ");");
    }

    @Override
    public void transform(AffineTransform xform) {
        if (!xform.isIdentity()) {
            indent();
            appendMatrix(xform);
            writeIndent();
            out.println("painter.setWorldMatrix(matrix,true);"); // combine the matrix with the current world matrix.
            outdent();
            transform.concatenate(xform);
        }
    }

    @Override
    public void setTransform(AffineTransform Tx) {
        AffineTransform inverse = null;
        try {
            inverse = transform.createInverse();
        } catch (NoninvertibleTransformException e) {
            throw new CantHappenException(e); // the original transform was not invertible.
        }
        AffineTransform delta = (AffineTransform) Tx.clone();
        delta.preConcatenate(inverse);
        // Emit the change from the current transform to the new one.
        indent();
        appendMatrix(delta);
        writeIndent();
        out.println("painter.setWorldMatrix(matrix,true);"); // combine the matrix with the current world matrix.
        outdent();
        // The mirror holds a copy, so later changes to the caller's Tx object do not alter it.
        transform = (AffineTransform) Tx.clone();
    }

    @Override
    public AffineTransform getTransform() {
        return (AffineTransform) transform.clone();
    }

    @Override
    public Paint getPaint() {
        writeIndent();
        out.println("//WARNING: Paint getPaint() called");
        return null;
    }

    @Override
    public Composite getComposite() {
        return composite;
    }

    @Override
    public void setBackground(Color color) {
        writeIndent();
        out.println("painter.setBackgroundMode(Qt::OpaqueMode);");
        writeIndent();
        out.println("painter.setBackground(QBrush(" + colorToQt(color) + "));");
    }

    @Override
    public Color getBackground() {
        writeIndent();
        out.println("//WARNING: Color getBackground() called");
        return null;
    }

    @Override
    public Stroke getStroke() {
        return stroke;
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        return new FontRenderContext(null, false, true);
    }

    @Override
    protected Object clone() {
        QtGraphics2D ng = null;

        try {
            ng = (QtGraphics2D) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new CantHappenException(e);
        }
        if (transform != null) {
            ng.transform = (AffineTransform) transform.clone();
        }
        return ng;
    }

    @Override
    public Graphics createForNode(LayoutNode node) {
        QtGraphics2D g2d = (QtGraphics2D) clone();
        g2d.indent();
        g2d.writeIndent();
        g2d.out.println("painter.save();");

        return g2d;
    }

    @Override
    public Graphics create() {
        QtGraphics2D g2d = (QtGraphics2D) clone();
        g2d.indent();
        g2d.writeIndent();
        g2d.out.println("painter.save();");

        return g2d;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color c) {
        if (color != c) {
            color = c;
            applyPen();
            writeIndent();
            out.println("painter.setBrush(QBrush(" + colorToQt(c) + "));");
        }
    }

    @Override
    public void setPaintMode() {
        // NYI
        writeIndent();
        out.println("//void setPaintMode()");
    }

    @Override
    public void setXORMode(Color c1) {
        // NYI
        writeIndent();
        out.println("//void setXORMode(Color c1)");
    }

    @Override
    public Font getFont() {
        return font;
    }

    /**
     * Declares a C++ local named font, so callers wrap it in a scope. Names are matched by prefix:
     * SansSerif maps to Helvetica, Serif to Times, Courier to Courier, anything else to its family
     * name, always with the integer point size. The second line rebuilds the font for the
     * painter's device so its metrics follow that device.
     */
    protected void appendFont(Font f) {
        writeIndent();
        String name = f.getName();
        if (name.startsWith("Sans") || name.startsWith("sans"))
            out.println("QFont font(\"Helvetica\"," + f.getSize() + ");");
        else if (name.startsWith("Serif") || name.startsWith("serif"))
            out.println("QFont font(\"Times\"," + f.getSize() + ");");
        else if (name.startsWith("Courier") || name.startsWith("courier"))
            out.println("QFont font(\"Courier\"," + f.getSize() + ");");
        else
            out.println("QFont font(\"" + f.getFamily() + "\"," + f.getSize() + ");");
        writeIndent();
        out.println("font=QFont(font,painter.device());");
    }

    @Override
    public void setFont(Font font) {
        if (this.font != font) {
            this.font = font;
            indent();
            appendFont(font);

            writeIndent();
            out.println("painter.setFont(font);");
            outdent();
        }
    }

    @Override
    public FontMetrics getFontMetrics(Font f) {
        return scratchGraphics.getFontMetrics(f);
    }

    @Override
    public Rectangle getClipBounds() {
        writeIndent();
        out.println("//WARNING: Rectangle getClipBounds() called");
        return null;
    }

    @Override
    public void clipRect(int x, int y, int width, int height) {
        writeIndent();
        out.println("painter.setClipRect(" + x + "," + y + "," + width + "," + height + ",Qt::IntersectClip);");
    }

    @Override
    public void setClip(int x, int y, int width, int height) {
        writeIndent();
        out.println("painter.setClipRect(" + x + "," + y + "," + width + "," + height + ",Qt::ReplaceClip);");
    }

    @Override
    public void clip(Shape s) {
        indent();
        appendPath(s);
        writeIndent();
        out.println("painter.setClipPath(path,Qt::IntersectClip);");
        outdent();
    }

    @Override
    public Shape getClip() {
        return clip;
    }

    @Override
    public void setClip(Shape clip) {
        this.clip = clip;
        if (null != clip) {
            indent();
            appendPath(clip);
            writeIndent();
            out.println("painter.setClipPath(path,Qt::ReplaceClip);");
            outdent();
        }
    }

    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        writeIndent();
        out.println("//void copyArea(int x, int y, int width, int height, int dx, int dy)");
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        writeIndent();
        out.println("painter.drawLine(" + x1 + "," + y1 + "," + x2 + "," + y2 + ");");
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        writeIndent();
        out.println("painter.drawRect(" + x + "," + y + "," + width + "," + height + ");");
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        // In Qt this is drawn with no pen, with fill color being the painter.brush color.
        writeIndent();
        out.println("painter.fillRect(" + x + "," + y + "," + width + "," + height + ",painter.brush());");
    }

    @Override
    public void clearRect(int x, int y, int width, int height) {
        // In Qt this is drawn with no pen, with fill color being the painter background.
        writeIndent();
        out.println("painter.fillRect(" + x + "," + y + "," + width + "," + height + ",painter.background());");
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        draw(new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight));
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        fill(new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight));
    }

    @Override
    public void drawOval(int x, int y, int width, int height) {
        writeIndent();
        out.println("painter.drawEllipse(" + x + "," + y + "," + width + "," + height + ");");
    }

    @Override
    public void fillOval(int x, int y, int width, int height) {
        // Fill an ellipse path with the current brush.
        indent();
        writeIndent();
        out.println("QPainterPath ellipse;");
        writeIndent();
        out.println("ellipse.addEllipse(" + x + "," + y + "," + width + "," + height + ");");
        out.println("painter.fillPath(ellipse,painter.brush());");
        outdent();
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        writeIndent();
        out.println("painter.drawArc(" + x + "," + y + "," + width + "," + height + "," + (startAngle * 16) + ","
                + (arcAngle * 16) + ");");
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        fill(new Arc2D.Double(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
    }

    /**
     * Declares a C++ array named points, so callers wrap it in a scope. Zero points gives {}. A
     * line break follows the entries at indices 10, 20 and so on, so the first output line holds
     * eleven points and later lines ten. Both arrays need at least nPoints entries.
     */
    protected void appendPoints(int[] xPoints, int[] yPoints, int nPoints) {
        writeIndent();
        out.print("QPoint points[]={");
        if (nPoints > 0) {
            out.print("QPoint(" + xPoints[0] + "," + yPoints[0] + ")");
            for (int i = 1; i < nPoints; i++) {
                out.print(",QPoint(" + xPoints[i] + "," + yPoints[i] + ")");
                if (i % 10 == 0) {
                    out.println();
                    writeIndent();
                }
            }
        }
        out.println("};");
    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        indent();
        appendPoints(xPoints, yPoints, nPoints);
        writeIndent();
        out.println("painter.drawPolyline(points," + nPoints + ");");
        outdent();
    }

    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        indent();
        int[] xPoints_;
        int[] yPoints_;
        // Close the outline by repeating the first point if needed.
        if (xPoints[nPoints - 1] != xPoints[0] || yPoints[nPoints - 1] != yPoints[0]) {
            xPoints_ = new int[nPoints + 1];
            yPoints_ = new int[nPoints + 1];
            for (int i = 0; i < nPoints; i++) {
                xPoints_[i] = xPoints[i];
                yPoints_[i] = yPoints[i];
            }
            xPoints = xPoints_;
            yPoints = yPoints_;
            xPoints[xPoints.length - 1] = xPoints[0];
            yPoints[yPoints.length - 1] = yPoints[0];
            nPoints++;
        }

        appendPoints(xPoints, yPoints, nPoints);
        writeIndent();
        out.println("painter.drawPolyline(points," + nPoints + ");");
        outdent();
    }

    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        indent();
        appendPoints(xPoints, yPoints, nPoints);
        writeIndent();
        out.println("painter.drawPolygon(points," + nPoints + ");");
        outdent();
    }

    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        writeIndent();
        out.println("//WARNING: boolean drawImage(Image img, int x, int y, ImageObserver observer) called");
        return true;
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        int w = -1;
        int h = -1;

        try {
            // A width and height of -1 grab the whole image from its origin, and true forces the
            // default ARGB colour model so getPixels returns ints.
            PixelGrabber pl = new PixelGrabber(img, 0, 0, -1, -1, true);
            pl.grabPixels();

            w = pl.getWidth();
            h = pl.getHeight();

            // The image pixels are written out as a byte array literal.
            int tmp[] = (int[]) pl.getPixels();

	    indent();
	    writeIndent();

            out.println("static const uchar pixels[]={");
            for(int i = 0; i < tmp.length - 1; i++) {
                // Each pixel is split low byte first, e.g. 0xFF112233 becomes 51,34,17,255, the
                // in-memory layout of a 32-bit ARGB value on little-endian hosts.
                out.print("" + (tmp[i] & 0xff) + "," + ((tmp[i] >> 8) & 0xff) + "," + ((tmp[i] >> 16) & 0xff)
                    + "," + ((tmp[i] >> 24) & 0xff) + ",");
                // A line break follows every twentieth pixel, that is every 80 bytes.
                if((i + 1) % 20 == 0) {
		      writeIndent();
                      out.println();
                }
            }
            // The last pixel is written separately so the literal ends without a trailing comma.
            out.println("" + (tmp[tmp.length - 1] & 0xff) + "," + ((tmp[tmp.length - 1] >> 8) & 0xff) + ","
                + ((tmp[tmp.length - 1] >> 16) & 0xff) + "," + ((tmp[tmp.length - 1] >> 24) & 0xff) + "};");

	    writeIndent();
	    out.println("static const QImage image(pixels," + w + "," + h + ",QImage::Format_ARGB32);");

	    // If either requested dimension differs from the grabbed one, the image is scaled without
	    // keeping its aspect ratio, e.g. a 32x32 image drawn at 64x32 takes the third branch; only
	    // an exact size match draws the image unscaled.
	    if(w != width && h != height) {
                writeIndent();
                out.println("static const QImage scaledImage=image.scaled(" + width + "," + height
                        + ",Qt::IgnoreAspectRatio," + "Qt::SmoothTransformation);");
                writeIndent();
                out.println("painter.drawImage(" + x + "," + y + ",scaledImage);");
            } else if(w == width && h != height) {
                writeIndent();
                out.println("const QImage scaledImage=image.scaled(" + width + "," + height + ",Qt::IgnoreAspectRatio,"
                    + "Qt::SmoothTransformation);");
                writeIndent();
                out.println("painter.drawImage(" + x + "," + y + ",scaledImage);");
            } else if(w != width && h == height) {
                writeIndent();
                out.println("const QImage scaledImage=image.scaled(" + width + "," + height + ",Qt::IgnoreAspectRatio,"
                    + "Qt::SmoothTransformation);");
                writeIndent();
                out.println("painter.drawImage(" + x + "," + y + ",scaledImage);");
            } else {
                writeIndent();
                out.println("painter.drawImage(" + x + "," + y + ",image);");
            }
            outdent();

        } catch (InterruptedException e) {
            // Thrown if grabPixels is interrupted while waiting for the pixels.
            throw new CantHappenException(e);
        }

        return true;
    }

    @Override
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        writeIndent();
        out.println("//WARNING boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) called");
        return true;
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        writeIndent();
        out.println("//WARNING boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) called");
        return true;
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            ImageObserver observer) {
        writeIndent();
        out.println("//WARNING boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) called");
        return true;
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            Color bgcolor, ImageObserver observer) {
        writeIndent();
        out.println("//WARNING boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) called");
        return true;
    }

    @Override
    public void dispose() {
        // Only the thread that created this context closes its scope.
        if (threadName.equals(Thread.currentThread().toString())) {
            writeIndent();
            out.println("painter.restore();");
            outdent();
            disposed = true;
        }
    }
}
