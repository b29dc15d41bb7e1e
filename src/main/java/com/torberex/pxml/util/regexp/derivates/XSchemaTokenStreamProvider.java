/*
 * Turns an XML Schema held as a DOM document into token streams for DerivateAutomaton. The
 * constructor walks the whole schema once, filling six name-keyed tables of declarations and
 * taking the first named element declaration as the start name. open() hands names beginning uri_
 * or grf_ to lazily created grammar-file providers and builds an XSchemaTokenStream for any other
 * element name. That stream's constructor expands the element into a Vector of tokens (start tag,
 * attribute pass, text slots, a content pass over particles with occurrence modifiers, end tag,
 * end-of-stream), later read through current() and advance(). The levels from setDetailLevels
 * decide whether elements, text and attributes become single matcher tokens or character-level
 * regex tokens, and are read while a stream is built, so they must be set before open(); the
 * nested matcher classes meet character values through equals, where a matcher equals each value
 * it accepts.
 */
package com.torberex.pxml.util.regexp.derivates;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.domutil.Domutil;
import com.torberex.pxml.util.domutil.selection.ChildSelector;
import com.torberex.pxml.util.domutil.selection.LocalNameConstraint;
import com.torberex.pxml.util.domutil.selection.NodeConstraint;
import com.torberex.pxml.util.domutil.selection.TypeConstraint;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XSchemaTokenStreamProvider implements DerivateAutomaton.TokenStreamProvider
  {
    public static final String copyright =  "(c) Copyright Example Corp.";
    /**
     * Shared wildcards whose equals accepts any StartElementCharacter or EndElementCharacter,
     * whatever its prefix and local name.
     */
    static final AnyStartElementCharacter anyStartElement = new AnyStartElementCharacter();
    static final AnyEndElementCharacter   anyEndElement = new AnyEndElementCharacter();
    Document document;
    /**
     * Grammar-file providers for uri_ and grf_ names; each stays null until its getter first runs
     * and is then reused for every later call.
     */
    GramFileTokenStreamProvider puriProvider = null;
    GramFileTokenStreamProvider grfExprProvider = null;
    // index for element, complexType, simpleType and attribute declarations
    Hashtable elementDefs        = new Hashtable();
    Hashtable complexTypeDefs    = new Hashtable();
    Hashtable simpleTypeDefs     = new Hashtable();
    Hashtable attributeDefs      = new Hashtable();
    /**
     * Each table maps the plain value of a declaration's name attribute to its DOM element.
     * indexDeclarations fills them from every level of the schema, so local declarations nested in
     * types are entered beside global ones, and Hashtable.put lets a later declaration replace an
     * earlier one with the same name.
     */
    Hashtable attributeGroupDefs = new Hashtable();
    Hashtable groupDefs          = new Hashtable();
    /**
     * Used in location texts; the file-name constructor sets it to "file:" followed by the file
     * name.
     */
    String sourceName;
    String sourcePrefix;
    /**
     * Set only by the file-name constructor, and only after the delegating constructor has
     * returned; when present, describeLocation reports it instead of sourceName.
     */
    String fileName;
    /**
     * Name of the first named element declaration in document order, unless setStartName replaces
     * it; startName() returns it.
     */
    String rootElementName;
    /**
     * STRINGS puts one start-element and one end-element token around the stream's element; CHARS
     * writes the tags out as character and regex tokens.
     */
    public enum ElementTokenDetail { STRINGS, CHARS };
    /**
     * NONE emits no text tokens, STRINGS emits one matcher token per text slot, CHARS emits a
     * regex over the characters of the text.
     */
    public enum CDataTokenDetail   { NONE, STRINGS, CHARS };
    /**
     * NONE makes the attribute pass emit nothing and record no names; STRINGS emits one attribute
     * matcher token per attribute; CHARS emits a regex for whitespace, name, equals sign and
     * quoted value.
     */
    public enum AttributeTokenDetail { NONE, STRINGS, CHARS };
    /**
     * Current levels; each XSchemaTokenStream reads them while its constructor builds the tokens,
     * so a change only affects streams opened afterwards.
     */
    ElementTokenDetail elementDetail;
    CDataTokenDetail cdataDetail;
    AttributeTokenDetail attributeDetail;

    /**
     * Reads the declarations of doc and reports locations as "file <name> in line N". A missing
     * element declaration is thrown inside the delegating constructor before fileName is set, so
     * that one message uses sourceName, i.e. "file:" plus the name.
     */
    public XSchemaTokenStreamProvider(Document doc, String asdfileName) throws TokenizerException
      {
        this(doc, "file:" + asdfileName, "");
        fileName = asdfileName;
      }

    /**
     * Indexes every declaration of docx and fails with TokenizerException when no element
     * declaration carries a name attribute. Detail levels then start at STRINGS for elements and
     * NONE for text and attributes.
     */
    public XSchemaTokenStreamProvider(Document docx, String sourceNamex, String sourcePrefixx) throws TokenizerException
      {
        document = docx;
        sourceName = sourceNamex;
        sourcePrefix = sourcePrefixx;
        // The index has to be complete before any stream opens, because every later lookup goes
        // through the hash tables rather than searching the DOM.
        indexDeclarations(document.getDocumentElement());
        // Only a named element declaration sets rootElementName, so a schema whose element
        // declarations all use ref fails here.
        if (rootElementName == null)
          {
            throw new TokenizerException(
              Res.getCodedMessage(
                36640, "util",
                "regexp.derivates.XSchemaTokenStreamProvider.XSchemaTokenStreamProvider",
                "Failed to find an element definition"),
              describeLocation(document.getDocumentElement()));
          }
        setDetailLevels(ElementTokenDetail.STRINGS, CDataTokenDetail.NONE, AttributeTokenDetail.NONE);
      }

    /**
     * Replaces the default start name without checking it; a name that isn't declared only fails
     * when open() is asked to build a stream for it.
     */
    @Override
    public void setStartName(String name)
      {
        rootElementName = name;
      }

    /**
     * Stores the three levels as given. Because XSchemaTokenStream builds all its tokens in its
     * constructor, streams that are already open keep the levels they were built with.
     */
    public void setDetailLevels(ElementTokenDetail elements, CDataTokenDetail content, AttributeTokenDetail attributes)
      {
        elementDetail = elements;
        cdataDetail = content;
        attributeDetail = attributes;
      }

    /**
     * Chooses the source by the name's prefix: uri_ and grf_ names are opened by the grammar-file
     * providers, created on first use, while every other name must be a declared element name or
     * getElementDefinition throws TokenizerException.
     */
    @Override
    public DerivateAutomaton.TokenStream open(String objectName) throws TokenizerException
      {
        if (startsWithUri(objectName))
          {
            return getPuriTokenProvider().open(objectName);
          }
        if (startsWithGrf(objectName))
          {
            return getGrfExprTokenProvider().open(objectName);
          }
        return new XSchemaTokenStream(objectName);
      }

    @Override
    public String startName()
      {
        return rootElementName;
      }

    /**
     * Case-sensitive prefix tests that route names in open(); a name equal to just the prefix also
     * counts.
     */
    boolean startsWithUri(String objectName)
      {
        return objectName.startsWith("uri_");
      }

    boolean startsWithGrf(String objectName)
      {
        return objectName.startsWith("grf_");
      }

  /**
   * Creates the provider for uri_ names from a fixed grammar file on the first call and returns
   * the same instance afterwards. Any failure while loading is rethrown as the unchecked
   * CantHappenException, so open() and buildValueRegex need no extra exception handling for it.
   */
  DerivateAutomaton.TokenStreamProvider getPuriTokenProvider()
      {
        try
          {
            if (puriProvider == null)
              puriProvider = new GramFileTokenStreamProvider("/home/dev/workspace/pxml/test/data/puri.gram");
          }
       catch (Exception ex)
          {
            throw new CantHappenException(ex);
          }
        return puriProvider;
      }

  /**
   * Same lazy creation and error handling as getPuriTokenProvider, from a second grammar file; it
   * serves grf_ names and the grfExpr and eGrfExpr types in buildValueRegex.
   */
  DerivateAutomaton.TokenStreamProvider getGrfExprTokenProvider()
    {
      try
        {
          if (grfExprProvider == null)
          grfExprProvider = new GramFileTokenStreamProvider("/home/dev/workspace/pxml/test/data/pgrfExpr.gram");
        }
      catch (Exception ex)
        {
          throw new CantHappenException(ex);
        }
      return grfExprProvider;
    }

    String describeLocation(Element element)
      {
        Domutil.SourceLocator loc = new Domutil.SourceLocator(null, element, sourceName, "");
        if (fileName != null)
          {
            return "file " + fileName + " in line " + loc.getLineNumber();
          }
        return sourceName + " in line " + loc.getLineNumber();
      }

    /**
     * Exact lookup in elementDefs; element only gives the location of the error.
     * XSchemaTokenStream passes the schema's document element, so an unknown start name is
     * reported at the schema root.
     */
    Element getElementDefinition(Element element, String name) throws TokenizerException
      {
        Element e = (Element)elementDefs.get(name);
        if (e == null)
          {
            throw new TokenizerException(
              Res.getCodedMessage(
                36641, "util",
                "regexp.derivates.XSchemaTokenStreamProvider.getElementDefinition",
                "Failed to find referenced element"),
              describeLocation(element));
          }
        return e;
      }

    /**
     * Returns null when name isn't a complexType declaration; resolveComplexContent relies on that
     * to treat an element typed by a simple or built-in type as simple content.
     */
    Element lookupComplexType(Element element, String name)
      {
        Element e = (Element)complexTypeDefs.get(name);
        return e;
      }

    /**
     * Throwing counterpart of lookupComplexType, used where a base type must exist: the base of a
     * complexContent extension or restriction.
     */
    Element getComplexTypeDefinition(Element element, String name) throws TokenizerException
      {
        Element e = (Element)complexTypeDefs.get(name);
        if (e == null)
          {
            throw new TokenizerException(
              Res.getCodedMessage(
                36642, "util",
                "regexp.derivates.XSchemaTokenStreamProvider.getComplexTypeDefinition",
               "Failed to find complexType element"),
              describeLocation(element));
          }
        return e;
      }

    /**
     * Returns null for names not declared as simpleType, which includes every built-in type name;
     * resolveSimpleType then leaves the caller to its built-in handling.
     */
    Element lookupSimpleType(Element element, String name)
      {
        Element e = (Element)simpleTypeDefs.get(name);
        return e;
      }

    /**
     * Throwing counterpart of lookupSimpleType; element gives the location reported with the
     * error.
     */
    Element getSimpleTypeDefinition(Element element, String name) throws TokenizerException
      {
        Element e = (Element)simpleTypeDefs.get(name);
        if (e == null)
          {
            throw new TokenizerException(
              Res.getCodedMessage(
                36643, "util",
                "regexp.derivates.XSchemaTokenStreamProvider.getSimpleTypeDefinition",
                "Failed to find simpleType element"),
              describeLocation(element));
          }
        return e;
      }

    /**
     * Resolves a ref on an attribute to its indexed declaration, throwing TokenizerException at
     * the referring element when no declaration has that name.
     */
    Element getAttributeDefinition(Element element, String name) throws TokenizerException
      {
        Element e = (Element)attributeDefs.get(name);
        if (e == null)
          {
            throw new TokenizerException(
              Res.getCodedMessage(
                36644, "util",
                "regexp.derivates.XSchemaTokenStreamProvider.getAttributeDefinition",
                "Failed to find attribute declaration"),
              describeLocation(element));
          }
        return e;
      }

    /**
     * Resolves an attributeGroup ref; tokenizeAttributes then walks the returned declaration
     * exactly like an inline named group.
     */
    Element getAttributeGroupDefinition(Element element, String name) throws TokenizerException
      {
        Element e = (Element)attributeGroupDefs.get(name);
        if (e == null)
          {
            throw new TokenizerException(
              Res.getCodedMessage(
                36645, "util",
                "regexp.derivates.XSchemaTokenStreamProvider.getAttributeGroupDefinition",
                "Failed to find attribute group declaration"),
              describeLocation(element));
          }
        return e;
      }

    /**
     * Resolves a group ref for tokenizeGroupRef; a missing name throws TokenizerException at the
     * referring element.
     */
    Element getGroupDefinition(Element element, String name) throws TokenizerException
      {
        Element e = (Element)groupDefs.get(name);
        if (e == null)
          {
            throw new TokenizerException(
              Res.getCodedMessage(
                36646, "util",
                "regexp.derivates.XSchemaTokenStreamProvider.getGroupDefinition",
                "Failed to find group declaration"),
              describeLocation(element));
          }
        return e;
      }

    /**
     * Depth-first walk over el and all its element descendants, recording each element,
     * complexType, simpleType, attribute, attributeGroup and group that has a name attribute;
     * declarations with only ref are skipped. Because the walk also descends into content models,
     * local declarations are indexed under the same keys as global ones. Recursion depth equals
     * the nesting depth of the schema.
     */
    void indexDeclarations(Element el)
      {
        if (Domutil.hasTagName(el, "element"))
          {
            String name = Domutil.getStringAttribute(el, "name", (String)null);
            if (name != null)
              {
                elementDefs.put(name,el);
                // The first named element in document order becomes the default start name; later
                // ones never overwrite it here.
                if (rootElementName == null)
                  {
                    rootElementName = name;
                  }
              }
          }
        else if (Domutil.hasTagName(el, "complexType"))
          {
            String name = Domutil.getStringAttribute(el, "name", (String)null);
            if (name != null)
              {
                complexTypeDefs.put(name,el);
              }
          }
        else if (Domutil.hasTagName(el, "simpleType"))
          {
            String name = Domutil.getStringAttribute(el, "name", (String)null);
            if (name != null)
              {
                simpleTypeDefs.put(name,el);
              }
          }
        else if (Domutil.hasTagName(el, "attribute"))
          {
            String name = Domutil.getStringAttribute(el, "name", (String)null);
            if (name != null)
              {
                attributeDefs.put(name,el);
              }
          }
        else if (Domutil.hasTagName(el, "attributeGroup"))
          {
            String name = Domutil.getStringAttribute(el, "name", (String)null);
            if (name != null)
              {
                attributeGroupDefs.put(name,el);
              }
          }
        else if (Domutil.hasTagName(el, "group"))
          {
            String name = Domutil.getStringAttribute(el, "name", (String)null);
            if (name != null)
              {
                groupDefs.put(name,el);
              }
          }
        // Children are visited after el itself, so a parent declaration is recorded before the
        // ones nested in it.
        Element child = Domutil.firstChildElement(el);
        while (child != null)
          {
            indexDeclarations(child);
            child = Domutil.nextSiblingElement(child);
          }
      }

  /**
   * One element declaration expanded into a token list. The constructor builds every token;
   * current() returns the token at position and advance() moves on, with an EndOfStreamToken as
   * the last entry.
   */
  public class XSchemaTokenStream implements DerivateAutomaton.TokenStream
    {
      public static final String copyright = "(c) Copyright Example Corp.";
      /**
       * Holds BaseToken objects in output order; nothing is added after the constructor returns.
       */
      Vector tokens = new Vector();
      /**
       * Index of the current token. advance() doesn't check bounds, so readers stop on the
       * END_OF_STREAM token; past it Vector.get throws ArrayIndexOutOfBoundsException.
       */
      int position = 0;
      /**
       * Declaration of the element this stream was opened for; text() reports its location.
       */
      Element rootElement;
      /**
       * The steps run in tag order. The attribute pass must precede emitStartElementEnd: in CHARS
       * mode the attribute regexes sit between "<name" and the closing '>', and the pass also
       * yields the flag deciding whether "/>" is allowed. Text slots then surround the content
       * pass, and the end tag and end-of-stream token close the list.
       */
      public XSchemaTokenStream(String objectName) throws TokenizerException
        {
          rootElement = getElementDefinition(document.getDocumentElement(), objectName);
          emitStartElement(rootElement, objectName);
          // Inline complexType child first, otherwise the named type from the type attribute; null
          // marks an element with simple content.
          Element structuredContent = resolveComplexContent(rootElement);
          // Mixed content is read only from the complex type's mixed attribute and is false when
          // that attribute is absent.
          boolean mixedContent = (structuredContent == null) ? false : isMixed(structuredContent);
          boolean elementOptional;
          if (structuredContent != null)
            {
              // Attribute pass: emits attribute tokens and walks the particles without emitting
              // them, only to compute the returned flag. The fresh Vector collects attribute names
              // across base types and groups so each name is emitted once.
              elementOptional = tokenizeComplexType(structuredContent,true, new Vector(), mixedContent);
            }
         else
            {
              // A simple-typed element counts as having optional content only when it declares a
              // default value.
              elementOptional = !hasNoDefault(rootElement);
            }
          emitStartElementEnd(rootElement, objectName, elementOptional);
          if (structuredContent != null)
            {
              // A complex type without child elements gets a single text slot; otherwise text
              // slots go before and after the content pass.
              if (hasNoChildren(structuredContent))
                {
                  emitCDataValue(rootElement, mixedContent);
                }
             else
                {
                  emitCDataValue(rootElement, mixedContent);
                  // Content pass; attributeNames may be null here because none of the tokenize
                  // methods touches it unless isAttributePass is true.
                  tokenizeComplexType(structuredContent,false, (Vector)null, mixedContent);
                  emitCDataValue(rootElement, mixedContent);
                }
            }
         else
            {
              emitTextValue(rootElement);
            }
          emitEndElement(rootElement, objectName, elementOptional);
          // The closing token lets readers such as emitStream stop without knowing the list size.
          tokens.add(new EndOfStreamToken(rootElement));
        }

      /**
       * Looks only at element children, so text, comments and whitespace don't count as children.
       */
      boolean hasNoChildren(Element element)
        {
          return Domutil.firstChildElement(element) == null;
        }

      /**
       * A missing mixed attribute gives false; a value Domutil can't read as a boolean becomes a
       * TokenizerException located at the type declaration.
       */
      boolean isMixed(Element structuredContent) throws TokenizerException
        {
          try
            {
              return Domutil.getBooleanAttribute(structuredContent, "mixed", false);
            }
         catch (AttributeException ex)
            {
              throw new TokenizerException(ex, locationOf(structuredContent));
            }
        }

      /**
       * Decides one text slot. With mixed content, STRINGS adds a matcher that accepts any text
       * and CHARS adds cdataRegex(); without mixed content only CHARS adds something, namely
       * optional whitespace. NONE adds nothing in either case.
       */
      void emitCDataValue(Element element, boolean mixedContent)
        {
          // emit CData value
          if (mixedContent)
            {
              if (cdataDetail == CDataTokenDetail.STRINGS)
                {
                  emitToken(element, newCDataValueMatcher("anyType"));
                }
              else if (cdataDetail == CDataTokenDetail.CHARS)
                {
                  emitRegex(element, cdataRegex());
                }
            }
         else if (cdataDetail == CDataTokenDetail.CHARS)
            {
              emitRegex(element, optionalWhitespaceRegex());
            }
        }

      /**
       * Text of a simple-typed element: STRINGS adds a single matcher token, CHARS a regex, and
       * NONE nothing.
       */
      void emitTextValue(Element element) throws TokenizerException
        {
          if (cdataDetail == CDataTokenDetail.STRINGS)
            {
              emitSimpleValue(element);
            }
         else if (cdataDetail == CDataTokenDetail.CHARS)
            {
              emitTypedValue(element);
            }
        }

      /**
       * Builds the CHARS regex for a simple-typed element: the type's restriction expression in
       * parentheses when a simple type is found and yields one, otherwise cdataRegex(). Built-in
       * type names such as int aren't in the simpleType index, so they also reach the cdataRegex()
       * fallback.
       */
      void emitTypedValue(Element element) throws TokenizerException
        {
          String typeName = stripPrefix(Domutil.getStringAttribute(element, "type", (String)null));
          // An inline simpleType child wins over the named type from the type attribute.
          Element simpleTypeElement = resolveSimpleType(element, typeName);
          if (simpleTypeElement != null)
            {
              String expression = getSimpleTypeExpression(simpleTypeElement);
              if (expression != null)
                {
                  emitRegex(element, "(" + expression + ")");
                  return;
                }
            }
          // Reached when no simple type was found or it is a list or union, for which
          // getSimpleTypeExpression returns null.
          emitRegex(element, cdataRegex());
        }

      /**
       * Chooses one matcher token for the text of a simple-typed element in STRINGS mode. Only an
       * inline simpleType is searched for enumerations; otherwise the type name picks the matcher,
       * and any name outside the built-in lists, including user-defined simple types, gets a
       * matcher that accepts any text.
       */
      void emitSimpleValue(Element element)
        {
          String typeName = stripPrefix(Domutil.getStringAttribute(element, "type", (String)null));
          Element defn = (new ChildSelector(
              new NodeConstraint[] {
              new TypeConstraint(Node.ELEMENT_NODE),
              new LocalNameConstraint("simpleType")}, null)).findFirstElement(element);
          // Enumeration values become one EnumerationMatcher, labelled anyType when the element
          // has no type attribute.
          if (defn != null)
            {
              String[] values = getEnumerations(defn);
              if (values != null)
                {
                  emitToken(element, new EnumerationMatcher((typeName == null) ? "anyType" : typeName, values));
                  return;
                }
            }
          if (typeName != null)
            {
              // String-like built-ins: the matcher checks characters by the kind StringTypeMatcher
              // derives from each of these names.
              if (typeName.equals("string")
                || typeName.equals("normalizedString")
                || typeName.equals("token")
                || typeName.equals("language")
                || typeName.equals("name")
                || typeName.equals("NCName")
                || typeName.equals("ID")
                || typeName.equals("IDREF")
                || typeName.equals("ENTITY")
                || typeName.equals("NMTOKEN")
                || typeName.equals("NMTOKENS")
               )
                {
                  int length = -1;
                if (length > 0)
                  {
                    emitToken(element, new LengthStringMatcher(typeName, length, length));
                  }
               else
                  {
                    int minLength = -1;
                    int maxLength = -1;
                    if (minLength >= 0 || maxLength > 0)
                      {
                        emitToken(element, new LengthStringMatcher(typeName, minLength, maxLength));
                      }
                   else
                      {
                        emitToken(element, new StringTypeMatcher(typeName));
                      }
                  }
                }
             else if (typeName.equals("integer")
                   || typeName.equals("nonNegativeInteger")
                   || typeName.equals("positiveInteger")
                   || typeName.equals("nonPositiveInteger")
                   || typeName.equals("negativeInteger")
                   || typeName.equals("byte")
                   || typeName.equals("unsignedByte")
                   || typeName.equals("short")
                   || typeName.equals("unsignedShort")
                   || typeName.equals("int")
                   || typeName.equals("unsignedInt")
                   || typeName.equals("long")
                   || typeName.equals("unsignedLong")
                   || typeName.equals("boolean")
                   || typeName.equals("decimal")
                   || typeName.equals("float")
                   || typeName.equals("double")
                   || typeName.equals("integer")
                   || typeName.equals("nonNegativeInteger")
                   || typeName.equals("positiveInteger")
                   || typeName.equals("nonPositiveInteger")
                   || typeName.equals("negativeInteger")
                 )
                {
                  // NumericMatcher's constructor knows each name of the list above, so this call
                  // can't reach its unknown-type error.
                  emitToken(element, new NumericMatcher(typeName));
                }
             else if (typeName.equals("Base64Binary"))
                {
                  // The name is compared as written, with an upper-case B.
                  emitToken(element, new Base64Matcher(typeName));
                }
             else
                {
                  // Other named types get a matcher that accepts any text and equals other
                  // matchers with the same type name.
                  emitToken(element, newCDataValueMatcher(typeName));
                }
            }
         else // unknown type
            {
              // Without a type attribute the text is matched as anyType, which accepts any
              // characters.
              emitToken(element, newCDataValueMatcher("anyType"));
            }
        }

      /**
       * True when the declaration has no default attribute; the constructor uses the negation as
       * the optional-content flag for simple elements.
       */
      boolean hasNoDefault(Element element)
        {
          return Domutil.getStringAttribute(element, "default", (String)null) == null;
        }

      /**
       * Finds the complex type describing the element's content: an inline complexType child, else
       * the prefix-stripped type attribute looked up in complexTypeDefs. Returns null when neither
       * exists, including when the type attribute names a simple or built-in type.
       */
      Element resolveComplexContent(Element rootElement)
        {
          Element structuredContent = (new ChildSelector(
            new NodeConstraint[] {
            new TypeConstraint(Node.ELEMENT_NODE),
            new LocalNameConstraint("complexType")}, null)).findFirstElement(rootElement);
          if (structuredContent != null)
            {
              return structuredContent;
            }
          String typeName = stripPrefix(Domutil.getStringAttribute(rootElement, "type", (String)null));
          if (typeName != null)
            {
              structuredContent = lookupComplexType(rootElement, typeName);
            }
          return structuredContent;
        }

      /**
       * STRINGS adds one StartElementToken with an empty prefix; CHARS adds '<' and the name as
       * single characters, so in CHARS mode the attribute tokens follow the name directly.
       */
      void emitStartElement(Element element, String objectName)
        {
          if (elementDetail == ElementTokenDetail.STRINGS)
            {
              tokens.add(new StartElementToken(element, "", objectName));
            }
         else if (elementDetail == ElementTokenDetail.CHARS)
            {
              // emitLiteral doesn't parse regex syntax, so every character of the name is matched
              // literally.
              emitLiteral(element, "<" + objectName);
            }
        }

      /**
       * In CHARS mode closes the start tag. With optional content it emits "(/>|>", a group left
       * open here and closed by the ')' that emitEndElement appends, so for element a the pair
       * reads (/>|>…</a>) and admits both <a/> and <a>…</a>. Both calls must therefore receive the
       * same optionalContent value.
       */
      void emitStartElementEnd(Element element, String objectName, boolean optionalContent)
        {
          if (elementDetail == ElementTokenDetail.CHARS)
            {
              if (optionalContent)
                {
                  emitRegex(element, "(" + "/>|" + ">");
                }
             else
                {
                  emitRegex(element, ">");
                }
            }
        }

      /**
       * STRINGS adds one EndElementToken; CHARS writes the end tag and, when optionalContent is
       * true, the ')' closing the group opened by emitStartElementEnd.
       */
      void emitEndElement(Element element, String objectName, boolean optionalContent)
        {
          if (elementDetail == ElementTokenDetail.STRINGS)
            {
              tokens.add(new EndElementToken(element, "", objectName));
            }
         else if (elementDetail == ElementTokenDetail.CHARS)
            {
              if (optionalContent)
                {
                  emitRegex(element, "</" + objectName + ">" + ")");
                }
             else
                {
                  emitRegex(element, "</" + objectName + ">");
                }
            }
        }

      /**
       * Builds an alternation of digit strings for 0 up to maxNumber. It starts with "0", adds one
       * alternative for numbers with fewer digits than maxNumber, one for numbers of its length
       * with a smaller leading digit, then adds one alternative per
       * prefix of maxNumber's digits. For 127 without leading zeros the result is
       * 0|[1-9][0-9]{0,1}|1[0-1][0-9]|12[0-7]. For 100 it is 0|[1-9][0-9]{0,1}|100. maxNumber is
       * read digit by digit from its decimal string, so it is expected to be non-negative.
       */
      String numericRegex(long maxNumber, boolean withLeadingZeros)
        {
          // Digits are read from the decimal text; charAt(i) - 0x30 turns an ASCII digit into its
          // value.
          String maxString = "" + maxNumber;
          StringBuffer b = new StringBuffer();
          // Zero is always an alternative of its own, so none of the following alternatives needs
          // to start with 0.
          b.append("0");
          if (maxString.length() > 1)
            {
              // generate all numbers with different size than effective maxNumber
              if (withLeadingZeros)
                {
                  // With leading zeros every string of up to length-1 digits is allowed, including
                  // the empty string, since the quantifier starts at 0.
                  b.append("|[0-9]{0," + (maxString.length() - 1) + "}");
                }
              else if (maxString.length() == 2)
                {
                  // A two-digit maximum: all one-digit numbers from 1 to 9.
                  b.append("|[1-9]");
                }
             else if (maxString.length() >= 3)
                {
                  // Three or more digits: for a four-digit maximum this gives [1-9][0-9]{0,2},
                  // i.e. 1 to 999.
                  b.append("|[1-9][0-9]{0," + (maxString.length() - 2) + "}");
                }
            }
          // Single-digit maximum: 1 gives 0|1, 5 gives 0|[1-5], and 0 leaves just 0; the prefix
          // loop below then runs zero times.
          if (maxString.length() == 1)
            {
              int x = maxString.charAt(0) - 0x30;
              if (x == 1)
                {
                  b.append("|1");
                }
             else if (x > 1)
                {
                  b.append("|[1-" + (char)(0x30 + x) + "]");
                }
            }
          int firstDigitVal = maxString.charAt(0) - 0x30;
          int firstLower = withLeadingZeros ? 0 : 1;
          // For 255 this adds [1-1][0-9]{2}, covering 100 to 199; for 127 nothing is added because
          // the leading digit already equals the lowest allowed one.
          if (maxString.length() > 1 && firstDigitVal > firstLower)
            {
              // numbers of maxNumber's length with a smaller leading digit
              b.append("|[" + (char)(0x30 + firstLower) + "-" + (char)(0x30 + firstDigitVal - 1) + "][0-9]");
              if (maxString.length() > 2)
                {
                  b.append("{" + (maxString.length() - 1) + "}");
                }
            }
          // Iteration i keeps the first i+1 digits of maxNumber, lets the next digit range below
          // its own value, or up to it on the last iteration, and fills the remaining places with
          // any digits. For 255, i=0 gives 2[0-4][0-9] and i=1 gives 25[0-5].
          for (int i = 0; i < maxString.length() - 1; ++i) // prefix number runs
            {
              int nextDigitVal = maxString.charAt(i+1) - 0x30;
              int lower = 0;
              int upper;
              // A 0 in the middle leaves no smaller digit to choose, so that prefix adds nothing;
              // for 1050 the output is 0|[1-9][0-9]{0,2}|10[0-4][0-9]|1050.
              if (nextDigitVal == 0)
                {
                  if (i == maxString.length() - 2) // last loop
                    {
                      upper = nextDigitVal;
                    }
                 else
                    {
                      continue; // prevent redundant expressions
                    }
                }
             else if (i == maxString.length() - 2) // last loop
                {
                  upper = nextDigitVal;
                }
             else
                {
                  upper = nextDigitVal - 1;
                }
              b.append("|");
              for (int j = 0; j < i + 1; ++j)
                {
                  b.append(maxString.charAt(j));
                }
              // A single allowed digit is written without brackets, as in the final 0 of 1050.
              if (lower == upper)
                {
                  b.append((char)(0x30 + upper));
                }
             else
                {
                  b.append("[" + (char)(0x30 + lower) + "-" + (char)(0x30 + upper) + "]");
                }
              // Digits still free after the fixed prefix and the ranged digit.
              int nbPostfixDigits = maxString.length() - i - 2;
              if (nbPostfixDigits > 0)
                {
                  b.append("[0-9]");
                  if (nbPostfixDigits > 1)
                    {
                      b.append("{" + nbPostfixDigits + "}");
                    }
                }
            }
          return b.toString();
        }

      /**
       * Alternation of the non-negative values and the minus-prefixed magnitudes between the
       * given bounds. A missing bound leaves that side open.
       */
      private String integerRangeRegex(boolean hasMin, long min, boolean hasMax, long max)
        {
          // Any non-negative number without leading zeros, used for an open side.
          String anyDigits = "0|[1-9][0-9]*";
          StringBuffer b = new StringBuffer();
          // Non-negative part: 0..max, minus 0..min-1 when min is positive. An unescaped '-'
          // between groups subtracts the right language from the left in this syntax, while a
          // literal minus is written \-. For min 10 and max 127 this gives
          // ((0|[1-9][0-9]{0,1}|1[0-1][0-9]|12[0-7])-(0|[1-9])).
          if (!hasMax || max >= 0)
            {
              b.append("((" + (hasMax ? numericRegex(max, false) : anyDigits) + ")");
              if (hasMin && min > 0)
                {
                  b.append("-(" + numericRegex(min - 1, false) + ")");
                }
              b.append(")");
            }
          // Negative part: a minus sign and a magnitude from lowMagnitude up to -min. For bounds
          // -5 and 3 the whole result is ((0|[1-3]))|(\-((0|[1-5])-(0))), i.e. -5 to 3.
          if (!hasMin || min < 0)
            {
              if (b.length() > 0)
                {
                  b.append("|");
                }
              // When max is negative the smallest allowed magnitude is -max, e.g. 3 for max -3, so
              // magnitudes 0..2 are subtracted; otherwise only 0 is subtracted, which keeps -0
              // out.
              long lowMagnitude = (hasMax && max < 0) ? -max : 1;
              b.append("(\\-((" + (hasMin ? numericRegex(-min, false) : anyDigits) + ")-(" + numericRegex(lowMagnitude - 1, false) + ")))");
            }
          return b.toString();
        }

      /**
       * Character data: any run without '<' or '&', minus the runs that contain the sequence ]]>.
       */
      String cdataRegex()
        {
          return "[^<&]*-([^<&]*]]>[^<&]*)";
        }

      /**
       * One whitespace character: newline, carriage return or space; tab isn't included.
       */
      String whitespaceRegex()
        {
          return "(\\n|\\r|\\x20)";
        }

      String optionalWhitespaceRegex()
        {
          return whitespaceRegex() + '*';
        }

      /**
       * Used in CHARS mode before each attribute, inside its bracket group, so the whitespace is
       * optional only in front of the attribute's own mandatory whitespace.
       */
      void emitOptionalWhitespace(Element element)
        {
          emitRegex(element, optionalWhitespaceRegex());
        }

      /**
       * Operator token placed between two attributes so that they may occur in either order.
       */
      void emitInterleave(Element element)
        {
          tokens.add(new OperatorToken(element, DerivateAutomaton.Token.TokenType.OPERATOR_INTERLEAVE));
        }

      void emitUnion(Element element)
        {
          tokens.add(new OperatorToken(element, DerivateAutomaton.Token.TokenType.OPERATOR_UNION));
        }

      /**
       * Wraps a matcher or character object as a CHARACTER_LITERAL token; the matcher classes
       * below define equals so that it accepts the character values they admit.
       */
      void emitToken(Element element, Object token)
        {
          tokens.add(new CharacterToken(element, token));
        }

      /**
       * One BasicCharacter token per char, with no regex parsing, so characters such as '(' or '*'
       * stay literal.
       */
      void emitLiteral(Element element, String literal)
        {
          for (int i = 0; i < literal.length(); ++i)
            {
              emitChar(element, literal.charAt(i));
            }
        }

      void emitChar(Element element, char ch)
        {
          tokens.add(new CharacterToken(element, new RegexpTokenStream.BasicCharacter(ch)));
        }

      /**
       * Emits the attributes declared directly under element, then those of its attributeGroup
       * children, sharing attributeNames so a name already emitted is skipped; direct attributes
       * thus win over group attributes of the same name. A named group is walked in place like an
       * inline one, a ref is resolved through the index first. With detail NONE nothing is read
       * and attributeNames stays empty.
       */
      void tokenizeAttributes(Element element, Vector attributeNames) throws TokenizerException
        {
          if (attributeDetail == AttributeTokenDetail.NONE)
            {
              return;
            }
          // process direct attributes first
          for (Element child = Domutil.firstChildElement(element); child != null; child = Domutil.nextSiblingElement(child))
            {
              if (Domutil.hasTagName(child, "attribute"))
                {
                  tokenizeAttribute(child, attributeNames);
                }
            }
          // process attribute groups in a second pass
          for (Element child = Domutil.firstChildElement(element); child != null; child = Domutil.nextSiblingElement(child))
            {
              if (Domutil.hasTagName(child, "attributeGroup"))
                {
                  String name = Domutil.getStringAttribute(child, "name", (String)null);
                  if (name != null) // substitute group template into attribute names
                    {
                      tokenizeAttributes(child, attributeNames);
                    }
                 else // reference
                    {
                      // A group with neither name nor ref can't be resolved, so building the
                      // stream stops with an error.
                      String refName = Domutil.getStringAttribute(child, "ref", (String)null);
                      if (refName == null)
                        {
                          throw new TokenizerException(
                            Res.getCodedMessage(
                              36647, "util",
                              "regexp.derivates.XSchemaTokenStreamProvider.XSchemaTokenStream.tokenizeAttributes",
                              "Neither \"ref\" nor \"name\" Attributes not set on attribute group"),
                            locationOf(child));
                        }
                      tokenizeAttributes(getAttributeGroupDefinition(child, refName), attributeNames);
                    }
                }
            }
        }

      /**
       * Emits one attribute declaration unless its name was seen before or its use is prohibited.
       * A prohibited name is still recorded, so later declarations with that name are skipped as
       * well. A missing type defaults to string and a missing use to optional, as in XML Schema.
       */
      void tokenizeAttribute(Element element, Vector attributeNames) throws TokenizerException
        {
          String name = Domutil.getStringAttribute(element, "name", (String)null);
          // set defaults for referencing attribute
          String type = "string";
          String use = "optional";
          String pattern = null;
          // For a reference, use comes from the reference, the global declaration supplies type
          // and pattern, and the ref value as written becomes the name.
          if (name == null)
            {
              String refName = Domutil.getStringAttribute(element, "ref", (String)null);
              if (refName == null)
                {
                  throw new TokenizerException(
                    Res.getCodedMessage(
                      36648, "util",
                      "regexp.derivates.XSchemaTokenStreamProvider.XSchemaTokenStream.tokenizeAttribute",
                      "Neither \"ref\" nor \"name\" Attributes not set on attribute"),
                    locationOf(element));
                }
              // The use written on the referring element is read before element is replaced by the
              // global declaration.
              use = Domutil.getStringAttribute(element, "use", use);
              element = getAttributeDefinition(element, refName);
              name = refName;
              type = stripPrefix(Domutil.getStringAttribute(element, "type", type));
              // A use attribute on the global declaration overrides the one taken from the
              // reference.
              use = Domutil.getStringAttribute(element, "use", use);
              pattern = Domutil.getStringAttribute(element, "pattern", pattern);
            }
          // First occurrence wins: direct attributes are walked before groups, and a derived
          // type's before its base's, so those override later declarations with the same name.
          if (attributeNames.contains(name))
            {
              // ignore this attribute occurrence
              return;
            }
          attributeNames.add(name);
          // For a reference these reads hit the global declaration again and leave the values
          // unchanged; for a named declaration they are the only reads.
          type = stripPrefix(Domutil.getStringAttribute(element, "type", type));
          use = Domutil.getStringAttribute(element, "use", use);
          pattern = Domutil.getStringAttribute(element, "pattern", pattern);
          if (use.equals("prohibited"))
            {
              return;
            }
          // Each attribute after the first recorded name is joined to the earlier ones by
          // interleave.
          if (attributeNames.size() > 1)
            {
              emitInterleave(element);
            }
          // STRINGS: the matcher token, then '?' for an optional attribute; any other use value,
          // such as required, adds no modifier.
          if (attributeDetail == AttributeTokenDetail.STRINGS)
            {
              emitAttributeValue(element, name, type, use, pattern);
              if (use.equals("optional"))
                {
                  tokens.add(new OptionalToken(element));
                }
            }
         else if (attributeDetail == AttributeTokenDetail.CHARS)
            {
              // CHARS: a bracket group of optional whitespace and the attribute regex, so the '?'
              // after it makes the whole attribute optional.
              tokens.add(new BopenToken(element));
              emitOptionalWhitespace(element);
              emitRestrictedAttribute(element, name, type, use, pattern);
              tokens.add(new BcloseToken(element));
              if (use.equals("optional"))
                {
                  tokens.add(new OptionalToken(element));
                }
            }
        }

      /**
       * Removes the first run of lower-case ASCII letters followed by a colon, e.g. xs:string
       * becomes string; null passes through.
       */
      String stripPrefix(String name)
        {
          return name == null ? null : name.replaceFirst("[a-z]+:", "");
        }

      /**
       * Picks one matcher for an attribute in STRINGS mode, trying in order an inline enumeration,
       * a pattern, and then the type name. Length and range limits are read as attributes of the
       * attribute declaration itself, not from restriction facets.
       */
      void emitAttributeValue(Element element, String name, String type, String use, String pattern) throws TokenizerException
        {
          Element defn = (new ChildSelector(
              new NodeConstraint[] {
              new TypeConstraint(Node.ELEMENT_NODE),
              new LocalNameConstraint("simpleType")}, null)).findFirstElement(element);
          if (defn != null)
            {
              String[] values = getEnumerations(defn);
              if (values != null)
                {
                  emitToken(element, new EnumerationAttributeMatcher(name, (type == null) ? "anyType" : type, values));
                  return;
                }
            }
          // The pattern is compiled with java.util.regex here, unlike in CHARS mode, where it is
          // handed to RegexpTokenStream.
          if (pattern != null)
            {
              try
                {
                  emitToken(element, new PatternAttributeMatcher(name, pattern));
                }
             catch (PatternSyntaxException ex)
                {
                  throw new TokenizerException(ex, locationOf(element));
                }
              return;
            }
          if (type != null)
            {
              if (type.equals("string")
                || type.equals("normalizedString")
                || type.equals("token")
                || type.equals("language")
                || type.equals("name")
                || type.equals("NCName")
                || type.equals("ID")
                || type.equals("IDREF")
                || type.equals("ENTITY")
                || type.equals("NMTOKEN")
                || type.equals("NMTOKENS")
               )
                {
                  // A malformed number in length, minLength or maxLength becomes a
                  // TokenizerException located at the declaration.
                  try
                    {
                      // length wins over minLength and maxLength. For length 3 the matcher gets
                      // 3..3; minLength 2 alone gives 2..-1, where the negative maximum means no
                      // upper bound; maxLength 5 alone gives -1..5; neither gives a plain
                      // StringAttributeMatcher.
                      int length = Domutil.getIntAttribute(element, "length", -1);
                      if (length > 0)
                        {
                          emitToken(element, new LengthAttributeMatcher(name, type, length, length));
                        }
                     else
                        {
                          int minLength = Domutil.getIntAttribute(element, "minLength", -1);
                          int maxLength = Domutil.getIntAttribute(element, "maxLength", -1);
                          if (minLength >= 0 || maxLength > 0)
                            {
                              emitToken(element, new LengthAttributeMatcher(name, type, minLength, maxLength));
                            }
                         else
                            {
                              emitToken(element, new StringAttributeMatcher(name, type));
                            }
                        }
                    }
                 catch (AttributeException ex)
                    {
                      throw new TokenizerException(ex, locationOf(element));
                    }
                }
             else if (type.equals("integer")
                   || type.equals("nonNegativeInteger")
                   || type.equals("positiveInteger")
                   || type.equals("nonPositiveInteger")
                   || type.equals("negativeInteger")
                   || type.equals("byte")
                   || type.equals("unsignedByte")
                   || type.equals("short")
                   || type.equals("unsignedShort")
                   || type.equals("int")
                   || type.equals("unsignedInt")
                   || type.equals("long")
                   || type.equals("unsignedLong")
                   || type.equals("boolean")
                   || type.equals("decimal")
                   || type.equals("float")
                   || type.equals("double")
                   || type.equals("integer")
                   || type.equals("nonNegativeInteger")
                   || type.equals("positiveInteger")
                   || type.equals("nonPositiveInteger")
                   || type.equals("negativeInteger")
                 )
                  {
                    // Either bound switches to a range matcher; a missing one defaults to
                    // Long.MIN_VALUE or Long.MAX_VALUE, so minInclusive 1 alone gives
                    // 1..Long.MAX_VALUE.
                    String minInclusive = Domutil.getStringAttribute(element, "minInclusive", (String)null);
                    String maxInclusive = Domutil.getStringAttribute(element, "maxInclusive", (String)null);
                    if (minInclusive != null || maxInclusive != null)
                      {
                        try
                          {
                            long min = Domutil.getLongAttribute(element, "minInclusive", Long.MIN_VALUE);
                            long max = Domutil.getLongAttribute(element, "maxInclusive", Long.MAX_VALUE);
                            emitToken(element, new RangeAttributeMatcher(name, type, min, max));
                          }
                       catch (AttributeException ex)
                          {
                            throw new TokenizerException(ex, locationOf(element));
                          }
                      }
                   else
                      {
                        emitToken(element, new NumericAttributeMatcher(name, type));
                      }
                  }
              else if (type.equals("Base64Binary"))
                {
                  emitToken(element, new Base64AttributeMatcher(name, type));
                }
             else
                {
                  // Any other type gets a matcher that requires this attribute name and accepts
                  // any value.
                  emitToken(element, newAttributeValueMatcher(name, type, use));
                }
            }
         else // unknown type
            {
              emitToken(element, newAttributeValueMatcher("anyType", type, use));
            }
        }

      /**
       * Collects the value attributes of the enumeration children of the first restriction found
       * under simpleTypeDecl, in document order. Returns null when there is no restriction or no
       * enumeration with a value, so callers never get an empty array.
       */
      String[] getEnumerations(Element simpleTypeDecl)
        {
          Element defn = (new ChildSelector(
            new NodeConstraint[] {
            new TypeConstraint(Node.ELEMENT_NODE),
            new LocalNameConstraint("restriction")}, null)).findFirstElement(simpleTypeDecl);
          if (defn == null)
            {
              return null;
            }
          // The first loop counts and the second fills an array of exactly that size; enumerations
          // without a value are skipped in both.
          int count = 0;
          for (Element child = Domutil.firstChildElement(defn); child != null; child = Domutil.nextSiblingElement(child))
            {
              if (Domutil.hasTagName(child, "enumeration"))
                {
                  String value = Domutil.getStringAttribute(child, "value", (String)null);
                  if (value != null)
                    {
                      ++count;
                    }
                }
            }
          if (count == 0)
            {
              return null;
            }
          String[] values = new String[count];
          count = 0;
          for (Element child = Domutil.firstChildElement(defn); child != null; child = Domutil.nextSiblingElement(child))
            {
              if (Domutil.hasTagName(child, "enumeration"))
                {
                  String value = Domutil.getStringAttribute(child, "value", (String)null);
                  if (value != null)
                    {
                      values[count++] = value;
                    }
                }
            }
          return values;
        }

      /**
       * Inline simpleType under element first, otherwise typeName in the simpleType index;
       * built-in names give null.
       */
      Element resolveSimpleType(Element element, String typeName)
        {
          Element simpleTypeElement =
            (new ChildSelector(
            new NodeConstraint[] {
            new TypeConstraint(Node.ELEMENT_NODE),
            new LocalNameConstraint("simpleType")}, null)).findFirstElement(element);
          if (simpleTypeElement == null)
            {
              simpleTypeElement = lookupSimpleType(element, typeName);
            }
          return simpleTypeElement;
        }

      /**
       * Builds the CHARS regex for one attribute. A simple type that yields an expression wins;
       * otherwise the facet-like attributes on the declaration and the type name feed
       * buildValueRegex, and a null result falls back to any quoted value.
       */
      void emitRestrictedAttribute(Element element, String name, String type, String attrUse, String pattern) throws TokenizerException
        {
          Element simpleTypeElement = resolveSimpleType(element, type);
          if (simpleTypeElement != null)
            {
              String expression = getSimpleTypeExpression(simpleTypeElement);
              if (expression != null)
                {
                  emitFixedValue(element, name, "(" + expression + ")");
                  return;
                }
            }
          // -1 stands for an absent length or bound; the has flags below tell an absent bound from
          // an explicit -1.
          long length = -1;
          long minLength = -1;
          long maxLength = -1;
          long minInclusive = -1;
          long maxInclusive = -1;
          boolean hasMinInclusive = false;
          boolean hasMaxInclusive = false;
          try
            {
              length = Domutil.getIntAttribute(element, "length", -1);
              minLength = Domutil.getIntAttribute(element, "minLength", -1);
              maxLength = Domutil.getIntAttribute(element, "maxLength", -1);
              minInclusive = Domutil.getIntAttribute(element, "minInclusive", -1);
              maxInclusive = Domutil.getIntAttribute(element, "maxInclusive", -1);
              // Presence is checked separately because -1 is a valid inclusive bound.
              hasMinInclusive = Domutil.getStringAttribute(element, "minInclusive", (String)null) != null;
              hasMaxInclusive = Domutil.getStringAttribute(element, "maxInclusive", (String)null) != null;
            }
         catch (AttributeException ex)
            {
              throw new TokenizerException(ex, locationOf(element));
            }
          // anyType has no case in buildValueRegex, so without a pattern it yields null and the
          // any-value regex.
          type = (type == null) ? "anyType" : type;
          String expression =
          buildValueRegex(element, type, pattern,
            length, minLength, maxLength,
            minInclusive, hasMinInclusive,
            maxInclusive, hasMaxInclusive);
          if (expression == null)
            {
              emitAnyValue(element, name);
            }
         else
            {
              emitFixedValue(element, name, "(" + expression + ")");
            }
        }

      /**
       * One or more whitespace characters, the attribute name, '=' and the value in double or
       * single quotes. For name id and value (x) it emits ((\n|\r|\x20)+id=("(x)"|'(x)')).
       */
      void emitFixedValue(Element element, String name, String value)
        {
          emitRegex(element, "(" + whitespaceRegex() + "+" + name + "=(" + "\"" + value + "\"" + "|" + "'" + value + "'" + "))");
        }

      /**
       * The first restriction, list or union child decides; list and union give null, so callers
       * use their generic fallback. A simpleType with none of the three throws TokenizerException.
       */
      String getSimpleTypeExpression(Element simpleTypeElement) throws TokenizerException
        {
          for (Element child = Domutil.firstChildElement(simpleTypeElement); child != null; child = Domutil.nextSiblingElement(child))
            {
              if (Domutil.hasTagName(child, "restriction"))
                {
                  return getRestrictionExpression(child);
                }
              else if (Domutil.hasTagName(child, "list"))
                {
                  return null; // TODO list regular expressions
                }
              else if (Domutil.hasTagName(child, "union"))
                {
                  return null; // TODO union regular expressions
                }
            }
          throw new TokenizerException(
            Res.getCodedMessage(
              36649, "util",
              "regexp.derivates.XSchemaTokenStreamProvider.XSchemaTokenStream.getSimpleTypeExpression",
              "Encountered empty simpleType"),
            locationOf(simpleTypeElement));
        }

      /**
       * Returns a regex for one restriction. Enumerations take precedence: their escaped values
       * are joined with '|', so values 1.5 and a give 1\.5|a. Otherwise a base that is a declared
       * simpleType returns that type's expression, and only a built-in or missing base reads this
       * restriction's facets and passes them to buildValueRegex.
       */
      String getRestrictionExpression(Element restrictionElement) throws TokenizerException
        {
          Element defn =
            (new ChildSelector(
            new NodeConstraint[] {
            new TypeConstraint(Node.ELEMENT_NODE),
            new LocalNameConstraint("enumeration")}, null)).findFirstElement(restrictionElement);
          if (defn != null) // enumeration facet
            {
              StringBuffer expression = new StringBuffer();
              int count = 0;
              for (Element child = Domutil.firstChildElement(restrictionElement); child != null; child = Domutil.nextSiblingElement(child))
                {
                  if (Domutil.hasTagName(child, "enumeration"))
                    {
                      String value = Domutil.getStringAttribute(child, "value", (String)null);
                      if (value != null)
                        {
                          if (count > 0)
                            {
                              expression.append("|");
                            }
                          expression.append(escapeRegex(value));
                          ++count;
                        }
                    }
                }
              // null when every enumeration lacks a value, so callers fall back as for list and
              // union.
              return (count > 0) ? expression.toString() : null;
            }
          // first obtain the base type regular expression pattern
          String typeName = stripPrefix(Domutil.getStringAttribute(restrictionElement, "base", (String)null));
          if (typeName == null) // assume anyType
            {
              typeName = "anyType";
            }
         else
            {
              Element base = resolveSimpleType(restrictionElement, typeName);
              // The base's expression is returned as it is; facets on this restriction are not
              // applied to it.
              if (base != null)
                {
                  return getSimpleTypeExpression(base);
                }
              // else assume standard type
            }
          // get some facets
          String pattern = getFacetValue(restrictionElement, "pattern", null);
          // Each facet is the first child of that name; -1 marks one that is absent.
          long length = getFacetLong(restrictionElement, "length", -1);
          long minLength = getFacetLong(restrictionElement, "minLength", -1);
          long maxLength = getFacetLong(restrictionElement, "maxLength", -1);
          long minInclusive = getFacetLong(restrictionElement, "minInclusive", -1);
          long maxInclusive = getFacetLong(restrictionElement, "maxInclusive", -1);
          // modify the base type expression by using these facet attributes
          return buildValueRegex(restrictionElement, typeName, pattern, length, minLength, maxLength, minInclusive, hasFacet(restrictionElement, "minInclusive"), maxInclusive, hasFacet(restrictionElement, "maxInclusive"));
        }

      /**
       * Value attribute of the first facetName child, or defaultValue when that child or its value
       * is missing.
       */
      String getFacetValue(Element restrictionElement, String facetName, String defaultValue)
        {
          Element defn =
            (new ChildSelector(
            new NodeConstraint[] {
            new TypeConstraint(Node.ELEMENT_NODE),
            new LocalNameConstraint(facetName)}, null)).findFirstElement(restrictionElement);
          if (defn != null)
            {
              return Domutil.getStringAttribute(defn, "value", defaultValue);
            }
          return defaultValue;
        }

      /**
       * Long value of the first facetName child; a value Domutil can't parse becomes
       * TokenizerException located at the facet.
       */
      long getFacetLong(Element restrictionElement, String facetName, long defaultValue) throws TokenizerException
        {
          Element defn =
            (new ChildSelector(
            new NodeConstraint[] {
            new TypeConstraint(Node.ELEMENT_NODE),
            new LocalNameConstraint(facetName)}, null)).findFirstElement(restrictionElement);
          if (defn != null)
            {
              try
                {
                  long val = Domutil.getLongAttribute(defn, "value", defaultValue);
                  return val;
                }
             catch (AttributeException ex)
                {
                  throw new TokenizerException(ex, locationOf(defn));
                }
            }
          return defaultValue;
        }

      /**
       * Tells an explicit facet from the -1 default returned by getFacetLong.
       */
      boolean hasFacet(Element restrictionElement, String facetName)
        {
          Element defn =
            (new ChildSelector(
            new NodeConstraint[] {
            new TypeConstraint(Node.ELEMENT_NODE),
            new LocalNameConstraint(facetName)}, null)).findFirstElement(restrictionElement);
          return defn != null;
        }

      /**
       * Builds a regex in RegexpTokenStream syntax for a value of typeName, or returns null for
       * types it doesn't cover, such as anyType, so callers fall back to any value. Negative
       * lengths count as absent, and inclusive bounds count only when their has flag is set.
       */
      String buildValueRegex(Element element, String typeName, String pattern,
                             long length, long minLength, long maxLength,
                             long minInclusive, boolean hasMinInclusive,
                             long maxInclusive, boolean hasMaxInclusive)
        {
          // A pattern is returned unchanged, before the type is looked at and without any length
          // or bound.
          if (pattern != null)
            {
              return pattern;
            }
          if (typeName.equals("string")
            || typeName.equals("normalizedString")
            || typeName.equals("NMTOKEN")
           )
            {
              // Character class per type: any XML char for string, XML chars other than newline,
              // carriage return and tab for normalizedString, XML name chars for NMTOKEN.
              String baseChar;
              if (typeName.equals("string"))
                {
                  baseChar = "\\p{xmlChar}";
                }
             else
                {
                  baseChar = typeName.equals("normalizedString") ? "(\\p{xmlChar}-(\\n|\\r|\\t))" : "\\p{xmlNameChar}";
                }
              // Lengths count characters here: length 3 gives {3}, minLength 2 alone gives {2,},
              // maxLength 5 alone gives {0,5}, and both together give {2,5}.
              if (length > 0)
                {
                  return baseChar + "{" + length + "}";
                }
             else if (minLength < 0 && maxLength <= 0)
                {
                  return baseChar + "*";
                }
             else if (maxLength <= 0)
                {
                  return baseChar + "{" + minLength + ",}";
                }
             else
                {
                  return baseChar + "{" + Math.max(minLength, 0) + "," + maxLength + "}";
                }
            }
         else if (typeName.equals("token")
              || typeName.equals("language") // TODO revise language regexp
              || typeName.equals("name")
              || typeName.equals("NCName")
              || typeName.equals("ID")
              || typeName.equals("IDREF")
              || typeName.equals("ENTITY")
              || typeName.equals("NMTOKENS")
            )
            {
              // Values built from a first unit followed by repeated units, so lengths here count
              // units rather than characters. For token and NMTOKENS a unit is a word and each
              // following one a space plus a word; for language the first is up to 8 letters and
              // each following one a '-' with up to 8 letters or digits; for the name types it is
              // one character.
              String startChar = null;
              String followingChar = null;
              if (typeName.equals("token"))
                {
                  String baseChar = "(\\p{xmlChar}-(\\n|\\r|\\t))";
                  startChar = "(" + baseChar + "+)";
                  followingChar = "(\\x20" + baseChar + "+)";
                }
             else if (typeName.equals("NMTOKENS"))
                {
                  String baseChar = "\\p{xmlNameChar}";
                  startChar = "(" + baseChar + "+)";
                  followingChar = "(\\x20" + baseChar + "+)";
                }
             else if (typeName.equals("language"))
                {
                  startChar = "([a-zA-Z]{1,8})";
                  followingChar = "(\\-[a-zA-Z0-9]{1,8})";
                }
             else if (typeName.equals("name"))
                {
                  startChar = "\\p{xmlNameStartChar}";
                  followingChar = "\\p{xmlNameChar}";
                }
             else if (typeName.equals("ID")
                  || typeName.equals("NCName")
                  || typeName.equals("IDREF")
                  || typeName.equals("ENTITY")
                )
                {
                  startChar = "\\p{xmlNCNameStartChar}";
                  followingChar = "\\p{xmlNCNameChar}";
                }
              StringBuffer regex = new StringBuffer();
              // length n is one start unit and n-1 following units; for NCName and length 4 that
              // is \p{xmlNCNameStartChar}\p{xmlNCNameChar}{3}.
              if (length > 0)
                {
                  regex.append(startChar);
                  if (length > 1)
                    {
                      regex.append(followingChar + "{" + (length - 1) + "}");
                    }
                }
              else if (minLength <= 0 && maxLength <= 0)
                {
                  // No lengths: the empty string, a lone start unit, or a start unit followed by
                  // any number of further units.
                  regex.append("(" + startChar + "?" + "|" + startChar + followingChar + "*" + ")");
                }
             else if (maxLength <= 0)
                {
                  // minLength n alone: a start unit and at least n-1 further units.
                  regex.append(startChar + followingChar + "{" + (minLength - 1) + ",}");
                }
             else if (minLength <= 0)
                {
                  regex.append(startChar + "?" + "|" + startChar + followingChar + "{0," + maxLength + "}");
                }
             else
                {
                  regex.append(startChar + followingChar + "{" + (minLength - 1) + "," + maxLength + "}");
                }
              return regex.toString();
            }
          // Integer types with a minInclusive or maxInclusive bound go through integerRangeRegex
          // with each bound narrowed to the type's own range; integer types without bounds fall
          // through to the fixed regexes below.
          if ((typeName.equals("integer")
            || typeName.equals("nonNegativeInteger")
            || typeName.equals("positiveInteger")
            || typeName.equals("nonPositiveInteger")
            || typeName.equals("negativeInteger")
            || typeName.equals("byte")
            || typeName.equals("unsignedByte")
            || typeName.equals("short")
            || typeName.equals("unsignedShort")
            || typeName.equals("int")
            || typeName.equals("unsignedInt")
            || typeName.equals("long")
            || typeName.equals("unsignedLong")
            || typeName.equals("integer")
            || typeName.equals("nonNegativeInteger")
            || typeName.equals("positiveInteger")
            || typeName.equals("nonPositiveInteger")
            || typeName.equals("negativeInteger"))
            && (hasMinInclusive || hasMaxInclusive)
           )
            {
              // The type's own bounds limit the facets; Long.MIN_VALUE and Long.MAX_VALUE mean none.
              long typeMax = typeName.equals("byte") ? 127 : typeName.equals("short") ? 32767 : typeName.equals("int") ? 2147483647 : typeName.equals("unsignedByte") ? 255
                : typeName.equals("unsignedShort") ? 65535 : typeName.equals("unsignedInt") ? 4294967295L : typeName.equals("negativeInteger") ? -1 : typeName.equals("nonPositiveInteger") ? 0 : Long.MAX_VALUE;
              // Signed sized types get minus typeMax minus one, e.g. -128 for byte;
              // negativeInteger and nonPositiveInteger, whose typeMax is -1 or 0, and the
              // unbounded types get Long.MIN_VALUE.
              long typeMin = typeName.equals("positiveInteger") ? 1 : (typeName.startsWith("unsigned") || typeName.equals("nonNegativeInteger")) ? 0
                : (typeMax > 0 && typeMax < Long.MAX_VALUE) ? -typeMax - 1 : Long.MIN_VALUE;
              // Each side is bounded by the facet or the type limit, the tighter one winning. For
              // unsignedByte with maxInclusive 300 the bounds become 0 and 255, giving
              // ((0|[1-9][0-9]{0,1}|[1-1][0-9]{2}|2[0-4][0-9]|25[0-5])) with no negative part.
              return integerRangeRegex(hasMinInclusive || typeMin != Long.MIN_VALUE, hasMinInclusive ? Math.max(minInclusive, typeMin) : typeMin,
                                       hasMaxInclusive || typeMax != Long.MAX_VALUE, hasMaxInclusive ? Math.min(maxInclusive, typeMax) : typeMax);
            }
          if (typeName.equals("byte"))
            {
              // Fixed ranges of the sized signed types: the most negative value is its own
              // alternative and the rest share one magnitude regex with an optional minus.
              return "\\-128|\\-?(" + numericRegex(127, false) + ")";
            }
         else if (typeName.equals("unsignedByte"))
            {
              return numericRegex(255, false);
            }
         else if (typeName.equals("short"))
            {
              return "\\-32768|\\-?(" + numericRegex(32767, false) + ")";
            }
         else if (typeName.equals("unsignedShort"))
            {
              return numericRegex(65535, false);
            }
         else if (typeName.equals("int"))
            {
              return "\\-2147483648|\\-?(" + numericRegex(2147483647, false) + ")";
            }
         else if (typeName.equals("unsignedInt"))
            {
              return numericRegex(4294967295L, false);
            }
         else if (typeName.equals("long"))
            {
              // long, unsignedLong and the unbounded integer types aren't limited in length here.
              return "[-+]?" + "[0-9]+";
            }
         else if (typeName.equals("unsignedLong"))
            {
              return "[0-9]+";
            }
         else if (typeName.equals("boolean"))
            {
              return "(true|false)";
            }
         else if (typeName.equals("decimal"))
            {
              // A sign, then digits with an optional point and at least one digit on one side of
              // it; float and double also allow an exponent with an optional minus.
              return "([-+]?" + "([0-9]+" + "\\.?" + "[0-9]*|" + "[0-9]*" + "\\.?" + "[0-9]+))";
            }
         else if (typeName.equals("float") || typeName.equals("double"))
            {
              return "([-+]?" + "([0-9]+" + "\\.?" + "[0-9]*|" + "[0-9]*" + "\\.?" + "[0-9]+)([Ee]\\-?[0-9]+)?)";
            }
         else if (typeName.equals("integer"))
            {
              return "[-+]?" + "[0-9]+";
            }
         else if (typeName.equals("nonNegativeInteger"))
            {
              return "[0-9]+";
            }
         else if (typeName.equals("positiveInteger"))
            {
              return "[1-9][0-9]*";
            }
         else if (typeName.equals("nonPositiveInteger"))
            {
              return "0|\\-[0-9]+";
            }
         else if (typeName.equals("negativeInteger"))
            {
              return "\\-[1-9][0-9]*";
            }
          // anyURI and the grfExpr types become \R{…} references to the start symbol of the
          // matching grammar-file provider, which is created on first use; open() passes names
          // beginning uri_ or grf_ to these providers.
          if (typeName.equals("anyURI"))
            {
              String refName = getPuriTokenProvider().startName();
              return "\\R{" + refName + "}";
            }
          if (typeName.equals("grfExpr")
            || typeName.equals("eGrfExpr")
           )
            {
              String refName = getGrfExprTokenProvider().startName();
              return "\\R{" + refName + "}";
            }
          if (typeName.equals("Base64Binary"))
            {
              // Groups of four base64 characters, each optionally followed by one space, ending in
              // a full group or one padded with '=' or '=='; the narrowed character sets before
              // the padding admit only the characters allowed at those positions. The whole value
              // is optional, so an empty value matches, and Base64Matcher compiles the same
              // expression.
              return "(" +
                "(" +
                "[A-Za-z0-9+/]\\x20?[A-Za-z0-9+/]\\x20?" +
                "[A-Za-z0-9+/]\\x20?[A-Za-z0-9+/]\\x20?" +
                ")*" +
                "(" +
                "([A-Za-z0-9+/]\\x20?[A-Za-z0-9+/]\\x20?[A-Za-z0-9+/]\\x20?[A-Za-z0-9+/])|" +
                "([A-Za-z0-9+/]\\x20?[A-Za-z0-9+/]\\x20?[AEIMQUYcgkosw048]\\x20?=)|" +
                "([A-Za-z0-9+/]\\x20?[AQgw]\\x20?=\\x20?=)" +
                ")" +
                ")?";
            }
          // Any other type name, such as anyType or a date type, has no regex here.
          return null;
        }

      /**
       * Puts a backslash before each character listed in the switch and copies the rest, so 1.5-2
       * becomes 1\.5\-2; '-' needs escaping because unescaped it is the difference operator of
       * this syntax.
       */
      String escapeRegex(String literal)
        {
          StringBuffer escaped = new StringBuffer();
          for (int i = 0; i < literal.length(); ++i)
            {
              switch (literal.charAt(i))
                {
                    case '\\':
                    case '(':
                    case ')':
                    case '*':
                    case '+':
                    case '?':
                    case '{':
                    case '}':
                    case '[':
                    case '.':
                    case '^':
                    case '-':
                      escaped.append("\\" + literal.charAt(i));
                      break;
                    default:
                      escaped.append(literal.charAt(i));
                      break;
                }
            }
          return escaped.toString();
        }

      /**
       * Fallback attribute regex: whitespace, the name, '=' and any value in double quotes without
       * a double quote, or in single quotes without a single quote.
       */
      void emitAnyValue(Element element, String name)
        {
          emitRegex(element, "(" +
            whitespaceRegex() + "+" +  name + "=(" +
            "\"" + "[^\"]*" + "\"" +
            "|" +
            "'" + "[^']*" + "'" +
            "))");
        }

      /**
       * Handles one complex type in either pass. The attribute pass first emits the type's direct
       * attributes; in both passes the first complexContent, group, all, choice or sequence child
       * then decides the rest, and its result says whether the content may match nothing. A type
       * with none of these children returns true.
       */
      boolean tokenizeComplexType(Element element, boolean isAttributePass, Vector attributeNames, boolean mixedContent) throws TokenizerException
        {
          if (isAttributePass)
            {
              tokenizeAttributes(element, attributeNames);
            }
          // Note that only one child of a complexContent element or complexType element is possible
          for (Element child = Domutil.firstChildElement(element); child != null; child = Domutil.nextSiblingElement(child))
            {
              if (Domutil.hasTagName(child, "complexContent"))
                {
                  return tokenizeComplexContent(child, isAttributePass, attributeNames, mixedContent);
                }
             else if (Domutil.hasTagName(child, "group"))
                {
                  return tokenizeGroupRef(child, isAttributePass, mixedContent);
                }
             else if (Domutil.hasTagName(child, "all"))
                {
                  return tokenizeParticle(child, isAttributePass, DerivateAutomaton.Token.TokenType.OPERATOR_INTERLEAVE, mixedContent);
                }
             else if (Domutil.hasTagName(child, "choice"))
                {
                  return tokenizeParticle(child, isAttributePass, DerivateAutomaton.Token.TokenType.OPERATOR_UNION, mixedContent);
                }
             else if (Domutil.hasTagName(child, "sequence"))
                {
                  return tokenizeParticle(child, isAttributePass, null, mixedContent);
                }
            }
          return true;
        }

      /**
       * The first restriction or extension child decides; with neither the content is empty and
       * reported as optional.
       */
      boolean tokenizeComplexContent(Element element, boolean isAttributePass, Vector attributeNames, boolean mixedContent) throws TokenizerException
        {
          for (Element child = Domutil.firstChildElement(element); child != null; child = Domutil.nextSiblingElement(child))
            {
              if (Domutil.hasTagName(child, "restriction"))
                {
                  return tokenizeRestriction(child, isAttributePass, attributeNames, mixedContent);
                }
             else if (Domutil.hasTagName(child, "extension"))
                {
                  return tokenizeExtension(child, isAttributePass, attributeNames, mixedContent);
                }
            }
          return true;
        }

      /**
       * Derived attributes come first so they win over base attributes of the same name. The base
       * type's attributes and content are then produced with the base's own mixed flag, and the
       * extension's particle follows, concatenated by adjacency because usesExplicitConcat() is
       * false.
       */
      boolean tokenizeExtension(Element element, boolean isAttributePass, Vector attributeNames, boolean mixedContent) throws TokenizerException
        {
          if (isAttributePass)
            {
              tokenizeAttributes(element, attributeNames);
            }
          // The base name is looked up as written, without stripPrefix.
          String baseName = Domutil.getStringAttribute(element, "base", (String)null);
          if (baseName == null)
            {
              throw new TokenizerException(
                Res.getCodedMessage(
                  36650, "util",
                  "regexp.derivates.XSchemaTokenStreamProvider.XSchemaTokenStream.tokenizeExtension",
                  "Encountered extension without base declaration"),
                locationOf(element));
            }
          Element baseType = getComplexTypeDefinition(element, baseName);
          tokenizeComplexType(baseType, isAttributePass, attributeNames, isMixed(baseType));
          for (Element child = Domutil.firstChildElement(element); child != null; child = Domutil.nextSiblingElement(child))
            {
              if (Domutil.hasTagName(child, "group"))
                {
                  return tokenizeGroupRef(child, isAttributePass, mixedContent);
                }
              else if (Domutil.hasTagName(child, "all"))
                {
                  return tokenizeParticle(child, isAttributePass, DerivateAutomaton.Token.TokenType.OPERATOR_INTERLEAVE, mixedContent);
                }
             else if (Domutil.hasTagName(child, "choice"))
                {
                  return tokenizeParticle(child, isAttributePass, DerivateAutomaton.Token.TokenType.OPERATOR_UNION, mixedContent);
                }
             else if (Domutil.hasTagName(child, "sequence"))
                {
                  return tokenizeParticle(child, isAttributePass, null, mixedContent);
                }
            }
          return true;
        }

      /**
       * In the attribute pass this walks the restriction's attributes and then the base type's
       * attribute pass, returning the base's flag; in the content pass only the restriction's own
       * particle is emitted, never the base's content.
       */
      boolean tokenizeRestriction(Element element, boolean isAttributePass, Vector attributeNames, boolean mixedContent) throws TokenizerException
        {
          if (isAttributePass)
            {
              tokenizeAttributes(element, attributeNames);
              String baseName = Domutil.getStringAttribute(element, "base", (String)null);
              if (baseName == null)
                {
                  throw new TokenizerException(
                    Res.getCodedMessage(
                      36651, "util",
                      "regexp.derivates.XSchemaTokenStreamProvider.XSchemaTokenStream.tokenizeRestriction",
                      "Encountered restriction without base declaration"),
                    locationOf(element));
                }
              Element baseType = getComplexTypeDefinition(element, baseName);
              return tokenizeComplexType(baseType, true, attributeNames, isMixed(baseType));
            }
         else
            {
              // Note that only one child of a complexType element is possible
              for (Element child = Domutil.firstChildElement(element); child != null; child = Domutil.nextSiblingElement(child))
                {
                  if (Domutil.hasTagName(child, "group"))
                    {
                      return tokenizeGroupRef(child, isAttributePass, mixedContent);
                    }
                 else if (Domutil.hasTagName(child, "all"))
                    {
                      return tokenizeParticle(child, isAttributePass, DerivateAutomaton.Token.TokenType.OPERATOR_INTERLEAVE, mixedContent);
                    }
                 else if (Domutil.hasTagName(child, "choice"))
                    {
                      return tokenizeParticle(child, isAttributePass, DerivateAutomaton.Token.TokenType.OPERATOR_UNION, mixedContent);
                    }
                 else if (Domutil.hasTagName(child, "sequence"))
                    {
                      return tokenizeParticle(child, isAttributePass, null, mixedContent);
                    }
                }
            }
          return true;
        }

      /**
       * A group with ref is replaced by the global group definition, otherwise the element itself
       * is walked. Either way it is handled as a sequence of its children, and tokenizeParticle
       * applies the minOccurs and maxOccurs of the walked element.
       */
      boolean tokenizeGroupRef(Element element, boolean isAttributePass, boolean mixedContent) throws TokenizerException
        {
          String groupRef = Domutil.getStringAttribute(element, "ref", (String)null);
          if (groupRef != null)
            {
              // ignore explicit minOccurs, maxOccurs values
              element = getGroupDefinition(element, groupRef);
            }
          return tokenizeParticle(element, isAttributePass, null, mixedContent);
        }

      /**
       * In the content pass emits a bracketed particle: children in order with childConnector
       * between them (union for choice, interleave for all, none for sequence), then the
       * particle's own occurrence modifier after the closing bracket. Returns whether it may match
       * nothing: a sequence or all when every counted child may, a choice when any child may, and
       * any particle with minOccurs 0. Children with other tags, such as annotation, are skipped
       * and not counted.
       */
      boolean tokenizeParticle(Element element, boolean isAttributePass, DerivateAutomaton.Token.TokenType childConnector, boolean mixedContent) throws TokenizerException
        {
          if (!isAttributePass)
            {
              tokens.add(new BopenToken(element));
            }
          Element child = Domutil.firstChildElement(element);
          // In the attribute pass element children are counted but their minOccurs isn't read, so
          // only nested particles and groups can add to optionalChildCount. In the content pass a
          // sequence of a with minOccurs 0 and b counts 2 children and 1 optional, so it isn't
          // optional, while a choice of the same two is.
          int childCount = 0;
          int optionalChildCount = 0;
          while (child != null)
            {
              if (Domutil.hasTagName(child, "element"))
                {
                  if (!isAttributePass)
                    {
                      // No connector goes before the first child; childCount grows for every
                      // element, group and particle child.
                      if (childCount > 0 && childConnector != null)
                        {
                          tokens.add(new OperatorToken(child, childConnector));
                        }
                      // A ref is preferred over a name; either way the token refers to the element
                      // by name, and local declarations can be found that way because
                      // indexDeclarations indexed them too.
                      String elementName = Domutil.getStringAttribute(child, "ref", (String)null);
                      if (elementName == null)
                        {
                          elementName = Domutil.getStringAttribute(child, "name", (String)null);
                          if (elementName == null)
                            {
                              throw new TokenizerException(
                                Res.getCodedMessage(
                                  36652, "util",
                                  "regexp.derivates.XSchemaTokenStreamProvider.XSchemaTokenStream.tokenizeParticle",
                                  "Neither \"ref\" nor \"name\" Attributes not set on element"),
                                locationOf(child));
                            }
                          emitElementRef(child, elementName, mixedContent);
                        }
                     else
                        {
                          emitElementRef(child, elementName, mixedContent);
                        }
                      if (emitOccurrence(child, isAttributePass))
                        {
                          ++optionalChildCount;
                        }
                    }
                  ++childCount;
                }
             else if (Domutil.hasTagName(child, "group"))
                {
                  if (!isAttributePass && childCount > 0 && childConnector != null)
                    {
                      tokens.add(new OperatorToken(child, childConnector));
                    }
                  if (tokenizeGroupRef(child, isAttributePass, mixedContent))
                    {
                      ++optionalChildCount;
                    }
                  ++childCount;
                }
             else if (Domutil.hasTagName(child, "all"))
                {
                  if (!isAttributePass && childCount > 0 && childConnector != null)
                    {
                      tokens.add(new OperatorToken(child, childConnector));
                    }
                  if (tokenizeParticle(child, isAttributePass, DerivateAutomaton.Token.TokenType.OPERATOR_INTERLEAVE, mixedContent))
                    {
                      ++optionalChildCount;
                    }
                  ++childCount;
                }
             else if (Domutil.hasTagName(child, "choice"))
                {
                  if (!isAttributePass && childCount > 0 && childConnector != null)
                    {
                      tokens.add(new OperatorToken(child, childConnector));
                    }
                  if (tokenizeParticle(child, isAttributePass, DerivateAutomaton.Token.TokenType.OPERATOR_UNION, mixedContent))
                    {
                      ++optionalChildCount;
                    }
                  ++childCount;
                }
             else if (Domutil.hasTagName(child, "sequence"))
                {
                  if (!isAttributePass && childCount > 0 && childConnector != null)
                    {
                      tokens.add(new OperatorToken(child, childConnector));
                    }
                  if (tokenizeParticle(child, isAttributePass, null, mixedContent))
                    {
                      ++optionalChildCount;
                    }
                  ++childCount;
                }
              child = Domutil.nextSiblingElement(child);
            }
          // && binds tighter than ||: (sequence or all, and every child optional) or (choice, and
          // some child optional). An empty sequence has 0 of 0 optional children and so counts as
          // optional.
          boolean optionalParticle =
            ((childConnector == null) || (childConnector == DerivateAutomaton.Token.TokenType.OPERATOR_INTERLEAVE))
          && (childCount == optionalChildCount)
          || (childConnector == DerivateAutomaton.Token.TokenType.OPERATOR_UNION)
          && (optionalChildCount > 0);
          if (!isAttributePass)
            {
              tokens.add(new BcloseToken(element));
            }
          // Runs in both passes; its result marks minOccurs 0, which makes the particle optional
          // whatever its children are.
          if (emitOccurrence(element, isAttributePass))
            {
              optionalParticle = true;
            }
          return optionalParticle;
        }

      /**
       * Text slots around a reference to another element; in CHARS mode they are bracketed, so an
       * occurrence modifier emitted next applies to the whole group.
       */
      void emitElementRef(Element element, String name, boolean mixedContent)
        {
          if (cdataDetail == CDataTokenDetail.CHARS)
            {
              tokens.add(new BopenToken(element));
            }
          emitCDataValue(element, mixedContent);
          // Only the name is stored; the declaration isn't looked up here.
          tokens.add(new ReferenceToken(element, name));
          emitCDataValue(element, mixedContent);
          if (cdataDetail == CDataTokenDetail.CHARS)
            {
              tokens.add(new BcloseToken(element));
            }
        }

      /**
       * Absent minOccurs and maxOccurs default to 1, and "unbounded" is held as -1. In the content
       * pass: min 0 gives '?' for max 1, '*' for unbounded, or at-most-N; min 1 with max 1 gives
       * nothing, with unbounded gives '+', and with a larger max gives N-M; min above 1 gives N-M
       * or at-least-N. maxOccurs 0 is
       * rejected. In the attribute pass nothing is emitted or checked, but the return value,
       * minOccurs <= 0, is computed in both passes.
       */
      boolean emitOccurrence(Element element, boolean isAttributePass) throws TokenizerException
        {
          try
            {
              // A non-numeric minOccurs or maxOccurs raises AttributeException, reported below as
              // TokenizerException at the element.
              int minOccurs = Domutil.getIntAttribute(element, "minOccurs", 1);
              String maxOccursStr = Domutil.getStringAttribute(element, "maxOccurs", (String)null);
              int maxOccurs;
              if (maxOccursStr == null)
                {
                  maxOccurs = 1;
                }
             else if (maxOccursStr.equals("unbounded"))
                {
                  maxOccurs = -1;
                }
             else
                {
                  maxOccurs = Domutil.getIntAttribute(element, "maxOccurs", 1);
                }
              if (!isAttributePass)
                {
                  if (maxOccurs == 0)
                    {
                      throw new TokenizerException(
                        Res.getCodedMessage(
                          36653, "util",
                          "regexp.derivates.XSchemaTokenStreamProvider.XSchemaTokenStream.tokenizeMinMaxOccurs",
                          "maxOccurs has value 0 in particle"),
                        locationOf(element));
                    }
                  // minOccurs 2 with maxOccurs 5 gives RangeToken(2,5), with unbounded
                  // AtLeastNToken(2), and with maxOccurs 1 the error below.
                  if (minOccurs > 1)
                    {
                      if (maxOccurs >= 0)
                        {
                          if (maxOccurs < minOccurs)
                            {
                              throw new TokenizerException(
                                Res.getCodedMessage(
                                  36654, "util",
                                  "regexp.derivates.XSchemaTokenStreamProvider.XSchemaTokenStream.tokenizeMinMaxOccurs",
                                  "maxOccurs is smaller than minOccurs in particle"),
                                locationOf(element));
                            }
                          tokens.add(new RangeToken(element, minOccurs, maxOccurs));
                        }
                     else
                        {
                          tokens.add(new AtLeastNToken(element, minOccurs));
                        }
                    }
                 else if (minOccurs == 1)
                    {
                      // minOccurs 1 with, for example, maxOccurs 3 gives RangeToken(1,3).
                      if (maxOccurs > 1)
                        {
                          tokens.add(new RangeToken(element, minOccurs, maxOccurs));
                        }
                      if (maxOccurs == 1)
                        {
                          // no modifier
                        }
                     else if (maxOccurs < 0)
                        {
                          tokens.add(new AtLeastOneToken(element));
                        }
                    }
                 else if (minOccurs == 0)
                    {
                      if (maxOccurs > 1)
                        {
                          tokens.add(new AtMostNToken(element, maxOccurs));
                        }
                     else if (maxOccurs == 1)
                        {
                          tokens.add(new OptionalToken(element));
                        }
                     else if (maxOccurs < 0)
                        {
                          tokens.add(new StarToken(element));
                        }
                    }
                }
              return minOccurs <= 0;
            }
         catch (AttributeException ex)
            {
              throw new TokenizerException(ex, locationOf(element));
            }
        }

      /**
       * Parses regex into tokens with RegexpTokenStream and appends them. A TokenizerException is
       * rethrown as the unchecked CantHappenException, so callers need no throws clause; pattern
       * facets reach here unchanged through buildValueRegex.
       */
      void emitRegex(Element element, String regex)
        {
          try
            {
              emitStream(element, new RegexpTokenStream(regex));
            }
         catch (TokenizerException x)
            {
              throw new CantHappenException(x);
            }
        }

      /**
       * Copies tokens up to, but not including, END_OF_STREAM, tagging each with element so that
       * error texts point at the schema declaration.
       */
      void emitStream(Element element, DerivateAutomaton.TokenStream stream) throws TokenizerException
        {
          while (stream.current().type() != DerivateAutomaton.Token.TokenType.END_OF_STREAM)
            {
              tokens.add(toTokenObject(element, stream.current()));
              stream.advance();
            }
        }

      /**
       * Re-creates a RegexpTokenStream token as a BaseToken carrying element. Characters keep
       * their value object, operators and simple modifiers their type, counted modifiers their
       * numbers, external references their name, and both bracket kinds become a plain BopenToken.
       * Internal references, markers and end of stream throw CantHappenException.
       */
      BaseToken toTokenObject(Element element, DerivateAutomaton.Token token)
        {
          DerivateAutomaton.Token.TokenType type = token.type();
          if (type == DerivateAutomaton.Token.TokenType.CHARACTER_LITERAL
            || type == DerivateAutomaton.Token.TokenType.ANY_LITERAL
           )
            {
              return new CharacterToken(element, token.value());
            }

          else if (type == DerivateAutomaton.Token.TokenType.OPERATOR_UNION
              || type == DerivateAutomaton.Token.TokenType.OPERATOR_CONCAT
              || type == DerivateAutomaton.Token.TokenType.OPERATOR_INTERLEAVE
              || type == DerivateAutomaton.Token.TokenType.OPERATOR_DIFFERENCE
              || type == DerivateAutomaton.Token.TokenType.MODIFIER_STAR
              || type == DerivateAutomaton.Token.TokenType.MODIFIER_OPTIONAL
              || type == DerivateAutomaton.Token.TokenType.MODIFIER_AT_LEAST_ONE
             )
            {
              return new OperatorToken(element, type);
            }
          else if (type == DerivateAutomaton.Token.TokenType.MODIFIER_EXACTLY_N)
            {
              return new ExactlyNToken(element, token.numberValue());
            }
          else if (type == DerivateAutomaton.Token.TokenType.MODIFIER_AT_LEAST_N)
            {
              return new AtLeastNToken(element, token.numberValue());
            }
          else if (type == DerivateAutomaton.Token.TokenType.MODIFIER_AT_MOST_M)
            {
              return new AtMostNToken(element, token.numberValue());
            }
          else if (type == DerivateAutomaton.Token.TokenType.MODIFIER_N_M)
            {
              return new RangeToken(element, token.numberValue(), token.secondNumberValue());
            }

          else if (type == DerivateAutomaton.Token.TokenType.INTERNAL_REFERENCE)
            {
              throw new CantHappenException("Huh?");
            }

          else if (type == DerivateAutomaton.Token.TokenType.EXTERNAL_REFERENCE)
            {
              return new ExternalReferenceToken(element, token.stringValue());
            }
          else if (type == DerivateAutomaton.Token.TokenType.MARKER)
            {
              throw new CantHappenException("Huh?");
            }
         else if (type == DerivateAutomaton.Token.TokenType.BOPEN
              || type == DerivateAutomaton.Token.TokenType.REFERRABLE_BOPEN
             )
            {
              return new BopenToken(element);
            }
          else if (type == DerivateAutomaton.Token.TokenType.BCLOSE)
            {
              return new BcloseToken(element);
            }
          else if (type == DerivateAutomaton.Token.TokenType.END_OF_STREAM)
            {
              throw new CantHappenException("Huh?");
            }

          else
            {
              throw new CantHappenException("Huh?");
            }
        }

      /**
       * No bounds check; see position.
       */
      @Override
      public void advance()
        {
          ++position;
        }

      @Override
      public DerivateAutomaton.Token current()
        {
          return (DerivateAutomaton.Token)tokens.get(position);
        }

      /**
       * Location of the declaration of the element this stream was opened for.
       */
      @Override
      public String text()
        {
          return locationOf(rootElement);
        }

      /**
       * Tokens are concatenated by adjacency, which is why sequences get no connector operator.
       */
      @Override
      public boolean usesExplicitConcat()
        {
          return false;
        }

      @Override
      public boolean producesReferences()
        {
          return false;
        }

      /**
       * Shares the provider's location format for every error raised while building the stream.
       */
      public String locationOf(Element element)
        {
          return describeLocation(element);
        }

      /**
       * Generic attribute matcher: it requires name and accepts any value.
       */
      public AttributeValueMatcher newAttributeValueMatcher(String name, String type, String attrUse)
        {
          return new AttributeValueMatcher(name, type);
        }

      /**
       * Matcher accepting any text, labelled with typeName.
       */
      public CDataValueMatcher newCDataValueMatcher(String typeName)
        {
          return new CDataValueMatcher(typeName);
        }
    }

    /**
     * Common base of the tokens: keeps the schema element for text() and gives defaults that
     * subclasses override, namely an empty string value, zero counts and the token itself as
     * value.
     */
    abstract static class BaseToken implements DerivateAutomaton.Token
      {
        Element element;

        public BaseToken(Element selement)
          {
            this.element = selement;
          }

        @Override
        public abstract DerivateAutomaton.Token.TokenType type();

        @Override
        public String text()
          {
            return element.toString();
          }

        @Override
        public String stringValue()
          {
            return "";
          }

        @Override
        public int numberValue()
          {
            return 0;
          }

        @Override
        public int secondNumberValue()
          {
            return 0;
          }

        @Override
        public Object value()
          {
            return this;
          }

        @Override
        public Object markerValue()
          {
            return this;
          }

        /**
         * Prints the name of the token type.
         */
        @Override
        public String toString()
          {
            return type().toString();
          }
      }

    /**
     * Last entry of each XSchemaTokenStream.
     */
    static class EndOfStreamToken extends BaseToken
      {
        public static final String copyright = "(c) Copyright Example Corp.";

        public EndOfStreamToken(Element selement)
          {
            super(selement);
          }

        @Override
        public DerivateAutomaton.Token.TokenType type()
          {
            return DerivateAutomaton.Token.TokenType.END_OF_STREAM;
          }
      }

    /**
     * Opens a bracket group; the code that adds it also adds the matching BcloseToken.
     */
    static class BopenToken extends BaseToken
      {
        public static final String copyright = "(c) Copyright Example Corp.";

        public BopenToken(Element selement)
          {
            super(selement);
          }

        @Override
        public DerivateAutomaton.Token.TokenType type()
          {
            return DerivateAutomaton.Token.TokenType.BOPEN;
          }
      }

    /**
     * Reference carried over from a RegexpTokenStream by toTokenObject; stringValue() gives the
     * referenced name.
     */
    static class ExternalReferenceToken extends BaseToken
      {
        public static final String copyright = "(c) Copyright Example Corp.";
        String name;

        public ExternalReferenceToken(Element selement, String sname)
          {
            super(selement);
            this.name = sname;
          }

        @Override
        public DerivateAutomaton.Token.TokenType type()
          {
            return DerivateAutomaton.Token.TokenType.EXTERNAL_REFERENCE;
          }

        @Override
        public String stringValue()
          {
            return name;
          }
      }

    /**
     * Carries whatever operator or simple modifier type it is given, e.g. union, interleave or
     * star.
     */
    static class OperatorToken extends BaseToken
      {
        public static final String copyright = "(c) Copyright Example Corp.";
        DerivateAutomaton.Token.TokenType tokenType;

        public OperatorToken(Element selement, DerivateAutomaton.Token.TokenType stokenType)
          {
            super(selement);
            this.tokenType = stokenType;
          }

        @Override
        public DerivateAutomaton.Token.TokenType type()
          {
            return tokenType;
          }
      }

    /**
     * Modifier for between minCount and maxCount repetitions, reported through numberValue() and
     * secondNumberValue().
     */
    static class RangeToken extends BaseToken
      {
        public static final String copyright = "(c) Copyright Example Corp.";
        int minCount;
        int maxCount;

        public RangeToken(Element selement, int sminCount, int smaxCount)
          {
            super(selement);
            this.minCount = sminCount;
            this.maxCount = smaxCount;
          }

        @Override
        public DerivateAutomaton.Token.TokenType type()
          {
            return DerivateAutomaton.Token.TokenType.MODIFIER_N_M;
          }

        @Override
        public int numberValue()
          {
            return minCount;
          }

        @Override
        public int secondNumberValue()
          {
            return maxCount;
          }
      }

    /**
     * Exactly count repetitions; created only from regex tokens in toTokenObject.
     */
    static class ExactlyNToken extends BaseToken
      {
        public static final String copyright = "(c) Copyright Example Corp.";
        int count;

        public ExactlyNToken(Element selement, int scount)
          {
            super(selement);
            this.count = scount;
          }

        @Override
        public DerivateAutomaton.Token.TokenType type()
          {
            return DerivateAutomaton.Token.TokenType.MODIFIER_EXACTLY_N;
          }

        @Override
        public int numberValue()
          {
            return count;
          }
      }

    /**
     * At least count repetitions, e.g. minOccurs 3 with maxOccurs unbounded.
     */
    static class AtLeastNToken extends BaseToken
      {
        public static final String copyright = "(c) Copyright Example Corp.";
        int count;

        public AtLeastNToken(Element selement, int scount)
          {
            super(selement);
            this.count = scount;
          }

        @Override
        public DerivateAutomaton.Token.TokenType type()
          {
            return DerivateAutomaton.Token.TokenType.MODIFIER_AT_LEAST_N;
          }

        @Override
        public int numberValue()
          {
            return count;
          }
      }

    /**
     * At most count repetitions; emitOccurrence uses it for minOccurs 0 with a maximum above 1.
     */
    static class AtMostNToken extends BaseToken
      {
        public static final String copyright = "(c) Copyright Example Corp.";
        int count;

        public AtMostNToken(Element selement, int scount)
          {
            super(selement);
            this.count = scount;
          }

        @Override
        public DerivateAutomaton.Token.TokenType type()
          {
            return DerivateAutomaton.Token.TokenType.MODIFIER_AT_MOST_M;
          }

        @Override
        public int numberValue()
          {
            return count;
          }
      }

    /**
     * '+' modifier for minOccurs 1 with maxOccurs unbounded.
     */
    static class AtLeastOneToken extends BaseToken
      {
        public static final String copyright = "(c) Copyright Example Corp.";

        public AtLeastOneToken(Element selement)
          {
            super(selement);
          }

        @Override
        public DerivateAutomaton.Token.TokenType type()
          {
            return DerivateAutomaton.Token.TokenType.MODIFIER_AT_LEAST_ONE;
          }
      }

    /**
     * '?' modifier, used for optional attributes and for minOccurs 0 with maxOccurs 1.
     */
    static class OptionalToken extends BaseToken
      {
        public static final String copyright = "(c) Copyright Example Corp.";

        public OptionalToken(Element selement)
          {
            super(selement);
          }

        @Override
        public DerivateAutomaton.Token.TokenType type()
          {
            return DerivateAutomaton.Token.TokenType.MODIFIER_OPTIONAL;
          }
      }

    /**
     * '*' modifier for minOccurs 0 with maxOccurs unbounded.
     */
    static class StarToken extends BaseToken
      {
        public static final String copyright = "(c) Copyright Example Corp.";

        public StarToken(Element selement)
          {
            super(selement);
          }

        @Override
        public DerivateAutomaton.Token.TokenType type()
          {
            return DerivateAutomaton.Token.TokenType.MODIFIER_STAR;
          }
      }

    /**
     * Reference to another element declaration by name, with the same token type as
     * ExternalReferenceToken.
     */
    static class ReferenceToken extends BaseToken
      {
        public static final String copyright = "(c) Copyright Example Corp.";
        String name;

        public ReferenceToken(Element selement, String sname)
          {
            super(selement);
            this.name = sname;
          }

        @Override
        public DerivateAutomaton.Token.TokenType type()
          {
            return DerivateAutomaton.Token.TokenType.EXTERNAL_REFERENCE;
          }

        @Override
        public String stringValue()
          {
            return name;
          }

      /**
       * Prints in the \R{name} form that buildValueRegex uses for grammar references.
       */
      @Override
      public String toString()
        {
          return "\\R{" + name + "}";
        }
      }

    static class BcloseToken extends BaseToken
      {
        public static final String copyright = "(c) Copyright Example Corp.";

        public BcloseToken(Element selement)
          {
            super(selement);
          }

        @Override
        public DerivateAutomaton.Token.TokenType type()
          {
            return DerivateAutomaton.Token.TokenType.BCLOSE;
          }
      }

    /**
     * Token whose value is a matcher or character object; it counts as a single character literal.
     */
    static class CharacterToken extends BaseToken
      {
        public static final String copyright = "(c) Copyright Example Corp.";
        /**
         * Returned by value() in place of the token itself.
         */
        Object value;

        CharacterToken(Element element, Object characterMatcher)
          {
            super(element);
            this.value = characterMatcher;
          }

        @Override
        public DerivateAutomaton.Token.TokenType type()
          {
            return DerivateAutomaton.Token.TokenType.CHARACTER_LITERAL;
          }

        @Override
        public Object value()
          {
            return value;
          }

        @Override
        public String toString()
          {
            return value.toString();
          }
      }

    /**
     * Start tag of the stream's element in STRINGS mode.
     */
    static class StartElementToken extends CharacterToken
      {
        public static final String copyright = "(c) Copyright Example Corp.";

        StartElementToken(Element element, String prefix ,String objectName)
          {
            super(element, new StartElementCharacter(prefix, objectName));
          }
      }

    /**
     * End-tag counterpart of StartElementToken.
     */
    static class EndElementToken extends CharacterToken
      {
        public static final String copyright = "(c) Copyright Example Corp.";

        EndElementToken(Element element, String prefix, String objectName)
          {
            super(element, new EndElementCharacter(prefix, objectName));
          }
      }

    /**
     * Prefix and local name of an element tag; a null prefix is stored as the empty string.
     */
    static abstract public class ElementCharacter
      {
        String localName;
        String prefix;

        public ElementCharacter(String lprefix, String llocalName)
          {
            if (lprefix == null)
              {
                lprefix = "";
              }
            // intern() makes equal names share one String instance.
            this.prefix = lprefix.intern();
            this.localName = llocalName.intern();
          }

        public void setLocalName(String llocalName)
          {
            this.localName = llocalName;
          }

        public void setNames(String lprefix, String llocalName)
          {
            this.prefix = lprefix.intern();
            this.localName = llocalName.intern();
          }

        /**
         * Hash of prefix and name joined, so prefix a with name bc and prefix ab with name c hash
         * alike.
         */
        @Override
        public int hashCode()
          {
            return (prefix + localName).hashCode();
          }
      }

    /**
     * Start-tag character, printed as name{ .
     */
    static public class StartElementCharacter extends ElementCharacter
      {
        public static final String copyright = "(c) Copyright Example Corp.";
        public StartElementCharacter(String prefix, String localName)
          {
            super(prefix, localName);
          }

        /**
         * The class name in the hash keeps a start and an end character with the same names apart.
         */
        @Override
        public int hashCode()
          {
            return (getClass().getName() + prefix + localName).hashCode();
          }

        /**
         * Equal to another start character with the same prefix and local name.
         */
        @Override
        public boolean equals(Object otherObject)
          {
            if (this == otherObject)
              {
                return true;
              }
            if (!(otherObject instanceof StartElementCharacter))
              {
                return false;
              }
            StartElementCharacter otherCharacterValue = (StartElementCharacter)otherObject;
            return     otherCharacterValue.prefix.equals(prefix)
                    && otherCharacterValue.localName.equals(localName);
          }

        @Override
        public String toString()
          {
            return localName + "{";
          }

        /**
         * Resolves a non-empty prefix through resolver, so prefix p resolving to q gives q:name{;
         * an empty prefix gives name{.
         */
        public String qualifiedName(PrefixResolver resolver)
          {
            if (prefix.length() > 0)
              {
                return resolver.resolvePrefix(prefix) + ":" + localName + "{";
              }
            return localName + "{";
          }
      }

    /**
     * End-tag character, printed as name} .
     */
    static public class EndElementCharacter extends ElementCharacter
      {
        public static final String copyright = "(c) Copyright Example Corp.";

        public EndElementCharacter(String prefix, String localName)
          {
            super(prefix, localName);
          }

        @Override
        public int hashCode()
          {
            return (getClass().getName() + prefix + localName).hashCode();
          }

        @Override
        public boolean equals(Object otherObject)
          {
            if (this == otherObject)
              {
                return true;
              }
            if (!(otherObject instanceof EndElementCharacter))
              {
                return false;
              }
            EndElementCharacter otherCharacterValue = (EndElementCharacter)otherObject;
            return  otherCharacterValue.prefix.equals(prefix)
                    && otherCharacterValue.localName.equals(localName);
          }

        @Override
        public String toString()
          {
            return localName + "}";
          }

        public String qualifiedName(PrefixResolver resolver)
          {
            if (prefix.length() > 0)
              {
                return resolver.resolvePrefix(prefix) + ":" + localName + "}";
              }
            return localName + "}";
          }
      }

    /**
     * Wildcard start character: equal to any StartElementCharacter and printed as .{ . A
     * StartElementCharacter's own equals returns false for it, so the match holds only with the
     * wildcard as receiver, and its hash differs from theirs.
     */
    static public class AnyStartElementCharacter
      {
        public static final String copyright = "(c) Copyright Example Corp.";

        @Override
        public int hashCode()
          {
            return getClass().getName().hashCode();
          }

        @Override
        public boolean equals(Object otherObject)
          {
        if (this == otherObject)
              {
                return true;
              }
            return otherObject instanceof StartElementCharacter;
          }

        @Override
        public String toString()
          {
            return ".{";
          }
      }

    /**
     * Wildcard end character, printed as .} , with the same one-way equality as
     * AnyStartElementCharacter.
     */
    static public class AnyEndElementCharacter
      {
        public static final String copyright = "(c) Copyright Example Corp.";

        @Override
        public int hashCode()
          {
            return getClass().getName().hashCode();
          }

        @Override
        public boolean equals(Object otherObject)
          {
        if (this == otherObject)
              {
                return true;
              }
            return otherObject instanceof EndElementCharacter;
          }

        @Override
        public String toString()
          {
            return ".}";
          }
      }

    /**
     * Actual text of character data. Its equals is true for a CDataValueMatcher that accepts it,
     * and false for another value object even with the same text.
     */
    static public class CDataCharacterValue
      {
        public static final String copyright = "(c) Copyright Example Corp.";
        String value;
        public CDataCharacterValue(String lvalue)
          {
            value = lvalue;
          }

        @Override
        public int hashCode()
          {
            return (getClass().getName() + value).hashCode();
          }

        /**
         * Lets the matcher decide, so value.equals(matcher) gives the same answer as the matcher's
         * own equals for that value.
         */
        @Override
        public boolean equals(Object otherObject)
          {
        if (this == otherObject)
              {
                return true;
              }
            if (!(otherObject instanceof CDataValueMatcher))
              {
                return false;
              }
            CDataValueMatcher matcher = (CDataValueMatcher)otherObject;
            return matcher.matchesCDataValue(this);
          }

        public void setValue(String lvalue)
          {
            this.value = lvalue;
          }

        public String getValue()
          {
            return value;
          }

        @Override
        public String toString()
          {
            return value;
          }
      }

    /**
     * Attribute name and value; equals asks an AttributeValueMatcher, which checks the name and
     * then the value.
     */
    static public class AttributeCharacterValue extends CDataCharacterValue
      {
        public static final String copyright = "(c) Copyright Example Corp.";
        String name;

        public AttributeCharacterValue(String lname, String lvalue)
          {
            super(lvalue);
            this.name = lname;
          }

        @Override
        public int hashCode()
          {
            return (getClass().getName() + name + value).hashCode();
          }

        @Override
        public boolean equals(Object otherObject)
          {
        if (this == otherObject)
              {
                return true;
              }
            if (!(otherObject instanceof AttributeValueMatcher))
              {
                return false;
              }
            AttributeValueMatcher matcher = (AttributeValueMatcher)otherObject;
            return matcher.matchesAttributeValue(this);
          }

        public void setNameAndValue(String lname, String lvalue)
          {
            this.name = lname;
            this.value = lvalue;
          }

        public String getName()
          {
            return name;
          }

        @Override
        public String toString()
          {
            // Printed as a space, the name, '=' and the value in double quotes.
            return " " + name + "=" + "\"" + value + "\"";
          }
      }

    /**
     * Matcher for text of a given type name that accepts any text; subclasses narrow
     * matchesCDataValue. Two plain matchers are equal when their type names are.
     */
    static class CDataValueMatcher
    {
      public static final String copyright = "(c) Copyright Example Corp.";
      /**
       * Type name such as anyType, not a value to compare text with.
       */
      String value;

      public CDataValueMatcher(String lvalue)
        {
          value = lvalue;
        }

      @Override
      public int hashCode()
        {
          return (getClass().getName() + value).hashCode();
        }

      @Override
      public boolean equals(Object otherObject)
        {
          if (this == otherObject)
            {
              return true;
            }
          if (otherObject instanceof CDataValueMatcher)
            {
              CDataValueMatcher otherMatcher = (CDataValueMatcher)otherObject;
              return value.equals(otherMatcher.value);
            }
          if (otherObject instanceof CDataCharacterValue)
            {
              CDataCharacterValue cdataCharacterValue = (CDataCharacterValue)otherObject;
              return matchesCDataValue(cdataCharacterValue);
            }
          return false;
      }

      public boolean matchesCDataValue(CDataCharacterValue value)
        {
          return true;
        }

      /**
       * Prints as the type name in square brackets.
       */
      @Override
      public String toString()
        {
          return "[" + value + "]";
        }
    }

    /**
     * Pairs an attribute name with a value matcher; it equals an AttributeCharacterValue with that
     * name whose value the matcher accepts.
     */
    static class AttributeValueMatcher
    {
      public static final String copyright = "(c) Copyright Example Corp.";
      String name;
      CDataValueMatcher valueMatcher;

      public AttributeValueMatcher(String aname, CDataValueMatcher avalueMatcher)
        {
          this.name = aname;
          this.valueMatcher = avalueMatcher;
        }

      /**
       * Uses a plain CDataValueMatcher labelled avalue, so any value is accepted.
       */
      public AttributeValueMatcher(String aname, String avalue)
        {
          this.name = aname;
          this.valueMatcher = new CDataValueMatcher(avalue);
        }

      @Override
      public int hashCode()
        {
          return name.hashCode() + valueMatcher.hashCode();
        }

      @Override
      public boolean equals(Object otherObject)
        {
          if (this == otherObject)
            {
              return true;
            }
          if (otherObject instanceof AttributeValueMatcher)
            {
              AttributeValueMatcher otherMatcher = (AttributeValueMatcher)otherObject;
              return name.equals(otherMatcher.name)
                     && valueMatcher.equals(otherMatcher.valueMatcher);
            }
          if (otherObject instanceof AttributeCharacterValue)
            {
              AttributeCharacterValue attributeCharacterValue = (AttributeCharacterValue)otherObject;
              return matchesAttributeValue(attributeCharacterValue);
            }
          return false;
        }

      public boolean matchesAttributeValue(AttributeCharacterValue value)
        {
          return value.getName().equals(name)
                 && valueMatcher.matchesCDataValue(value);
        }

      @Override
      public String toString()
        {
          return " " + name + "=" + "\"" + valueMatcher + "\"";
        }
    }

  /**
   * Attribute whose value must be base64 text.
   */
  static class Base64AttributeMatcher extends AttributeValueMatcher
    {
      public static final String copyright = "(c) Copyright Example Corp.";
      public Base64AttributeMatcher(String name, String valueName)
        {
          super(name, new Base64Matcher(valueName));
        }
    }

  /**
   * Checks text against a base64 expression compiled once for the class, the same one
   * buildValueRegex returns for Base64Binary.
   */
  static class Base64Matcher extends CDataValueMatcher
    {
      public static final String copyright = "(c) Copyright Example Corp.";
    /**
     * Compiled by the first constructor call and shared by all instances afterwards.
     */
    static java.util.regex.Pattern base64Pattern = null;

      public Base64Matcher(String lvalue)
        {
          super(lvalue);
        try
          {
            if (base64Pattern == null)
              {
                base64Pattern = java.util.regex.Pattern.compile(
                  "(" +
                  "(" +
                  "[A-Za-z0-9+/]\\x20?[A-Za-z0-9+/]\\x20?" +
                  "[A-Za-z0-9+/]\\x20?[A-Za-z0-9+/]\\x20?" +
                  ")*" +
                  "(" +
                  "([A-Za-z0-9+/]\\x20?[A-Za-z0-9+/]\\x20?[A-Za-z0-9+/]\\x20?[A-Za-z0-9+/])|" +
                  "([A-Za-z0-9+/]\\x20?[A-Za-z0-9+/]\\x20?[AEIMQUYcgkosw048]\\x20?=)|" +
                  "([A-Za-z0-9+/]\\x20?[AQgw]\\x20?=\\x20?=)" +
                  ")" +
                  ")?");
              }
          }
         catch (java.util.regex.PatternSyntaxException x)
          {
            throw new CantHappenException(x);
          }
        }

      @Override
      public boolean equals(Object otherObject)
        {
          if (this == otherObject)
            {
              return true;
            }
          if (otherObject instanceof Base64Matcher)
            {
              Base64Matcher otherMatcher = (Base64Matcher)otherObject;
              return value.equals(otherMatcher.value);
            }
          if (otherObject instanceof CDataCharacterValue)
            {
              CDataCharacterValue characterValue = (CDataCharacterValue)otherObject;
              return matchesCDataValue(characterValue);
            }
          return false;
        }

      /**
       * The whole text must match, not just a part of it.
       */
      @Override
      public boolean matchesCDataValue(CDataCharacterValue characterValue)
        {
          String characters = characterValue.getValue();
          return base64Pattern.matcher(characters).matches();
        }
    }

  static class StringAttributeMatcher extends AttributeValueMatcher
    {
      public static final String copyright = "(c) Copyright Example Corp.";
      public StringAttributeMatcher(String name, String valueName)
        {
          super(name, new StringTypeMatcher(valueName));
        }
    }

  /**
   * Checks that text fits one XML string type. The constructor maps the type name to a kind; ID,
   * IDREF and ENTITY share the NCName kind, and any name not listed, string included, keeps the
   * string kind.
   */
  static class StringTypeMatcher extends CDataValueMatcher
    {
      public static final String copyright = "(c) Copyright Example Corp.";
      /**
       * Kind constants from 0 to 7.
       */
      final static int e_string           = 0;
      final static int e_normalizedString = 1;
      final static int e_token            = e_normalizedString+1;
      final static int e_language         = e_token+1;
      final static int e_name             = e_language+1;
      final static int e_NCName           = e_name+1;
      final static int e_NMTOKEN          = e_NCName+1;
      final static int e_NMTOKENS         = e_NMTOKEN+1;

      /**
       * Stays e_string unless the constructor matches one of the listed names.
       */
      int kind = e_string;

      public StringTypeMatcher(String lvalue)
        {
          super(lvalue);
          if (lvalue.equals("normalizedString"))
            {
              kind = e_normalizedString;
            }
         else if (lvalue.equals("token"))
            {
              kind = e_token;
            }
         else if (lvalue.equals("language"))
            {
              kind = e_language;
            }
         else if (lvalue.equals("name"))
            {
              kind = e_name;
            }
         else if (lvalue.equals("NCName")
                || lvalue.equals("ID")
                || lvalue.equals("IDREF")
                || lvalue.equals("ENTITY")
               )
            {
              kind = e_NCName;
            }
         else if (lvalue.equals("NMTOKEN"))
            {
              kind = e_NMTOKEN;
            }
         else if (lvalue.equals("NMTOKENS"))
            {
              kind = e_NMTOKENS;
            }

        }

      @Override
      public int hashCode()
        {
        return super.hashCode() + kind + 1;
        }

      /**
       * Two string matchers are equal when their kinds are, whatever their type names, so ID and
       * NCName matchers are equal.
       */
      @Override
      public boolean equals(Object otherObject)
        {
          if (this == otherObject)
            {
              return true;
            }
          if (otherObject instanceof StringTypeMatcher)
            {
              StringTypeMatcher otherMatcher = (StringTypeMatcher)otherObject;
              return      this.kind == otherMatcher.kind;
            }
          if (otherObject instanceof CDataCharacterValue)
            {
              CDataCharacterValue cdataCharacterValue = (CDataCharacterValue)otherObject;
              return matchesCDataValue(cdataCharacterValue);
            }
          return false;
        }

      /**
       * Empty text passes every kind.
       */
      @Override
      public boolean matchesCDataValue(CDataCharacterValue characterValue)
        {
          String characters = characterValue.getValue();
          // token: no space at either end, no two spaces in a row, and each other character an XML
          // char that is neither whitespace nor control; a b passes, while a followed by two
          // spaces and b fails.
          if (kind == e_token)
            {
            int state = 0; // number of directly preceding spaces
              if (  characters.length() > 0
                    && (  characters.charAt(0) == ' '
                       || characters.charAt(characters.length()-1) == ' '
                       )
                 )
                {
                  return false;
                }
              for (int i = 0; i < characters.length(); ++i)
                {
                  if (characters.charAt(i) == 0x20)
                    {
                      if (state > 0)
                        {
                          return false; // no double spaces allowed
                        }
                      ++state;
                    }
                 else
                    {
                      state = 0;
                      if (!XMLCharacterClasses.isXmlCharNonWhitespaceControl(characters.charAt(i)))
                        {
                          return false; // not a normalized char
                        }
                    }
                }
            }
         else if (kind == e_NMTOKENS)
            {
            int state = 0; // number of directly preceding spaces
              if (  characters.length() > 0
                    && (  characters.charAt(0) == ' '
                       || characters.charAt(characters.length()-1) == ' '
                       )
                 )
                {
                  return false;
                }
              for (int i = 0; i < characters.length(); ++i)
                {
                  if (characters.charAt(i) == 0x20)
                    {
                      if (state > 0)
                        {
                          return false; // no double spaces allowed
                        }
                      ++state;
                    }
                 else
                    {
                      state = 0;
                     if (!XMLCharacterClasses.isXmlNameChar(characters.charAt(i)))
                        {
                          return false; // not a name char
                        }
                    }
                }
            }
         else if (kind == e_name)
            {
              // name: the first character must be a name start character and the rest name
              // characters.
              if (characters.length() > 0)
                {
                  if (!XMLCharacterClasses.isXmlNameStartChar(characters.charAt(0)))
                    {
                      return false;
                    }
                }
              for (int i = 1; i < characters.length(); ++i)
                {
                  if (!XMLCharacterClasses.isXmlNameChar(characters.charAt(i)))
                    {
                      return false;
                    }
                }
            }
         else if (kind == e_NCName)
            {
              if (characters.length() > 0)
                {
                  if (!XMLCharacterClasses.isXmlNCNameStartChar(characters.charAt(0)))
                    {
                      return false;
                    }
                }
              for (int i = 1; i < characters.length(); ++i)
                {
                  if (!XMLCharacterClasses.isXmlNCNameChar(characters.charAt(i)))
                    {
                      return false;
                    }
                }
            }
         else if (kind == e_language) // TODO simplify this
            {
            // language: one to eight letters, then any number of groups of '-' and one to eight
            // letters or digits. en-US ends in state 3 and passes, en- ends in state 2 and fails,
            // and nine letters fail when count reaches 9.
            int state = 0; // 0: initial, 1: in primary subtag, 2: after '-', 3: in subtag
            int length = characters.length();
            int count = 0;
              for (int i = 0; i < length; ++i)
                {
                  switch (state)
                    {
                        case 0:
                          if (XMLCharacterClasses.isAsciiLetter(characters.charAt(i)))
                            {
                              count = 1;
                              ++state;
                            }
                         else
                            {
                              return false;
                            }
                          break;
                        case 1:
                          if (XMLCharacterClasses.isAsciiLetter(characters.charAt(i)))
                            {
                              ++count;
                              if (count == 9)
                                {
                                  return false;
                                }
                            }
                         else if (characters.charAt(i) == '-')
                            {
                              state = 2;
                            }
                         else
                            {
                              return false;
                            }
                          break;
                        case 2:
                          if (XMLCharacterClasses.isAsciiLetterOrDigit(characters.charAt(i)))
                            {
                              count = 1;
                              ++state;
                            }
                         else
                            {
                              return false;
                            }
                          break;
                        case 3:
                          if (XMLCharacterClasses.isAsciiLetterOrDigit(characters.charAt(i)))
                            {
                              ++count;
                              if (count == 9)
                                {
                                  return false;
                                }
                            }
                         else if (characters.charAt(i) == '-')
                            {
                              state = 2;
                            }
                         else
                            {
                              return false;
                            }
                          break;
                    }
                }
              // Empty text stays in state 0 and passes.
              if (state == 0 || state == 1 || state == 3)
                {
                  // ok
                }
           else
                {
                  return false;
                }
            }
         else if (kind == e_normalizedString)
            {
              // Each character must be an XML char that is not whitespace or control.
              for (int i = 0; i < characters.length(); ++i)
                {
                  if (!XMLCharacterClasses.isXmlCharNonWhitespaceControl(characters.charAt(i)))
                    {
                      return false; // not a normalized char
                    }
                }
            }
         else if (kind == e_NMTOKEN)
            {
              for (int i = 0; i < characters.length(); ++i)
                {
                  if (!XMLCharacterClasses.isXmlNameChar(characters.charAt(i)))
                    {
                      return false; // not a XML name char
                    }
                }
            }
         else // string
            {
              for (int i = 0; i < characters.length(); ++i)
                {
                  if (!XMLCharacterClasses.isXmlChar(characters.charAt(i)))
                    {
                      return false; // not a simple char
                    }
                }
            }
          return true;
        }
    }

  static class LengthAttributeMatcher extends AttributeValueMatcher
    {
      public static final String copyright = "(c) Copyright Example Corp.";
      public LengthAttributeMatcher(String aname, String valueName, int minLength, int maxLength)
        {
          super(aname, new LengthStringMatcher(valueName, minLength, maxLength));
        }
    }

  /**
   * String type check preceded by a length check on String.length(), which counts UTF-16 units.
   */
  static class LengthStringMatcher extends StringTypeMatcher
    {
      public static final String copyright = "(c) Copyright Example Corp.";
      /**
       * A negative minLength never rejects, since no length is below it.
       */
      int minLength;
      int maxLength;
      public LengthStringMatcher(String lvalue, int lminLength, int lmaxLength)
        {
          super(lvalue);
          this.minLength = lminLength;
          this.maxLength = lmaxLength;
        }

      @Override
      public int hashCode()
        {
          return super.hashCode() + minLength + maxLength;
        }

      @Override
      public boolean equals(Object otherObject)
        {
          if (this == otherObject)
            {
              return true;
            }
          if (otherObject instanceof LengthStringMatcher)
            {
              LengthStringMatcher otherMatcher = (LengthStringMatcher)otherObject;
              return      this.kind == otherMatcher.kind
                && this.minLength == otherMatcher.minLength
                && this.maxLength == otherMatcher.maxLength;
            }
          if (otherObject instanceof CDataCharacterValue)
            {
              CDataCharacterValue cdataCharacterValue = (CDataCharacterValue)otherObject;
              return matchesCDataValue(cdataCharacterValue);
            }
          return false;
        }

      @Override
      public boolean matchesCDataValue(CDataCharacterValue characterValue)
        {
          String characters = characterValue.getValue();
          // a negative maximum means no upper bound
          if (  characters.length() < minLength
            || (maxLength >= 0 && characters.length() > maxLength)
           )
            {
              return false;
            }
          return super.matchesCDataValue(characterValue);
        }
    }

  static class EnumerationAttributeMatcher extends AttributeValueMatcher
    {
      public static final String copyright = "(c) Copyright Example Corp.";
      public EnumerationAttributeMatcher(String name, String typeValue, String[] lvalues)
        {
          super(name, new EnumerationMatcher(typeValue, lvalues));
        }
    }

  /**
   * Accepts text equal to one of values, compared exactly.
   */
  static class EnumerationMatcher extends CDataValueMatcher
    {
      public static final String copyright = "(c) Copyright Example Corp.";
      /**
       * Never empty when built from getEnumerations, which toString relies on when it reads
       * values[0].
       */
      String[] values;

      public EnumerationMatcher(String value, String[] lvalues)
        {
          super(value);
          this.values = lvalues;
        }

      /**
       * Sums the value hashes, so reordering the values keeps the hash, while equals also compares
       * order.
       */
      @Override
      public int hashCode()
        {
          int sum = 0;
          for (int i = 0; i < values.length; ++i)
            {
              sum += values[i].hashCode();
            }
          return (getClass().getName() + value).hashCode() + sum;
        }

      /**
       * Matchers are equal when the type name and the values, in the same order, are equal.
       */
      @Override
      public boolean equals(Object otherObject)
        {
          if (this == otherObject)
            {
              return true;
            }
          if (otherObject instanceof EnumerationMatcher)
            {
              EnumerationMatcher matcher = (EnumerationMatcher)otherObject;
              if (          value.equals(matcher.value)
                         && values.length == matcher.values.length
                       )
                {
                  for (int i = 0; i < values.length; ++i)
                    {
                      if (!values[i].equals(matcher.values[i]))
                        {
                          return false;
                        }
                    }
                  return true;
                }
              return false;
            }
          if (otherObject instanceof CDataCharacterValue)
            {
              CDataCharacterValue characterValue = (CDataCharacterValue)otherObject;
              return matchesCDataValue(characterValue);
            }
          return false;
        }

      @Override
      public boolean matchesCDataValue(CDataCharacterValue characterValue)
        {
          for (int i = 0; i < values.length; ++i)
            {
              if (values[i].equals(characterValue.getValue()))
                {
                  return true;
                }
            }
          return false;
        }

      /**
       * Prints the values joined with '|' inside brackets, e.g. [a|b].
       */
      @Override
      public String toString()
        {
          StringBuffer b = new StringBuffer(values[0]);
          for (int i = 1; i < values.length; ++i)
            {
              b.append("|" + values[i]);
            }
          return "[" + b.toString() + "]";
        }
    }

  static class PatternAttributeMatcher extends AttributeValueMatcher
    {
      public static final String copyright = "(c) Copyright Example Corp.";
      public PatternAttributeMatcher(String name, String lvalue)
        {
          super(name, new PatternMatcher(lvalue));
        }
    }

  /**
   * Accepts text that fully matches a java.util.regex pattern.
   */
  static class PatternMatcher extends CDataValueMatcher
    {
      public static final String copyright = "(c) Copyright Example Corp.";
      java.util.regex.Pattern pattern;

      /**
       * Compiles at construction; a PatternSyntaxException reaches the caller, which
       * emitAttributeValue turns into TokenizerException.
       */
      public PatternMatcher(String lvalue)
        {
          super(lvalue);
          this.pattern = java.util.regex.Pattern.compile(lvalue);
        }

      @Override
      public boolean equals(Object otherObject)
        {
          if (this == otherObject)
            {
              return true;
            }
          if (otherObject instanceof PatternMatcher)
            {
              PatternMatcher otherMatcher = (PatternMatcher)otherObject;
              return value.equals(otherMatcher.value);
            }
          if (otherObject instanceof CDataCharacterValue)
            {
              CDataCharacterValue characterValue = (CDataCharacterValue)otherObject;
              return matchesCDataValue(characterValue);
            }
          return false;
        }

      @Override
      public boolean matchesCDataValue(CDataCharacterValue characterValue)
        {
          return pattern.matcher(characterValue.getValue()).matches();
        }
    }

  static class NumericAttributeMatcher extends AttributeValueMatcher
    {
      public static final String copyright = "(c) Copyright Example Corp.";
      public NumericAttributeMatcher(String aname, String valueName)
        {
        super(aname, new NumericMatcher(valueName));
        }
    }

  /**
   * Checks text against one numeric XML Schema type; RangeNumericMatcher narrows the result
   * through the accept hooks.
   */
  static class NumericMatcher extends CDataValueMatcher
    {
    public static final String copyright = "(c) Copyright Example Corp.";
    /**
     * Kind constants from 0 to 16.
     */
    final static int BYTE               = 0;
    final static int UNSIGNED_BYTE      = BYTE+1;
    final static int SHORT              = UNSIGNED_BYTE+1;
    final static int UNSIGNED_SHORT     = SHORT+1;
    final static int INT                = UNSIGNED_SHORT+1;
    final static int UNSIGNED_INT       = INT+1;
    final static int LONG               = UNSIGNED_INT+1;
    final static int UNSIGNED_LONG      = LONG+1;
    final static int BOOLEAN            = UNSIGNED_LONG+1;
    final static int DECIMAL            = BOOLEAN+1;
    final static int FLOAT              = DECIMAL+1;
    final static int DOUBLE             = FLOAT+1;
    final static int INTEGER            = DOUBLE+1;
    final static int NON_NEGATIVE_INTEGER = INTEGER+1;
    final static int POSITIVE_INTEGER   = NON_NEGATIVE_INTEGER+1;
    final static int NON_POSITIVE_INTEGER = POSITIVE_INTEGER+1;
    final static int NEGATIVE_INTEGER   = NON_POSITIVE_INTEGER+1;

      int kind = 0;
      /**
       * Maps the type name to a kind; a name outside the list throws CantHappenException, so
       * callers pass only names from their numeric lists.
       */
      public NumericMatcher(String name)
        {
          super(name);
          if (name.equals("byte"))
            {
              kind = BYTE;
            }
        else if (name.equals("unsignedByte"))
            {
              kind = UNSIGNED_BYTE;
            }
        else if (name.equals("short"))
            {
              kind = SHORT;
            }
        else if (name.equals("unsignedShort"))
            {
              kind = UNSIGNED_SHORT;
            }
        else if (name.equals("int"))
            {
              kind = INT;
            }
        else if (name.equals("unsignedInt"))
            {
              kind = UNSIGNED_INT;
            }
        else if (name.equals("long"))
            {
              kind = LONG;
            }
        else if (name.equals("unsignedLong"))
            {
              kind = UNSIGNED_LONG;
            }
         else if (name.equals("boolean"))
            {
              kind = BOOLEAN;
            }
          else if (name.equals("decimal"))
            {
              kind = DECIMAL;
            }
        else if (name.equals("float"))
            {
              kind = FLOAT;
            }
         else if (name.equals("double"))
            {
              kind = DOUBLE;
            }
        else if (name.equals("integer"))
            {
              kind = INTEGER;
            }
        else if (name.equals("nonNegativeInteger"))
            {
              kind = NON_NEGATIVE_INTEGER;
            }
        else if (name.equals("positiveInteger"))
            {
              kind = POSITIVE_INTEGER;
            }
        else if (name.equals("nonPositiveInteger"))
            {
              kind = NON_POSITIVE_INTEGER;
            }
        else if (name.equals("negativeInteger"))
            {
              kind = NEGATIVE_INTEGER;
            }
         else
            {
              throw new CantHappenException(
                Res.getCodedMessageWithArgs(
                  36656, "util",
                  "regexp.derivates.XSchemaTokenStreamProvider.NumericCDataCharacterValidator.NumericCDataCharacterValidator",
                  "Internal error: Unknown type {0}",
                  new Object[] {name}));
            }
        }

      @Override
      public boolean equals(Object otherObject)
        {
          if (this == otherObject)
            {
              return true;
            }
          if (otherObject instanceof NumericMatcher)
            {
              NumericMatcher otherValueMatcher = (NumericMatcher)otherObject;
              return kind == otherValueMatcher.kind;
            }
          else if (otherObject instanceof CDataCharacterValue)
            {
              CDataCharacterValue characterValue = (CDataCharacterValue)otherObject;
              return matchesCDataValue(characterValue);
            }
          return false;
        }

      /**
       * byte through unsignedLong are parsed with Long.parseLong and range-checked, so 300 fails
       * for unsignedByte; decimal, float and double accept whatever Double.parseDouble parses; the
       * unbounded integer types are checked character by character, so their length isn't limited.
       */
      @Override
      public boolean matchesCDataValue(CDataCharacterValue cdataCharacterValue)
        {
          if (kind == BYTE)
            {
              return checkLongRange(cdataCharacterValue.getValue(),-128,127);
            }
         else if (kind == UNSIGNED_BYTE)
            {
              return checkLongRange(cdataCharacterValue.getValue(),0,255);
            }
        else if (kind == SHORT)
            {
              return checkLongRange(cdataCharacterValue.getValue(),-32768,32767);
            }
          else if (kind == UNSIGNED_SHORT)
            {
              return checkLongRange(cdataCharacterValue.getValue(),0,65535);
            }
         else if (kind == INT)
            {
              return checkLongRange(cdataCharacterValue.getValue(),-2147483648,2147483647);
            }
         else if (kind == UNSIGNED_INT)
            {
              return checkLongRange(cdataCharacterValue.getValue(),0,0xffffffffL);
            }
        else if (kind == LONG)
            {
              return checkLongRange(cdataCharacterValue.getValue(),Long.MIN_VALUE,Long.MAX_VALUE);
            }
         else if (kind == UNSIGNED_LONG)
            {
              return checkLongRange(cdataCharacterValue.getValue(),Long.MIN_VALUE,Long.MAX_VALUE);
            }
         else if (kind == BOOLEAN)
            {
              // Only the exact strings true and false; 1 and 0 are rejected.
              return cdataCharacterValue.getValue().equals("true")
                     || cdataCharacterValue.getValue().equals("false");
            }
         else if (kind == DECIMAL)
            {
              return checkFloatingPoint(cdataCharacterValue.getValue());
            }
        else if (kind == FLOAT)
            {
              return checkFloatingPoint(cdataCharacterValue.getValue());
            }
         else if (kind == DOUBLE)
            {
              return checkFloatingPoint(cdataCharacterValue.getValue());
            }
        else if (kind == INTEGER)
            {
              return checkInteger(cdataCharacterValue.getValue());
            }
        else if (kind == NON_NEGATIVE_INTEGER)
            {
              return checkNonNegative(cdataCharacterValue.getValue());
            }
        else if (kind == POSITIVE_INTEGER)
            {
              return checkPositive(cdataCharacterValue.getValue());
            }
        else if (kind == NON_POSITIVE_INTEGER)
            {
              return checkNonPositive(cdataCharacterValue.getValue());
            }
        else if (kind == NEGATIVE_INTEGER)
            {
              return checkNegative(cdataCharacterValue.getValue());
            }
          return false;
        }

      /**
       * Unparsable text or a value outside sminValue..smaxValue fails before acceptLong is asked.
       */
      boolean checkLongRange(String svalue, long sminValue, long smaxValue)
        {
          long value = 0;
          try
            {
              value = Long.parseLong(svalue);
            }
         catch (NumberFormatException x)
            {
              return false;
            }
          if (value >= sminValue && value <= smaxValue)
            {
              return acceptLong(value);
            }
          return false;
        }

      /**
       * Hook for RangeNumericMatcher; here every parsed value passes, as in acceptDouble and
       * acceptInteger.
       */
      boolean acceptLong(long value)
        {
          return true;
        }

      /**
       * Double.parseDouble also accepts forms such as 1e3, NaN and Infinity, and ignores
       * surrounding whitespace.
       */
      boolean checkFloatingPoint(String svalue)
        {
        double value = 0;
          try
            {
              value = Double.parseDouble(svalue);
            }
         catch (NumberFormatException x)
            {
              return false;
            }
          return acceptDouble(value);
        }

      boolean acceptDouble(double value)
        {
          return true;
        }

      /**
       * Optional sign, then ASCII digits of any length; +0042 passes and 4.2 fails.
       */
      boolean checkInteger(String svalue)
        {
          if (svalue.length() == 0)
            {
              return false;
            }
          int pos = 0;
          if (svalue.charAt(0) == '-' || svalue.charAt(0) == '+')
            {
              ++pos;
            }
          for (int i = pos; i < svalue.length(); ++i)
            {
              if (svalue.charAt(i) < '0' || svalue.charAt(i) > '9')
                {
                  return false;
                }
            }
          return acceptInteger(svalue);
        }

      boolean acceptInteger(String svalue)
        {
          return true;
        }

      /**
       * Like checkInteger but a leading '-' fails, so -0 is rejected too.
       */
      boolean checkNonNegative(String svalue)
        {
          if (svalue.length() == 0)
            {
              return false;
            }
          int pos = 0;
          if (svalue.charAt(0) == '-')
            {
              return false;
            }

          if (svalue.charAt(0) == '+')
            {
              ++pos;
            }
          for (int i = pos; i < svalue.length(); ++i)
            {
              if (svalue.charAt(i) < '0' || svalue.charAt(i) > '9')
                {
                  return false;
                }
            }
          return acceptInteger(svalue);
        }

      /**
       * With a leading '-' every following character must be a digit.
       */
      boolean checkNonPositive(String svalue)
        {
          if (svalue.length() == 0)
            {
              return false;
            }
          if (svalue.charAt(0) != '-')
            {
              return svalue.charAt(0) == '0';
            }
          for (int i = 1; i < svalue.length(); ++i)
            {
              if (svalue.charAt(i) < '0' || svalue.charAt(i) > '9')
                {
                  return false;
                }
            }
          return acceptInteger(svalue);
        }

      /**
       * Optional '+', digits only, and at least one non-zero digit: 007 passes, 000 fails.
       */
      boolean checkPositive(String svalue)
        {
          if (svalue.length() == 0)
            {
              return false;
            }
          int pos = 0;
          if (svalue.charAt(0) == '+')
            {
              ++pos;
            }
          boolean allZero = true;
          for (int i = pos; i < svalue.length(); ++i)
            {
              if (svalue.charAt(i) < '0' || svalue.charAt(i) > '9')
                {
                  return false;
                }
              if (svalue.charAt(i) != '0')
                {
                  allZero = false;
                }
            }
          if (allZero)
            {
              return false;
            }
          return acceptInteger(svalue);
        }

      /**
       * '-' followed by digits with at least one non-zero: -0 fails, -12 passes.
       */
      boolean checkNegative(String svalue)
        {
          if (svalue.length() == 0)
            {
              return false;
            }
          if (svalue.charAt(0) != '-')
            {
              return false;
            }

          boolean allZero = true;
          for (int i = 1; i < svalue.length(); ++i)
            {
              if (svalue.charAt(i) < '0' || svalue.charAt(i) > '9')
                {
                  return false;
                }
              if (svalue.charAt(i) != '0')
                {
                  allZero = false;
                }
            }
          if (allZero)
            {
              return false;
            }
          return acceptInteger(svalue);
        }

      }

  /**
   * Attribute whose numeric value must also lie between minValue and maxValue.
   */
  static class RangeAttributeMatcher extends AttributeValueMatcher
    {
      public static final String copyright = "(c) Copyright Example Corp.";
    public RangeAttributeMatcher(String aname, String valueName, long minValue, long maxValue)
        {
          super(aname, new RangeNumericMatcher(valueName, minValue, maxValue));
        }
    }

  /**
   * NumericMatcher whose accept hooks also require minValue <= value <= maxValue: the parsed long
   * for sized types, a BigInteger for the unbounded integer types, and the double for floating
   * types.
   */
  static class RangeNumericMatcher extends NumericMatcher
    {
      public static final String copyright = "(c) Copyright Example Corp.";
    /**
     * Inclusive limits; emitAttributeValue fills a missing one with Long.MIN_VALUE or
     * Long.MAX_VALUE.
     */
    long minValue;
      long maxValue;

      public RangeNumericMatcher(String name, long minValue, long maxValue)
        {
          super(name);
          this.minValue = minValue;
          this.maxValue = maxValue;
        }

      @Override
      public int hashCode()
        {
          return super.hashCode() + (int)(minValue/2+maxValue/2); // make sure result fits
        }

      @Override
      public boolean equals(Object otherObject)
        {
          if (this == otherObject)
            {
              return true;
            }
          if (otherObject instanceof RangeNumericMatcher)
            {
              RangeNumericMatcher otherValueMatcher = (RangeNumericMatcher)otherObject;
              return kind == otherValueMatcher.kind
                     && this.minValue == otherValueMatcher.minValue
                     && this.maxValue == otherValueMatcher.maxValue
                  ;
            }
          if (otherObject instanceof CDataCharacterValue)
            {
              CDataCharacterValue aCharacterValue = (CDataCharacterValue)otherObject;
              return matchesCDataValue(aCharacterValue);
            }
          return false;
        }

      @Override
      boolean acceptLong(long value)
        {
          return value >= minValue && value <= maxValue;
        }

      /**
       * BigInteger keeps integers longer than a long comparable with the bounds instead of failing
       * to parse them.
       */
      @Override
      boolean acceptInteger(String svalue)
        {
          try
            {
              java.math.BigInteger number = new java.math.BigInteger(svalue);
              return number.compareTo(java.math.BigInteger.valueOf(minValue)) >= 0
                     && number.compareTo(java.math.BigInteger.valueOf(maxValue)) <= 0;
            }
         catch (NumberFormatException x)
            {
              return false;
            }
        }

      @Override
      boolean acceptDouble(double value)
        {
          return value >= minValue && value <= maxValue;
        }
    }

  /**
   * Maps a stored prefix to the text qualifiedName writes before the colon.
   */
  interface PrefixResolver
    {

    String resolvePrefix(String prefix);
    }

  }
