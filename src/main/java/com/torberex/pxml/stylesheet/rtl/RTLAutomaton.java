/*
 * Compiles an RTL style sheet, loaded as a DOM, into a nondeterministic tree automaton and runs it
 * over a stream of SAX start and end tag characters. Loading first expands entity declarations and
 * references, then splices in called sub-reports, then builds the NFA recursively from stylesheet,
 * match, sequence and or elements, each match contributing a start-tag and an end-tag character
 * guarded by name and attribute constraints. After building, each reachable state is indexed by
 * the token edges that lead into it, so that match nodes sharing a target state pool their
 * input-variable declarations. RTLPushParser then advances a set of current edges per token,
 * records the matched path through parent links and reports finished paths through an overridable
 * hook. The parser wraps the whole input in the special style sheet character, fed as a start tag
 * before the first token and as an end tag by flush.
 */
package com.torberex.pxml.stylesheet.rtl;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.NamespaceURIs;
import com.torberex.pxml.util.NullCheckingAttributesImpl;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.NFA;
import com.torberex.pxml.util.domutil.Domutil;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class represents an automaton of regular tree language (RTL) matchers and provides logic for
 * running this automaton on SAX-formatted input.
 */
public class RTLAutomaton
{
    public static final String legalCopyright = "(c) Copyright Example Vendor Corp.";

    /**
     * Local names of the RTL vocabulary; isElementNamed and isStructuralElement compare them with
     * equals against DOM local names, and only within NamespaceURIs.RTL.
     */
    static final String matchElementName         = "match".intern();
    static final String orElementName            = "or".intern();
    static final String sequenceElementName      = "sequence".intern();
    static final String entityElementName        = "entity".intern();
    static final String loadEntitiesElementName  = "load-entities".intern();
    static final String expandEntityElementName  = "expand-entity".intern();
    static final String stylesheetElementName    = "stylesheet".intern();
    static final String inputVariableElementName = "input-variable".intern();
    static final String callReportElementName    = "call-report".intern();
    /**
     * Namespace of the isSubReportRootNode marker that resolveCallReportNodes puts on each spliced
     * sub-report root and that RTLMatchNode reads back.
     */
    static final String callReportNamespace      = "http://www.vendor.example/2010/CALL_REPORT".intern();


    /**
     * Location bits kept by VariableInfo; each is a single bit so mergeVariables can combine them,
     * e.g. expectedHere (1) OR expectedBefore (2) gives 3.
     */
    static final int expectedHereFlag   = 1;
    static final int expectedBeforeFlag = 2;
    static final int expectedAheadFlag  = 4;
    static final int noFlags            = 0;
    // Members
    boolean                ignoreUnmatchedInput;
    /**
     * Style sheet DOM as loaded; entity and call-report resolution rewrite it in place before the
     * NFA is built from it.
     */
    Document               document;
    /**
     * Automaton built from the style sheet; startState is its entry state and also the target of
     * each parser's seed edge.
     */
    RTLNFA                 nfa;
    NFA.State              startState;
    /**
     * Single character object standing for the style sheet element itself;
     * SpecialStyleSheetConstraint matches it by identity, and each parser flips its start-tag flag
     * when feeding it at the beginning and at flush.
     */
    SAXCharacter           styleSheetCharacter;

    /**
     * Supplies the variable factories that RTLMatchNode.addVariable looks up by the type attribute
     * of each input-variable while the NFA is built.
     */
    AbstractVariableFactoryManager variableFactoryManager;

    /**
     * Names of variables declared with expectedLocation expectedBefore, without duplicates; stays
     * null when no such variable exists, so getExpectedBeforeVariables may return null.
     */
    Vector                 expectedBeforeVariables;

    /**
     * When true, addVariable lowercases variable names before storing them, which also affects the
     * names kept in expectedBeforeVariables.
     */
    boolean				   variableNamesInLowerCase = false;
    /**
     * Creates a RTL automaton from the given RTL style sheet.
     * 
     * @param attributes
     *        XML attributes of &lt;rtl&gt; element in DPF.
     * @param baseUrl
     *        Base URL for resolving relative URL references.
     * @param input
     *        The character that is matched by the style sheet element.
     * @throws AttributeException
     */
    public RTLAutomaton(Attributes attributes, String baseUrl, AbstractVariableFactoryManager variableFactoryManager, SAXCharacter input) throws AttributeException
    {
        // styleURL has no default; checkRequired receives the class name for its message about a
        // missing value.
        String styleURL = AttributeHelper.getString(attributes, "styleURL", null);
        AttributeHelper.checkRequired(getClass().getName(), "styleURL", styleURL);

        // Both flags are set before loadStyleSheet runs because match nodes created while the NFA
        // is built read variableNamesInLowerCase in addVariable.
        this.ignoreUnmatchedInput = AttributeHelper.getBoolean(attributes, "ignoreUnmatchedInput", false);
        this.variableNamesInLowerCase = AttributeHelper.getBoolean(attributes, "variableValueNamesAreInLowerCase", false);

        loadStyleSheet(styleURL, baseUrl, ignoreUnmatchedInput, variableFactoryManager, input);
    }


    /**
     * Builds the automaton from an explicit URL; variableNamesInLowerCase keeps its default of
     * false on this path.
     */
    public RTLAutomaton(String styleURL, String baseUrl, boolean ignoreUnmatchedInput_, AbstractVariableFactoryManager variableFactoryManager, SAXCharacter input) throws AttributeException
    {
        loadStyleSheet(styleURL, baseUrl, ignoreUnmatchedInput_, variableFactoryManager, input);
    }


    /**
     * Shared construction path: loads the document, resolves entities and call reports, builds the
     * NFA from the first RTL stylesheet element, then pools the variables of match nodes that lead
     * into the same state.
     */
    void loadStyleSheet(String styleURL, String baseUrl, boolean ignoreUnmatchedInput_, AbstractVariableFactoryManager variableFactoryManager, SAXCharacter input) throws AttributeException
    {
        // Fields are stored before any building because match node construction calls
        // variableFactoryManager and the root constraints compare against styleSheetCharacter.
        this.ignoreUnmatchedInput = ignoreUnmatchedInput_;
        this.styleSheetCharacter = input;
        this.variableFactoryManager = variableFactoryManager;

        document = Domutil.SourceLocator.loadDocument(styleURL,baseUrl);

        // Entities are expanded before call reports are resolved, so call-report elements produced
        // by an entity expansion are spliced in as well.
        resolveEntities(document,baseUrl);
        resolveCallReports(document,baseUrl);

        // We interpret the outermost stylesheet element as a special match node for the input XML document.
        // All rule matching is based on the output of the state currently active at the end of the rt automaton
        // during SAX processinng of this special node.

        Element root = findStyleSheetElement(document);
        nfa = createNFA();
        startState = buildNFA(root, nfa);
        // createEndState runs on the finished NFA, before the edge index is built by walking from
        // startState.
        nfa.createEndState(startState);

        // Maps each reachable state to the set of token edges whose match leads into it, directly
        // or across epsilon edges; linkMatchNodes then merges variables within each set.
        Hashtable  edgeIndex = new Hashtable();
        indexTokenEdges(startState,edgeIndex);
        linkMatchNodes(edgeIndex);
    }


    /**
     * Starts an edge walk from every outgoing edge of startState with no pending token edge; the
     * visited set is shared by all walks, so each token edge is processed once.
     */
    static void indexTokenEdges(NFA.State startState, Hashtable edgeIndex)
    {
        HashSet visitedEdges = new HashSet();
        int edgeCount = startState.edgeCount();

        for (int i=0;i<edgeCount;i++)
        {
            NFA.Edge edge = startState.getEdge(i);
            collectEdges(null,edge,visitedEdges, edgeIndex);
        }
    }


    /**
     * Depth-first walk that records at the target of edge the pending token edge, meaning the last
     * token edge crossed before the current chain of epsilon edges, plus edge itself when it is a
     * token edge. Example: token edge A into state s and an epsilon edge from s to t give s the
     * set {A} and t the set {A}.
     */
    static void collectEdges(NFA.TokenEdge myEpsilonTokenEdge, NFA.Edge edge, HashSet visitedEdges, Hashtable edgeIndex)
    {
        if (visitedEdges.contains(edge))
            return;
        visitedEdges.add(edge);
        NFA.State target = edge.getTarget();
        // The pending token edge reaches this target too, because only epsilon edges lie between
        // it and here.
        if (myEpsilonTokenEdge!=null)
            addEdgeToState(myEpsilonTokenEdge,target,edgeIndex);
        // A token edge records itself at its own target and becomes the pending edge for the
        // epsilon children below it.
        if (edge instanceof RTLNFA.RTLTokenEdge)
        {
            addEdgeToState((NFA.TokenEdge)edge,target,edgeIndex);
            myEpsilonTokenEdge = (NFA.TokenEdge)edge;
        }
        int edgeCount = target.edgeCount();
            // A child token edge starts a fresh walk with no pending edge, while an epsilon child
            // carries the current pending edge along.
            for (int i=0;i<edgeCount;i++)
            {
                NFA.Edge childEdge = target.getEdge(i);
                if (childEdge instanceof RTLNFA.RTLTokenEdge)
                    collectEdges(null,childEdge,visitedEdges, edgeIndex);
                else if (childEdge instanceof NFA.EpsilonEdge)
                    collectEdges(myEpsilonTokenEdge,childEdge,visitedEdges, edgeIndex);
        }
        // Epsilon edges leave the visited set again so a different pending token edge can later
        // cross the same epsilon path and be recorded at its states; while its subtree is walked
        // the edge stays in the set, which cuts cycles made of epsilon edges alone.
        if (edge instanceof NFA.EpsilonEdge)
            visitedEdges.remove(edge);

    }


