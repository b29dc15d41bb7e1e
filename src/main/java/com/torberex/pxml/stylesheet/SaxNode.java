package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.DocumentStructureException;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Mutable tree node for one SAX element: namespace uri, local name and its own attribute copy,
 * plus a parent link and ordered children. A node can replay itself and its subtree to a
 * StyleSheet as start and end events.
 */
public class SaxNode {
	public static final String copyright = "(c) Copyright Example Software Corp.";

    public String uri;
    public String name;
    public AttributesImpl attributes;
    public SaxNode parent;

    /**
     * Created on first insert. Null means "no children", so callers should use getChildCount()
     * rather than touching the list.
     */
    protected Vector children = null; // [SaxNode]
    public Object userData = null;

    public SaxNode(SaxNode parent, String uri, String localName, Attributes attributes) {
        this.parent = parent;
        this.uri = uri;
        this.name = localName;
        // Copies the attributes, because a SAX parser may reuse the Attributes object once the
        // startElement callback returns.
        this.attributes = new AttributesImpl(attributes);
    }

    public SaxNode(SaxNode parent, String uri, String localName) {
        this.parent = parent;
        this.uri = uri;
        this.name = localName;
        this.attributes = new AttributesImpl();
    }

    public SaxNode(String elementName) {
        // root element
        this.parent = null;
        // The argument is stored as the uri and the name is empty, so name-based lookups reach
        // this node only with "".
        this.uri = elementName;
        this.name = "";
        this.attributes = new AttributesImpl();
    }

    /**
     * Does not set child.parent; use appendChild when the parent link must follow.
     */
    public SaxNode addChild(SaxNode child) {
        if (children == null)
            children = new Vector();
        children.add(child);
        return child;
    }

    public SaxNode getLastChild() {
        return (getChildCount() == 0) ? null : getChild(getChildCount() - 1);
    }

    /**
     * Return the child of <code>this</code> at position <code>index</code>.
     */
    public SaxNode getChild(int index) {
        // Precondition: 0 <= index < getChildCount(). Before the first insert the list is null, so
        // any index fails.
        return (SaxNode)children.get(index);
    }

    /**
     * Return the number of children of <code>this</code>
     */
    public int getChildCount() {
        return (children == null) ? 0 : children.size();
    }

