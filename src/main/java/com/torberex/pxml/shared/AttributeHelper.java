/*
 * Static helpers that read typed values from SAX attribute sets, reject bad text with
 * AttributeException, and edit AttributesImpl instances. Each optional reader looks an attribute
 * up by local name under the class's fixed namespace URI and returns the caller's default when it
 * is absent. Otherwise it parses the text, so an attribute that is present but empty is parsed
 * rather than defaulted. Failures build an AttributeException from the value of the element's
 * "name" attribute and the attribute name, with text requested from Res by a numeric code and a
 * fallback pattern. Most readers raise it through sneakyThrow so their signatures declare no
 * checked exception; the mandatory boolean and object readers and getStringListAttribute declare
 * and throw it directly.
 */
package com.torberex.pxml.shared;

import com.torberex.pxml.locale.Res;

import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class AttributeHelper
{
	public static final String copyrightNotice = "(c) Copyright Example Software Inc.";
	
	/**
	 * Namespace URI passed to every attribute lookup and insertion here except addHrefAttribute,
	 * which uses the XLink namespace.
	 */
	static final String noNamespace = "".intern();

	/**
	 * Throws an exception reporting that the given attribute is required.
	 * @param node the attributes of the element.
	 * @param attr the name of the required attribute.
	 */
	public static void requireAttribute(Attributes node, String attr)
	{
	  // Always throws; the element is identified by the value of its own "name" attribute, which
	  // is null when that attribute is absent.
	  throwRequiredAttribute( AttributeException.getNameAttribute( node ), attr );
	}

  	/**
   * an helper to check an attribute is non null.
   * @param node the node to read from.
   * @param attr the name of the attribute. if the attribute is not found (or is null) an exception if thrown.
   * @param value test the parameter for nullity
   */
  public static void requireAttributeIfMissing(Attributes node, String attr, String value)
  {
    // Only the already-read value is tested, not node itself, so any non-null value passes.
    if (value == null)
      requireAttribute(node, attr);
  }

  /**
   * Never returns normally: it builds message 32700 naming attr and raises the checked
   * AttributeException through sneakyThrow, so callers need no throws clause.
   */
  public static void throwRequiredAttribute(String node, String attr)
  {
    throw sneakyThrow( new AttributeException( node, attr, 
        Res.getCodedMessageWithArgs(32700, "shared", "AttributeHelper.requiredException",
            "attribute {0} must be specified", new Object[]{ attr })));
  }
  /**
   * an helper to check an attribute is non null.
   * @param node the node to read from.
   * @param attr the name of the attribute. if the attribute is not found (or is null) an exception if thrown.
   * @param value test the parameter for nullity
   */
  public static void throwRequiredAttributeIfMissing(String node, String attr, String value)
  {
    // Same test as requireAttributeIfMissing, for callers that already hold the element name as a
    // string.
    if (value == null)
      throwRequiredAttribute(node, attr);
  }
  
	/**
   * @return the int value of the passed attribute.
   */
  public static int getIntAttribute(Attributes node, String attr, int i)
  {
    // i serves both as the default returned when the attribute is absent and as the parse result.
    String s = node.getValue( noNamespace, attr );
    if ( s == null )
      return i;
    try {
      // Integer.parseInt accepts an optional sign but no surrounding spaces or decimals: "42"
      // gives 42, while " 42" or "4.2" end in error 32701.
      i = Integer.parseInt( s );
    }
    catch ( NumberFormatException nfe ) {
      throw sneakyThrow( new AttributeException( node, attr, 
          Res.getCodedMessageWithArgs(32701, "shared", "AttributeHelper.getAttributeValue",
              "Invalid value \"{0}\" (must be integer)", new Object[]{ s })));
    }
    return i;
  }
  
  /**
   * @return attribute or defaultValue if it does not exists
   */
  public static Integer getIntegerAttribute(Attributes node, String attr, Integer defaultValue)
  {
    String s = node.getValue( noNamespace, attr );
    // The 0 passed below is never returned because the attribute is known to be present; a bad
    // value still raises 32701.
    if ( s == null )
      return defaultValue;
    else
      return Integer.valueOf(getIntAttribute( node, attr, 0));
  }

  /**
   * @return the double value of the passed attribute.
   */
  public static double getDoubleAttribute(Attributes node, String attr, double defaultValue)
  {
    String s = node.getValue( noNamespace, attr );
    double d = 0; 
    if ( s == null )
      return defaultValue;
    try {
      // Double parsing trims surrounding whitespace and accepts exponents, NaN and Infinity, so "
      // 1e3 " yields 1000.0; other text raises 32702.
      d = new Double( s ).doubleValue();
    }
    catch ( NumberFormatException nfe ) {
      throw sneakyThrow( new AttributeException( node, attr, 
          Res.getCodedMessageWithArgs(32702, "shared", "AttributeHelper.getAttributeValue",
              "Invalid value \"{0}\" (must be a floating point value)", new Object[]{ s })));
    }
    return d;
  }
  
  /**
   * @return attribute or defaultValue if it does not exists
   */
  public static Float getFloatAttribute(Attributes node, String attr, Float defaultValue)
  {
    String s = node.getValue( noNamespace, attr );
    // A present value goes through getDoubleAttribute and is narrowed to float, so "0.1" becomes
    // 0.1f and "1e40", beyond float range, becomes Float infinity.
    if ( s == null )
      return defaultValue;
    else
      return Float.valueOf((float) getDoubleAttribute( node, attr, 0));
  }

  public static boolean getBooleanAttribute(Attributes node, String attr, boolean defaultValue)
  {
    // The element name is read first so parseBoolean can report it; an absent attribute reaches
    // parseBoolean as null and yields defaultValue.
    return parseBoolean(AttributeException.getNameAttribute(node),node.getValue( noNamespace, attr ), attr, defaultValue);
  }

  /**
   * @return attribute or defaultValue if it does not exists
   */
  public static Boolean getBooleanObjectAttribute(Attributes node, String attr, Boolean defaultValue)
  {
    String s = node.getValue( noNamespace, attr );
    // The true passed below is never used since the value is present; the primitive result is
    // boxed.
    if ( s == null )
      return defaultValue;
    else 
      return getBooleanAttribute(node, attr, true);
  }

  /**
   * Case-insensitive: "1", "y", "t" and "true" give true, and "0", "n", "f" and "false" give
   * false; anything else, such as "yes" or "", raises 32703 naming elemName and attr.
   */
  public static boolean parseBoolean( String elemName, String s , String attr, boolean defaultValue )
  {
    if (s == null) 
      return defaultValue;
    
    if (s.equalsIgnoreCase( "1" ) || s.equalsIgnoreCase( "y" ) || 
        s.equalsIgnoreCase( "t" ) || s.equalsIgnoreCase( "true" ) )
      return true;
    else if (s.equalsIgnoreCase( "0" ) || s.equalsIgnoreCase( "n" ) || 
        s.equalsIgnoreCase( "f" ) || s.equalsIgnoreCase( "false" ) )
      return false;
    else
      throw sneakyThrow( new AttributeException( elemName, attr,
          Res.getCodedMessageWithArgs(32703, "shared", "AttributeHelper.getAttributeValue",
              "Invalid value \"{0}\" (must be boolean)", new Object[]{ s })));
  }

  public static String getStringAttribute(Attributes node, String attr, String string)
  {
    String  val = node.getValue( noNamespace, attr );
    // A present but empty attribute is returned as is, not replaced by the default.
    return val == null ? string : val; 
  }

  /**
   * @return attribute or defaultValue if it does not exists
   */
  public static Enum getEnumAttribute(Attributes node, String attr, 
      @SuppressWarnings("rawtypes") Class enumClass, @SuppressWarnings("rawtypes") Enum defaultValue)
  {
    String val = node.getValue( noNamespace, attr );
    if (val == null)
      return defaultValue;
    else {
      try {
        // Enum.valueOf matches the declared constant name exactly and case-sensitively, so with
        // constants RED and GREEN, "red" fails; enumClass must be an enum type.
        return Enum.valueOf( enumClass, val );
      } catch (IllegalArgumentException ex) {
        // The error lists each constant's toString, which equals its name unless the enum
        // overrides it.
        Object[] values = enumClass.getEnumConstants();
        String[] valuesStr = new String[values.length];
        for (int i=0; i < values.length; i++)
          valuesStr[i] = values[i].toString();
        
        throw sneakyThrow( new AttributeException( node, attr,
          Res.getCodedMessageWithArgs(32704, "shared", "AttributeHelper.getAttributeValue",
              "Invalid enumeration value \"{0}\" (must be one of: {1})", new Object[]{ val, joinValues(valuesStr) })));
      }
    }
  }

  /**
   * @return the value associated to the attribute.
   */
  public static int getIntOption(Attributes node, String attr, String[] options, 
      int[] flags, int defaultValue)
  {
    String s = node.getValue( noNamespace, attr );
    if ( s == null )
      return defaultValue;
    
    // options and flags are parallel arrays, and the first exact, case-sensitive match returns the
    // flag at the same index. With options {"left","right"} and flags {1,2}, "right" maps to 2 and
    // "Right" raises 32705. flags must be at least as long as options.
    for ( int i = 0; i < options.length; i++ )
      if ( s.equals( options[i] ) )
        return flags[i];

    throw sneakyThrow( new AttributeException( node, attr,
        Res.getCodedMessageWithArgs(32705, "shared", "AttributeHelper.getAttributeValue",
            "Invalid option value \"{0}\" (must be one of: {1})", new Object[]{ s, joinValues(options) })));
  }
  
  /**
   * @return the value associated to the attribute.
   */
  public static int getMandatoryIntOption(Attributes node, String attr, 
      String[] options, int[] flags)
  {
    String s = node.getValue( noNamespace, attr );
    // Unlike getIntOption there is no default: absence raises 32706 and an unmatched value 32707,
    // both through sneakyThrow.
    if ( s == null )
      throw sneakyThrow( new AttributeException( node, attr,
          Res.getCodedMessageWithArgs(32706, "shared", "AttributeHelper.getAttributeValue",
              "Required option value (must be one of: {0})", new Object[]{ joinValues(options) })));
    
    for ( int i = 0; i < options.length; i++ )
      if ( s.equals( options[i] ) )
        return flags[i];

    throw sneakyThrow( new AttributeException( node, attr,
        Res.getCodedMessageWithArgs(32707, "shared", "AttributeHelper.getAttributeValue",
            "Invalid mandatory option value \"{0}\" (must be one of: {1})", new Object[]{ s, joinValues(options) })));
  }
  
  public static boolean getBooleanOption(Attributes node, String attr, String[] options, 
      boolean[] flags, boolean defaultValue)
  {
    // Same parallel-array lookup as getIntOption, returning boolean flags; an unmatched value
    // raises 32708.
    String s = node.getValue( noNamespace, attr );
    if (s == null)
      return defaultValue;
    
    for (int i = 0; i < options.length; i++)
      if (s.equals(options[i]))
        return flags[i];
    
    throw sneakyThrow( new AttributeException( node, attr,
        Res.getCodedMessageWithArgs(32708, "shared", "AttributeHelper.getAttributeValue",
            "Invalid boolean option value \"{0}\" (must be one of: {1})", new Object[]{ s, joinValues(options) })));
  }
  
  public static boolean getMandatoryBooleanOption(Attributes node, String attr, 
      String[] options, boolean[] flags) throws AttributeException
  {
    String s = node.getValue( noNamespace, attr );
    // This reader throws the checked AttributeException directly, so callers must catch or declare
    // it: 32709 when absent, 32710 when unmatched.
    if (s == null)
      throw new AttributeException( node, attr,
          Res.getCodedMessageWithArgs(32709, "shared", "AttributeHelper.getAttributeValue",
              "Required boolean option value (must be one of: {0})", new Object[]{ joinValues(options) }));
    
    for (int i = 0; i < options.length; i++)
      if (s.equals(options[i]))
        return flags[i];
    
    throw new AttributeException( node, attr,
        Res.getCodedMessageWithArgs(32710, "shared", "AttributeHelper.getAttributeValue",
            "Invalid mandatory boolean option value \"{0}\" (must be one of: {1})", new Object[]{ s, joinValues(options) }));
  }
  
  public static Object getObjectOption(Attributes node, String attr, String[] options, 
      Object[] flags, Object defaultValue)
  {
    // The work is split so that callers holding only the raw value and element name, without an
    // Attributes set, can use getObjectOptionValue.
    return getObjectOptionValue(AttributeException.getNameAttribute(node), node.getValue( noNamespace, attr ), attr, options, flags, defaultValue);
  }

  public static String[] getStringArrayAttribute(Attributes attributes, String attr, String[] defaultValue)
  {
    String s = getStringAttribute(attributes, attr, null);
    if (s == null)
      return defaultValue;
    
    // StringTokenizer skips empty tokens and keeps surrounding spaces: "a,,b" gives {"a","b"}, "a,
    // b" gives {"a"," b"}, and "" or "," give an empty array.
    StringTokenizer st = new StringTokenizer( s, "," );
    String[] strings = new String[st.countTokens()];
    for (int i = 0; i < strings.length; i++)
       strings[i] = st.nextToken();
    
    return strings;
  }
  
  /**
   * Parses a comma-separated list; when doubleQuotedStrings is set, items may be quoted, with a
   * doubled quote inside standing for a literal quote. State 0 is before an item, 1 inside quotes,
   * 2 after a closing quote and 3 inside an unquoted item. Unlike getStringArrayAttribute, empty
   * items are kept: "a,,b" gives {"a","","b"} and "" gives {""}.
   */
  public static String[] getStringListAttribute(Attributes atts, String attr, String[] defaultValue, boolean doubleQuotedStrings) throws AttributeException
  {
    String value = getStringAttribute(atts, attr, null);
    if (value == null)
      return defaultValue;
    
    int state=0;
    // In state 0, startPosition always equals the current index, because every leading space and
    // every comma moves it to i+1. An opening quote therefore sits at startPosition, and the
    // quoted-item substring starts one past it.
    int startPosition=0;
    Vector<String> result = new Vector<String>();
    
    int i;
    // Records whether the current quoted item held a doubled quote, so the replace pass runs only
    // when needed.
    boolean doubleQuoteFound = false;
    for (i=0; i < value.length(); i++)
    {
      switch (state) {
        case 0:
          switch(value.charAt(i)) {
            case ' ': // eat white spaces at start
              startPosition = i+1;
              break;
            case ',':
              result.add(value.substring(startPosition, i));
              startPosition = i+1;
              break;
            case '"':
              // Without doubleQuotedStrings this case falls through to default, making the quote
              // an ordinary first character of an unquoted item.
              if (doubleQuotedStrings) {
                state = 1;
                doubleQuoteFound=false;
                break;
              }
            default:
              state = 3;
              break;
          }
          break;
        case 1:
          if (value.charAt(i) == '"')
          {
            // A quote followed by another quote is an escaped literal; skipping the second keeps
            // it from closing the item. For the quoted text "b""c" the pair is skipped and the
            // last quote yields b"c.
            if ((i+1 < value.length()) && value.charAt(i+1) == '"') {
              // it is a double "" which stand for a '"' litteral
              doubleQuoteFound = true;
              i++;
            } else {
              // the end of the word
              String str;
              if (doubleQuoteFound) {
                str = value.substring(startPosition+1,i).replace("\"\"", "\"");
              } else {
                str = value.substring(startPosition+1,i);
              }
              result.add(str);
              // The item is already stored; state 2 allows only spaces before the next comma.
              state = 2;
            }
          }      
          break;

        case 2:
          switch(value.charAt(i)) {
          case ' ': // eat white spaces
            break;
          case ',':
            state = 0; // start a new word
            startPosition = i+1;
            break;
          default:
              // Any other character after a closing quote raises 32717 with that character and its
              // index: for "a"x the x at index 3 is reported.
              throw new AttributeException( atts, attr,
                      Res.getCodedMessageWithArgs(32717, "shared", "AttributeHelper.getAttributeValues",
                       "Invalid value \"{0}\" (must be a colon separated list of strings): unexpected character \"{1}\" at position {2}. Expected a \" \" or \",\" character",
                       new Object[]{ value, Character.valueOf(value.charAt(i)), Integer.valueOf(i) }));
          }
          break;
        case 3:
          // we are in an unquoted string
          if (value.charAt(i) == ',') {
            // a ',' ends the word: send it
            String str;
            // Only a comma ends an unquoted item, so quotes and inner spaces stay in it; trim
            // removes blanks at both ends.
            str = value.substring(startPosition,i).trim(); // remove surrounding blanks
            result.add(str);
            startPosition=i+1;
            state = 0; // start a new string
          }
            break;
          default:
      }
    }
    // at the end we may have to check
    switch(state) {
      // State 0 at the end means the text was empty or ended after a comma, so an empty final item
      // is added: "a," gives {"a",""}. State 2 needs nothing, since the quoted item was stored
      // when it closed.
      case 0: // end it
        result.add(value.substring(startPosition,i));
        break;
      case 1: // opened double quote never closed !!!
        // A quote never closed raises 32718 with the index of the opening quote.
        throw new AttributeException( atts, attr,
            Res.getCodedMessageWithArgs(32718, "shared", "AttributeHelper.getAttributeValues", 
                              "Invalid value \"{0}\" (must be a colon separated list of strings): encountered unclosed string starting a position {1}.",
                              new Object[]{ value, Integer.valueOf(startPosition) }));        
      // An unquoted item still open at the end is stored trimmed, as a comma would have done.
      case 3:
        // we are in an unquoted string: remove the surrounding blanks
        result.add(value.substring(startPosition,i).trim());
    }
    return result.toArray(new String[result.size()]);
    
  }

  public static double[] getDoubleArrayAttribute(Attributes attributes,
      String attr, double[] defaultValue)
  {
    // Same parsing as the checked variant with the non-negative check turned off.
    return getDoubleArrayAttributeChecked(attributes, attr, defaultValue, false);
  }

  public static double[] getDoubleArrayAttributeChecked(Attributes attributes,
      String attr, double[] defaultValue, boolean checkPositiveNumber )
  {
    String s = getStringAttribute(attributes, attr, null);
    if (s == null)
      return defaultValue;
    
    StringTokenizer st = new StringTokenizer( s, "," );
    double[] flags = new double[st.countTokens()];
    for (int i = 0; i < flags.length; i++) {
      String tok = st.nextToken();
      try {
        // Double.parseDouble trims each token, so "1, 2.5" gives {1.0, 2.5}; a non-numeric token
        // raises 32711 quoting the whole attribute value.
        flags[i] = Double.parseDouble( tok );
      } catch (NumberFormatException ex) {
        throw sneakyThrow( new AttributeException( attributes, attr,
        Res.getCodedMessageWithArgs(32711, "shared", "AttributeHelper.getAttributeValues",
            "Invalid value \"{0}\" (must be a colon separated list of float point values)", new Object[]{ s })));
      }
      // With checkPositiveNumber set, only values below zero are rejected (32712); zero passes.
      if (checkPositiveNumber)
        if (flags[i] < 0) {
          throw sneakyThrow( new AttributeException( attributes, attr,
              Res.getCodedMessageWithArgs(32712, "shared", "AttributeHelper.getAttributeValues",
                  "Invalid value \"{0}\" (must be a colon separated list of POSITIVE float point values)", new Object[]{ s })));
        }
    }
    
    return flags;
  }

  public static int[] getIntArrayAttribute(Attributes attributes, String attr, int[] defaultValue)
  {
    String s = getStringAttribute(attributes, attr, null);
    if (s == null)
      return defaultValue;
    
    StringTokenizer st = new StringTokenizer( s, "," );
    int[] flags = new int[st.countTokens()];
    for (int i = 0; i < flags.length; i++) {
      String tok = st.nextToken();
      try {
        // Integer.parseInt does not trim, so unlike the double reader "1, 2" fails on " 2" with
        // 32713.
        flags[i] = Integer.parseInt( tok );
      } catch (NumberFormatException ex) {
        throw sneakyThrow( new AttributeException( attributes, attr,
        Res.getCodedMessageWithArgs(32713, "shared", "AttributeHelper.getAttributeValues",
            "Invalid value \"{0}\" (must be a colon separated list of integer values)", new Object[]{ s })));
      }
    }
    
    return flags;
  }
  
  /**
   * Performs the {@link #getObjectOption(Attributes, String, String[], Object[], Object) getObjectOption} work for a given attribute value
   * @param attr the string that specifies the attribute
   */
  public static Object getObjectOptionValue(String elemName, String s, String attr, 
      String[] options, Object[] flags, Object defaultValue)
  {
    // elemName is used only for the error; the result is the flags entry itself at the matching
    // index.
    if ( s == null )
      return defaultValue;
    
    for ( int i = 0; i < options.length; i++ )
      if ( s.equals( options[i] ) )
        return flags[i];

    throw sneakyThrow( new AttributeException( elemName, attr,
        Res.getCodedMessageWithArgs(32714, "shared", "AttributeHelper.getAttributeValue",
            "Invalid object option value \"{0}\" (must be one of: {1})", new Object[]{ s, joinValues(options) })));
  }
  
  public static Object getMandatoryObjectOption(Attributes node, String attr, 
      String[] options, Object[] flags) throws AttributeException
  {
    return getMandatoryObjectOptionValue(AttributeException.getNameAttribute(node), node.getValue( noNamespace, attr ), attr, options, flags);
  }
  public static Object getMandatoryObjectOptionValue(String elemName, String s, String attr, 
      String[] options, Object[] flags) throws AttributeException
  {
    // Checked counterpart of getObjectOptionValue without a default: 32715 when s is null, 32716
    // when s is unmatched.
    if (s == null)
      throw new AttributeException( elemName, attr,
          Res.getCodedMessageWithArgs(32715, "shared", "AttributeHelper.getAttributeValue",
              "Required object option value (must be one of: {0})", new Object[]{ joinValues(options) }));
    
    for (int i = 0; i < options.length; i++)
      if (s.equals(options[i]))
        return flags[i];
    
    throw new AttributeException( elemName, attr,
        Res.getCodedMessageWithArgs(32716, "shared", "AttributeHelper.getAttributeValue",
            "Invalid mandatory object option value \"{0}\" (must be one of: {1})", new Object[]{ s, joinValues(options) }));
  }
  
  /**
   * Join the values in options comma separated 
   */
  public static String joinValues(String[] options)
  {
    // options must hold at least one entry, since options[0] is read unconditionally;
    // {"a","b","c"} gives "a,b,c".
    String str = options[0];
    for (int i = 1; i < options.length; i++)
      str += "," + options[i];
    
    return str;
  }
  
  public static void removeAttribute( AttributesImpl impl, String attr )
  {
    // A missing attribute is ignored; one added by addHrefAttribute is not found by this lookup,
    // since it lives under another namespace.
    int i = impl.getIndex( noNamespace, attr );
    if( i >= 0 )
      impl.removeAttribute( i );
  }

  public static void setAttribute( AttributesImpl impl, String attr, String s )
  {
    // An existing attribute keeps its position and only its value changes; otherwise the attribute
    // is appended.
    int i = impl.getIndex( noNamespace, attr );
    if( i >= 0 )
      impl.setValue(i, s);
    else
      addAttribute( impl, attr, s );
  }
  
  public static void addAttribute( AttributesImpl impl, String attr, String s )
  {
    // Appends without checking for an existing entry, so calling this twice for one name leaves
    // two entries; setAttribute avoids that.
    impl.addAttribute( noNamespace, attr, "", "ELEMENT_ATTRIBUTE", s );
  }

  public static void printAttributes( String name, Attributes atts )
  {
    // Debug output to standard error: a header line, then all attributes on one line, each
    // preceded by a space.
    System.err.println( "DEBUG attributes:" + name ); 
    
    for ( int i = 0; i < atts.getLength(); i++ )
    {
      System.err.print( ' ' );
      printAttribute( atts, i );
    }
    System.err.println( "" );
    
  }
  /**
   * @param impl the attributes to modify.
   * @param href the value of the href attribute to add.
   */
  public static void addHrefAttribute(AttributesImpl impl, String href)
  {
    // Added under the XLink namespace, so removeAttribute and setAttribute, which look up the
    // class namespace URI, do not see it.
    impl.addAttribute( NamespaceURIs.xlinkNamespace, "href", "", "ELEMENT_ATTRIBUTE", href );
  }

  protected static void printAttribute( Attributes atts, int i )
  {
    // A null URI is flagged in the output; a non-empty URI prefixes the local name with the URI
    // and a colon, otherwise only the local name is printed.
    if (atts.getURI(i) == null) 
    {
      System.err.print("URI=null!:" + atts.getLocalName( i ) + "=\"" + atts.getValue( i ) + "\"" );
    } 
    else 
    {
      if  ( atts.getURI(  i ).length() > 0 )
        System.err.print(atts.getURI( i ) + ':' + atts.getLocalName( i ) + "=\"" + atts.getValue( i ) + "\"" );
      else
        System.err.print( atts.getLocalName( i ) + "=\"" + atts.getValue( i ) + "\"" );
    }
  }

  // Other names under which callers use the readers above.
  public static String getString(Attributes node, String attr, String defaultValue)
  { return getStringAttribute(node, attr, defaultValue); }
  /**
   * Each alias forwards its arguments unchanged, so defaults, parsing and error codes are those of
   * the target. getEnum, getEnumValue and getIntChoice map through the options and flags arrays of
   * getIntOption, not through getEnumAttribute.
   */
  public static Boolean getBoolean(Attributes node, String attr, Boolean defaultValue)
  { return getBooleanObjectAttribute(node, attr, defaultValue); }
  public static int getInt(Attributes node, String attr, int defaultValue)
  { return getIntAttribute(node, attr, defaultValue); }
  public static Integer getInteger(Attributes node, String attr, Integer defaultValue)
  { return getIntegerAttribute(node, attr, defaultValue); }
  public static Float getFloat(Attributes node, String attr, Float defaultValue)
  { return getFloatAttribute(node, attr, defaultValue); }
  public static double getDouble(Attributes node, String attr, double defaultValue)
  { return getDoubleAttribute(node, attr, defaultValue); }
  public static double[] getDoubleArray(Attributes node, String attr, double[] defaultValue)
  { return getDoubleArrayAttribute(node, attr, defaultValue); }
  public static String[] getStringArray(Attributes node, String attr, String[] defaultValue)
  { return getStringArrayAttribute(node, attr, defaultValue); }
  public static int getEnum(Attributes node, String attr, String[] options, int[] flags, int defaultValue)
  { return getIntOption(node, attr, options, flags, defaultValue); }
  public static int getEnumValue(Attributes node, String attr, String[] options, int[] flags, int defaultValue)
  { return getIntOption(node, attr, options, flags, defaultValue); }
  public static int getIntChoice(Attributes node, String attr, String[] options, int[] flags, int defaultValue)
  { return getIntOption(node, attr, options, flags, defaultValue); }
  public static Object getChoice(Attributes node, String attr, String[] options, Object[] values, Object defaultValue)
  { return getObjectOption(node, attr, options, values, defaultValue); }
  public static boolean getBooleanChoice(Attributes node, String attr, String[] options, boolean[] flags, boolean defaultValue)
  { return getBooleanOption(node, attr, options, flags, defaultValue); }
  /**
   * The two checkRequired overloads differ only in how the element is named in the error: read
   * from node's "name" attribute, or passed in directly.
   */
  public static void checkRequired(Attributes node, String attr, String value)
  { requireAttributeIfMissing(node, attr, value); }
  public static void checkRequired(String node, String attr, String value)
  { throwRequiredAttributeIfMissing(node, attr, value); }

  /**
   * Rethrows the given throwable without it having to be declared by the caller.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
  {
    // T is inferred as an unchecked type at each call site, so the unchecked cast lets the checked
    // AttributeException leave undeclared. The method never returns; the throw at the call site
    // only satisfies the compiler's flow analysis.
    throw (T) thrown;
  }

}
