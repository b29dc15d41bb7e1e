/*
 * Base for attribute wrappers that derives the attribute name and whether it is a print-request
 * attribute from the class of the default value that subclasses return from getDefaultValue.
 * Converting a string rejects every value unless a subclass overrides it, and rejectValue raises
 * an AttributeException whose localized message carries the bad value and the derived name.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttribute;

abstract class AbstractAttributeWrapper implements AttributeWrapper
{

    /**
     * Default conversion: every value is rejected.
     * @throws AttributeException always
     */
    @Override
    public Attribute toPrintAttribute(String value, PrintService service)
            throws AttributeException {
        rejectValue(value);
        return null; // can never happen, rejectValue always throws
    }

    @Override
    public String getAttributeName()
    {
        // Keeps the simple class name and lowercases its first letter, so a value of class
        // javax.print.attribute.standard.MediaSizeName gives "mediaSizeName".
        Class<?> cls = getDefaultValue().getClass();
        String name = cls.getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    public boolean isPrintRequest()
    {
        // A null default value gives false here, while getAttributeName would throw on it.
        return getDefaultValue() instanceof PrintRequestAttribute;
    }

    protected void rejectValue(String val) throws AttributeException {
        throw new AttributeException(
                getClass().getName(),
                getAttributeName(),
                Res.getCodedMessageWithArgs(
                        33084,
                        "stylesheet",
                        "AttributeWrapperImpl.attributeException",
                        "Invalid value ''{0}'' for attribute {1}",
                        new Object[]
                        { val, getAttributeName() }));
    }
}
