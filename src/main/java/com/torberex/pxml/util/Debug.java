/*
 * Prints an indented, reflective dump of an object graph to standard output and returns how many
 * distinct objects were visited. Each public entry point funnels into countVisited, which creates
 * a fresh Hashtable and hands it to dumpObject. dumpObject walks the object's class chain, passes
 * each declared field to dumpField, calls no-argument get methods, and then iterates any Iterator
 * or Iterable. dumpField prints primitives, strings and their arrays inline, and recurses into
 * other objects only while depth is below maxDepth. The shared Hashtable is what stops cycles, and
 * its size is the returned count.
 */
package com.torberex.pxml.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Iterator;

/** 
* Provides a means of dumping the contents of an object to the
* standard output for debugging purposes. 
* The dump takes place by "reverse engineering" an object
* using introspection. 
* <p><em>You should not normally need to use this class.
* Use an integrated development environment (IDE) instead.</em>
* <p> For example:
* <pre>
*   new Debug(false, true, true).countVisitedToDepth(someObject, 2);
* </pre> <p>
* 
* <p>Set <code>reportInaccessible = true</code> to have the
* fields that are not accessible to <code>Debug</code> listed,
* and set <code>invokeGetters = false</code> to suppress
* the "getter" methods that might otherwise be called.
*
*/
public class Debug {

    /** Standard copyright message */
    public static final String copyright =
        "(c) Copyright Sample Software Co.";





    /* Fields : */

    /** True to report inaccessible fields */
    public boolean reportInaccessible = false;

    /** True to report the results of toString() if no fields are found */
    public boolean showToString = true;

    /** True to invoke "getter" methods */
    public boolean invokeGetters = true;









    /* Constructors : */

    /**
     * Construct a debugger
     * @param reportInaccessible true to report the fields that are
     * not reflected because they are not accessible
     */
    public Debug(boolean reportInaccessible, 
                 boolean showToString,
                 boolean invokeGetters) {
        // The argument order matches the field order: report inaccessible fields, fall back to
        // toString, then call getters. The fields stay public, so they can be changed later, and
        // each dump reads them as it runs.
        this.reportInaccessible = reportInaccessible;
        this.showToString = showToString;
        this.invokeGetters = invokeGetters;
    }  // Debug(.)


    /**
     * Count the number of visited objects
     */
     public static int countVisited(Object o) {
        // Uses the same values the fields default to, so this behaves like a default Debug.
        // Because it goes through countVisited2, object-typed fields are not descended into.
        Debug debug = new Debug(false, true, true);
        return debug.countVisited2(o);
     }

    






    /* Operations : */

    /**
     * Count the number of visited objects.
     */
     public int countVisited2(Object toDump){
         // Passes a maxDepth of 0, so at depth 0 every object-typed field prints as =OBJECT
         // without descent, and primitive arrays show only their first element. Objects are still
         // reached through getters and iteration.
         return countVisited(toDump,0,0);
     }

    /**
     * Count, depending on depth
     */  
     public int countVisitedToDepth(Object toDump,int maxDepth) {
        // Starts at depth 0 and lets field recursion go maxDepth levels. With maxDepth 2, the
        // root's fields recurse to depth 1, theirs to depth 2, and object fields met at depth 2
        // print the 'Aborting traverse at level 2' note.
        return countVisited(toDump,0,maxDepth);
     }

    /**
     * Count, limit of depth
     */  
     public int countVisitedToDepthLimit(Object toDump,int maxDepthLimit,int maxDepth) {
        // The third argument becomes the starting depth and the second becomes the limit. For
        // example, (o, 5, 2) indents the root two levels and allows field recursion into depths 3,
        // 4 and 5, where the abort note appears.
        return countVisited(toDump,maxDepth,maxDepthLimit);
     }

    /**
     * Indent to specified level
     */
    void indent(int depth) {
        while(depth-->0) System.out.print("    ");
    } // indent(.)






