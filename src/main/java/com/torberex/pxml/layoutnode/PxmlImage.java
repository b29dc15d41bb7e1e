/*
 * Abstract contract for an image that paints itself into a given rectangle and reports its own
 * width and height.
 */
package com.torberex.pxml.layoutnode;

import java.awt.Graphics2D;
import java.io.Serializable;

public abstract class PxmlImage implements Serializable
{

	public abstract void paint( Graphics2D g, double x, double y, double width, double height );

	public abstract double getWidth();

	public abstract double getHeight();

}
