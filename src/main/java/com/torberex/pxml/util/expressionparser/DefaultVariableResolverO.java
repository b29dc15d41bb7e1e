/*
 * Reads values out of plain Java objects for an expression evaluator. A variable is a public field
 * read through reflection. An indexed access looks up a Map by key, or a List or Java array by a
 * numeric index. Lookup failures become UnknownVariableException or ExpressionException, with
 * localized messages that include the object's type name.
 */
package com.torberex.pxml.util.expressionparser;

import com.torberex.pxml.locale.Res;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class DefaultVariableResolverO
    implements VariableResolverO
{
public final static String copyright = "(c) Copyright Example Vendor Inc.";
    /**
     * Get the value of the field variableName in object thee.
     */
    @Override
    public Object getVariableValue(Object thee, String variableName) throws ExpressionException 
    {
        Field f = null;
        Object aReturn = null;

        try
        {
            // Class.getField finds public fields only, including inherited and static ones, so a
            // private field is reported as an unknown variable.
            f = getPublicField(thee, variableName);
        }
        catch (NoSuchFieldException e)
        {
            throw new UnknownVariableException(ExpressionParser.typeName(thee)+'.'+variableName);
        }

        try
        {
            // Field.get returns primitive field values boxed, for example an int field as an
            // Integer. For a static field the target object is ignored.
            aReturn = f.get(thee);
        }
        catch (IllegalAccessException e)
        {
            // Raised, for example, when the public field belongs to a class that is not itself
            // accessible from here.
            throw new ExpressionException(
                Res.getCodedMessageWithArgs(35404,
                    "util",
                    "expressionparser.DefaultVariableResolverO.getVariableValue",
                    "RTL expression error: Illegal access error. Not able to obtain value of variable {0} on object of type {1} (cause={2})",
                        variableName,
                        ExpressionParser.typeName(thee),
                        e.getMessage()));
        }

        return aReturn;
    }

    /**
     * Get a java.lang.reflect.Field object for symbol name on object o.
     */
    Field getPublicField(Object o, String name) throws NoSuchFieldException 
    {
        return o.getClass().getField(name);
    }

    @Override
    public Object getArrayValue(Object array, Object index) throws ExpressionException 
    {
        if (array instanceof Map)
        {
            // Map is checked first, so any index, numeric or not, is used as the key unchanged.
            // Integer 1 and Double 1.0 are different keys, and an absent key yields whatever the
            // map's get returns.
            return ((Map)array).get(index);
        }

        if (index instanceof Number)
        {
            // intValue truncates toward zero: an index of 1.9 reads element 1, and -0.5 reads
            // element 0.
            int i = ((Number)index).intValue();
            try
            {
                if (array instanceof List)
                {
                    // An index out of range throws IndexOutOfBoundsException, which is caught
                    // below.
                    return ((List)array).get(i);
                }
                else
                {
                    try
                    {
                        // Array.get boxes primitive elements. It throws IllegalArgumentException
                        // when the object is not an array, and ArrayIndexOutOfBoundsException for
                        // a bad index; the latter is a subclass of IndexOutOfBoundsException and
                        // is reported by the outer catch.
                        return Array.get(array, i);
                    }
                    catch (IllegalArgumentException e)
                    {
                        throw new ExpressionException(
                            Res.getCodedMessageWithArgs(35405,
                                "util",
                                "expressionparser.DefaultVariableResolverO.getArrayValue",
                                "RTL expression error: Illegal array or array index. Not able to obtain array value for index {0} on List of type {1} (err={2})",
                                    index,
                                    ExpressionParser.typeName(array),
                                    e.getMessage()));
                    }
                }
            }
            catch (IndexOutOfBoundsException e)
            {
                throw new ExpressionException(
                    Res.getCodedMessageWithArgs(35406,
                        "util",
                        "expressionparser.DefaultVariableResolverO.getArrayValue",
                        "RTL expression error: Illegal array index. Not able to obtain array value for index {0} on List of type {1} (cause={2})",
                            index.toString(),
                            ExpressionParser.typeName(array),
                            e.getMessage()));
            }
        }

        // Reached only when the container is not a Map and the index is not a Number, including a
        // null index.
        throw new ExpressionException(
            Res.getCodedMessageWithArgs(35407,
                "util",
                "expressionparser.DefaultVariableResolverO.getArrayValue",
                "RTL expression error: Unable to resolve non numeric key {0} on array of type {1} (Non numeric arguments can only be used on \"Map\" arrays)",
                    index,
                    ExpressionParser.typeName(array)));
    }
}