    /**
     * Adds edge to the set kept for state, creating the set on first use; a set ignores repeated
     * additions of the same edge.
     */
    static void addEdgeToState(NFA.TokenEdge edge, NFA.State state, Hashtable edgeIndex)
    {
        HashSet ehiddenTokens = (HashSet)edgeIndex.get(state);
        if (ehiddenTokens==null)
        {
            ehiddenTokens = new HashSet();
            edgeIndex.put(state,ehiddenTokens);
        }
        ehiddenTokens.add(edge);
    }


    /**
     * For each state, merges the variables of every match node leading into it into every other
     * such node. With two edges A and B reaching one state both ordered pairs occur, so B receives
     * A's variables and A receives B's.
     */
    static void linkMatchNodes(Hashtable tokenEdges)
    {
        for (Map.Entry e: (Set<Map.Entry>)tokenEdges.entrySet())
        {
            NFA.State state = (NFA.State)e.getKey();
            HashSet edges = (HashSet)e.getValue();
            for (NFA.TokenEdge te1: (HashSet<NFA.TokenEdge>)edges)
                for (NFA.TokenEdge te2: (HashSet<NFA.TokenEdge>)edges)
                    if (te1!=te2)
                    {
                        RTLNFA.RTLMatchNode n1 = (RTLNFA.RTLMatchNode)te1.getCharacter();
                        RTLNFA.RTLMatchNode n2 = (RTLNFA.RTLMatchNode)te2.getCharacter();
                        n2.mergeVariables(n1);
                    }
        }
    }


    /**
     * Debugging aid that prints the edge index produced by indexTokenEdges to standard error.
     */
    static void printReachableEdges(NFA.State startState, Hashtable edgeIndex)
    {
        for (Map.Entry e: (Set<Map.Entry>)edgeIndex.entrySet())
        {
            NFA.State state = (NFA.State)e.getKey();
            System.err.println("State "+state.getId()+" can be reached from the following edges:");
            for (NFA.TokenEdge edge: (HashSet<NFA.TokenEdge>)e.getValue())
                System.err.println("    "+edge.toString());
        }

    }



    // -----------------------------------------------------------------------------------------------------------------
    //
    // Public methods
    //
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Create a concrete instance of the RTL regular tree matcher automaton.
     */
    public RTLNFA createNFA()
    {
        // Factory used by loadStyleSheet; the returned NFA also creates the match nodes and
        // parsers as its inner objects.
        return new RTLNFA();
    }


    public Document getDocument()
    {
        return document;
    }


    public Element getStyleSheetElement()
    {
        // findStyleSheetElement already succeeded on this document during construction, so the
        // checked exception is turned into CantHappenException.
        try
        {
            return findStyleSheetElement(document);
        }
        catch (AttributeException e)
        {
            // shouldn't happen since this check was already executed during matcher construction to spot
            // errors as early as possible
            throw new CantHappenException("Huh?");
        }
    }


    /**
     * Returns flattened list of names of all variables that should reference an element, which is located
     * before an element that matched a rule. This feature is needed in situations when in a report like

     \verbatim
            insert record

              variable operand for record insert
              variable key for '+' sign
            end insert
    \endverbatim
     *
     * the rule for `variable operand for record insert' can access both pairs of tags above it that are
     * located before this rule matched input.
     */
    public Vector getExpectedBeforeVariables()
    {
        // Returns the shared vector itself, or null when no expectedBefore variable was declared.
        return expectedBeforeVariables;
    }


    public RTLNFA.RTLPushParser createParser()
    {
        // Each call returns a new parser with its own edge set over the shared NFA; all parsers
        // share styleSheetCharacter and set its start-tag flag when feeding it.
        return nfa.new RTLPushParser();
    }


    public NFA.State getNFAStartState()
    {
        return startState;
    }


    public RTLNFA getNFA()
    {
        return nfa;
    }


    // -----------------------------------------------------------------------------------------------------------------
    //
    // Parse tree creation, Phase 0: Resolve <load-entities> and <entity>
    //
    // -----------------------------------------------------------------------------------------------------------------


    // Some debugging stuff:

    /**
     * @hidden
     */
    protected void dumpNode(Node node)
    {
        // Debugging aid printing the subtree under node to standard error, starting at indent
        // level zero.
        dumpNodeIndented(node, 0);
    }


    /**
     * @hidden
     */
    protected void dumpNodeIndented(Node node, int indentLevel)
    {
        // Only elements print a tag; other node types print nothing themselves but their children
        // are still visited. An element without children prints as a self-closing tag.
        if (node != null && node instanceof Element)
        {
            writeIndent(indentLevel);
            Element elem = (Element)node;
            System.err.print("<" + elem.getTagName());
            NamedNodeMap atts = elem.getAttributes();
            int attsLength = (atts == null) ? 0 : atts.getLength();

            for (int i = 0; i < attsLength; i++)
            {
                Node item = atts.item(i);
                System.err.print(" " + item.getNodeName() + "=\"" + item.getNodeValue() + "\"");

            }
            if (node.getFirstChild() != null)
                System.err.println(">");
            else
                System.err.println("/>");
        }
        Node child = node.getFirstChild();

        while (child != null)
        {
            dumpNodeIndented(child, indentLevel + 1);
            child = child.getNextSibling();
       }
        // Closing tag only for elements that printed an opening tag without the slash.
        if (node != null && node instanceof Element && node.getFirstChild() != null)
        {
            writeIndent(indentLevel);
            Element elem = (Element)node;
            System.err.println("</" + elem.getTagName() + ">");
        }
    }


    /**
     * @hidden
     */
    protected void writeIndent(int indentLevel)
    {
        // Four spaces per level; a level of zero or less prints nothing.
        while (indentLevel-- > 0)
        {
            System.err.print("    ");
        }
    }


    /**
     * Scans the given DOM for call report nodes, loads all sub reports from the location stored in the url
     * attribute of the node and displaces the call report node with the subreport contents.
     * 
     * @hidden
     */
    protected void resolveCallReports(Document document, String baseUrl) throws AttributeException
    {
        // Starts at the document element; spliced sub-reports are imported into this same
        // document.
        resolveCallReportNodes(document.getDocumentElement(), baseUrl);
    }


    /**
     * Scans the given DOM for call report nodes, loads all sub reports from the location stored in the url
     * attribute of the node and displaces the call report node with the subreport contents.
     * 
     * @hidden
     */
    protected void resolveCallReportNodes(Node whatever, String baseUrl) throws AttributeException
    {
        // Recursively replaces each call-report element by the first structural RTL element of the
        // referenced document, marked with its source URL and sub-report status; every other node
        // is searched child by child.
        if (whatever instanceof Element)
        {
            Element node = (Element)whatever;

            if (isElementNamed(node, callReportElementName))
            {
                String url = Domutil.getStringAttribute(node, "url", null);
                if (url == null)
                {
                    throw new AttributeException(node, "url", Res.format(33902,"stylesheet","rtl.RTLAutomaton.recurResolveCalls","Missing \"url\" attribute in RTL call-report element at {0}",new Object[]{Domutil.SourceLocator.describeElement(node)}));
                }
                Document callReportDocument = Domutil.SourceLocator.loadDocument(url,baseUrl);
                // getRootNFAElement takes the first structural RTL element under the sub-report's
                // stylesheet element and fails if there is none.
                Element callReportRoot = getRootNFAElement(callReportDocument);
                String callReportUrl = Domutil.SourceLocator.getDocumentUrl(callReportRoot);
                // The sub-report tree is imported into this document so it can be inserted here;
                // call reports nested inside it are resolved against the same baseUrl before
                // insertion.
                Node importedCallReportNode = document.importNode(callReportRoot, true);

                resolveCallReportNodes(importedCallReportNode,baseUrl);
                // The source-location url records where the sub-report came from, and the
                // isSubReportRootNode marker is read back by the RTLMatchNode built for this
                // element.
                if (importedCallReportNode instanceof Element)
                {
                    ((Element)importedCallReportNode).setAttributeNS(NamespaceURIs.SOURCE_LOCATION,"url",callReportUrl);
                    ((Element)importedCallReportNode).setAttributeNS(callReportNamespace,"isSubReportRootNode","true");
                }

                // A deep copy is inserted before the call-report element, which is then removed;
                // the method returns without walking into the inserted copy, whose call reports
                // were already resolved above.
                Node importedCallReportNodeCopy = importedCallReportNode.cloneNode(true);
                node.getParentNode().insertBefore(importedCallReportNodeCopy, node);
                node.getParentNode().removeChild(node);

                return;
            }
        }

        Node candidate = whatever.getFirstChild();

        while (candidate != null)
        {
            // The next sibling is taken before recursing because the recursion may remove or
            // replace candidate, which would otherwise break the sibling walk.
            Node tmp = candidate.getNextSibling();

            resolveCallReportNodes(candidate, baseUrl);
            candidate = tmp;
        }
    }


    /**
     * Retrieves the RTL element that is used as root in the NFA for the given RTL sub document.
     * 
     * @hidden
     */
    protected Element getRootNFAElement(Document document) throws AttributeException
    {
        // Uses collectRTLChildren, so the result is the first structural element in document order
        // beneath the stylesheet, found through any non-structural wrappers.
        Element root = findStyleSheetElement(document);
        Vector children = new Vector();

        collectRTLChildren(root, children);

        if (children.isEmpty())
            throw new AttributeException(root, "", Res.format(33903,"stylesheet","rtl.RTLAutomaton.getRootNFAElement","Missing RTL match element at {0}",new Object[]{Domutil.SourceLocator.describeElement(root)}));

        return (Element)children.firstElement();
    }


    /**
     * Expands all entity references in the supplied RTL document that result from &lt;expand-entity&gt; elements.
     */
    protected void resolveEntities(Document document, String baseUrl) throws AttributeException
    {
        // One table from entity name to declaration element serves the whole walk, including
        // documents pulled in by load-entities, so a name must be declared earlier in document
        // order than its use.
        Hashtable entities = new Hashtable();
        resolveEntityNodes(entities, document.getDocumentElement(), baseUrl);
    }


