/*
 * Wraps another Graphics2D and forwards each overridden call to it unchanged, passing arguments
 * through and returning its results. All drawing and all graphics state, such as colour, paint,
 * stroke, transform, clip, font and hints, live in the delegate. So a change made through the
 * proxy is seen by anyone else holding that delegate, and the other way round. Being a concrete
 * subclass, it supplies every abstract method of Graphics and Graphics2D, so a subclass can
 * override only the calls it wants to intercept and inherit forwarding for the rest. Methods that
 * Graphics already implements, such as the bounded create, are inherited and run through the
 * forwarded ones.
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
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/*
** A Graphics2D that forwards all methods to a delegate Graphics2D.
*/
public class Graphics2DProxy extends Graphics2D {
    public static final String copyright =
        "(c) Copyright Sample Software Co.";
  
    /**
     * The field is package-private and not final, so code in this package can retarget the proxy
     * after construction. Nothing checks it for null, so a null delegate fails on the first
     * forwarded call.
     */
    Graphics2D delegate;


    /**
     * Keeps a reference to the delegate as given; the proxy copies none of its state.
     */
    public Graphics2DProxy(Graphics2D delegate) {
        this.delegate = delegate;
    }
  
    /**
     * Drawing calls such as this render with the delegate's current paint, stroke, transform and
     * clip, which the setters below change on the delegate itself.
     */
    public void draw(Shape p0) {
        delegate.draw(p0);
    }
     
    /**
     * The boolean result comes from the delegate and follows the Graphics contract for whether the
     * image was fully drawn. The observer is passed through, so later image updates go to it.
     */
    public boolean drawImage(Image p0, AffineTransform p1, ImageObserver p2) {
        return delegate.drawImage(p0, p1, p2);
    }
    public void drawImage(BufferedImage p0, BufferedImageOp p1, int p2, int p3) {
        delegate.drawImage(p0, p1, p2, p3);
    }
    public void drawRenderedImage(RenderedImage p0, AffineTransform p1) {
        delegate.drawRenderedImage(p0, p1);
    }
    public void    drawRenderableImage(RenderableImage p0, AffineTransform p1) {
        delegate.drawRenderableImage(p0, p1);
    }
    public void drawChars(char[] p0, int p1, int p2, int p3, int p4) {
        delegate.drawChars(p0, p1, p2, p3, p4);
    }
    public void drawString(String p0, int p1, int p2) {
        delegate.drawString(p0, p1, p2);
    }
    public void drawString(String p0, float p1, float p2) {
        delegate.drawString(p0, p1, p2);
    }
    public void drawString(AttributedCharacterIterator p0, int p1, int p2) {
        delegate.drawString(p0, p1, p2);
    }
    public void drawString(AttributedCharacterIterator p0, float p1, float p2) {
        delegate.drawString(p0, p1, p2);
    }
    public void drawGlyphVector(GlyphVector p0, float p1, float p2) {
        delegate.drawGlyphVector(p0, p1, p2);
    }
     
    public void fill(Shape p0) {
        delegate.fill(p0); 
    }
     
    /**
     * Hit testing is done by the delegate against its own transform, clip and stroke.
     */
    public boolean hit(Rectangle p0, Shape p1, boolean p2) {
        return delegate.hit(p0, p1, p2);
    }
     
    public GraphicsConfiguration getDeviceConfiguration() {
        return delegate.getDeviceConfiguration();
    }
     
    public void    setComposite(Composite p0) {
        delegate.setComposite(p0); 
    }
     
    public void setPaint(Paint p0) {
        delegate.setPaint(p0); 
    }
     
    public void setStroke(Stroke p0) {
        delegate.setStroke(p0); 
    }
     
    /**
     * Hints are stored on the delegate, so reading them back through the proxy or through the
     * delegate gives the same values.
     */
    public void    setRenderingHint(RenderingHints.Key p0, Object p1) {
        delegate.setRenderingHint(p0, p1); 
    }
     
    public Object getRenderingHint(RenderingHints.Key p0) {
        return delegate.getRenderingHint(p0);
    }
     
    public void    setRenderingHints(Map p0) {
        delegate.setRenderingHints(p0); 
    }
     
    public void    addRenderingHints(Map<?,?> p0) {
        delegate.addRenderingHints(p0); 
    }
     
    public RenderingHints getRenderingHints() {
        return delegate.getRenderingHints();
    }
     
    /**
     * Transform changes accumulate in the delegate, so this translate also moves later drawing
     * done directly on the delegate.
     */
    public void translate(int p0, int p1) {
        delegate.translate(p0, p1); 
    }
     
    public void    translate(double p0, double p1) {
        delegate.translate(p0, p1); 
    }
     
    public void    rotate(double p0) {
        delegate.rotate(p0); 
    }
     
    public void    rotate(double p0, double p1, double p2) {
        delegate.rotate(p0, p1, p2); 
    }
     
    public void scale(double p0, double p1) {
        delegate.scale(p0, p1); 
    }
     
    public void shear(double p0, double p1) {
        delegate.shear(p0, p1); 
    }
     
    public void    transform(AffineTransform p0) {
        delegate.transform(p0); 
    }
     
    public void    setTransform(AffineTransform p0) {
        delegate.setTransform(p0); 
    }
     
    public AffineTransform getTransform() {
        return delegate.getTransform();
    }
     
    public Paint getPaint() {
        return delegate.getPaint();
    }
     
    public Composite    getComposite() {
        return delegate.getComposite();
    }
     
    public void    setBackground(Color p0) {
        delegate.setBackground(p0); 
    }
     
