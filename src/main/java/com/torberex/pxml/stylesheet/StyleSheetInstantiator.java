/*
 * Supplies sheets in place of reflective loading; loadStyleSheet uses it when any earlier sheet
 * holds one.
 */
package com.torberex.pxml.stylesheet;

import java.lang.reflect.InvocationTargetException;

public interface StyleSheetInstantiator {
  StyleSheet instantiate(StyleSheet aPrevious, String aClassName) throws ClassNotFoundException, IllegalAccessException, InstantiationException, 
                                                     NoSuchMethodException, InvocationTargetException;
}
