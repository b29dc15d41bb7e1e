/*
 * Turns SAX element events into design output. Each element event first writes the design part
 * still pending from the previous token, then feeds the element to the automaton, whose matched
 * node becomes the next target. writeToTarget moves a cursor (cursorParent, cursorIndex) over the
 * design DOM. It writes forward through everything in between, or, when the target lies behind the
 * cursor, closes and reopens elements. init must run first; events before it, or without a
 * following style sheet, are ignored.
 */
package com.torberex.pxml.stylesheet.rtl;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.DocumentStructureException;
import com.torberex.pxml.shared.NamespaceURIs;
import com.torberex.pxml.stylesheet.StyleSheet;
import com.torberex.pxml.util.expressionparser.ExpressionException;
import com.torberex.pxml.util.expressionparser.ExpressionParser;
import com.torberex.pxml.util.expressionparser.FunctionExecutionException;
import com.torberex.pxml.util.expressionparser.FunctionResolverO;
import com.torberex.pxml.util.expressionparser.NumericItem;
import com.torberex.pxml.util.expressionparser.UnknownFunctionException;
import com.torberex.pxml.util.expressionparser.UnknownVariableException;
import com.torberex.pxml.util.expressionparser.VariableResolverO;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Applies an RTL report design to RTL input (as produced by ScopeExtenderStyleSheet) and writes
 * PXML. The design's RTL automaton runs on the input elements; each matched RTL element moves a
 * cursor through the design, and the non-RTL (PXML) parts between the old and the new cursor
 * position are written to the next style sheet. Attribute values of those parts may embed RTL
 * expressions in braces, e.g. text="{order.qty*order.price}"; they are evaluated on the
 * variables created from the rtli:variable-value elements, with the member functions of
 * MemberFunctions.
 * <p>
 * The variables of a matched node are created when their variable-value elements arrive, right
 * after the node's input element, so the design part for a node is written only when the next
 * input element (or the end of the document) arrives.
 */
public class RTLStyleSheet extends StyleSheet
{
    static Logger LOG = Logger.getLogger(RTLStyleSheet.class);

    /**
     * Interned because element names are compared with it by identity, which matches only when the
     * event's localName is interned too.
     */
    static final String VARIABLE_VALUE = "variable-value".intern();

    /**
     * Attributes passed by the configurator that the design can read as variables.
     */
    static final String[] SETTING_NAMES = { "outputDeviceName", "isPreview", "svgPreviewType", "svgPrinterName",
                                            "svgPaperSource", "xlsMergePages", "printerName", "printerMediaSizeName",
                                            "printerMediaTray", "printerMediaName" };

    RTLAutomaton.RTLNFA.RTLPushParser parser;
    /**
     * The innermost open input element; each token links to its enclosing one, and an end tag
     * reuses the token of its start tag.
     */
    RTLAutomaton.SAXCharacter currentToken = null;
    /**
     * The last token the automaton did not ignore; its matched node supplies the variable
     * factories used in setVariable.
     */
    RTLAutomaton.SAXCharacter lastUnignoredToken = null;
    boolean autoCreate4GLVariables;
    boolean variableNamesInLowerCase;

    /** Variable values by name */
    HashMap variables = new HashMap();

    /** Design position that has been written so far, and the one to write up to. */
    Node cursorParent;
    /**
     * Index of the child before which the cursor stands; a value equal to the child count means
     * after the last child.
     */
    int cursorIndex;
    /**
     * Pending target element, or null when nothing is pending; writeToTarget clears it.
     */
    Element targetElement;
    /**
     * True selects the position before the first child (just after the start tag); false selects
     * the position after the last child.
     */
    boolean targetAtStart;

    /**
     * Root of the design; endDocument writes up to the end of its content.
     */
    Element styleSheetElement;

    VariableResolverO variableResolver = new Variables();
    FunctionResolverO functionResolver = new Functions();

    public RTLStyleSheet(StyleSheet previous)
    {
        super(previous);
    }

    @Override
    public void init(Attributes atts) throws AttributeException
    {
        // A repeated init keeps the automaton, settings and cursor of the first call.
        if (parser != null)
            return;
        autoCreate4GLVariables = AttributeHelper.getBoolean(atts, "autoCreate4GLVariables", false);
        // Read before the settings below, since key() already depends on it when they are stored.
        variableNamesInLowerCase = AttributeHelper.getBoolean(atts, "variableValueNamesAreInLowerCase", false);
        for (String name : SETTING_NAMES)
        {
            String value = AttributeHelper.getString(atts, name, null);
            if (value != null)
                variables.put(key(name), value);
        }
        RTLAutomaton.SAXCharacter topCharacter = new RTLAutomaton.SAXCharacter(null, null, null, null, true, null, 0);
        RTLAutomaton automaton = new RTLAutomaton(atts, getStyleSheetPipe().getRtlDefinition(), DefaultVariableFactoryManager.getInstance(), topCharacter);
        parser = automaton.createParser();
        styleSheetElement = automaton.getStyleSheetElement();
        // Nothing of the design has been written yet: the cursor stands before the root's first
        // child.
        cursorParent = styleSheetElement;
        cursorIndex = 0;
    }

