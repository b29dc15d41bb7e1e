/*
 * Makes a BasicStroke usable with Java serialization by keeping it in a transient field.
 * writeObject writes its width, cap, join, miter limit, dash array and dash phase by hand, and
 * readObject reads them back in the same order to build a new BasicStroke. The stroking, equality
 * and getter methods all delegate to the wrapped stroke.
 */
package com.torberex.pxml.util;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serializable wrapper around BasicStroke, which is not serializable itself.
 */
public class SerializableBasicStroke extends SerializableStroke {
  public static final String legalCopyright = "(c) Copyright Acme Software Inc.";
  
  protected transient BasicStroke stroke;

  public SerializableBasicStroke(BasicStroke aStroke) {
    stroke = aStroke;
  }

  public SerializableBasicStroke() {
    stroke = new BasicStroke();
  }

  public SerializableBasicStroke(float width) {
    stroke = new BasicStroke(width);
  }

  public SerializableBasicStroke(float width, int cap, int join) {
    stroke = new BasicStroke(width, cap, join);
  }

  public SerializableBasicStroke(float width, int cap, int join,
      float miterlimit) {
    // BasicStroke rejects a miter limit below 1 with mitred joins, so here it is raised to 1; for
    // example, 0.5 becomes 1. Other joins pass the value unchanged.
    stroke = new BasicStroke(width, cap, join, join != BasicStroke.JOIN_MITER ? miterlimit
        : Math.max(1, miterlimit));
  }

  public SerializableBasicStroke(float width, int cap, int join,
      float miterlimit, float[] dash, float dash_phase) {
    stroke = new BasicStroke(width, cap, join, join != BasicStroke.JOIN_MITER ? miterlimit
        : Math.max(1, miterlimit), dash, dash_phase);
  }

  public Shape createStrokedShape(Shape p) {
    return stroke.createStrokedShape(p);
  }

  /**
   * A bare BasicStroke is accepted as well, so a wrapper equals the stroke it holds.
   */
  public boolean equals(Object obj) {
    if (obj instanceof SerializableBasicStroke) {
      return stroke
          .equals(((SerializableBasicStroke) obj).stroke);
    } else if (obj instanceof BasicStroke) {
      return stroke.equals((BasicStroke) obj);
    }
    return false;
  }

  public float[] getDashArray() {
    return stroke.getDashArray();
  }

  public float getDashPhase() {
    return stroke.getDashPhase();
  }

  public int getEndCap() {
    return stroke.getEndCap();
  }

  public int getLineJoin() {
    return stroke.getLineJoin();
  }

  public float getLineWidth() {
    return stroke.getLineWidth();
  }

  public float getMiterLimit() {
    return stroke.getMiterLimit();
  }

  public int hashCode() {
    return stroke.hashCode();
  }

  /**
   * @return Returns the stroke.
   */
  public BasicStroke getStroke() {
    return stroke;
  }
  
  /**
   * The order of the writes below is the stream format, and readObject must read the values in
   * exactly this sequence.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    out.writeFloat(stroke.getLineWidth());
    out.writeInt(stroke.getEndCap());
    out.writeInt(stroke.getLineJoin());
    out.writeFloat(stroke.getMiterLimit());
    out.writeObject(stroke.getDashArray());
    out.writeFloat(stroke.getDashPhase());
  }

  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    float width = in.readFloat();
    int cap = in.readInt();
    int join = in.readInt();
    float miterlimit = in.readFloat();
    float[] dash = (float[]) in.readObject();
    float dash_phase = in.readFloat();
    // Because stroke is transient, default reading leaves it null. It is rebuilt here before any
    // delegating method can use it.
    stroke = new BasicStroke(width, cap, join, miterlimit, dash, dash_phase);
  }
}
