/*
 * Holds one fixed table of attribute wrappers: the entries for free values come first, then the
 * entries built from the predefined constants of the standard javax.print attribute classes, which
 * are collected by reflection while the class initialises.
 */
package com.torberex.pxml.stylesheet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.print.attribute.Attribute;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Fidelity;
import javax.print.attribute.standard.JobSheets;
import javax.print.attribute.standard.MediaName;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.MultipleDocumentHandling;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.SheetCollate;
import javax.print.attribute.standard.Sides;

/**
 * The printing attributes a PrinterStyleSheet accepts by name (the name of each is
 * {@link AttributeWrapper#getAttributeName()}, e.g. "copies", "sides", "mediaSizeName").
 */
public class PrinterAttribs
{
    /**
     * The table is built during class initialisation, so any exception thrown by constants()
     * surfaces on first use of this class.
     */
    public static final AttributeWrapper[] attributeWrappers = {
        new CopiesEntry(),
        new DateEntry(),
        new DestinationAttribute(),
        new ImpressionsEntry(),
        new KOctetsAttribute(),
        new MediaSheetsAttribute(),
        new NameAttribute(),
        new NumberUpProperty(),
        new PageRangesProperty(),
        new PriorityAttribute(),
        new ResolutionProperty(),
        new UserNameProperty(),
        new MediaNameEntry(constants(MediaName.class)),
        new MediaNameEntry(constants(MediaSizeName.class)),
        new MediaTrayEntry(constants(MediaTray.class)),
        new AttributeArrayMatcher(constants(Sides.class)),
        new AttributeArrayMatcher(constants(OrientationRequested.class)),
        new AttributeArrayMatcher(constants(Chromaticity.class)),
        new AttributeArrayMatcher(constants(PrintQuality.class)),
        new AttributeArrayMatcher(constants(SheetCollate.class)),
        new AttributeArrayMatcher(constants(MultipleDocumentHandling.class)),
        new AttributeArrayMatcher(constants(JobSheets.class)),
        new AttributeArrayMatcher(constants(Fidelity.class)),
    };

    /**
     * Both names refer to the same array, so a change made through one is seen through the other.
     */
    public static final AttributeWrapper[] attributes = attributeWrappers;

    /** The public static constants of an attribute class, e.g. Sides.ONE_SIDED, Sides.DUPLEX ... */
    static Attribute[] constants(Class<? extends Attribute> cls)
    {
        List<Attribute> list = new ArrayList<Attribute>();
        // getFields returns only public fields, inherited ones included, in no particular order,
        // so the order of the returned constants is not fixed.
        for (Field f : cls.getFields()) {
            // Only static fields whose declared type is cls or a subtype count, e.g. Sides.DUPLEX;
            // static fields of other types are skipped.
            if (Modifier.isStatic(f.getModifiers()) && cls.isAssignableFrom(f.getType())) {
                try {
                    // The null argument is allowed because the field is static; for public fields
                    // the exception is not expected, and it is rethrown unchecked.
                    list.add((Attribute) f.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return list.toArray(new Attribute[list.size()]);
    }
}
