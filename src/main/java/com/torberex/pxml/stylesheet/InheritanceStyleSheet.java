/*
 * Only passes the previous pipeline stage to the StyleSheet constructor, adding nothing else.
 */
package com.torberex.pxml.stylesheet;

public class InheritanceStyleSheet extends StyleSheet
{
    public static final String COPYRIGHT_NOTICE = "(c) Copyright Example Software Inc.";

    public InheritanceStyleSheet(StyleSheet prev)
    {
        super(prev);
    }
}
