/*
 * A style rule built from a selector and its declarations. Kind constants classify the rule, and a
 * position that stays -1 until the rule list assigns one.
 */
package com.torberex.pxml.stylesheet;

class StyleRule 
{
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    
    public static final int KIND_NONE = 0;
    public static final int KIND_SIMPLE = 1;
    public static final int KIND_COMPOUND = 2;

    protected int kind;
    protected ComplexSelector selector;
    protected ElementList declarations;
    /**
     * -1 until RuleList.assignNumber sets it.
     */
    int position = -1;
    
    public StyleRule(int theKind)
    {
        kind = theKind;
    }

    public int getKind()
    {
        return kind;
    }

    public void setSelector(ComplexSelector sel)
    {
        selector = sel;
    }

    public ComplexSelector getSelector()
    {
        return selector;
    }

    public void setDeclarations(ElementList decls)
    {
        declarations = decls;
    }

    public ElementList getDeclarations()
    {
        return declarations;
    }
    
    public void setPosition(int p)
    {
        position = p;
    }
    
    public int getPosition()
    {
        return position;
    }
    
    public String toString()
    {
        // Requires both the selector and the declarations to be set; otherwise the call fails with
        // a NullPointerException.
        return getSelector().toString()+"{"+getDeclarations().toString()+"}";
    }
}
