/*
 * Node of the element path that holds a tag name, a copy of its attributes, and links to its
 * parent and its preceding sibling. Selector matches are computed lazily and cached per selector
 * index in two bit sets tied to the current SelectorPattern, so each simple selector is evaluated
 * at most once per element until the pattern changes.
 */
package com.torberex.pxml.stylesheet;

import java.util.BitSet;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

class PathElement
{

    public final static String COPYRIGHT =
            "(c) Copyright Example Vendor Inc.";

    public PathElement parent, child;

    protected AttributesImpl attributes;
    public String tagName;

    private BitSet matchResults;
    private BitSet evaluated;
    private SelectorPattern pattern;

    public PathElement(
            SelectorPattern pattern,
            String tag,
            Attributes attr)
    {
        super();
        setPattern(pattern);
        tagName = tag;
        attributes = new AttributesImpl(attr);
    }

    /**
     * Leaves the pattern and caches unset, so setPattern must be called before matchesSelector.
     */
    public PathElement(String tag, Attributes attr)
    {
        super();
        tagName = tag;
        attributes = new AttributesImpl(attr);
    }

    public void setPattern(SelectorPattern pattern)
    {
        this.pattern = pattern;
        // Replacing the pattern discards all cached results, because the indices refer to the new
        // pattern's selector list.
        matchResults = new BitSet(pattern.selectorCount());
        evaluated = new BitSet(pattern.selectorCount());
    }

    /**
     * evaluated marks the indices already computed. A clear bit in matchResults means false only
     * when the same index is set in evaluated.
     */
    public boolean matchesSelector(int index)
    {
        if (evaluated.get(index))
            return matchResults.get(index);
        else
        {
            evaluated.set(index);
            boolean r =
                    pattern.getSimpleSelector(index).matches(this);

            if (r) matchResults.set(index);

            return r;
        }
    }

    public String getAttribute(String name)
    {
        return attributes.getValue(name);
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer("CSSPathElement(tagname=" + tagName + ",");
        if (pattern == null)
            buf.append("no pattern yet");
        else
        {
            for (int i = 0; i < pattern.selectorCount(); i++)
            {
                // Each selector is shown as yes or no, or as maybe when not yet evaluated, for
                // example "CSSPathElement(tagname=p,[lang^="en"]:maybe)".
                buf.append(
                        (i > 0 ? ",": "")
                        + pattern.getSimpleSelector(i).toString() + ":"
                                + (evaluated.get(i)
                                                ? (matchResults.get(i)
                                                                ? "yes"
                                                                : "no")
                                                : "maybe"));
            }
        }
        buf.append(")");

        return buf.toString();
    }
}
