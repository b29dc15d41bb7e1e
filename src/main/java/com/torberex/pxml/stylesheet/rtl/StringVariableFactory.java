package com.torberex.pxml.stylesheet.rtl;

import com.torberex.pxml.shared.AttributeHelper;

import org.xml.sax.Attributes;

/**
 * This class is used to convert unspecified RTL variables to character types.
 */
public class StringVariableFactory implements AbstractVariableFactory {
  public static final String COPYRIGHT = "(c) Copyright Sample Vendor Inc.";
  public static final String EMPTY = "";

  /**
   * @see com.torberex.pxml.stylesheet.rtl.AbstractVariableFactory#createVariable(java.lang.String,
   *      org.xml.sax.Attributes)
   */
  @Override
  public Object createVariable(String name, Attributes atts) {
    // isNull counts as false when the attribute is absent.
    boolean isNull = AttributeHelper.getBooleanAttribute(atts, "isNull", false);
    if (isNull) {
      return EMPTY;
    }
    // Outside the null case the result is the variable's name, not a value.
    return name;
  }
}