    public Color getBackground() {
        return delegate.getBackground();
    }
     
    public Stroke getStroke() {
        return delegate.getStroke();
    }
     
     
    public FontRenderContext getFontRenderContext() {
        return delegate.getFontRenderContext();
    }
     
     
    /**
     * Returns the delegate's new Graphics itself, not a proxy around it, so calls on the child
     * bypass this class and any subclass overrides. The inherited create with bounds calls this
     * method, then translate and clipRect on the child it returns.
     */
    public Graphics create() {
        return delegate.create();
    }
     
     
    public Color getColor() {
        return delegate.getColor();
    }
     
    public void    setColor(Color p0) {
        delegate.setColor(p0); 
    }
     
    public void    setPaintMode() {
        delegate.setPaintMode(); 
    }
     
    /**
     * XOR and paint modes are switched on the delegate, affecting every later drawing call,
     * whichever object it comes through.
     */
    public void    setXORMode(Color p0) {
        delegate.setXORMode(p0); 
    }
     
    public Font getFont() {
        return delegate.getFont();
    }
     
    public void    setFont(Font p0) {
        delegate.setFont(p0); 
    }
     
    public FontMetrics getFontMetrics(Font p0) {
        return delegate.getFontMetrics(p0);
    }
     
    public FontMetrics getFontMetrics() {
        return delegate.getFontMetrics();
    }
     
    public Rectangle    getClipBounds() {
        return delegate.getClipBounds();
    }
     
    /**
     * Clip changes intersect with or replace the delegate's clip, so they constrain all later
     * drawing on the delegate.
     */
    public void    clipRect(int p0, int p1, int p2, int p3) {
        delegate.clipRect(p0, p1, p2, p3); 
    }
     
    public void setClip(int p0, int p1, int p2, int p3) {
        delegate.setClip(p0, p1, p2, p3); 
    }
     
    public void clip(Shape p0) {
        delegate.clip(p0); 
    }
     
    public Shape getClip() {
        return delegate.getClip(); 
    }
     
    public void    setClip(Shape p0) {
        delegate.setClip(p0); 
    }
     
    public void    copyArea(int p0, int p1, int p2, int p3, int p4, int p5) {
        delegate.copyArea(p0, p1, p2, p3, p4, p5); 
    }
     
    public void drawLine(int p0, int p1, int p2, int p3) {
        delegate.drawLine(p0, p1, p2, p3); 
    }
     
    public void drawRect(int p0, int p1, int p2, int p3) {
        delegate.drawRect(p0, p1, p2, p3); 
    }
     
    public void fillRect(int p0, int p1, int p2, int p3) {
        delegate.fillRect(p0, p1, p2, p3); 
    }
     
    public void clearRect(int p0, int p1, int p2, int p3) {
        delegate.clearRect(p0, p1, p2, p3); 
    }
     
    public void    drawRoundRect(int p0, int p1, int p2, int p3, int p4, int p5) {
        delegate.drawRoundRect(p0, p1, p2, p3, p4, p5); 
    }
     
    public void    fillRoundRect(int p0, int p1, int p2, int p3, int p4, int p5) {
        delegate.fillRoundRect(p0, p1, p2, p3, p4, p5); 
    }
     
    public void drawOval(int p0, int p1, int p2, int p3) {
        delegate.drawOval(p0, p1, p2, p3); 
    }
     
    public void fillOval(int p0, int p1, int p2, int p3) {
        delegate.fillOval(p0, p1, p2, p3); 
    }
     
    public void    drawArc(int p0, int p1, int p2, int p3, int p4, int p5) {
        delegate.drawArc(p0, p1, p2, p3, p4, p5); 
    }
     
    public void    fillArc(int p0, int p1, int p2, int p3, int p4, int p5) {
        delegate.fillArc(p0, p1, p2, p3, p4, p5); 
    }
     
    public void    drawPolyline(int[] p0, int[] p1, int p2) {
        delegate.drawPolyline(p0, p1, p2); 
    }
     
    public void    drawPolygon(int[] p0, int[] p1, int p2) {
        delegate.drawPolygon(p0, p1, p2); 
    }
     
    public void    fillPolygon(int[] p0, int[] p1, int p2) {
        delegate.fillPolygon(p0, p1, p2); 
    }
     
    public boolean drawImage(Image p0, int p1, int p2, ImageObserver p3) {
        return delegate.drawImage(p0, p1, p2, p3);
    }
     
    public boolean drawImage(Image p0, int p1, int p2, int p3, int p4, ImageObserver p5) {
        return delegate.drawImage(p0, p1, p2, p3, p4, p5);
    }
     
    public boolean drawImage(Image p0, int p1, int p2, Color p3, ImageObserver p4) {
        return delegate.drawImage(p0, p1, p2, p3, p4);
    }
     
    public boolean drawImage(Image p0, int p1, int p2, int p3, int p4, Color p5, ImageObserver p6) {
        return delegate.drawImage(p0, p1, p2, p3, p4, p5, p6);
    }
     
    public boolean drawImage(Image p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8, ImageObserver p9) {
        return delegate.drawImage(p0, p1, p2, p3, p4, p5, p6, p7, p8, p9);
    }
     
    public boolean drawImage(Image p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8, Color p9, ImageObserver p10) {
        return delegate.drawImage(p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10);
    }
     
    /**
     * Disposes the delegate itself; since the proxy holds no other state, any later call is
     * forwarded to a disposed Graphics.
     */
    public void dispose() {
        delegate.dispose();
    }
}