    /**
     * Returns <b>true</b> if the given element is within the RTL namespace and has the given local name.
     * 
     * @hidden since used only internally
     */
    protected static boolean isElementNamed(Element node, String elementName)
    {
        // Compares namespace URI and local name; an element without a namespace never matches.
        return NamespaceURIs.RTL.equals(node.getNamespaceURI()) && elementName.equals(node.getLocalName());
    }


    /**
     * Returns <b>true</b> if the given element's name is within the RTL namespace.
     */
    protected static boolean isInRTLNamespace(Element node)
    {
        return NamespaceURIs.RTL.equals(node.getNamespaceURI());
    }


    /**
     * Returns <b>true</b> if the given element is an RTL stylesheet, match, or or sequence element.
     *
     * @hidden since used only internally
     */
    protected static boolean isStructuralElement(Element node)
    {
        // Structural elements are the ones that become NFA parts; collectRTLChildren collects them
        // and does not descend into them.
        return isInRTLNamespace(node) && (node.getLocalName().equals(stylesheetElementName) || node.getLocalName().equals(matchElementName) || node.getLocalName().equals(orElementName) || node.getLocalName().equals(sequenceElementName));
    }


    /**
     * @hidden since used only internally
     */
    protected void resolveEntityNodes(Hashtable entities, Node whatever, String baseUrl) throws AttributeException
    {
        // Walks the tree in document order and handles three RTL elements: entity declarations are
        // registered and detached, load-entities imports a document only to harvest its
        // declarations, and expand-entity is replaced by patched copies of the declared body.
        if (whatever instanceof Element)
        {
            Element node = (Element)whatever;

            if (isElementNamed(node, entityElementName))
            {
                String name = Domutil.getStringAttribute(node, "name", null);
                if (name == null)
                {
                    throw new AttributeException(node, "name", Res.format(33904,"stylesheet","rtl.RTLAutomaton.recurResolveEntities","Missing RTL \"name\" attribute in entity declaration at {0}",new Object[]{Domutil.SourceLocator.describeElement(node)}));
                }
                // The first declaration of an entity name wins
                if (entities.get(name) == null)
                    entities.put(name, node);

                // The declaration is stamped with its document URL and detached; the fall-through
                // then walks its children, still attached to it, so nested declarations are
                // registered and expand-entity references inside the body are expanded now, using
                // the entities known at this point.
                node.setAttributeNS(NamespaceURIs.SOURCE_LOCATION,"url",Domutil.SourceLocator.getDocumentUrl(node));
                node.getParentNode().removeChild(node);

                // fall through to default logic, which recurs to children...
            }
            else if (isElementNamed(node, loadEntitiesElementName) || isElementNamed(node, "load-entites"))
            {
                String url = Domutil.getStringAttribute(node, "url", null);

                if (url == null)
                {
                    throw new AttributeException(node, "url", Res.format(33905,"stylesheet","rtl.RTLAutomaton.recurResolveEntities","Missing \"url\" attribute in RTL load-entities element at {0}",new Object[]{Domutil.SourceLocator.describeElement(node)}));
                }
                // The loaded document element is imported but never inserted; walking it only
                // registers its entity declarations, and everything else in it is dropped together
                // with the load-entities element.
                Document doc = Domutil.SourceLocator.loadDocument(url, baseUrl);
                Node importedChild = document.importNode(doc.getDocumentElement(), true);

                resolveEntityNodes(entities, importedChild, baseUrl);

                node.getParentNode().removeChild(node);
                return; // don't recur into import element itself
            }
            else if (isElementNamed(node, expandEntityElementName))
            {
                String name = Domutil.getStringAttribute(node, "name", null);

                if (name == null)
                {
                    throw new AttributeException(node, "name", Res.format(33906,"stylesheet","rtl.RTLAutomaton.recurResolveEntities","Missing \"name\" attribute in RTL expand-entity element at {0}",new Object[]{Domutil.SourceLocator.describeElement(node)}));
                }
                // Parameters of the reference are collected first and those of the declaration
                // second; because collectParameters keeps the first value per name, values at the
                // reference override the declared defaults.
                Hashtable params = new Hashtable();

                collectParameters(node, params);

                // Expanding a name not yet declared is an error, since declarations become known
                // only as the walk reaches them.
                Element declaredEntity = (Element)entities.get(name);

                if (declaredEntity == null)
                {
                    throw new AttributeException(node, "name", Res.format(33907,"stylesheet","rtl.RTLAutomaton.recurResolveEntities","Reference to undeclared RTL entity \"{0}\" at {1}",new Object[]{name, Domutil.SourceLocator.describeElement(node)}));
                }
                collectParameters(declaredEntity, params);

                // The declaration's element children get the declaration's source URL before being
                // cloned, so each copy carries it too.
                String entityURL = Domutil.SourceLocator.getDocumentUrl(declaredEntity);
                Node entityChild = declaredEntity.getFirstChild();

                while (entityChild != null)
                {
                    if (entityChild instanceof Element)
                    {
                        Element entityElement = (Element)entityChild;

                        entityElement.setAttributeNS(NamespaceURIs.SOURCE_LOCATION,"url",entityURL);
                    }
                    // Param children only define defaults and are not copied; every other child,
                    // text included, is cloned, patched if it is an element and inserted before
                    // the reference in its declared order.
                    if (!isParamElement(entityChild))
                    {
                        Node entityCopy = entityChild.cloneNode(true);

                        if (entityCopy instanceof Element)
                        {
                            patchParameters((Element)entityCopy, params);
                        }
                        node.getParentNode().insertBefore(entityCopy, node);
                    }
                    entityChild = entityChild.getNextSibling();
                }
                // After the copies are in place the reference is removed; the caller's loop
                // already holds the following sibling, so the inserted copies are not walked
                // again, which is why nested references were expanded when the declaration was
                // seen.
                node.getParentNode().removeChild(node);

                return;
            }
        }

        Node candidate = whatever.getFirstChild();

        while (candidate != null)
        {
            // Fetches the next sibling before recursing because the recursion may detach
            // candidate.
            Node tmp = candidate.getNextSibling();

            resolveEntityNodes(entities, candidate, baseUrl);
            candidate = tmp;
        }
    }


    /**
     * @hidden since used only internally
     */
    protected void patchParameters(Element node, Hashtable params) throws AttributeException
    {
        // Replaces each ${name} reference in the attribute values of node and its descendant
        // elements with the value from params, failing on a name that has no value.
        NamedNodeMap atts = node.getAttributes();
        int attsLength = (atts == null) ? 0 : atts.getLength();

        for (int i = 0; i < attsLength; i++)
        {
            Node item = atts.item(i);
            Matcher m = parameterPattern.matcher(item.getNodeValue());
            if (m.find())
            {
                // Match offsets refer to the unchanged value while buf shrinks or grows, so result
                // holds the running length difference. Example: a${x}b${y} with x=12 and y=Z: the
                // first match spans 1 to 5 and becomes 12, making result -2; the second spans 6 to
                // 10, shifted to 4 to 8, giving a12bZ.
                StringBuffer buf = new StringBuffer(item.getNodeValue());
                int result = 0;

                do
                {
                    String substitution = (String)params.get(m.group(1));
                    // A missing parameter fails at once; attributes of this element already
                    // rewritten keep their new values.
                    if (substitution == null)
                    {
                        throw new AttributeException(node, "", Res.format(33908,"stylesheet","rtl.RTLAutomaton.recurPatchParameters","Failed to replace RTL entity parameter \"{0}\". Parameter was not specified at {1}",new Object[]{m.group(1), Domutil.SourceLocator.describeElement(node)}));
                    }
                    buf.replace(
                        result + m.start(0),
                        result + m.end(0),
                        substitution);
                    result += (substitution.length() - (m.end(0) - m.start(0)));
                }
                while (m.find());
                node.setAttribute(item.getNodeName(), buf.toString());
            }
        }
        // recur...
        for (Element current = Domutil.firstChildElement((Node)node); current != null; current = Domutil.nextSiblingElement(current))
        {
            // Descends into child elements only; text content is not patched.
            patchParameters(current, params);
        }
    }


    /**
     * @hidden since used only internally
     */
     protected boolean isParamElement(Node node)
    {
        // True for an element named param in the RTL namespace; false for null and for every other
        // node.
        return node!=null && node instanceof Element && isElementNamed((Element)node, "param");
    }


    /**
     * @hidden since used only internally
     */
    protected void collectParameters(Element node, Hashtable params) throws AttributeException
    {
        // Reads only the param elements at the start of node's element children; the loop ends at
        // the first child element that is not a param. Each needs name and value, and a name
        // already in params keeps its earlier value.
        for (Element current = Domutil.firstChildElement((Node)node); isParamElement((Node)current); current = Domutil.nextSiblingElement(current))
        {
            String name = Domutil.getStringAttribute(current, "name", null);

            if (name == null)
            {
                throw new AttributeException(current, "name", Res.format(33909,"stylesheet","rtl.RTLAutomaton.getParameters","Missing \"name\" attribute in RTL entitiy parameter element at {0}",new Object[]{Domutil.SourceLocator.describeElement(current)}));
            }
            String value = Domutil.getStringAttribute(current, "value", null);

            if (value == null)
            {
                throw new AttributeException(current, "value", Res.format(33910,"stylesheet","rtl.RTLAutomaton.getParameters","Missing \"value\" attribute in RTL entitiy parameter element at {0}",new Object[]{Domutil.SourceLocator.describeElement(current)}));
            }
            if (!params.containsKey(name))
            {
                params.put(name, value);
            }
        }
    }


