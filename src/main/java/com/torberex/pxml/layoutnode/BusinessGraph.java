package com.torberex.pxml.layoutnode;

import com.torberex.pxml.shared.AttributeHelper;

import java.awt.Font;
import java.awt.Graphics2D;

import org.jfree.chart.JFreeChart;
import org.xml.sax.Attributes;

/**
 * Abstract base class for all business graphs.
 */
public abstract class BusinessGraph extends LayoutNode {

  /**
   * Default width, 150mm in points.
   */
  static final double DEFAULT_WIDTH = 425.1968503937008;

  /**
   * Default length, 100mm in points.
   */
  static final double DEFAULT_LENGTH = 283.46456692913387;

  /** chart title */
  String title;

  /** backing JFreeChart object */
  JFreeChart chart;

  public BusinessGraph(int type) {
    super(type);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(Attributes atts) {
    // Order matters: applyChartStyle reads the chart, so it must run after parseData.
    super.init(atts);
    parseCommonAttributes(atts);
    parseData(atts);
    applyChartStyle(atts);
  }

  /**
   * Parse common graph attributes.
   * 
   * @param attributes
   */
  protected void parseCommonAttributes(Attributes attributes) {
    readTitle(attributes);
  }

  /**
   * Read title.
   */
  protected void readTitle(Attributes atts) {
    // A missing title becomes an empty string, never null.
    title = AttributeHelper.getStringAttribute(atts, "title", "");
  }

  /**
   * Read width attribute. If width not set, use default width of
   * 150mm.
   */
  @Override
  public void readWidth(Attributes atts) {
    // The null default tells a missing attribute from a given one; only a given width goes to the
    // superclass, otherwise 150mm is used.
    if (AttributeHelper.getStringAttribute(atts, "width", null) != null) {
      super.readWidth(atts);
    } else {
      width = DEFAULT_WIDTH;
    }
  }

  /**
   * Read length attribute. If length not set, use default length of
   * 100mm.
   */
  @Override
  public void readLength(Attributes atts) {
    // Same presence test as parseWidth; a missing length falls back to 100mm.
    if (AttributeHelper.getStringAttribute(atts, "length", null) != null) {
      super.readLength(atts);
    } else {
      length = DEFAULT_LENGTH;
    }
  }

  /**
   * Paint the chart to the graphics context.
   * 
   * @param g
   *          graphics context to draw to.
   */
  @Override
  public void paintContent(Graphics2D g) {
    // draw only when the area is not empty
    if ((bounds.getWidth() > 0) && (bounds.getHeight() > 0)) {
      chart.draw(g, bounds);
    }
  }

  /**
   * Subclasses implement dataset parsing.
   */
  abstract protected void parseData(Attributes atts);

  /**
   * Changes the font family for chart title and legend.
   * 
   * @param atts
   *          XML attributes received by start element.
   */
  protected void applyChartStyle(Attributes atts) {

    // Fonts are changed only where the chart has a title or legend with a font; with no chart this
    // step is skipped.
    if (chart != null) {
      if ((chart.getTitle() != null)
          && (chart.getTitle().getFont() != null)) {
        chart.getTitle().setFont(
            deriveChartFont(chart.getTitle().getFont()));
      }
      if ((chart.getLegend() != null)
          && (chart.getLegend().getItemFont() != null)) {
        chart.getLegend().setItemFont(
            deriveChartFont(chart.getLegend().getItemFont()));
      }
    }

    parseForegroundAlpha(atts);
    parseBackgroundAlpha(atts);
    parseDataAreaRatio(atts);
  }

  /**
   * Derive a font from the node's font, keeping the style and size of
   * the given font.
   * 
   * @param font
   *          initial font
   * @return derived font
   */
  Font deriveChartFont(Font font) {
    // The family comes from this node's font, and style and size from the chart's font. getSize is
    // an integer, so a fractional chart font size is not kept.
    return getFont().deriveFont(font.getStyle(), font.getSize());
  }

  /**
   * Set the chart foreground alpha.
   * 
   * @param atts
   *          XML attributes received by start element.
   */
  protected void parseForegroundAlpha(Attributes atts) {
    // The alpha is changed only when the attribute is present; otherwise the plot keeps its own
    // value. The double is narrowed to float for the plot.
    if (AttributeHelper.getStringAttribute(atts, "foregroundAlpha", null) != null) {
      chart.getPlot().setForegroundAlpha(
          (float) AttributeHelper.getDoubleAttribute(atts, "foregroundAlpha", 0.6));
    }
  }

  /**
   * Set the chart background alpha.
   * 
   * @param atts
   *          XML attributes received by start element.
   */
  protected void parseBackgroundAlpha(Attributes atts) {
    // Same rule as the foreground alpha: an absent attribute leaves the plot's value alone.
    if (AttributeHelper.getStringAttribute(atts, "backgroundAlpha", null) != null) {
      chart.getPlot().setBackgroundAlpha(
          (float) AttributeHelper.getDoubleAttribute(atts, "backgroundAlpha", 1.0));
    }
  }

  /**
   * Check for the data area ratio attribute. The value is currently
   * not applied.
   * 
   * @param atts
   *          XML attributes received by start element.
   */
  protected void parseDataAreaRatio(Attributes atts) {
    if (AttributeHelper.getStringAttribute(atts, "dataAreaRatio", null) != null) {
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected double getMinLength() {
    // Matches the fallback in parseLength, so both paths give the same default.
    return DEFAULT_LENGTH;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected double getMinWidth() {
    return DEFAULT_WIDTH;
  }
}