     /**
     * Dump the value of all the fields of a given object to the standard out,
     * and return the number of objects visited.
     */
     protected synchronized int countVisited(Object toDump, int depth, int maxDepth) {
         // A new table per call keeps counts independent across calls. Keys match by equals and
         // hashCode, so two distinct but equal objects count once, and the second is not walked.
         Hashtable visited = new Hashtable();
         dumpObject(visited, toDump, depth, maxDepth);
         // The count leaves out nulls, Strings and Numbers, which dumpObject prints without
         // recording. It also leaves out any object whose equals or hashCode threw during
         // registration.
         return visited.size();
     }
   

     /**
     * Dump the value of all the fields of a given object to the standard out.
     */
    protected void dumpObject(Hashtable visited,Object toDump, 
                                           int depth, int maxDepth) {
        // Reached for a null root and for null elements of object arrays and iterables. It prints
        // NULL and records nothing.
        if(toDump == null) {
            indent(depth); System.out.println(" NULL");
            return;

        } else if(toDump instanceof String || toDump instanceof Number) {
            // Just show the object itself:
            indent(depth); System.out.println("   value=\""+ 
                                              toDump + "\"");
            return;

        }
 
        // Check if we've been here already:
        try {
            // Calling equals with a String first sends an object whose equals throws to the catch,
            // so it skips registration. Such objects, and those whose hashCode throws inside
            // containsKey or put, are walked again each time they are reached and are not counted.
            toDump.equals("");  // See if a specialised equals is implemented
            if(visited.containsKey(toDump)) 
                return;  // Ignore
            else
                visited.put(toDump,toDump);
        } catch (Exception e) {
              // We can assume that's not been here yet;
        } // try
           
        // This becomes true only when some field printed something. Final and inaccessible fields
        // contribute false, so an object with nothing else falls back to toString below.
        boolean dumpedSomething = false;

        // Now go through each of its supertypes/classes:
        for(Class nextClass = toDump.getClass(); 
            nextClass != null && ! nextClass.getName().equals("java.lang.Object"); 
            nextClass = nextClass.getSuperclass()) {

            // The chain stops before java.lang.Object, so Object's own members, such as getClass,
            // are never dumped or invoked. Each class level prints its own header, with that
            // level's declared fields, private ones included, under it.
            indent(depth); System.out.println(" Class \""+nextClass.getName()+"\"");

            // Get declared fields of his supertype/class,
            // and display them:
            Field[] fields = nextClass.getDeclaredFields();
            if(fields.length>0) {
                for(int iField = 0; iField<fields.length; iField++) {
                    // Uses |= rather than ||, so every field is still dumped after one has
                    // returned true.
                    dumpedSomething|= dumpField(visited,toDump,fields[iField], 
                                                depth,maxDepth);
                } //for iField
            } //endif

            // Getters run after the fields of the same class level, so their output follows that
            // level's field listing.
            if(invokeGetters) {
                // Get the methods of this class, and look for "getters", and
                // if we find any, call them:
                Method [] methods = nextClass.getDeclaredMethods();
                for(int iMethod = 0; iMethod < methods.length; iMethod++) {
                    Method method = methods[iMethod];
                    // Picks declared methods with no parameters whose names start with get,
                    // whether static, private or public. Boolean is-methods are not called.
                    if(method.getGenericParameterTypes().length==0 && method.getName().startsWith("get")) {
                        Object result = null;
                        try {
                            // Any exception, whether an access refusal or one thrown by the getter
                            // itself, is swallowed and leaves result null, so that getter is
                            // silently skipped.
                            result = method.invoke(toDump);
                        } catch (Exception e) {
                        }
                        if(result != null) {
                            indent(depth); System.out.println(" Invoking method \""+method.getName()+"\"");
                            // Getter results are recursed into without comparing depth to
                            // maxDepth; the visited table is what stops cycles here. String and
                            // Number results print inline.
                            dumpObject(visited,result, depth+1, maxDepth);
                        }
                    } 
                } // for iMethod
            } //endif
        } //for nextClass	

        // For example, an object whose fields are all final or all inaccessible gets its toString
        // printed when showToString is true.
        if(!dumpedSomething && this.showToString) {
            indent(depth); System.out.println("   toString=\""+toDump+"\"");
        }

        // See if it's "iterable", and if so, loop for each element:
        Iterator iterator = null;
        // An Iterator passed in is consumed: the loop below advances it to its end, so it has no
        // elements left afterwards.
        if(toDump instanceof Iterator) {
            iterator = (Iterator)toDump;
            
        } else if(toDump instanceof Iterable) {
            // A new iterator is requested from the Iterable for this walk.
            iterator = ((Iterable)toDump).iterator();
        }
        if(iterator != null) {
            indent(depth); System.out.println("Iterable:");
            for(;iterator.hasNext();) {
                Object entry = iterator.next();
                // Elements are dumped one level deeper with no maxDepth check. Elements already
                // visited are skipped, and null elements print NULL.
                dumpObject(visited,entry, depth+1, maxDepth);
            } // for
        } // endif Iterable

    } // dumpObject(.)