    // -----------------------------------------------------------------------------------------------------------------
    //
    // Parse tree compilation, Phase 1: Build NFA for RTL sub structure
    //
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Returns the first RTL style sheet element of an RTL style sheet document.
     */
    protected Element findStyleSheetElement(Document document) throws AttributeException
    {
        // Searches the whole document, so the stylesheet element need not be the document element;
        // with several, the first in document order is used.
        NodeList nodes = document.getElementsByTagNameNS(NamespaceURIs.RTL, stylesheetElementName);
        if(nodes.getLength()>0)
            return (Element) nodes.item(0);
        throw new AttributeException(document.getDocumentElement(), "", Res.format(33911,"stylesheet","rtl.RTLAutomaton.getStyleSheetElement","Failed to find RTL style sheet root element at {0}",new Object[]{Domutil.SourceLocator.describeElement(document.getDocumentElement())}));
    }


    /**
     * @hidden since used only internally
     */
    protected NFA.State buildNFA(Element ruleOrAlternative,RTLNFA nfa) throws AttributeException
    {
        // Dispatches on the local name to the builder for that structural element; each builder
        // returns the start state of a sub-NFA.
        if (isElementNamed(ruleOrAlternative, stylesheetElementName))
            return buildStyleSheetNFA(ruleOrAlternative, nfa);
        else if (isElementNamed(ruleOrAlternative, matchElementName))
            return buildMatchNFA(ruleOrAlternative, nfa);
        else if (isElementNamed(ruleOrAlternative, sequenceElementName))
            return buildSequenceNFA(ruleOrAlternative, nfa);
        else if (isElementNamed(ruleOrAlternative, orElementName))
            return buildOrNFA(ruleOrAlternative, nfa);
        else if (isElementNamed(ruleOrAlternative, inputVariableElementName))
            throw new CantHappenException("Huh?");
        else
            throw new AttributeException(ruleOrAlternative, "", Res.format(33912,"stylesheet","rtl.RTLAutomaton.buildNFAForRTLElement","Unknown RTL element {0} at {1}",new Object[]{ruleOrAlternative.getTagName(), Domutil.SourceLocator.describeElement(ruleOrAlternative)}));
    }


    /**
     * @hidden since used only internally
     */
    protected NFA.State buildStyleSheetNFA(Element styleSheet,RTLNFA nfa) throws AttributeException
    {
        // A stylesheet may hold at most one structural child, found through non-structural
        // wrappers; with none, only the start and end characters are built.
        Vector children = new Vector();

        collectRTLChildren(styleSheet, children);

        int count = children.size();

        if (count > 1)
            throw new AttributeException(styleSheet, "", Res.format(33913,"stylesheet","rtl.RTLAutomaton.buildNFAForStyleSheetElement","Encountered style sheet element with more than one RTL element at {0}",new Object[]{Domutil.SourceLocator.describeElement(styleSheet)}));

        // Start and end characters both use the special root constraint, so they match only the
        // automaton's style sheet character and differ only in their start-tag flag.
        NFA.State nfaState = nfa.createCharacterNFA(nfa.new RTLMatchNode(styleSheet,createRootConstraints(),true));

        if (count == 1)
        {
            NFA.State ruleNFA = buildNFA((Element)children.get(0),nfa);

            nfaState = nfa.createAndNFA(nfaState,ruleNFA);
        }
        return nfa.createAndNFA(nfaState,(nfa.createCharacterNFA(nfa.new RTLMatchNode(styleSheet,createRootConstraints(),false))));
    }


    /**
     * @hidden since used only internally
     */
    protected NFA.State buildMatchNFA(Element match,RTLNFA nfa) throws AttributeException
    {
        // A match becomes its start character, its children in sequence, then its end character;
        // the start carries name and attribute constraints, the end only the name constraint.
        // Example: nameConstraint=item with two child matches gives start item, child 1, child 2,
        // end item, and minOccurs and maxOccurs apply to that whole chain.
        NFA.State nfaState = nfa.createCharacterNFA(nfa.new RTLMatchNode(match,createMatchConstraints(match,true), true));

        //
        // Build NFA for all rule elements contained in this match element. 'subrules' should contain only
        // rule elements, i.e. nested match, alternative or sequence elements.
        //
        // Note: This code now creates the "end element" as well! This is (currently) necessary to ensure
        // alignment of input variable handles with the call stack depth in which their values are accessible
        // in case they're assigned in match/sequence/or blocks. In all other respects the NFA rules below act as
        // non-terminals.
        Vector subrules = new Vector();

        collectRTLChildren(match, subrules);

        int count = subrules.size();

        for (int i = 0; i < count; i++)
        {
            // Children are concatenated in document order after the start character.
            NFA.State childNFA = buildNFA((Element)subrules.get(i),nfa);

            nfaState = nfa.createAndNFA(nfaState,childNFA);
        }
        //
        // Handle occurrence attributes
        //
        return applyOccurrences(match, nfa, nfa.createAndNFA(nfaState, nfa.createCharacterNFA(nfa.new RTLMatchNode(match,createMatchConstraints(match,false),false))));
    }


    /**
     * @hidden since used only internally
     */
    protected NFA.State buildSequenceNFA(Element sequence,RTLNFA nfa) throws AttributeException
    {
        NFA.State result = null;
        //
        // Build NFA for all RTL elements contained in this sequence element.
        //
        Vector children = new Vector();

        collectRTLChildren(sequence, children);

        int count = children.size();

        // An empty sequence is rejected; otherwise children are folded left with createAndNFA, so
        // a, b, c becomes ((a b) c).
        if (children.size() == 0)
            throw new AttributeException(sequence, "", Res.format(33914,"stylesheet","rtl.RTLAutomaton.buildNFAForSequenceElement","Missing RTL elements in a sequences block at {0}" ,new Object[]{Domutil.SourceLocator.describeElement(sequence)}));
        for (int i = 0; i < count; i++)
        {
            Element rule = (Element)children.get(i);

            if (result == null)
                result = buildNFA(rule,nfa);
            else
                result = nfa.createAndNFA(result,buildNFA(rule,nfa));
        }
        //
        // Handle occurrence attributes
        //
        return applyOccurrences(sequence, nfa, result);
    }


    /**
     * @hidden since used only internally
     */
    protected NFA.State buildOrNFA(Element alternative, RTLNFA nfa) throws AttributeException
    {
        NFA.State result = null;
        //
        // Build NFA for all RTL elements contained in this alternative element.
        //
        Vector children = new Vector();

        collectRTLChildren(alternative, children);

        int count = children.size();

        // An or without alternatives is rejected; otherwise children are folded left with
        // createOrNFA into one choice, and occurrences apply to the choice as a whole.
        if (children.size() == 0)
            throw new AttributeException(alternative, "", Res.format(33915,"stylesheet","rtl.RTLAutomaton.buildNFAForOrElement","Missing RTL alternatives in a or block at {0}" ,new Object[]{Domutil.SourceLocator.describeElement(alternative)}));
        for (int i = 0; i < count; i++)
        {
            Element alternativeNode = (Element)children.get(i);

            if (result == null)
                result = buildNFA(alternativeNode,nfa);
            else
                result = nfa.createOrNFA(result,buildNFA(alternativeNode,nfa));
        }
        //
        // Handle occurrence attributes
        //
        return applyOccurrences(alternative, nfa, result);
    }


    /**
     * @hidden since used only internally
     */
    protected NFA.State applyOccurrences(Element node, RTLNFA nfa, NFA.State what) throws AttributeException
    {
        // Both bounds default to 1 and parseOccurs gives -1 for unbounded. Example: minOccurs=0
        // with maxOccurs=unbounded gives 0 and -1 and takes the at-least branch; without either
        // attribute the result is createOccurenceNFA(what, 1, 1).
        int min = parseOccurs(node,"minOccurs",1);
        int max = parseOccurs(node,"maxOccurs",1);

        // A negative bound means no limit on that side, so an explicit negative number acts like
        // unbounded; only when both are negative is what returned unchanged.
        if (min >= 0)
            if (max >= 0)
                return nfa.createOccurenceNFA(what,min,max);
            else
                return nfa.createAtLeastOccurenceNFA(what,min);
        else if (max >= 0)
            return nfa.createAtMostOccurenceNFA(what,max);
        else
            return what;
    }


    /**
     * @hidden since used only internally
     * <p>
     * 
     * Parses the occurrence counter specified in the minOccurs or maxOccurs attribute respecively of a rule element.
     * 
     * @param node
     *            The rule element e.g. \<match name="myrule">.
     * @param occurs
     *            Either the string "minOccurs" or "maxOccurs".
     * @param defaultValue
     *            The default value to assume if the occurrence attribute is missing.
     * @return The specified occurrence value or -1 for "unbounded".
     */
    protected int parseOccurs(Element node, String occurs, int defaultValue) throws AttributeException
    {
        // A null lookup yields defaultValue, the exact text unbounded yields -1, and anything else
        // must parse as a decimal int such as 3, or an AttributeException names the attribute and
        // value.
        String s = Domutil.getNonEmptyAttribute(node, occurs);

        if (s == null)
            return defaultValue;
        else if (s.equals("unbounded"))
            return -1;
        else
        {
            try
            {
                return Integer.parseInt(s);
            }
            catch (NumberFormatException e)
            {
                throw new AttributeException(node, occurs, Res.format(33916,"stylesheet","rtl.RTLAutomaton.parseOccurs","Value for attribute {0} cannot be parsed as integer (Value={1}) at RTL element {2}",new Object[]{occurs, s, Domutil.SourceLocator.describeElement(node)}));
            }
        }
    }


    /**
     * @hidden since used only internally
     */
    protected void collectRTLChildren(Element node, Vector rtlChildren)
    {
        // Depth-first over child elements in document order: structural RTL elements are collected
        // without looking inside them, while any other element, whatever its namespace, is
        // searched through. Text and other non-element nodes are skipped.
        Node subnode = node.getFirstChild();

        while (subnode != null)
        {
            if (subnode instanceof Element)
            {
                Element element = (Element)subnode;

                if (isStructuralElement(element))
                    rtlChildren.add(element);
                else
                    collectRTLChildren(element, rtlChildren);
            }
            subnode = subnode.getNextSibling();
        }
    }


