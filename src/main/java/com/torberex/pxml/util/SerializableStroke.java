package com.torberex.pxml.util;

import java.awt.Stroke;
import java.io.Serializable;

/**
 * A helper wrapper class for serialization of instances of java.awt.Stroke.
 */
public abstract class SerializableStroke implements Stroke, Serializable {
}
