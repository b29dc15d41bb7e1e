package com.torberex.pxml.shared;

/**
 * Namespace URIs that documents must carry exactly, with no normalisation: a trailing "#" or "/"
 * is part of the URI. Each is an interned literal, so == against other interned strings works,
 * such as names from a SAX parser with string interning on. A copy that is not interned needs
 * equals. Changing a value stops matching existing documents.
 */
public class NamespaceURIs
{
  public static final String copyrightNotice = "(c) Copyright Example Software Inc.";
  
  /**
   * The namespace for the SGML based XHTML domain.
   */
  public static final String xhtmlNamespace = "http://www.w3.org/1999/xhtml".intern();
  /**
   * The namespace for the SVG domain.
   */
  public static final String svgNamespace = "http://www.w3.org/2000/svg".intern();

  /**
   * The namespace for the XML based GRID GUI domain.
   */
  public static final String gridNamespace = "http://www.w3.org/2000/GRID".intern();

  /**
   * The namespace for the XML based XLink domain.
   */
  public static final String xlinkNamespace = "http://www.w3.org/1999/xlink".intern();
  /**
   * The namespace for the XML based FGL data domain.
   */
  public static final String fglDataNamespace = "http://www.4js.com/2004/FGLDATA".intern();
  /**
   * The namespace for the XML based list/table data domain.
   */
  public static final String listNamespace = "http://www.4js.com/2004/LIST".intern();
  /**
   * The namespace for the XML based PXML domain.
   */
  public static final String pxmlNamespace = "http://www.4js.com/2004/PXML".intern();
  /**
   * The namespace for the XML based LPXML domain.
   */
  public static final String lpxmlNamespace = "http://www.4js.com/2004/LPXML".intern();

  /**
   * The namespace for the XML based RTL domain.
   */
  public static final String rtlNamespace = "http://www.4js.com/2004/RTL".intern();
  
  /**
   * The namespace for the XML based RTL-INPUT domain.
   */
  public static final String rtlInputNamespace = "http://www.4js.com/2004/RTL-INPUT".intern();

  /**
   * The namespace for the XML based DOMINFO domain.
   */
  public static final String domInfoNamespace = "http://www.4js.com/2004/DOMINFO".intern();

  /**
   * The namespace for the XML based REPORT results domain.
   */
  public static final String reportNamespace = "http://www.4js.com/2004/REPORT".intern();


  /**
   * The namespace for the XML based PI domain.
   */
  public static final String piNamespace = "http://www.4js.com/2004/PI".intern();


  /**
   * The namespace for the XML based COMPAT results domain.
   */
  public static final String compatNamespace = "http://www.4js.com/2004/COMPAT".intern();

  /**
   * The namespace for the XML based GRF domain.
   */
  public static final String grfNamespace = "http://www.4js.com/2004/GRF".intern();

  /**
   * The namespace for the XML based Configuration domain.
   */
  public static final String cfgNamespace = "http://www.4js.com/2004/CFG".intern();

  /**
   * The namespace for the XML based rdf domain.
   */
  public static final String rdfSyntaxNamespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#".intern();

  /**
   * The namespace for the XML based rdf Schema domain.
   */
  public static final String rdfSchemaNamespace = "http://www.w3.org/2000/01/rdf-schema#".intern();

  /**
   * The namespace for the XML based Dublin Core Elements domain.
   */
  public static final String dcElementsNamespace = "http://purl.org/dc/elements/1.1/".intern();

  /**
   * The namespace for the XML schema instance
   */
  public static final String xmlSchemaInstanceNamespace = "http://www.w3.org/2001/XMLSchema-instance".intern();

  // Other names under which callers use the namespaces above.
  public static final String XHTML = xhtmlNamespace;
  public static final String DUBLIN_CORE = dcElementsNamespace;
  public static final String RTL = rtlNamespace;
  /** The "url" attributes written here are read back by Domutil.SourceLocator. */
  public static final String SOURCE_LOCATION = domInfoNamespace;
  /** The layout elements (IMAGEBOX...) of the documents that ImageLoaderStyleSheet reads. */
  public static final String LAYOUT = pxmlNamespace;
  /** The tree of layout nodes that LayoutNode.writeTree emits. */
  public static final String LAYOUT_TREE = lpxmlNamespace;

}