    /**
     * @hidden
     */
    protected Constraints createRootConstraints()
    {
        // Constraint set holding only SpecialStyleSheetConstraint, used for both the opening and
        // the closing root character.
        Constraints result = new Constraints();

        result.addConstraint(new SpecialStyleSheetConstraint());
        return result;
    }


    /**
     * Creates a Constraints object with all constraints to match the given element.
     * 
     * @param match
     *            The &lt;match> element from the RTL to create the constraints from.
     * @param matchElement
     *            true: also add the attribute constraints (start tag); false: only the name constraint (end tag)
     * @hidden
     */
    protected Constraints createMatchConstraints(Element match, boolean matchElement) throws AttributeException
    {
        // Builds the constraint list for one side of a match; without a nameConstraint attribute
        // no name is checked, and the list may stay empty, which accepts any token.
        Constraints result = new Constraints();

        //
        // First add element name constraint
        //
        String nameSelector = Domutil.getStringAttribute(match, "nameConstraint", null);
        if (nameSelector != null)
        {
            result.addConstraint(new ElementNameConstraint(nameSelector, match));
        }
        //
        // Now add attribute constraints
        //
        if (!matchElement)
            return result;
        String attributeConstraintSelectors = Domutil.getStringAttribute(match, "attributeConstraints", null);
        if (attributeConstraintSelectors != null)
        {
            // Selectors are split on spaces and commas, so [id] [lang|=en],[class~=x] gives three
            // selectors, each of which must match attributeSelectorPattern as a whole.
            StringTokenizer tok = new StringTokenizer(attributeConstraintSelectors, " ,");
            while (tok.hasMoreElements())
            {
                String attributeSelector = tok.nextToken();
                Matcher m = attributeSelectorPattern.matcher(attributeSelector);
                if (!m.matches())
                {
                    throw new AttributeException(match, "attributeConstraints", Res.format(33917,"stylesheet","rtl.RTLAutomaton.createMatchConstraints","Invalid RTL attribute value selector {0} in attribute constraint {1} at {2}",new Object[]{attributeSelector, attributeConstraintSelectors,Domutil.SourceLocator.describeElement(match)}));
                }
                // Group 3 is the operator; without one the selector only demands that the
                // attribute exists, as in [id].
                if (m.group(3) == null)
                {
                    result.addConstraint(new HasAttributeConstraint(m.group(1), match));
                }
                else
                {
                    // Group 6 holds a single-quoted value and group 5 a double-quoted one;
                    // otherwise group 4, the whole value text, is used as is, so [type=text]
                    // yields text.
                    String s = (m.group(6) != null) ? m.group(6)       // single quotes case
                        : (m.group(5) != null) ? m.group(5)            // double quotes case
                        : m.group(4);

                    if (m.group(3).equals("="))
                    {
                        result.addConstraint(new EqualsAttributeConstraint(m.group(1), s, match));
                    }
                    else if (m.group(3).equals("*="))
                    {
                        result.addConstraint(new RegexpAttributeConstraint(m.group(1), s, match));
                    }
                    else if (m.group(3).equals("~="))
                    {
                        // For ~= the attribute value is split on spaces, for += on spaces and
                        // commas; the constraint holds when any piece equals the token.
                        result.addConstraint(new IncludesAttributeConstraint(m.group(1), s, " ", match));
                    }
                    else if (m.group(3).equals("+="))
                    {
                        result.addConstraint(new IncludesAttributeConstraint(m.group(1), s, ", ", match));
                    }
                    // |= builds a prefix constraint, so [lang|=en] requires the value to start
                    // with en-.
                    if (m.group(3).equals("|="))
                    {
                        result.addConstraint(new DashmatchAttributeConstraint(m.group(1), s, match));
                    }
                }
            }
        }
        return result;
    }


    // -----------------------------------------------------------------------------------------------------------------
    //
    // Attribute regular expressions
    //
    // -----------------------------------------------------------------------------------------------------------------
   /**
     * Matches identifiers that start with a letter or a dash, followed by letters, digits or dashes.
     */
    static final String identifierRegex = "([a-zA-Z-][a-zA-Z0-9-]*)";

    /**
     * Pattern for matching symbolic parameters within a value string.
     */
    static final Pattern parameterPattern = Pattern.compile("\\$\\{(" + identifierRegex + ")\\}");

    /**
     * Pattern for matching attribute value selectors such as [name], [name=value], [name*=regexp],
     * [name~=token], [name+=token] or [name|=prefix].
     */
    static final Pattern attributeSelectorPattern =
        Pattern.compile(
            "\\[" + identifierRegex + "((=|\\*=|~=|\\+=|\\|=)(|(?:\"([^\"]*)\")|(?:'([^']*)')|([^]]+)))?" +
            "\\]");

    // -----------------------------------------------------------------------------------------------------------------
    //
    // Regular tree grammar NFA classes
    //
    // -----------------------------------------------------------------------------------------------------------------

    // Implemented by both the NFA match nodes and the SAX input characters
    interface StartTagAware
    {
        /**
         * Lets match nodes and input characters compare whether they stand for a start tag or an
         * end tag.
         */
        boolean isStartTag();
    }


    /**
     * NFA whose character edges are RTLTokenEdge objects, so the parser can record a matched path
     * on them; its inner classes read the enclosing automaton's fields.
     */
    class RTLNFA extends NFA
    {
        public static final String legalCopyright = "(c) Copyright Example Vendor Corp.";


        @Override
        public NFA.State createCharacterNFA(NFA.Character character)
        {
            // Builds a one-edge fragment whose edge is created with a null target; the second
            // variant sets the given target directly.
            NFA.State start = new NFA.State();
            start.addEdge(new RTLTokenEdge(character, null));
            return start;
        }


        @Override
        public NFA.State createCharacterNFA(NFA.Character character, NFA.State state)
        {
            NFA.State start = new NFA.State();

            start.addEdge(new RTLTokenEdge(character, state));
            return start;
        }


        /**
         * Token edge that during parsing also records the input character it matched and the edge
         * matched one step earlier, forming a chain back along the path.
         */
        class RTLTokenEdge extends NFA.TokenEdge implements Cloneable
        {
            public static final String legalCopyright = "(c) Copyright Example Vendor Corp.";

            /**
             * Edge matched on the previous step that led here; finishEdgeChain follows it and then
             * clears it.
             */
            RTLTokenEdge     parentEdge;
            SAXCharacter     matchedCharacter;

            public RTLTokenEdge(NFA.Character character, NFA.State target)
            {
                super(character, target);
            }


            public void setParentEdge(RTLTokenEdge parent)
            {
                this.parentEdge = parent;
            }


            /**
             * Called on the shared NFA edge during matching; advance then clones it so the
             * recorded values survive later matches of the same edge.
             */
            public void linkMatch(RTLTokenEdge parent, SAXCharacter matchedCharacter)
            {
                this.parentEdge = parent;
                this.matchedCharacter = matchedCharacter;
            }


            public RTLTokenEdge getParentEdge()
            {
                return parentEdge;
            }


            public SAXCharacter getMatchedCharacter()
            {
                return matchedCharacter;
            }


            /**
             * Object.clone makes a shallow copy: character, target, parent edge and matched
             * character are shared references.
             */
            public RTLTokenEdge copyEdge()
            {
                try
                {
                    return (RTLTokenEdge)clone();
                }
                catch (CloneNotSupportedException e)
                {
                    throw new CantHappenException(e);
                }
            }


            @Override
            public String toString()
            {
                return super.toString() + " (" + matchedCharacter + ")";
            }
        }


        /**
         * NFA character for one start or end tag of a match or stylesheet element, carrying the
         * constraints input is tested against and the input-variable declarations that apply at
         * it.
         */
        public class RTLMatchNode implements StartTagAware, NFA.Character
        {
            public static final String legalCopyright = "(c) Copyright Example Vendor Corp.";

            Element     element;
            Constraints constraints = null;
            boolean     startTag;
            /**
             * Variable name to VariableInfo; null until a variable is added or merged in.
             */
            Hashtable   variableInfos;
            /**
             * True when resolveCallReportNodes marked the element as a spliced sub-report root.
             */
            boolean		subReportRoot = false;

            /**
             * Registers variables from input-variable elements the searcher yields before the
             * first structural element; the loop ends at that element, so variables inside nested
             * rules belong to their own nodes. Only matches reported while descending are
             * registered, and each needs name and type attributes.
             */
            public RTLMatchNode(Element element, Constraints constraints, boolean startTag) throws AttributeException
            {
                this.element = element;
                this.constraints = constraints;
                this.startTag = startTag;
                if (element!=null)
                {
		            subReportRoot = "true".equals(element.getAttributeNS(callReportNamespace, "isSubReportRootNode"));

		            // Walk element tree looking for input-variable children
		            Domutil.ElementSearcher searcher = new Domutil.ElementSearcher(element, startTag) {
		                @Override
		                protected boolean matches(Element node) {
		                    // The input-variable test uses the local name only, without a
		                    // namespace check.
		                    return isStructuralElement(node) || node.getLocalName().equals(inputVariableElementName) ;
		                }
		            };
		            Element current;

		            while ((current = searcher.nextMatch()) != null && current.getLocalName().equals(inputVariableElementName))
		            {
		                if (searcher.isDescending())
		                {
		                    String name = Domutil.getStringAttribute(current, "name", null);
		                    if (name == null)
		                        throw new AttributeException(current, "name", Res.format(33920,"stylesheet","rtl.RTLAutomaton.RTLNFA.RTLMatchNode.null","RTL attribute \"name\" not specified at \"{0}\"",new Object[]{Domutil.SourceLocator.describeElement(current)}));
		                    String type = Domutil.getStringAttribute(current, "type", null);
		                    if (type == null)
		                        throw new AttributeException(current, "type", Res.format(33921,"stylesheet","rtl.RTLAutomaton.RTLNFA.RTLMatchNode.null","RTL attribute \"type\" not specified at \"{0}\"",new Object[]{Domutil.SourceLocator.describeElement(current)}));

		                    // addVariable asks the factory manager for the type's factory right
		                    // away, while the style sheet is being loaded.
		                    addVariable(name,type,current);
		                }
		            }
                }
            }