    /**
     * Walks backwards in document order, checking self first. Each step goes to the previous
     * sibling's deepest last descendant, or to the parent.
     */
    protected SaxNode findSelfOrAncestorByName(String name) {
        // walk back through the document
        SaxNode node = this;
        while (node != null) {
            if (node.getName().equals(name))
                return node;
            node = node.getPreviousNode();
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public SaxNode getParent() {
        return parent;
    }

    public AttributesImpl getAttributes() {
        return attributes;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public Object getUserData() {
        return userData;
    }

    /**
     * Find the first ancestor of this SaxNode named <code>name</code> - check
     * self first. Throw exception if not found
     */
    public SaxNode getSelfOrAncestor(String name) {
        // Compares local names only; the namespace uri is ignored.
        if (this.name.equals(name))
            return this;
        return getAncestorOrThrow(name);
    }

    /**
     * Throw a DocumentStructureException if no element found!
     */
    public SaxNode getAncestorOrThrow(String name) {
        SaxNode ancestor = findAncestor(name);
        if (ancestor == null) {
            // sneakyThrow never returns. It rethrows the checked DocumentStructureException
            // although this method declares none. The outer throw only satisfies the compiler's
            // flow analysis.
            throw SaxNode.<RuntimeException>sneakyThrow(new DocumentStructureException(
            		Res.getCodedMessageWithArgs(33118, 
            			"stylesheet", 
            			"SaxNode.getAncestorComplain", 
            			"{0} element is not nested within a {1} element", new Object[] {
                            this.name, name
                    })));
        }
        return ancestor;
    }

    /**
     * Find the first ancestor of this SaxNode named <code>name</code> - check self first.
     */
    public SaxNode findSelfOrAncestor(String name) {
        if (this.name.equals(name)) {
            return this;
        }
        return findAncestor(name);
    }

    /**
     * Find the first ancestor of this SaxNode named <code>name</code> - exclude self
     * from check
     */
    public SaxNode findAncestor(String name) {
        // Recurses up the parent chain, one call per level, and yields null once the root is
        // passed.
        if (parent == null)
            return null;
        if (parent.name.equals(name))
            return parent;
        return parent.findAncestor(name);
    }

    /**
     * Find the first ancestor of this SaxNode named <code>name</code> - check self
     * first and throw exception if not found
     */
    public SaxNode getSelfOrAncestorOrThrow(String nsUri, String name) throws DocumentStructureException {
        // nsUri must be non-null, since equals is called on it.
        if (nsUri.equals(uri) && this.name.equals(name))
            return this;
        return findAncestorOrThrow(nsUri, name);
    }

    /**
     * Find the first ancestor of this SaxNode named <code>name</code> - throw exception
     * if not found
     */
    public SaxNode findAncestorOrThrow(String nsUri, String name) throws DocumentStructureException {
        SaxNode ancestor = findAncestor(nsUri, name);
        if (ancestor == null) {
            throw new DocumentStructureException(
            		Res.getCodedMessageWithArgs(33119, 
            			"stylesheet", 
            			"SaxNode.getAncestorComplain", 
            			"{0} element is not nested within a {1} element", new Object[] {
                            this.name, name
                    }));
        }
        return ancestor;
    }

    public SaxNode getSelfOrAncestor(String nsUri, String name) {
        // Here this node's uri must be non-null.
        if (uri.equals(nsUri) && this.name.equals(name))
            return this;
        return findAncestor(nsUri, name);
    }

    /**
     * Find the first ancestor of this SaxNode named <code>name</code> - exclude self
     * from check
     */
    public SaxNode findAncestor(String nsUri, String name) {
        if (parent == null)
            return null;
        if (parent.uri.equals(nsUri) && parent.name.equals(name))
            return parent;
        return parent.findAncestor(nsUri, name);
    }

    /**
     * Find the nearest descendent (inclusive - including self) named <code>name</code>
     * with the attribute <code>attributeName</code> = <code>attributeValue</code>
     */
    public SaxNode findDescendant(String name, String attributeName, String attributeValue) {
        // Uses this node's uri as the namespace filter for the whole search.
        return findDescendantMatching(uri, name, attributeName, attributeValue);
    }

    /**
     * Depth-first pre-order search; the first match wins. A node outside nsUri is pruned with its
     * entire subtree. Children are searched with this node's uri, so the search stays in one
     * namespace.
     */
    public SaxNode findDescendantMatching(String nsUri, String name, String attributeName, String attributeValue) {

        if (nsUri != null && !uri.equals(nsUri))
            return null;

        // && binds tighter than ||: recursion happens when the name differs or the attribute
        // differs. A missing attribute reads as the string "null", so attributeValue "null"
        // matches nodes without it. attributeValue must be non-null.
        if (name != null && !this.name.equals(name) ||
                !attributeValue.equals(AttributeHelper.getStringAttribute(attributes, attributeName, "null"))) {
            for (int i = 0; i < getChildCount(); i++) {
                // recurse children
                SaxNode descendant = getChild(i).findDescendantMatching(uri, name, attributeName, attributeValue);
                if (descendant != null)
                    return descendant;
            }
            return null;
        }
        return this;
    }

    /**
     * Find a descendant at the end of a path from the current node.
     * A path is all the nodes able to be visited by performing a depth first search going down the tree.
     * @param names        names of the nodes in the path
     * @param attributeNames name of the attributes to match to in each node
     * @param attributeValues    attribute values to match to at each node.
     * @return the last node in the path.  If an attribute at any of the nodes did not match, the function returns null
     */
    public SaxNode findDescendantPath(String[] names, String[] attributeNames, String[] attributeValues) {
        return findDescendantPathFrom(uri, names, attributeNames, attributeValues, 0);
    }

    public SaxNode findDescendantPath(String nsUri, String[] names, String[] attributeNames, String[] attributeValues) {
        return findDescendantPathFrom(nsUri, names, attributeNames, attributeValues, 0);
    }

    protected SaxNode findDescendantPath(String[] names, String[] attributeNames, String[] attributeValues, int index) {
        return findDescendantPathFrom(uri, names, attributeNames, attributeValues, index);
    }

    /**
     * Entry index of each array describes the node at depth index below the start node, so all
     * three arrays need at least names.length entries. Example: names {"A","B"} needs this node to
     * match A and one of its children to match B. The first full path in depth-first order is
     * returned.
     */
    protected SaxNode findDescendantPathFrom(String nsUri, String[] names, String[] attributeNames, String[] attributeValues, int index) {

        if (matchesNode(nsUri, names[index], attributeNames[index], attributeValues[index])) {
            if (index < names.length - 1) {
                // not last node yet
                for (int i = 0; i < getChildCount(); i++) {
                    // recurse children
                    SaxNode descendant = getChild(i).findDescendantPathFrom(nsUri, names, attributeNames, attributeValues, index + 1);
                    if (descendant != null)
                        return descendant;
                }
                return null;
            }
            return this; // found node at end of path
        }
        return null;
    }

    protected boolean matchesAttribute(String nsUri, String attributeName, String attributeValue) {
        return matchesNode(nsUri, null, attributeName, attributeValue);
    }

    /**
     * A null name matches any name. A null attrName or attrValue skips the attribute test. When
     * the attribute is missing, the default null never equals attrValue.
     */
    protected boolean matchesNode(String nsUri, String name, String attrName, String attrValue) {

        if (nsUri != null && !uri.equals(nsUri))
            return false;

        if (name != null && !this.name.equals(name))
            return false;

        if (attrName != null && attrValue != null) {
            return attrValue.equals(AttributeHelper.getStringAttribute(attributes, attrName, (String)null));
        }

        return true;
    }

    /**
     * Return the previous sibling if it is named <code>name</code>, else null
     */
    public SaxNode getPreviousSiblingNamed(String name) {
        SaxNode previous = getPreviousSibling();
        if (previous != null && previous.getName().equals(name))
            return previous;
        return null;
    }

    /**
     * Find the nearest preceding sibling of this SaxNode named <code>name</code>
     */
    public SaxNode findPrecedingSiblingNamed(String name) {
        if (this.parent == null)
            return null;
        // indexOf finds this node's own slot among its siblings, then the scan runs backwards from
        // the slot before it. Cost is linear in the sibling count.
        int pos = this.parent.children.indexOf(this) - 1;

        // search back through siblings for name
        while (pos >= 0) {
            SaxNode sibling = this.parent.getChild(pos);
            if (sibling.getName().equals(name))
                return sibling;
            pos--;
        }
        return null;
    }

    public SaxNode getPreviousSibling() {
        if (this.parent == null)
            return null;
        int pos = this.parent.children.indexOf(this) - 1;
        return (pos < 0) ? null : this.parent.getChild(pos);
    }

    /**
     * Return the node preceding this SaxNode in document order
     */
    protected SaxNode getPreviousNode() {
        // Example: if parent P has children A (with A1, A2) and B, the node before B is A2. A
        // first child yields its parent.
        if (this.parent == null)
            return null;
        int pos = this.parent.children.indexOf(this) - 1;

        // return parent if there is no prev sibling
        if (pos < 0)
            return getParent();

        // prev sibling found, so return it's lastDescendent
        SaxNode result = parent.getChild(pos);
        while (result.getLastChild() != null)
            result = result.getLastChild();
        return result;
    }

    /**
     * Find the first node named <code>name</code>, starting with self and
     * continuing forward in document order
     */
    protected SaxNode findFollowingNodeNamed(String name) {
        // walk forward through the document
        SaxNode node = this;
        while (node != null) {
            if (node.getName().equals(name))
                return node;
            node = node.getNextNode();
        }
        return null;
    }

    /**
     * Next in document order: first child, else next sibling, else the next sibling of the nearest
     * ancestor that has one. Returns null at the end of the document.
     */
    protected SaxNode getNextNode() {
        if (getChildCount() > 0)
            return getChild(0);

        int pos = parent.children.indexOf(this) + 1;
        // return next sibling if exists
        if (pos < parent.getChildCount())
            return parent.getChild(pos);

        // walk up the tree
        SaxNode node = getParent();
        while (node != null) {
            SaxNode sibling = node.getNextSibling();
            if (sibling != null)
                return sibling;
            node = node.getParent();
        }
        return null;
    }

    public SaxNode getFirstChild() {
        return (getChildCount() == 0) ? null : getChild(0);
    }

    public SaxNode findFollowingSiblingNamed(String name) {
        if (this.parent == null)
            return null;
        int pos = this.parent.children.indexOf(this) + 1;

        // search forward through siblings for name
        while (pos < parent.getChildCount()) {
            SaxNode sibling = this.parent.getChild(pos);
            if (sibling.getName().equals(name))
                return sibling;
            pos++;
        }
        return null;
    }

    public SaxNode getNextSiblingNamed(String name) {
        SaxNode previous = getNextSibling();
        if (previous != null && previous.getName().equals(name))
            return previous;
        return null;
    }

    public SaxNode getNextSibling() {
        if (this.parent == null)
            return null;
        int pos = this.parent.children.indexOf(this) + 1;
        return (pos >= parent.getChildCount()) ? null : this.parent.getChild(pos);
    }

    public SaxNode getChildNamed(String name) {
        int pos = indexOfChildNamed(name);
        return (pos >= 0) ? getChild(pos) : null;
    }

    public int indexOfChildNamed(String name) {
        return indexOfChildNamed(0, name);
    }

    public int indexOfChildNamed(int startAt, String name) {
        for (int i = startAt; i < getChildCount(); i++) {
            // String.matches treats name as a regular expression that must cover the whole child
            // name. "Item.*" matches "ItemList", and a literal '.' or '*' must be escaped.
            if (getChild(i).getName().matches(name))
                return i;
        }
        return -1;
    }

    public int indexOfChild(SaxNode child) {
        return children.indexOf(child);
    }

    /**
     * Remove the last child of <code>this</code> and return it.
     * <b>N.B. </b> that reference to removed child is <b>not</b> nulled.
     */
    public SaxNode removeLastChild() {
        // Precondition: at least one child. The removed child keeps its parent reference.
        int pos = children.size() - 1;
        SaxNode child = getChild(pos);
        children.remove(pos);
        return child;
    }

    public SaxNode removeChild(SaxNode child) {
        // Removes the first occurrence only. Does nothing if child is absent, and leaves
        // child.parent unchanged.
        children.remove(child);
        return child;
    }

    public void appendChild(SaxNode child) {
        addChild(child);
        child.parent = this;
    }

    public void insertChild(SaxNode child, int index) {
        if (children == null)
            children = new Vector();
        // index must lie in 0..getChildCount(); later children shift up by one.
        children.insertElementAt(child, index);
        child.parent = this;
    }

    public SaxNode getRoot() {
        return (parent == null) ? this : parent.getRoot();
    }

    /** Send children to specified XML handler */
    public void sendChildren(StyleSheet handler) {
        if (children == null)
            return;
        for (int i = 0; i < children.size(); i++)
            ((SaxNode)children.get(i)).sendElement(handler);
    }

    /**
     * Sends the start tag and the whole subtree but no end tag. The caller must send the matching
     * endElement itself.
     */
    public void sendStartElement(StyleSheet handler) {
        if (handler == null)
            return;
        handler.startElement(uri, name, "", attributes);
        sendChildren(handler);
    }

    /** Send <code>this</code> to specified XML handler */
    public void sendElement(StyleSheet handler) {
        if (handler == null)
            return;
        handler.startElement(uri, name, "", attributes);
        sendChildren(handler);
        handler.endElement(uri, name, "");
    }

    public void dumpDebug() {
        System.err.println("DEBUG DUMP START:");
        dumpDebug(0);
    }

    public void dumpDebug(int indent) {
        for (int i = 0; i < indent; i++)
            System.err.print("    ");
        int count = getChildCount();

        System.err.println(name + " " + attributesToString(attributes));
        if (count > 0) {
            for (int i = 0; i < indent; i++)
                System.err.print("    ");
            System.err.println("{");
            for (int i = 0; i < count; i++)
                getChild(i).dumpDebug(indent + 1);
            for (int i = 0; i < indent; i++)
                System.err.print("    ");
            System.err.println("}");
        }
    }

    protected String getPath() {
        SaxNode parent = getParent();
        if (parent == null)
            return "/" + getName();
        // Example result: "/Report/Page(0)/Row(2)". Each number is the node's position among its
        // parent's children; the root has no number.
        return parent.getPath() + "/" + getName() + "(" + parent.indexOfChild(this) + ")";
    }

    protected String attributesToString(Attributes attributes) {
        String result = "";
        String name = "";
        for (int i = 0; i < attributes.getLength(); i++) {
            name = attributes.getQName(i);
            if (name == "")
                name = attributes.getLocalName(i);
            // Attributes named "name" are left out of the dump line.
            if (!name.equals("name"))
                result += " " + name + "='" + attributes.getValue(i) + "'";
        }
        return result;
    }

    /** Throws the given exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates unchanged and
        // unwrapped.
        throw (T) thrown;
    }

}
