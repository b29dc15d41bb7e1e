package com.torberex.pxml.layoutnode;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Wrapper for
 * BufferedImages.
 */
public class BufferedImagePxmlImage extends PxmlImage {

  public final static String COPYRIGHT =
    "(c) Copyright Sample Vendor Inc.";

  // buffered image
  private BufferedImage image;

  // resolution
  private double resolution;


  /**
   * Create an image wrapper from the given buffered image.
   */
  public BufferedImagePxmlImage(BufferedImage image, double resolution) {
    // The assert only runs with assertions enabled; otherwise a null image is stored and the first
    // call that reads it throws NullPointerException.
    assert (image != null);
    this.image = image;
    this.resolution = resolution;
  }

  /**
   * Only the point size from getWidth and getHeight depends on this; paint always uses the area it
   * is given.
   */
  void setResolution(double res) {
    resolution = res;
  }

  /**
   * Paint the image, scaled to the requested area, to the given
   * graphics context.
   *
   * @param g      graphics context to draw to
   * @param x      left position (points) of picture to paint
   * @param y      top position (points) of picture to paint
   * @param width  width (points) of picture to paint
   * @param height height (points) of picture to paint
   */
  @Override
  public void paint(Graphics2D g, double x, double y, double width,
                    double height) {
    // The int casts truncate toward zero, so fractional points are dropped; a width of 99.9 draws
    // as 99. A BufferedImage is already fully in memory, so no image observer is needed.
    g.drawImage(image,
                            (int)x, (int)y,
                            (int)width, (int)height,
                            null);
  }

  /**
   * Get the width of the image, in points.
   *
   * @return image width (points @ 72 dpi)
   */
  @Override
  public double getWidth() {
    // Pixels to points at 72 per inch: 300 px at 150 dpi gives 300 * 72 / 150 = 144 points. A
    // resolution of zero gives an infinite size.
    return image.getWidth() * 72.0 / resolution;
  }

  /**
   * Get the height of the image, in points.
   *
   * @return image height (points @ 72 dpi)
   */
  @Override
  public double getHeight() {
    return image.getHeight() * 72.0 / resolution;
  }

  /**
   * Return image width in pixels.
   */
  public int getPixelWidth() {
    return image.getWidth();
  }

  /**
   * Return image height in pixels.
   */
  public int getPixelHeight() {
    return image.getHeight();
  }

  /**
   * Return the image.
   */
  public BufferedImage getImage() {
    return image;
  }
}
