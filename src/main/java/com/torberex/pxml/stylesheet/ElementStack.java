/*
 * Tracks the chain of open elements during parsing so that selectors can be matched against the
 * current path. startElement builds a PathElement, and push links it to its parent. If an element
 * was just closed, push also records that closed element as the new element's child, so a path can
 * reach a preceding sibling. PathWalker walks from the last popped element or the stack top,
 * taking child links before parent links. setPattern attaches a stylesheet's pattern to every
 * element on that walk and to elements created later.
 */
package com.torberex.pxml.stylesheet;

import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Maintains a tree representation of a document path.
 */
class ElementStack
{

    public final static String COPYRIGHT =
        "(c) Copyright Example Vendor Inc.";
    
    Stack stack = new Stack();
    PathElement lastPopped;
    PathWalker iterator;
    

    SelectorPattern currentPattern = null;
    
    public ElementStack()
    {
        super();
    }


    public void startElement(String tag, Attributes attr)
    {
        PathElement e = currentPattern == null
            ? new PathElement(tag, attr)
            : new PathElement(currentPattern, tag, attr);
        
        push(e);
    }


    public void push(PathElement e)
    {
        e.parent = peek();
        stack.push(e);

        if (lastPopped != null)
        {
            // The just-closed element is the new element's preceding sibling. Clearing lastPopped
            // means only this one push receives it.
            e.child = lastPopped;
            lastPopped = null;
        }
    }

    protected PathElement peek()
    {
        return stack.size() <= 0 ? null : (PathElement)stack.peek();
    }

    public void pop()
    {
        // Popping an empty stack throws EmptyStackException. The popped element is kept so that
        // the next push or walk starts from it.
        lastPopped = (PathElement)stack.pop();
    }


    public void setPattern(CssStylesheetReader s)
    {
        PathWalker walker = getIterator();
        PathElement e = walker.next();
        
        currentPattern = s.getStylesheet().getPattern();
        
        while (e != null)
        {
            e.setPattern(currentPattern);
            e = walker.next();
        }
    }

    /**
     * Returns the shared path iterator, reset to its start.
     */
    public PathWalker getIterator()
    {
        // One walker is shared per stack, so each call restarts any walk already in progress, and
        // walks must not be nested.
        if (iterator == null)
            iterator = new PathWalker();
        else
            iterator.reset();

        return iterator;
    }
    
    
    /**
     * Walks the path elements, starting at the last popped element (or the
     * top of the stack) and following child links before parent links.
     */
    class PathWalker
    {
        public final static String COPYRIGHT =
            "(c) Copyright Example Vendor Inc.";

        PathElement node;
        boolean descended;
       
        
        public PathWalker()
        {
            reset();
        }
        
        public void reset()
        {
            node = null;
        }
        
        public PathElement next()
        {
            descended = false;
                
            // The first call starts at the last popped element if there is one, otherwise at the
            // stack top. After closing b inside a and opening c, with no other child links, the
            // walk gives c, then b through the child link (descended), then a through b's parent.
            if (node == null)
                node = (lastPopped != null) ? lastPopped : peek();
            else if (node.child != null)
            {
                descended = true;
                node = node.child;
            }
            else
                node = node.parent;
            
            return node;
        }
        
        public boolean wasDescended()
        {
            return descended;
        }
        
    }
}