    /**
     * Dump a single field of a given object to the standard out
     */
    protected boolean dumpField(Hashtable visited,
                                Object toDump, 
                                Field field, 
                                int depth, 
                                int maxDepth) {

        // Get value and type:
        Class type = field.getType();
        // The type name labels object fields and detects arrays, whose class names start with '['.
        String typeName = type.getName();
        int modifiers = field.getModifiers();

        // Final fields, static constants included, are skipped and reported as nothing dumped.
        // Non-final static fields are read the same way as instance fields.
        if(Modifier.isFinal(modifiers)) 
            return false;

        // Only IllegalAccessException is caught below; any other failure from a reflective read
        // propagates out of the dump.
        try {
            // Check all the "normal" things first:
            String value;

            if(type == int.class) {
                // Each scalar primitive branch prints name=value on one line and counts as dumped.
                value = String.valueOf(field.getInt(toDump));
                indent(depth);System.out.println("   "+ field.getName()+"="+ value);return true;
            } else if(type == int[].class) {
                Object fieldValue=field.get(toDump);
                // Null and empty arrays print '=NULL' and '[0]={}' and still count as dumped.
                if(fieldValue==null||Array.getLength(fieldValue)==0){indent(depth);System.out.println("   "+field.getName()+(fieldValue==null?"=NULL":"[0]={}"));return true;}
                int len = Array.getLength(fieldValue);
                // The first element is printed before the loop, so a non-empty array always shows
                // at least one element.
                indent(depth);System.out.print("   "+ field.getName()+ "["+len+"]={"+ Array.getInt(fieldValue, 0));
                // Later elements print only while the index is below maxDepth - depth. With depth
                // 0, maxDepth 3 and length 10, indices 0 to 2 appear while the header still says
                // [10].
                for (int i=1; i<Math.min(maxDepth-depth,len);i++)System.out.print("," + Array.getInt(fieldValue, i));
                System.out.println("}");
                return true;
            }
            else if(type == double.class) {
                value = String.valueOf(field.getDouble(toDump));
                indent(depth);System.out.println("   "+ field.getName()+"="+ value);return true;
            } else if(type == double[].class) {
                Object value2=field.get(toDump);
                if(value2==null||Array.getLength(value2)==0){indent(depth);System.out.println("   "+field.getName()+(value2==null?"=NULL":"[0]={}"));return true;}
                int len = Array.getLength(value2);
                indent(depth);System.out.print("   "+ field.getName()+ "["+len+"]={"+ Array.getDouble(value2, 0));
                for (int i=1; i<Math.min(maxDepth-depth,len);i++)System.out.print("," + Array.getDouble(value2, i));
                System.out.println("}");
                return true;
            }
            else if(type == long.class) {
                value = String.valueOf(field.getLong(toDump));
                indent(depth);System.out.println("   "+ field.getName()+"="+ value);return true;
            } else if(type == long[].class) {
                Object value2=field.get(toDump);
                if(value2==null||Array.getLength(value2)==0){indent(depth);System.out.println("   "+field.getName()+(value2==null?"=NULL":"[0]={}"));return true;}
                int len = Array.getLength(value2);
                indent(depth);System.out.print("   "+ field.getName()+ "["+len+"]={"+ Array.getLong(value2, 0));
                for (int i=1; i<Math.min(maxDepth-depth,len);i++)System.out.print("," + Array.getLong(value2, i));
                System.out.println("}");
                return true;
            }
            else if(type == float.class) {
                value = String.valueOf(field.getFloat(toDump));
                indent(depth);System.out.println("   "+ field.getName()+"="+ value);return true;
            } else if(type == float[].class) {
                Object value2=field.get(toDump);
                if(value2==null||Array.getLength(value2)==0){indent(depth);System.out.println("   "+field.getName()+(value2==null?"=NULL":"[0]={}"));return true;}
                int len = Array.getLength(value2);
                indent(depth);System.out.print("   "+ field.getName()+ "["+len+"]={"+ Array.getFloat(value2, 0));
                for (int i=1; i<Math.min(maxDepth-depth,len);i++)System.out.print("," + Array.getFloat(value2, i));
                System.out.println("}");
                return true;
            }
            else if(type == long.class) {
                value = String.valueOf(field.getLong(toDump));
                indent(depth);System.out.println("   "+ field.getName()+"="+ value);return true;
            } else if(type == long[].class) {
                Object value2=field.get(toDump);
                int len = Array.getLength(value2);
                indent(depth);System.out.print("   "+ field.getName()+ "["+len+"]={"+ Array.getLong(value2, 0));
                for (int i=1; i<Math.min(maxDepth-depth,len);i++)System.out.print("," + Array.getLong(value2, i));
                System.out.println("}");
                return true;
            }
            else if(type == short.class) {
                value = String.valueOf(field.getShort(toDump));
                indent(depth);System.out.println("   "+ field.getName()+"="+ value);return true;
            } else if(type == short[].class) {
                Object value2=field.get(toDump);
                if(value2==null||Array.getLength(value2)==0){indent(depth);System.out.println("   "+field.getName()+(value2==null?"=NULL":"[0]={}"));return true;}
                int len = Array.getLength(value2);
                indent(depth);System.out.print("   "+ field.getName()+ "["+len+"]={"+ Array.getShort(value2, 0));
                for (int i=1; i<Math.min(maxDepth-depth,len);i++)System.out.print("," + Array.getShort(value2, i));
                System.out.println("}");
                return true;
            }
            else if(type == char.class) {
                // char values are wrapped in single quotes, and char array elements are quoted the
                // same way.
                value = "'"+String.valueOf(field.getChar(toDump))+"'";
                indent(depth);System.out.println("   "+ field.getName()+"="+ value);return true;
            } else if(type == char[].class) {
                Object value2=field.get(toDump);
                if(value2==null||Array.getLength(value2)==0){indent(depth);System.out.println("   "+field.getName()+(value2==null?"=NULL":"[0]={}"));return true;}
                int len = Array.getLength(value2);
                indent(depth);System.out.print("   "+ field.getName()+ "["+len+"]={'"+ Array.getChar(value2, 0)+"'");
                for (int i=1; i<Math.min(maxDepth-depth,len);i++)System.out.print(",'" + Array.getChar(value2, i)+"'");
                System.out.println("}");
                return true;
            }
            else if(type == byte.class) {
                value = String.valueOf(field.getByte(toDump));
                indent(depth);System.out.println("   "+ field.getName()+"="+ value);return true;
            } else if(type == byte[].class) {
                Object value2=field.get(toDump);
                if(value2==null||Array.getLength(value2)==0){indent(depth);System.out.println("   "+field.getName()+(value2==null?"=NULL":"[0]={}"));return true;}
                int len = Array.getLength(value2);
                indent(depth);System.out.print("   "+ field.getName()+ "["+len+"]={"+ Array.getByte(value2, 0));
                for (int i=1; i<Math.min(maxDepth-depth,len);i++)System.out.print("," + Array.getByte(value2, i));
                System.out.println("}");
                return true;
            }
            else if(type == boolean.class) {
                value = String.valueOf(field.getBoolean(toDump));
                indent(depth);System.out.println("   "+ field.getName()+"="+ value);return true;
            } else if(type == boolean[].class) {
                Object value2=field.get(toDump);
                if(value2==null||Array.getLength(value2)==0){indent(depth);System.out.println("   "+field.getName()+(value2==null?"=NULL":"[0]={}"));return true;}
                int len = Array.getLength(value2);
                indent(depth);System.out.print("   "+ field.getName()+ "["+len+"]={"+ Array.getBoolean(value2, 0));
                for (int i=1; i<Math.min(maxDepth-depth,len);i++)System.out.print("," + Array.getBoolean(value2, i));
                System.out.println("}");
                return true;
            }
            else if(type == String.class) {
                // A null String field prints as "null" in quotes, because string concatenation
                // turns null into that text.
                value = "\""+(String)field.get(toDump)+"\"";
                indent(depth);System.out.println("   "+ field.getName()+"="+ value);return true;
            } else if(type == String[].class) {
                Object value2=field.get(toDump);
                if(value2==null||Array.getLength(value2)==0){indent(depth);System.out.println("   "+field.getName()+(value2==null?"=NULL":"[0]={}"));return true;}
                int len = Array.getLength(value2);
                indent(depth);System.out.print("   "+ field.getName()+ "["+len+"]={\""+ Array.get(value2, 0)+"\"");
                // Later null elements print as NULL without quotes, and the same maxDepth - depth
                // cap limits how many elements appear.
                for (int i=1; i<Math.min(maxDepth-depth,len);i++)if(Array.get(value2, i)==null)
                                                                     System.out.print(",NULL");
                                                                 else 
                                                                     System.out.print(",\"" + Array.get(value2, i)+"\"");
                System.out.println("}");
                return true;
            }
            else {
                // An "object" type:
                Object fieldValue=field.get(toDump);
                if(fieldValue != null) {
                    // This is the depth check for object-typed fields. Below maxDepth the value is
                    // descended into; at or beyond it, only a label is printed.
                    if (depth<maxDepth) {
                        indent(depth);
                        // Arrays of objects, including boxed and nested arrays, take this branch.
                        // Their elements are dumped one level deeper, capped at maxDepth - depth
                        // elements as with primitive arrays.
                        if(typeName.charAt(0)=='[') {
                            int len = Array.getLength(fieldValue);
                            System.out.println(field.getName()+"   ARRAY of "+typeName+" with "+len+" elements {");
                            for (int i=0; i<Math.min(maxDepth-depth,len);i++){
                                dumpObject(visited,Array.get(fieldValue, i), depth+1, maxDepth);
                            }
                            System.out.println("   }");
                            indent(depth);
                        } else {
                            System.out.println("   ("+typeName+")"+field.getName()+"=OBJECT");
                            // The value goes through dumpObject, so an object already in the
                            // visited table shows only this header line.
                            dumpObject(visited,fieldValue, depth+1, maxDepth);
                        } //endif  	
                        return true;
                    } else {
                        indent(depth);
                        // A maxDepth of 0 means no descent was asked for, so the plain label is
                        // printed without the abort note.
                        if (maxDepth>0) {
                            System.out.println("   ("+typeName+")"+field.getName()+"=OBJECT "+
                                               "(Aborting traverse at level "+String.valueOf(maxDepth)+")");
                        } else {
                            System.out.println("   ("+typeName+")"+field.getName()+"=OBJECT");
                        }                            
                        return true;
                    }
                } else {
                    indent(depth);
                    // Null object fields also count as dumped, so they suppress the toString
                    // fallback.
                    System.out.println("   ("+typeName+")"+field.getName()+"=NULL");return true;
                } //endif
            } //endif
        } catch (IllegalAccessException e) {
            // Fields are read without setAccessible, so fields this class may not read end up
            // here, and they print only when reportInaccessible is set. The suffix names the first
            // modifier that applies, checking private, then protected, then package access.
            if(reportInaccessible) {
                indent(depth);
                System.out.print("   ("+typeName+")"+
                                 field.getName()+"=INACCESSABLE");
                if(Modifier.isPrivate(modifiers)) {
                    System.out.println(" (private)");
                } else if(Modifier.isProtected(modifiers)) {
                    System.out.println(" (protected)");
                } else if(!Modifier.isPublic(modifiers)) {
                    System.out.println(" (not public)");
                } else {
                    System.out.println(" (not because of field modifiers)");
                }
            }
            // Returning false keeps the field from counting as dumped, which can trigger the
            // toString fallback.
            return false;
        }

    } // dumpField(.)




                   

} // Debug
