/*
 * Holds state shared by every sheet of one chain: the loader sheet at its head, response writer,
 * system id, translator, number formatter, string settings, dimension resolver, error code and
 * timing. The constructor creates the head sheet and hands it this object and the instantiator, so
 * later sheets reach it through StyleSheet.getStyleSheetPipe. Translator and formatter are created
 * lazily with defaults unless a sheet's init has set them from processing-instruction attributes.
 */
package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.LStr;
import com.torberex.pxml.util.Util;
import com.torberex.pxml.util.dvm.MyNumConv;
import com.torberex.pxml.util.expressionparser.DimensionResolver;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class StyleSheetPipe {
  public static final String legalCopyright = "(c) Copyright Example Vendor Inc.";

  static Logger              logger         = Logger.getLogger(StyleSheetPipe.class);

  protected DimensionResolver dimensionResolver  = new DimensionResolver();

  LoaderStyleSheet           loader         = null;
  ResponseWriter             responseWriter;
  String                     systemId;

  LStr.Translator            translator     = null;
  MyNumConv.Formatter        formatter      = null;
  
  // ----------------------------------------------
  // GLOBAL SETTINGS:
  // distributed module:FGLDIR, DBPATH, DBFORMAT, FGLPROFILE, FGLRESOURCEPATH
  // ----------------------------------------------
  Hashtable                  settings;

  long                       startTime;
  int                        errorCode;
  String                     errorMessage;

  public StyleSheetPipe(StyleSheetInstantiator anInstantiator, ResponseWriter aResponseWriter, String aSystemId) {
    systemId = aSystemId;
    responseWriter = aResponseWriter;

    try {
      // Created with no predecessor, so the loader is the chain's head; any reflective failure is
      // rethrown as CantHappenException.
      loader = (LoaderStyleSheet) StyleSheetFactory.instantiate(null, "LoaderStyleSheet");
    } catch (Exception ex) {
      throw new CantHappenException(ex);
    }

    loader.setStyleSheetInstantiator(anInstantiator);
    loader.setStyleSheetPipe(this);

    // Only recorded when INFO logging is on; otherwise startTime stays 0 and getElapsedTime
    // returns the current epoch time in milliseconds.
    if (logger.isInfoEnabled())
      startTime = System.currentTimeMillis();
  }

  /**
   * A value stored through setSetting wins; a missing key, or a pipe with no settings yet, falls
   * back to Util.getSystemOrEnv.
   */
  public String getSetting(String aKey) {
    String result = null;

    if (settings != null) {
      result = (String) settings.get(aKey);

      if (result != null)
        return result;
    }

    return Util.getSystemOrEnv(aKey);
  }

  /**
   * The table is created on the first write; Hashtable rejects null keys and values with
   * NullPointerException.
   */
  public void setSetting(String aKey, String aValue) {
    if (settings == null)
      settings = new Hashtable();

    settings.put(aKey, aValue);
  }

  public LStr.Translator getTranslator() {
    if (translator == null)
      translator = LStr.getTranslator();

    return translator;
  }

  void setTranslator(LStr.Translator aTranslator) {
    translator = aTranslator;
  }

  public MyNumConv.Formatter getFormatter() {
    if (formatter == null)
      formatter = MyNumConv.getFormatter();

    return formatter;
  }

  void setFormatter(MyNumConv.Formatter aFormatter) {
    formatter = aFormatter;
  }

  public ResponseWriter getResponseWriter() {
    return responseWriter;
  }

  public String getSystemId() {
    return systemId;
  }

  public void setSystemId(String aSystemId) {
    systemId = aSystemId;
  }

  /**
   * The base URL against which the RTL stages resolve the report design (styleURL).
   */
  public String getRtlDefinition() {
    return getSystemId();
  }

  public DimensionResolver getDimensionResolver () {
    return dimensionResolver;
  }

  public LoaderStyleSheet getLoader() {
    return loader;
  }

  /**
   * Starts at the loader, so the enumeration covers the whole chain.
   */
  public StyleSheetEnumeration getLoaderSheets() {
    return new StyleSheetEnumeration(loader);
  }

  public long getElapsedTime() {
    return System.currentTimeMillis() - startTime;
  }

  /**
   * Only stored here, for callers to read back through the getters.
   */
  public void setError(int aCode, String anErrorMessage) {
    errorCode = aCode;
    errorMessage = anErrorMessage;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  /**
   * Logged by the writers (when INFO is enabled) once their output is complete.
   */
  public void logStatistics(int pageCount, String documentType) {
    logger.info(Res.formatMessage("stylesheet", "StyleSheetPipe.logStatistics",
        "{0} output of {1} page(s) written in {2} ms, source {3}",
        new Object[] { documentType, String.valueOf(pageCount), String.valueOf(getElapsedTime()), systemId }));
  }
}