            public boolean isSubReportRoot()
            {
            	return subReportRoot;
            }


            // isStartTag() part of this method's test condition hides the envelope-state's matching node
            @Override
            public boolean equals(NFA.Character character)
            {
                return ((StartTagAware)character).isStartTag() == isStartTag() && (character instanceof SAXCharacter) ? matchesConstraints((SAXCharacter)character) :
                    character.toString().equals(this.toString());
            }


            /**
             * An absent constraint set accepts any character; otherwise every constraint must
             * hold.
             */
            protected boolean matchesConstraints(SAXCharacter otherCharacter)
            {
                return (constraints == null) ? true : constraints.matchesAll(otherCharacter);
            }


            public Element getElement()
            {
                return element;
            }


            /**
             * Tag name of the source element, or the text null without one; hashCode is based on
             * it.
             */
            String getElementName()
            {
                return (element == null) ? "null" : element.getTagName();
            }


            @Override
            public String toString()
            {
                // Shows start or end, the tag name, the constraints or * without any, and, when
                // variables exist, one name from the table followed by ,.. chosen by Hashtable
                // order.
                return ((startTag) ? "start element " : "end element ") + getElementName() + ((constraints == null) ? "*" : constraints.toString()) + ((variableInfos == null || variableInfos.isEmpty()) ? "" : "[" + (String)variableInfos.keys().nextElement() + ",..]");
            }


            @Override
            public boolean isStartTag()
            {
                return startTag;
            }


            @Override
            public int hashCode()
            {
                // Hashes by tag name, so the start and end nodes of one element hash alike.
                return getElementName().hashCode();
            }


            /**
             * Stores a VariableInfo under name, replacing any earlier entry of that name; names of
             * expectedBefore variables are also added once to the automaton-wide list.
             */
            void addVariable(String name, String className, Element spec) throws AttributeException
            {
                if (variableNamesInLowerCase)
                	name = name.toLowerCase();

            	if (variableInfos == null)
                    variableInfos = new Hashtable();
                // Instantiate the variable
                VariableInfo varInfo = new VariableInfo(variableFactoryManager.getFactory(className,spec),spec);

                // The flag comes from the expectedLocation attribute parsed in the VariableInfo
                // constructor.
                if ((varInfo.getFlags() & expectedBeforeFlag) != 0)
                {
                    if (expectedBeforeVariables == null)
                        expectedBeforeVariables = new Vector();

                    if (!expectedBeforeVariables.contains(name))
                        expectedBeforeVariables.add(name);
                }
                variableInfos.put(name, varInfo);
            }


            /**
             * Copies the other node's variables into this node except those located ahead; for a
             * name both hold with differing flags, the other's flags are ORed onto this node's
             * info, e.g. 1 and 2 become 3.
             */
            void mergeVariables(RTLMatchNode other)
            {
                Set oedges = other.getVariableEntries();

                if (oedges != null)
                {
                    if (variableInfos == null)
                        variableInfos = new Hashtable();

                    for (Map.Entry o: (Set<Map.Entry>)oedges)
                    {
                        VariableInfo otherVarInfo = (VariableInfo)o.getValue();

                        if ((otherVarInfo.getFlags() & expectedAheadFlag) != 0)
                        {
                            // this variable records elements beyond the current input position -- don't move it up
                            // the stack (heap, that is)...
                            continue;
                        }
                        else
                        {
                            VariableInfo ourVarInfo = (VariableInfo)variableInfos.get(o.getKey());

                            // A name this node lacks receives the other node's VariableInfo object
                            // itself, so a later setFlags on it is seen by both nodes.
                            if (ourVarInfo == null)
                                variableInfos.put(o.getKey(), o.getValue());
                            else if (ourVarInfo.getFlags() == otherVarInfo.getFlags())
                            {
                                // fine
                            }
                            else
                                ourVarInfo.setFlags(ourVarInfo.getFlags() | otherVarInfo.getFlags());
                        }
                    }
                }
            }


            /**
             * Null when the node has no table or no such variable.
             */
            AbstractVariableFactory getVariableFactory(String name)
            {
                VariableInfo varInfo = (variableInfos == null) ? null : (VariableInfo)variableInfos.get(name);
                return (varInfo == null) ? null : varInfo.variableFactory;
            }


            /**
             * Returns 0, the value of noFlags, when the variable is unknown.
             */
            int getVariableFlags(String name)
            {
                VariableInfo varInfo = (variableInfos == null) ? null : (VariableInfo)variableInfos.get(name);
                return (varInfo == null) ? 0 : varInfo.flags;
            }


            /**
             * Live entry set of the table, or null when no variable was ever added or merged.
             */
            public Set getVariableEntries()
            {
                return (variableInfos == null) ? null : variableInfos.entrySet();
            }

            /**
             * Factory, location flags and declaring element of one input variable.
             */
            class VariableInfo
            {
                public static final String legalCopyright = "(c) Copyright Example Vendor Corp.";

                AbstractVariableFactory variableFactory;
                int         flags = 0;
                Element     element;

                public VariableInfo(AbstractVariableFactory variableFactory_, Element spec) throws AttributeException
                {
                    this.variableFactory = variableFactory_;
                    this.element = spec;

                    String s = Domutil.getStringAttribute(spec, "expectedLocation", null);
                    // A missing attribute means expectedHere; expectedWayAhead is stored as
                    // expectedAheadFlag as well; any other value is rejected.
                    if (s == null || s.equals("expectedHere"))
                        flags = expectedHereFlag;
                    else if (s.equals("expectedBefore"))
                        flags = expectedBeforeFlag;
                    else if (s.equals("expectedAhead") || s.equals("expectedWayAhead"))
                        // add a new flag to allow for epsilon transistion to
                        // count all variables for all potentially matching rules when optimizing?
                        flags = expectedAheadFlag;
                    else
                    {
                       throw new AttributeException(spec, "expectedLocation", Res.format(33922,"stylesheet","rtl.RTLAutomaton.RTLNFA.RTLMatchNode.VariableInfo.VariableInfo","Illegal RTL location value \"{0}\" at {1} (must be one of \"expectedHere\", \"expectedBefore\", \"expectedAhead\" or \"expectedWayAhead\"",new Object[]{s, Domutil.SourceLocator.describeElement(spec)}));
                    }
                }


                public void setFlags(int flags)
                {
                    this.flags = flags;
                }


                public int getFlags()
                {
                    return flags;
                }
            }
        }

        /**
         * Incremental matcher: feed tokens with consumeToken and end with flush. It keeps the
         * edges matched by the last accepted token, and subclasses receive matched paths through
         * onEdgeFinished.
         */
        class RTLPushParser
        {
            public static final String legalCopyright = "(c) Copyright Example Vendor Corp.";

            /**
             * Edge set as it was before the most recent advance, used by expected(true); null
             * until the first advance.
             */
            Vector     expectedAhead = null;
            /**
             * Edges matched by the last successful advance; a failed advance leaves it unchanged.
             */
            Vector     currentEdges;
            /**
             * Set once the opening style sheet character has been fed.
             */
            boolean    consumed = false;
            /**
             * Lets flush run only once.
             */
            boolean    flushed = false;

            public RTLPushParser()
            {
                Vector currentStates = new Vector();

                // Seed edge without a character whose target is startState, so the first advance
                // collects matches from startState's edges.
                currentStates.add(new RTLTokenEdge(null,startState));
                currentEdges = currentStates;
            }


            public RTLAutomaton getAutomaton()
            {
                return RTLAutomaton.this;
            }


            /**
             * On the first call the shared style sheet character is fed as a start tag and its
             * result ignored; the return value reports only whether token was accepted.
             */
            public boolean consumeToken(SAXCharacter token) throws AttributeException
            {
                if (!consumed)
                {
                    styleSheetCharacter.setIsStartTag(true);
                    processToken(styleSheetCharacter);
                    consumed = true;
                }
                boolean result = processToken(token);

                return result;
            }


            boolean processToken(SAXCharacter token) throws AttributeException
            {
                // Default mode returns whether the automaton advanced. In ignoreUnmatchedInput
                // mode a start tag always returns true: one that does not advance is marked
                // ignored and the automaton stays where it was; an end tag carrying the ignored
                // flag returns true without advancing, and any other end tag must advance.
                if (!ignoreUnmatchedInput)
                {
                    // Default case: Return 'true' if automaton advanced through input
                    return advance(token);
                }
                else
                {
                    // Case "ignoreUnmatchedTokens": An automaton terminates when it matched as much input as possible.
                    if (token.isStartTag()) // ==> we assume "f(f(f(...())...))"-"character" sequence
                    {
                        // For balance reasons, we always advance with the unique "start" sequence character.
                        if (!advance(token))
                            token.setIgnored(true);
                        return true;
                    }
                    else if (token.isIgnored()) // End token of ignored sequence
                        return true;
                    else
                        return advance(token);
                }
            }


