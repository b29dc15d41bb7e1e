package com.torberex.pxml.locale;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Class for retrieving localized strings.
 */
public class Res {
  public static final String copyright="(c) Copyright Acme Corp.";

  static Logger logger=Logger.getLogger(Res.class);
  
  /**
   * Default-locale bundle, loaded on first use. If loading fails it stays null and is retried on
   * the next lookup.
   */
  static ResourceBundle bundle=null;
  
  /**
   * Get a localized message. Substitution arguments cannot be used.
   * @param key - the key of the message to be retrieved
   * @return the localized message
   */
  public static String getMessage(String key) {
    // The key doubles as the default text, so a missing bundle or entry returns the key itself.
    return getLocalizedMessage(null,null,key);
  }
  /**
   * Get a localized message. Substitution arguments cannot be used.
   * @param locale locale to use
   * @param resKey the resource bundle key
   * @param defaultMessage the message to use for the default locale
   * @return the localized message
   */
  public static String getLocalizedMessage(String locale, String resKey, String defaultMessage) {
    // The text still goes through MessageFormat with no arguments, so single quotes in it are
    // consumed as quoting characters.
    return formatMessage(locale,resKey,defaultMessage,new Object[]{});
  }
  /**
   * Retrieve a localized message, and prefix it with a message code.
   * 
   * @param msgCode the message code to add in prefix of the message
   * @param locale the locale to use. Can be null, in which case it defaults to the default locale
   * @param resKey the resource bundle key
   * @param defaultMessage the message to use for the default locale
   * @return the message prefixed with the code: (GS-msgCode) message
   */
  public static String getCodedMessage(int msgCode, String locale, String resKey, String defaultMessage) {
    return getCodedMessageWithArgs(msgCode,locale,resKey,defaultMessage, new Object[] {});
  }

  /**
   * Lookup a message, do not format arguments.
   * 
   * @param locale the locale to use. Can be null, in which case it defaults to the default locale
   * @param resKey the resource bundle key
   * @param defaultMessage the message to use for the default locale
   * @return the message
   */
  static String lookupMessage(String locale,  String resKey, String defaultMessage) {
    Object msgObj=null;
    ResourceBundle b=null;
    if (locale==null) {
      if (bundle==null) {
        bundle=loadBundle("com/torberex/pxml/resources/MessagesBundle");
      }
      b=bundle;
    } else {
      // The locale argument is a bundle name suffix: "main" loads
      // com/torberex/pxml/resources/MessagesBundle_main. It is looked up on every call rather than
      // stored in the field.
      b=loadBundle("com/torberex/pxml/resources/MessagesBundle_"+locale);
    }
    
    // The full default text is part of the key. "FontInfo.usage" with "usage : java FontInfo
    // -V|-h" looks up "FontInfo.usage_usage : java FontInfo -V|-h", so changing the default text
    // orphans existing translations.
    String lookupKey=(resKey==null?defaultMessage:(resKey+"_"+defaultMessage));
    try {
      // A missing bundle returns the default silently. A missing entry throws, is logged, and
      // falls through to the default.
      return b==null?defaultMessage:b.getString(lookupKey);
    } catch (Exception e) { 
      logger.warn("failed to retrieve message \""+lookupKey+"\" from bundle \""+locale+"\"");
    }    
    return defaultMessage;
  }
  
  /**
   * Retrieve and format a localized message.
   * 
   * @param locale the locale to use. Can be null, in which case it defaults to the default locale
   * @param resKey the resource bundle key
   * @param defaultMessage the message to use for the default locale
   * @param args an array of parameters of this message
   * @return the message, formatted with args
   */
  public static String formatMessage(String locale, String resKey, String defaultMessage, Object args[]) {
    // Fallback order: formatted bundle text, then formatted default text, then the raw bundle text
    // unformatted.
    String rawMsg=lookupMessage(locale, resKey, defaultMessage);
    try {
      return MessageFormat.format(rawMsg, args);
    } catch (IllegalArgumentException e) {
      String lookupKey=(resKey==null?defaultMessage:(resKey+"_"+defaultMessage));
      logger.warn("failed to format message (key=\""+lookupKey+"\"), value=\""+rawMsg+"\") from bundle \""+locale+"\" (err="+e.getMessage()+")");
      
      try {
        return MessageFormat.format(defaultMessage, args);
      } catch (IllegalArgumentException e2) {
        // the default message cannot be formatted either,
        // just return the message format
        return rawMsg;
      }
    }    
  }
  
  /**
   * Retrieve a localized message, and format it with parameters. The resulting
   * message is prefixed with a message code.
   * @param msgCode the message code to add in prefix of the message
   * @param locale the locale suffix of the resource bundle to use. Can be null,
   * in which case it defaults to the default locale
   * @param resKey the resource bundle key
   * @param defaultMessage the message to use for the default locale
   * @param args an array of parameters of this message
   * @return the formatted message prefixed with the code: (GS-msgCode) message
   */
  public static String getCodedMessageWithArgs(int msgCode, String locale, String resKey, String defaultMessage, Object... args) {
    // Example: code 42 gives "(GS-42) " followed by the message.
    return "(GS-"+msgCode+") "+formatMessage(locale, resKey, defaultMessage, args);
  }
  
  // Other names under which callers use the methods above.
  public static String getMessage(int msgCode, String locale, String resKey, String defaultMessage, Object... args) {
    return getCodedMessageWithArgs(msgCode, locale, resKey, defaultMessage, args);
  }
  public static String getMessage(String locale, String resKey, String defaultMessage, Object... args) {
    return formatMessage(locale, resKey, defaultMessage, args);
  }
  public static String getLocalizedMessage(String locale, String resKey, String defaultMessage, Object... args) {
    return formatMessage(locale, resKey, defaultMessage, args);
  }
  public static String format(int msgCode, String locale, String resKey, String defaultMessage, Object... args) {
    return getCodedMessageWithArgs(msgCode, locale, resKey, defaultMessage, args);
  }
  public static String format(String locale, String resKey, String defaultMessage, Object... args) {
    return formatMessage(locale, resKey, defaultMessage, args);
  }
  public static String get(String locale, String resKey, String defaultMessage) {
    return getLocalizedMessage(locale, resKey, defaultMessage);
  }
  public static String getString(int msgCode, String locale, String resKey, String defaultMessage) {
    return getCodedMessage(msgCode, locale, resKey, defaultMessage);
  }

  /**
   * Returns null when the bundle cannot be loaded; callers then use the default text.
   */
  static ResourceBundle loadBundle(String name) {
    ResourceBundle b=null;
    try {
      b=ResourceBundle.getBundle(name);
    } catch (Exception e) {
      logger.warn("failed to load resource bundle \""+name+"\"");
    }
    return b;
  }
}
