package com.torberex.pxml.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A serializable version of GradientPaint.
 */
public class SerializableGradientPaint implements Paint, Serializable {
	/**
	 * Copyright notice.
	 */
	public static final String copyright = "(c) Copyright Sample Corp.";

	/**
	 * GradientPaint is not serializable, so it is kept transient and rebuilt by readObject from
	 * its two colors, two points and cyclic flag. Every method dereferences it, so it must be
	 * non-null once constructed.
	 */
	protected transient GradientPaint gradient;

	/**
	 * Constructs a SerializableGradientPaint object.
	 * 
	 * @param gradient
	 *            The GradientPaint to use
	 */
	public SerializableGradientPaint(final GradientPaint gradient) {
		// The given paint is stored as is. A null here surfaces as a NullPointerException at the
		// first accessor call, paint call or serialization.
		this.gradient = gradient;
	}

	/**
	 * Constructs a SerializableGradientPaint object.
	 * 
	 * @param x1
	 *            X coordinate of first point
	 * @param y1
	 *            Y coordinate of first point
	 * @param color1
	 *            Color of first point
	 * @param x2
	 *            X coordinate of second point
	 * @param y2
	 *            Y coordinate of second point
	 * @param color2
	 *            Color of second point
	 */
	public SerializableGradientPaint(float x1, float y1, Color color1, float x2, float y2, Color color2) {
		gradient = new GradientPaint(x1, y1, color1, x2, y2, color2);
	}

	/**
	 * Constructs a SerializableGradientPaint object.
	 * 
	 * @param pt1
	 *            First point location
	 * @param color1
	 *            Color of first point
	 * @param pt2
	 *            Second point location
	 * @param color2
	 *            Color of second point
	 */
	public SerializableGradientPaint(final Point2D pt1, final Color color1, final Point2D pt2, final Color color2) {
		gradient = new GradientPaint(pt1, color1, pt2, color2);
	}

	/**
	 * Constructs a SerializableGradientPaint object.
	 * 
	 * @param x1
	 *            X coordinate of first point
	 * @param y1
	 *            Y coordinate of first point
	 * @param color1
	 *            Color of first point
	 * @param x2
	 *            X coordinate of second point
	 * @param y2
	 *            Y coordinate of second point
	 * @param color2
	 *            Color of second point
	 * @param cyclic
	 *            True to repeat the gradient cyclically, false to repeat it acyclically
	 */
	public SerializableGradientPaint(float x1, float y1, Color color1, float x2, float y2, Color color2, boolean cyclic) {
		gradient = new GradientPaint(x1, y1, color1, x2, y2, color2, cyclic);
	}

	/**
	 * Constructs a SerializableGradientPaint object.
	 * 
	 * @param pt1
	 *            First point location
	 * @param color1
	 *            Color of first point
	 * @param pt2
	 *            Second point location
	 * @param color2
	 *            Color of second point
	 * @param cyclic
	 *            True to repeat the gradient cyclically, false to repeat it acyclically
	 */
	public SerializableGradientPaint(final Point2D pt1, final Color color1, final Point2D pt2, final Color color2, boolean cyclic) {
		gradient = new GradientPaint(pt1, color1, pt2, color2, cyclic);
	}

	/**
	 * Retrieves the first point.
	 * 
	 * @return pt1 Point location.
	 */
	public Point2D getPoint1() {
		return gradient.getPoint1();
	}

	/**
	 * Retrieves the second point.
	 * 
	 * @return pt2 Point location.
	 */
	public Point2D getPoint2() {
		return gradient.getPoint2();
	}

	/**
	 * Retrieves the color of the first point.
	 * 
	 * @return color1 Color of first point
	 */
	public Color getColor1() {
		return gradient.getColor1();
	}

	/**
	 * Retrieves the color of the second point.
	 * 
	 * @return color2 Color of second point
	 */
	public Color getColor2() {
		return gradient.getColor2();
	}

	/**
	 * Returns whether the gradient is cyclic or acyclic.
	 * 
	 * @return True if the gradient is cyclic, false if it is acyclic
	 */
	public boolean isCyclic() {
		return gradient.isCyclic();
	}

	@Override
	/**
	 * Creates and returns a context used to generate the color pattern.
	 * 
	 * @param cm The preferred ColorModel which represents the most convenient format for the caller to receive the pixel data,
	 * or null if there is no preference.
	 * @param deviceBounds The device space bounding box of the graphics primitive being rendered.
	 * @param userBounds The user space bounding box of the graphics primitive being rendered.
	 * @param xform The AffineTransform from user space into device space.
	 * @param hints The set of hints that the context object can use to choose between rendering alternatives.
	 * @see PaintContext
	 *
	 */
	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform,
			RenderingHints hints) {
		// The pattern is computed entirely by the wrapped GradientPaint. This class only adds
		// serialization.
		return gradient.createContext(cm, deviceBounds, userBounds, xform, hints);
	}

	@Override
	/**
	 * Returns the transparency mode for this GradientPaint.
	 * @see java.awt.Transparency
	 */
	public int getTransparency() {
		return gradient.getTransparency();
	}

	// Serialisation methods

	/**
	 * Custom serializer for object.
	 * 
	 * @param out
	 *            Stream to hold serialized object.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Stream order is color1, color2, point1, point2, cyclic. readObject reads in exactly this
		// order, so any change must be made in both methods.
		out.writeObject(gradient.getColor1());
		out.writeObject(gradient.getColor2());
		out.writeObject(gradient.getPoint1());
		out.writeObject(gradient.getPoint2());
		out.writeBoolean(gradient.isCyclic());
	}

	/**
	 * Custom deserializer for object.
	 * 
	 * @param in
	 *            Stream containing serialized object.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Reads in write order. A cast fails with ClassCastException if the stream holds another
		// type at that position.
		Color color1 = (Color) in.readObject();
		Color color2 = (Color) in.readObject();
		Point2D pt1 = (Point2D) in.readObject();
		Point2D pt2 = (Point2D) in.readObject();
		boolean cyclic = in.readBoolean();
		// The constructor takes each point before its color, unlike the stream order, so the
		// arguments are reordered here.
		gradient = new GradientPaint(pt1, color1, pt2, color2, cyclic);
	}
}