            /**
             * Collects, from the target of every current edge, the character edges accepting
             * token. When exactly one edge matched its path is finished; when several edges were
             * current and only one advanced, that previous-step edge is finished. Returns true and
             * replaces the current set when anything matched.
             */
            boolean advance(SAXCharacter token) throws AttributeException
            {
                // Saved before matching so expected(true) can report what was possible for this
                // token.
                expectedAhead = currentEdges;

                Vector nextEdges = new Vector();
                int count = currentEdges.size();
                int missedCount = 0;
                RTLTokenEdge lastMatchedEdge = null;

                for (int i = 0; i < count; i++)
                {
                    RTLTokenEdge edge = (RTLTokenEdge)currentEdges.get(i);
                    NFA.State state = edge.getTarget();
                    // Comparing sizes before and after shows whether this current edge
                    // contributed; missedCount counts those that did not and lastMatchedEdge keeps
                    // the last one that did.
                    int beforeCount = nextEdges.size();

                    collectMatches(state, token, nextEdges, edge);
                    if (beforeCount == nextEdges.size())
                    {
                        missedCount += 1;
                    }
                    else
                    {
                        lastMatchedEdge = edge;
                    }
                }
                // We copy the edges found above to always have a copy of the actual path followed for input
                // regardless of epsilon transitions and such things.
                for (int i = 0; i < nextEdges.size(); i++)
                {
                    RTLTokenEdge edge = (RTLTokenEdge)nextEdges.get(i);

                    // Copies replace the shared NFA edges so a later linkMatch on the same edge
                    // object cannot overwrite the parent and character recorded for this step.
                    nextEdges.set(i, edge.copyEdge());
                }
                // TODO This code prevents useless epsilon end edges for balance information from being collected,
                //      but it definitely looks like an ugly hack!
                if (nextEdges.size() == 1)
                {
                    // Only one edge matched the token
                    finishEdge((RTLTokenEdge)nextEdges.get(0));
                }
                else if ((currentEdges.size() > 1) && ((currentEdges.size() - missedCount) == 1))
                {
                    // Only one of the current edges advanced with the token
                    finishEdge(lastMatchedEdge);
                }

                // An unmatched token keeps the previous edges, so parsing can continue from them.
                if (nextEdges.size() > 0)
                    currentEdges = nextEdges;
                return nextEdges.size() > 0;
            }


            /**
             * Feeds the shared style sheet character as an end tag, then, if several edges remain,
             * finishes the path of the first one; repeated calls do nothing.
             */
            public void flush() throws AttributeException
            {
                if (!flushed)
                {
                    styleSheetCharacter.setIsStartTag(false);
                    processToken(styleSheetCharacter);

                    // Only when several edges remain is one chosen, and it is the first in the
                    // vector.
                    if (currentEdges.size() > 1)
                        finishEdge((RTLTokenEdge)currentEdges.get(0));
                    flushed = true;
                }
            }


            protected void finishEdge(RTLTokenEdge edge) throws AttributeException
            {
                finishEdgeChain(edge);
            }


            /**
             * Recurses to the oldest edge first, so onEdgeFinished sees the path in order from its
             * start to edge; each parent link is cleared after reporting, so a later finish that
             * reaches one of these edges stops walking there.
             */
            protected void finishEdgeChain(RTLTokenEdge edge) throws AttributeException
            {
                if (edge.getParentEdge() != null)
                    finishEdgeChain(edge.getParentEdge());
                onEdgeFinished(edge);
                edge.setParentEdge((RTLTokenEdge)null);
            }


            /**
             * Hook for subclasses, called for each edge of a finished chain; does nothing here.
             */
            protected void onEdgeFinished(RTLTokenEdge edge) throws AttributeException
            {
            }


            /**
             * Follows epsilon edges from state recursively and appends each character edge whose
             * character accepts token, linking it to parent and the token. An edge already in
             * nextStates is skipped, so the first current edge to reach it stays its parent.
             */
            protected void collectMatches(NFA.State state, SAXCharacter token, Vector nextStates, RTLTokenEdge parent)
            {
                int count = state.edgeCount();

                //
                // Case 1:  epsilon edges => recur into target(s)
                //
                for (int i = 0; i < count; i++)
                {
                    NFA.Edge edge = state.getEdge(i);
                    if (edge instanceof NFA.EpsilonEdge)
                        collectMatches(edge.getTarget(), token, nextStates, parent);
                    else if (edge instanceof NFA.CharacterEdge && ((NFA.CharacterEdge)edge).getCharacter().equals(token) && !nextStates.contains(edge))
                    {
                        //
                        // Case 2: character edge that matches the character in 'token' => store edge in nextStates-list, but don't recur.
                        //
                        ((RTLTokenEdge)edge).linkMatch(parent, token);
                        // The token remembers the node it matched; with several matches the last
                        // one set wins, and getVariableInstantiator uses it.
                        token.setMatchedNode((RTLMatchNode)((NFA.CharacterEdge)edge).getCharacter());
                        nextStates.add((RTLTokenEdge)edge);
                    }
                }
            }


            /**
             * Lists the characters that could be accepted next, joined by commas in Hashtable
             * order, or an empty string when none; with lookAhead true it uses the edges from
             * before the last advance, i.e. what the last token could have been.
             */
            public String expected(boolean lookAhead)
            {
                if ((lookAhead) && (expectedAhead == null))
                    throw new CantHappenException(Res.get("stylesheet","rtl.RTLAutomaton.RTLNFA.RTLPushParser.expected","Order of call violation: expected(true) called before consumeToken()"));

                // Without lookAhead the targets of the current edges give what the next token may
                // be.
                Vector edges = lookAhead ? expectedAhead : currentEdges;
                Hashtable characterSet = new Hashtable();
                int count = edges.size();

                for (int i = 0; i < count; i++)
                {
                    NFA.Edge edge = (NFA.Edge)edges.get(i);

                    collectExpected(edge.getTarget(), characterSet);
                }
                // 'characterSet' is now filled with all characters collected via
                // collectExpected().
                StringBuffer result = new StringBuffer();
                Enumeration e = characterSet.elements();

                if (e.hasMoreElements())
                {
                    result.append(((NFA.Character)e.nextElement()).toString());
                    while (e.hasMoreElements())
                    {
                        NFA.Character c = (NFA.Character)e.nextElement();

                        result.append(',');
                        result.append(c.toString());
                    }
                }
                return result.toString();
            }


            /**
             * Gathers characters reachable from state through epsilon edges into a table used as a
             * set.
             */
            protected void collectExpected(NFA.State state, Hashtable characterSet)
            {
                int count = state.edgeCount();

                for (int i = 0; i < count; i++)
                {
                    NFA.Edge edge = state.getEdge(i);

                    if (edge instanceof NFA.EpsilonEdge)
                        collectExpected(edge.getTarget(), characterSet);
                    else if (edge instanceof NFA.CharacterEdge)
                    {
                        // Key and value are the same character, so elements() returns the
                        // characters themselves.
                        characterSet.put(((NFA.CharacterEdge)edge).getCharacter(), ((NFA.CharacterEdge)edge).getCharacter());
                    }
                }
            }
        }
    }


    // Constraint matching logic
    public interface Constraint
    {
        /**
         * One test applied to a SAX start or end tag character.
         */
        boolean matches(SAXCharacter match);
    }


    /**
     * Conjunction of constraints; an empty list accepts every character.
     */
    public class Constraints
    {
        public static final String legalCopyright = "(c) Copyright Example Vendor Corp.";

        Vector constraintList = new Vector();

        /**
         * Stops at the first constraint that fails.
         */
        public boolean matchesAll(SAXCharacter matchee)
        {
            int count = constraintList.size();

            for (int i = 0; i < count; i++)
            {
                if (!((Constraint)constraintList.get(i)).matches(matchee))
                    return false;
            }
            return true;
        }


        public void addConstraint(Constraint constraint)
        {
            constraintList.add(constraint);
        }


        @Override
        public String toString()
        {
            StringBuffer result = new StringBuffer();
            int count = constraintList.size();

            for (int i = 0; i < count; i++)
            {
                result.append(((Constraint)constraintList.get(i)).toString());
            }
            return result.toString();
        }
    }


    /**
     * Accepts only the automaton's own style sheet character object, compared by reference, never
     * an input tag with the same name.
     */
    public class SpecialStyleSheetConstraint implements Constraint
    {
        public static final String legalCopyright = "(c) Copyright Example Vendor Corp.";

        @Override
        public boolean matches(SAXCharacter matchee)
        {
            return matchee == styleSheetCharacter;
        }


        @Override
        public String toString()
        {
            return "(specialStyleSheetConstraint=" + styleSheetCharacter.toString() + ")";
        }
    }


    /**
     * Splits a possibly prefixed name and resolves the prefix against the RTL element that
     * declared the constraint; a null namespaceURI means any namespace is accepted.
     */
    public class NamespaceConstraint
    {
        public static final String legalCopyright = "(c) Copyright Example Vendor Corp.";

        String     localName;
        String     namespaceURI;

        public void parseName(String qName, Element spec) throws AttributeException
        {
            int index = qName.indexOf(':');

            // A colon counts as a prefix separator only with text on both sides: x:item gives
            // prefix x and local name item, while :item or item: is kept whole as the local name
            // with no namespace.
            if (index > 0 && index < qName.length() - 1)
            {
                String prefix = qName.substring(0, index);

                localName = qName.substring(index + 1);
                namespaceURI = resolveNamespace(prefix, localName, spec);
            }
            else
            {
                namespaceURI = null;
                localName = qName;
            }
        }


        /**
         * Walks from spec through its ancestors and returns the namespace URI of the first node
         * whose own prefix equals prefix; reaching the top without one is an error.
         */
        String resolveNamespace(String prefix, String descr, Element spec) throws AttributeException
        {
            Node current = spec;

            while (current != null)
            {
                if (prefix.equals(current.getPrefix()))
                    return current.getNamespaceURI();
                else
                    current = current.getParentNode();
            }
            // Fail
            throw new AttributeException(spec, "", Res.format(33918,"stylesheet","rtl.RTLAutomaton.NamespaceConstraint.getNamespace","Failed to resolve namespace prefix {0} in RTL constraint for {1} at {2}",new Object[]{prefix, descr, Domutil.SourceLocator.describeElement(spec)}));
        }


