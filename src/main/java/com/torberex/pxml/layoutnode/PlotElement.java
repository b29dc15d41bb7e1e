package com.torberex.pxml.layoutnode;

import java.awt.Graphics2D;
import java.io.Serializable;

/**
 * Base class for an element that reports two size measures and
 * paints itself.
 */

abstract class PlotElement implements Serializable {

    /**
     * Every subclass inherits Serializable, so its fields must serialize too.
     */
    public abstract double measureWidth();

    public abstract double measureHeight();

    public abstract void paint(Graphics2D g);

}