    String key(String name)
    {
        // Applied both when variables are stored and when they are looked up, so "isPreview" and
        // "ISPREVIEW" both become "ispreview".
        return variableNamesInLowerCase ? name.toLowerCase() : name;
    }

    @SneakyThrows
    @Override
    public void startElementEvent(String uri, String localName, String raw, Attributes atts)
    {
        if (getNext() == null || parser == null)
            return;
        // variable-value elements never reach the automaton or move the cursor; they add variables
        // for the node that matched last.
        if (localName == VARIABLE_VALUE)
        {
            setVariable(atts);
            return;
        }
        // The pending part is written before the automaton moves on, so its attributes see the
        // variables read since its node matched, and at most one position is ever pending.
        writeToTarget();
        // Takes the current token as its parent, which endElementEvent later returns to.
        currentToken = new RTLAutomaton.SAXCharacter(uri, localName, raw, atts, true, currentToken, 0);
        consume(currentToken);
        // Ignored tokens leave the target and the token used for variable factories unchanged.
        if (!currentToken.isIgnored())
        {
            lastUnignoredToken = currentToken;
            setTarget(currentToken.getMatchedNode());
        }
    }

    @SneakyThrows
    @Override
    public void endElementEvent(String uri, String localName, String raw)
    {
        if (getNext() == null || parser == null || localName == VARIABLE_VALUE)
            return;
        writeToTarget();
        // The start tag's token is turned into the end tag, so the automaton gets the same object,
        // with its other fields, for both tags.
        currentToken.setLocalName(localName);
        currentToken.setIsStartTag(false);
        consume(currentToken);
        if (!currentToken.isIgnored())
        {
            lastUnignoredToken = currentToken;
            setTarget(currentToken.getMatchedNode());
        }
        currentToken = currentToken.getParent();
    }

    @SneakyThrows
    @Override
    public void endDocument()
    {
        if (getNext() != null && parser != null)
        {
            writeToTarget();
            parser.flush();
            // Targets the end of the root's content, so the rest of the design is written and
            // elements still open are closed.
            targetElement = styleSheetElement;
            targetAtStart = false;
            writeToTarget();
        }
        super.endDocument();
    }

    /** The input's text is not part of the output; the output comes from the design. */
    @Override
    public void characters(char[] ch, int start, int length)
    {
    }

    @Override
    public void characters(String s)
    {
    }

    void consume(RTLAutomaton.SAXCharacter token) throws AttributeException, DocumentStructureException
    {
        // A rejected token is logged and rethrown as a DocumentStructureException listing the
        // expected input; @SneakyThrows on the event methods lets it pass through undeclared.
        if (!parser.consumeToken(token))
        {
            LOG.error(Res.formatMessage("stylesheet", "rtl.RTLStyleSheet.consume", "failed to consume token {0}", new Object[] { token }));
            throw new DocumentStructureException("Expected:" + parser.expected(true));
        }
    }

    void setTarget(RTLAutomaton.RTLNFA.RTLMatchNode node)
    {
        // A null node, or one without a design element, keeps the previous target.
        if (node != null && node.getElement() != null)
        {
            targetElement = node.getElement();
            targetAtStart = node.isStartTag();
        }
    }

