/*
 * Keeps a stack of resolved attribute sets, one per open element, so that each new set can take
 * values from its parent. inheritAttributes replaces literal "inherit" values and fills in missing
 * inheritable properties from the set on top of the stack, then pushes the result. popAttributes
 * removes it again, so callers must pair each push with one pop.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.shared.AttributeHelper;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

class AttributeStack
{
 public static final String COPYRIGHT = "(c) Copyright Example Corp.";

	/**
	 * Matched by index with defaultValues, so both arrays must keep the same length and order.
	 */
	static String[] inheritedProperties =
 	     {"fill",
 	      "fill-rule",
 	      "stroke",
 	      "stroke-width",
 	      "text-anchor",
 	      "font-family",
 	      "font-size",
 	      "font-style",
 	      "font-weight",
 	      "font-variant"};

	/**
	 * A null entry never equals a parent value, so the parent's font-family is copied whenever it
	 * is present.
	 */
	static String[] defaultValues =
		{"black",
	     "nonzero",
	     "none",
	     "1scrpixelsx",
	     "start",
	     null, // family does not have a default
	     "medium",
	     "normal", // style
	     "normal", // weight
	     "normal"};

	Stack stack=new Stack();

	// Resolves "inherit" values and inherited properties from the attributes on top of the stack,
	// pushes the result and returns it
	public AttributesImpl inheritAttributes(Attributes atts)
	 {
	  AttributesImpl newatts = new AttributesImpl(atts);

	  Attributes stackAtts = null;
	  // With an empty stack there is no parent, so the attributes are pushed as an unchanged copy.
	  if (!stack.empty()) {
	    stackAtts = (Attributes) stack.peek();
	  }

	  if (stackAtts != null) {
	    for (int i = 0; i < newatts.getLength(); i++) {

	      // If the parent has no value for the attribute, the literal "inherit" is left in place.
	      if (newatts.getValue(i).equals("inherit")) {
	        String attrLocalname = newatts.getLocalName(i);
	        String v = AttributeHelper.getStringAttribute(stackAtts,attrLocalname,null);
	        if (v != null) 
	         AttributeHelper.setAttribute(newatts,attrLocalname,v);
	      }
	    }
			
	    for (int i = 0; i < inheritedProperties.length; i++) {
					
	      if (AttributeHelper.getStringAttribute(newatts,inheritedProperties[i],null)==null) {
	         // Copy the parent's value unless it is the default
	         String v = AttributeHelper.getStringAttribute(stackAtts,inheritedProperties[i],null);
	         // A parent value equal to the default is not copied. For example, a parent with
	         // fill="black" leaves the child's fill absent, so readers fall back to the default.
	         if (v != null && !v.equals(defaultValues[i])) {
	           AttributeHelper.setAttribute(newatts,inheritedProperties[i],v);
	         }
	       }
	     }
	   }
	  stack.push(newatts);
	  return newatts;
	 }
	 
	 public void popAttributes()
	  {
		// Throws EmptyStackException if there are more pops than pushes.
		stack.pop();
	  }
}
