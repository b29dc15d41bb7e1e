/*
 * Creates a style sheet by class name through reflection. It loads the class with this class's
 * loader without initializing it, then calls the constructor that takes the previous StyleSheet,
 * which links the new sheet after it. A class that is not a StyleSheet subclass fails with
 * ClassCastException from asSubclass; one without that constructor fails with
 * NoSuchMethodException.
 */
package com.torberex.pxml.stylesheet;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class StyleSheetFactory {
    public static final String legalCopyright = "(c) Copyright Example Vendor Inc.";

    public static StyleSheet instantiate(StyleSheet aPrevious, String aClassName)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, 
               InvocationTargetException {
        Class                 styleSheetClass = null;
        Class                 parameterClass  = null;
        Constructor           constructor     = null;
        Object                args[]          = new Object[1];
        StyleSheet            theNewTree      = null;

        styleSheetClass = Class.forName(aClassName, false, StyleSheetFactory.class.getClassLoader())
                               .asSubclass(StyleSheet.class);

        parameterClass = StyleSheet.class;
        constructor = styleSheetClass.getDeclaredConstructor(new Class[] { parameterClass });

        args[0] = aPrevious;

        theNewTree = (StyleSheet) constructor.newInstance(args);

        return theNewTree;
    }
}
