package com.torberex.pxml.shared;

import com.torberex.pxml.layoutnode.LayoutNode;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * Graphics2D with a colour-taking draw and a per-node context.
 */
public abstract class DocGraphics2D extends Graphics2D
{
    public abstract void drawShapeWithColor(Shape shape, Color color);

    // The default implementation returns a plain copy of this graphics context
    public Graphics createForNode(LayoutNode node)
    {
        // Ignores node; the caller disposes the copy.
        return create();
    }
}
