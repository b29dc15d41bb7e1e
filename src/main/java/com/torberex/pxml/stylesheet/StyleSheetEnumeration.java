/*
 * Walks a style sheet chain from a starting sheet along the next links, returning each sheet once
 * until the tail's null successor ends it.
 */
package com.torberex.pxml.stylesheet;

import java.util.Enumeration;

public class StyleSheetEnumeration implements Enumeration {
  public static final String legalCopyright = "(c) Copyright Example Vendor Inc.";

  StyleSheet                 head, current;

  StyleSheetEnumeration(StyleSheet aHead) {
    head = aHead;
    current = head;
  }

  @Override
  public boolean hasMoreElements() {
    return current != null;
  }

  /**
   * Returns null once the chain is exhausted.
   */
  public StyleSheet nextSheet() {
    StyleSheet result = current;

    if (current != null)
      current = current.getNext();

    return result;
  }

  @Override
  public Object nextElement() {
    return nextSheet();
  }
}