        public boolean matchesNamespace(SAXCharacter matchee)
        {
            return (namespaceURI == null || namespaceURI.equals(matchee.getNamespaceURI()));
        }


        /**
         * Namespace URI and local name joined by a colon, or just the local name; used by the
         * toString methods.
         */
        public String qualifiedName()
        {
            return ((namespaceURI != null) ? namespaceURI + ":" : "") + localName;
        }
    }


    public class ElementNameConstraint extends NamespaceConstraint implements Constraint
    {
        public static final String legalCopyright3 = "(c) Copyright Example Vendor Corp.";

        public ElementNameConstraint(String qName, Element spec) throws AttributeException
        {
            parseName(qName, spec);
        }

        @Override
        public boolean matches(SAXCharacter matchee)
        {
            // The namespace, when one was given, and the local name must both equal the token's.
            return (matchesNamespace(matchee) && localName.equals(matchee.getLocalName()));
        }


        @Override
        public String toString()
        {
            return "(nameConstraint=" + qualifiedName() + ")";
        }
    }


    public abstract class AttributeConstraint extends NamespaceConstraint implements Constraint
    {
        public AttributeConstraint(String qName, Element spec) throws AttributeException
        {
            parseName(qName, spec);
        }


        /**
         * Looks the attribute up by local name only; null when it is absent.
         */
        public String attributeValueOf(SAXCharacter matchee)
        {
            return AttributeHelper.getString(matchee.getAttributes(), localName, (String)null);
        }
    }


    public class HasAttributeConstraint extends AttributeConstraint
    {
        public static final String legalCopyright5 = "(c) Copyright Example Vendor Corp.";

        public HasAttributeConstraint(String name, Element spec) throws AttributeException
        {
            super(name, spec);
        }


        @Override
        public boolean matches(SAXCharacter matchee)
        {
            // Requires the element's namespace to fit, when a prefix was given, and the attribute
            // to be present.
            return matchesNamespace(matchee) && attributeValueOf(matchee) != null;
        }


        @Override
        public String toString()
        {
            return "[" + qualifiedName() + "]";
        }
    }


    public class EqualsAttributeConstraint extends AttributeConstraint
    {
        public static final String legalCopyright4 = "(c) Copyright Example Vendor Corp.";

        public EqualsAttributeConstraint(String name, String expectedValue, Element spec) throws AttributeException
        {
            super(name, spec);
            this.expectedValue = expectedValue;
        }


        @Override
        public boolean matches(SAXCharacter matchee)
        {
            String value = attributeValueOf(matchee);

            if (value == null)
                return false;
            // Exact, case-sensitive comparison; a missing attribute never matches.
            return value.equals(expectedValue);
        }


        @Override
        public String toString()
        {
            return "[" + qualifiedName() + "=" + expectedValue + "]";
        }
        String     expectedValue;
    }


    public class RegexpAttributeConstraint extends AttributeConstraint
    {
        public static final String legalCopyright7 = "(c) Copyright Example Vendor Corp.";

        public RegexpAttributeConstraint(String name, String regexpExpectedValue, Element spec) throws AttributeException
        {
            super(name, spec);
            try
            {
                // Compiled once when the constraint is built; a bad expression fails style sheet
                // loading with the attribute name in the message.
                valuePattern = Pattern.compile(regexpExpectedValue);
            }
            catch (PatternSyntaxException e)
            {
                throw new AttributeException(spec, name, Res.format(33919,"stylesheet","rtl.RTLAutomaton.RegexpAttributeConstraint.RegexpAttributeConstraint","Failed to parse regular expresssion for RTL attribute {0}. Error={1} at {2}",new Object[]{name,e.getMessage(),Domutil.SourceLocator.describeElement(spec)}),e);
            }
        }


        @Override
        public boolean matches(SAXCharacter matchee)
        {
            String value = attributeValueOf(matchee);

            if (value == null)
                return false;
            // matches requires the whole value to match, so ab.* accepts abc but not xabc.
            return (valuePattern.matcher(value).matches());
        }


        @Override
        public String toString()
        {
            return "[" + qualifiedName() + "*=" + valuePattern + "]";
        }
        Pattern valuePattern;
    }


    public class IncludesAttributeConstraint extends AttributeConstraint
    {
        public static final String legalCopyright6 = "(c) Copyright Example Vendor Corp.";

        public IncludesAttributeConstraint(String name, String token, String separator, Element spec) throws AttributeException
        {
            super(name, spec);
            this.token = token;
            this.separator = separator;
        }


        @Override
        public boolean matches(SAXCharacter matchee)
        {
            String value = attributeValueOf(matchee);

            if (value == null)
                return false;
            // separator is a set of delimiter characters: with a space and comma the value a, b,c
            // splits into a, b and c, so token b matches; StringTokenizer yields no empty pieces.
            StringTokenizer tok = new StringTokenizer(value, separator);

            while (tok.hasMoreElements())
            {
                if (tok.nextToken().equals(token))
                    return true;
            }
            return false;
        }


        @Override
        public String toString()
        {
            return "[" + qualifiedName() + ((separator.equals(" ")) ? "~=" : "+=") + token + "]";
        }
        String     token;
        String     separator;
    }


    public class DashmatchAttributeConstraint extends AttributeConstraint
    {
        public static final String legalCopyright2 = "(c) Copyright Example Vendor Corp.";

        public DashmatchAttributeConstraint(String name, String value, Element spec) throws AttributeException
        {
            super(name, spec);
            // Stores value plus a dash, so [lang|=en] accepts en-US but not en alone or english.
            prefix = value + "-";
        }


        @Override
        public boolean matches(SAXCharacter matchee)
        {
            String value = attributeValueOf(matchee);

            if (value == null)
                return false;
            return (value.startsWith(prefix));
        }


        @Override
        public String toString()
        {
            return "[" + qualifiedName() + "|=" + prefix + "]";
        }
        String     prefix;
    }


    /**
     * One SAX start or end tag as fed to the parser, with attributes, nesting data and the match
     * node that accepted it.
     */
    public static class SAXCharacter implements StartTagAware, NFA.Character, Cloneable
    {
        public static final String legalCopyright = "(c) Copyright Example Vendor Corp.";

        String        namespaceURI;
        String        localName;
        String        qName;
        AttributesImpl attributes;
        boolean       startTag;
        int           position;
        int           childCount = 0;
        /**
         * Enclosing element's character as given by the creator; position and childCount are
         * likewise only stored here.
         */
        SAXCharacter  parent;
        /**
         * Set by collectMatches when an edge accepts this character.
         */
        RTLNFA.RTLMatchNode matchedNode;
        /**
         * Set in ignoreUnmatchedInput mode on a start tag that nothing accepted.
         */
        boolean       ignored = false;

        public SAXCharacter(String namespaceURI, String localName, String qName, Attributes attributes, boolean startTag, SAXCharacter parent, int position)
        {
            this.namespaceURI = namespaceURI;
            this.localName = localName;
            this.qName = qName;
            // Attributes are copied into a NullCheckingAttributesImpl; without attributes the
            // field stays null.
            if (attributes != null)
                this.attributes = new NullCheckingAttributesImpl(attributes);
            this.startTag = startTag;
            this.parent = parent;
            this.position = position;
        }


        /**
         * Lets the parser reuse one object as both the opening and the closing style sheet
         * character.
         */
        public void setIsStartTag(boolean start)
        {
            this.startTag = start;
        }


        public void setMatchedNode(RTLNFA.RTLMatchNode matchNode)
        {
            this.matchedNode = matchNode;
        }


        public AbstractVariableFactory getVariableInstantiator(String name)
        {
            // The assertion only runs with assertions enabled; otherwise a missing match yields
            // null.
            assert matchedNode != null;
            return (matchedNode == null) ? null : matchedNode.getVariableFactory(name);
        }


        public RTLNFA.RTLMatchNode getMatchedNode()
        {
            return matchedNode;
        }


        public void setPosition(int i)
        {
            this.position = i;
        }


        public void setChildCount(int childCount)
        {
            this.childCount = childCount;
        }


        public void setIgnored(boolean b)
        {
            ignored = b;
        }


        public boolean isIgnored()
        {
            return ignored;
        }


        public AttributesImpl getAttributes()
        {
            return attributes;
        }


        public String getAttributeValue(String name)
        {
            return attributes.getValue(name);
        }


        @Override
        public boolean equals(NFA.Character other)
        {
            // other must be an RTLMatchNode, since the comparison is delegated to it.
            return ((RTLNFA.RTLMatchNode)other).equals(this);
        }


        @Override
        public String toString()
        {
            // Start tags include their attributes, end tags only the local name.
            return ((isStartTag()) ? "start element " + localName + " " + attributesToString() : "end element " + localName);
        }


        protected String attributesToString()
        {
            if (attributes == null)
                return "";
            StringBuffer buf = new StringBuffer();
            int count = (attributes == null) ? 0 : attributes.getLength();

            for (int i = 0; i < count; i++)
            {
                if (i > 0)
                    buf.append(' ');
                buf.append(attributes.getLocalName(i) + "=\"" + attributes.getValue(i) + "\"");
            }
            return buf.toString();
        }


        public String getNamespaceURI()
        {
            return namespaceURI;
        }


        public String getLocalName()
        {
            return localName;
        }


        public void setLocalName(String s)
        {
            localName = s;
        }


        public String getQName()
        {
            return qName;
        }


        @Override
        public boolean isStartTag()
        {
            return startTag;
        }


        public int position()
        {
            return position;
        }


        public int getChildCount()
        {
            return childCount;
        }


        @Override
        public int hashCode()
        {
            // Hashes by local name only, ignoring namespace, start-tag kind and attributes.
            return localName.hashCode();
        }


        public SAXCharacter getParent()
        {
            return parent;
        }
    }
}