    /**
     * Creates the variable of a variable-value element through the factory of the node that
     * matched last; unknown variables are created as FGL strings with autoCreate4GLVariables, and
     * dropped otherwise.
     */
    void setVariable(Attributes atts)
    {
        String name = AttributeHelper.getString(atts, "name", null);
        if (name == null)
            return;
        // Before any token has matched there is no factory, so such variables exist only through
        // the fallback below.
        AbstractVariableFactory factory = (lastUnignoredToken == null || lastUnignoredToken.getMatchedNode() == null) ? null
                                                                       : lastUnignoredToken.getVariableInstantiator(key(name));
        if (factory == null && autoCreate4GLVariables)
            factory = DefaultVariableFactoryManager.fglStringFactory;
        if (factory == null)
            return;
        // A repeated name replaces the earlier value; an absent value attribute is passed as null.
        variables.put(key(name), factory.createVariable(AttributeHelper.getString(atts, "value", null), atts));
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Writing the design
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Writes the design from the cursor to the target: forward, everything in between in document
     * order; backward (a repeated part), only the end and start tags on the way.
     */
    void writeToTarget() throws ExpressionException
    {
        if (targetElement == null)
            return;
        Node parent = targetElement;
        // A target element with three children and targetAtStart false gives index 3, the position
        // after the last child.
        int index = targetAtStart ? 0 : targetElement.getChildNodes().getLength();
        targetElement = null;

        if (comparePositions(cursorParent, cursorIndex, parent, index) <= 0)
        {
            while (cursorParent != null && !(cursorParent == parent && cursorIndex == index))
            {
                NodeList children = cursorParent.getChildNodes();
                if (cursorIndex < children.getLength())
                {
                    Node child = children.item(cursorIndex);
                    // A child holding the target is entered with only its start tag; any other
                    // child is written whole and stepped over.
                    if (isAncestorOrSelf(child, parent))
                    {
                        writeStart(child);
                        cursorParent = child;
                        cursorIndex = 0;
                    }
                    else
                    {
                        writeNode(child);
                        cursorIndex++;
                    }
                }
                else
                    leave();
            }
        }
        else
        {
            // Backward: end tags are written up to the nearest ancestor of the target, then start
            // tags from below it down to the target, without the content in between.
            while (cursorParent != null && !isAncestorOrSelf(cursorParent, parent))
                leave();
            ArrayList path = new ArrayList();
            // Nodes are collected upward and inserted at the front, so the start tags come out
            // outermost first.
            for (Node n = parent; n != cursorParent; n = n.getParentNode())
                path.add(0, n);
            for (Object n : path)
                writeStart((Node)n);
        }
        cursorParent = parent;
        cursorIndex = index;
    }

    void leave()
    {
        // Writes the end tag and moves the cursor to just after the element it left.
        writeEnd(cursorParent);
        Node child = cursorParent;
        cursorParent = child.getParentNode();
        cursorIndex = indexOf(child) + 1;
    }

    static boolean isAncestorOrSelf(Node node, Node descendant)
    {
        for (Node n = descendant; n != null; n = n.getParentNode())
            if (n == node)
                return true;
        return false;
    }

    static int indexOf(Node node)
    {
        int i = 0;
        for (Node n = node.getPreviousSibling(); n != null; n = n.getPreviousSibling())
            i++;
        return i;
    }

    static ArrayList path(Node parent, int index)
    {
        ArrayList result = new ArrayList();
        // Lists the child index at each level from the top down, ending with index; the node whose
        // parent is null adds nothing. Index 2 inside the root element's second child gives [0, 1,
        // 2].
        result.add(index);
        for (Node n = parent; n.getParentNode() != null; n = n.getParentNode())
            result.add(0, indexOf(n));
        return result;
    }

    /** Document order of two positions; a position before a child counts before the child's inside. */
    static int comparePositions(Node parent1, int index1, Node parent2, int index2)
    {
        // Compared level by level, and a prefix comes first: (root, 1) gives [0, 1], while a
        // position inside the root's second child gives [0, 1, 0]. Only the sign of the result
        // matters.
        ArrayList p1 = path(parent1, index1);
        ArrayList p2 = path(parent2, index2);
        for (int i = 0; i < p1.size() && i < p2.size(); i++)
        {
            int c = ((Integer)p1.get(i)).compareTo((Integer)p2.get(i));
            if (c != 0)
                return c;
        }
        return p1.size() - p2.size();
    }

    static boolean isDesignPart(Node node)
    {
        return node instanceof Element && !NamespaceURIs.RTL.equals(node.getNamespaceURI());
    }

    void writeNode(Node node) throws ExpressionException
    {
        // A design element is copied with its whole subtree, but an RTL element inside it is
        // dropped along with everything it contains.
        if (isDesignPart(node))
        {
            writeStart(node);
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
                writeNode(child);
            writeEnd(node);
        }
        else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
        {
            String text = node.getNodeValue();
            // Whitespace-only text is dropped; other text is written without brace interpolation.
            if (text.trim().length() > 0)
                getNext().characters(text);
        }
    }

    void writeStart(Node node) throws ExpressionException
    {
        if (!isDesignPart(node))
            return;
        AttributesImpl atts = new AttributesImpl();
        NamedNodeMap map = node.getAttributes();
        for (int i = 0; i < map.getLength(); i++)
        {
            Node att = map.item(i);
            String ns = att.getNamespaceURI();
            // only the design's own attributes; not namespace declarations or the locations and
            // markers the loader and the automaton add
            if (ns != null && ns.length() > 0)
                continue;
            String name = att.getLocalName() != null ? att.getLocalName() : att.getNodeName();
            String value = att.getNodeValue();
            // Only values containing a brace are interpolated; a Scope with no prefix is the root
            // on which top-level names resolve through Variables.
            if (value.indexOf('{') >= 0)
                value = ExpressionParser.interpolate(value, new Scope(null), variableResolver,
                                                     getDimensionResolver().getVariableResolver(), functionResolver);
            // An attribute whose interpolated value is null is left out.
            if (value != null)
                atts.addAttribute("", name, name, "CDATA", value);
        }
        getNext().startElement(uri(node), node.getLocalName().intern(), node.getNodeName(), atts);
    }

    void writeEnd(Node node)
    {
        if (isDesignPart(node))
            getNext().endElement(uri(node), node.getLocalName().intern(), node.getNodeName());
    }

    static String uri(Node node)
    {
        return node.getNamespaceURI() == null ? "" : node.getNamespaceURI().intern();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Expressions
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * A part of a dotted variable name, e.g. "order" of "order.qty".
     */
    static class Scope
    {
        /**
         * The dotted name reached so far, already passed through key(), or null at the top level.
         */
        String prefix;

        Scope(String prefix)
        {
            this.prefix = prefix;
        }
    }

    /**
     * Resolves variable names on scopes, and fields of other values as the default resolver does.
     */
    class Variables implements VariableResolverO
    {
        @Override
        public Object getVariableValue(Object target, String name) throws ExpressionException
        {
            if (!(target instanceof Scope))
                return ExpressionParser.getVariableResolverO().getVariableValue(target, name);
            // With a variable "order.qty", the name "order" yields Scope("order"), and the member
            // "qty" then finds "order.qty".
            String fullName = key(((Scope)target).prefix == null ? name : ((Scope)target).prefix + "." + name);
            // An exact name wins, so a variable "order" hides any "order.*" names.
            if (variables.containsKey(fullName))
                return variables.get(fullName);
            for (Object n : variables.keySet())
                if (((String)n).startsWith(fullName + "."))
                    return new Scope(fullName);
            throw new UnknownVariableException(fullName);
        }

        @Override
        public Object getArrayValue(Object target, Object index) throws ExpressionException
        {
            return ExpressionParser.getVariableResolverO().getArrayValue(target, index);
        }
    }

    /**
     * Calls the member function of MemberFunctions whose parameters take the target followed by
     * the arguments; numeric items are passed as Double. Other calls go to the default resolver.
     */
    class Functions implements FunctionResolverO
    {
        @Override
        public Object execFunction(Object target, String name, Stack args) throws FunctionExecutionException, UnknownFunctionException
        {
            // The target is passed as the first argument, followed by the call's arguments in
            // order.
            Object[] callArgs = new Object[args.size() + 1];
            callArgs[0] = memberArgument(target);
            for (int i = 0; i < args.size(); i++)
                callArgs[i + 1] = memberArgument(args.get(i));
            for (Method m : MemberFunctions.class.getMethods())
            {
                // The first static method in getMethods order whose name, parameter count and
                // types all fit is called.
                if (Modifier.isStatic(m.getModifiers()) && m.getName().equals(name) && accepts(m.getParameterTypes(), callArgs))
                {
                    try
                    {
                        return m.invoke(null, callArgs);
                    }
                    catch (Exception e)
                    {
                        // Any failure of the call, including one thrown inside the member
                        // function, becomes a FunctionExecutionException naming the target's type
                        // and the function.
                        throw new FunctionExecutionException(ExpressionParser.typeName(target) + '.' + name, args.toArray(), e);
                    }
                }
            }
            // Reached when no member function fits, for example when an argument is null.
            return ExpressionParser.getFunctionResolverO().execFunction(target, name, args);
        }

        Object memberArgument(Object o)
        {
            if (o instanceof NumericItem)
                return ((NumericItem)o).isNull() ? NumericVariableFactory.nullValue : Double.valueOf(((NumericItem)o).doubleValue());
            if (o instanceof Number && !(o instanceof Double))
                return Double.valueOf(((Number)o).doubleValue());
            return o;
        }

        boolean accepts(Class[] types, Object[] values)
        {
            if (types.length != values.length)
                return false;
            for (int i = 0; i < types.length; i++)
                if (values[i] == null || !boxed(types[i]).isInstance(values[i]))
                    return false;
            return true;
        }

        Class boxed(Class c)
        {
            // Only double, boolean and char are boxed; other primitive types such as int never
            // match, since isInstance on a primitive class is always false.
            if (c == Double.TYPE)
                return Double.class;
            if (c == Boolean.TYPE)
                return Boolean.class;
            if (c == Character.TYPE)
                return Character.class;
            return c;
        }
    }
}
