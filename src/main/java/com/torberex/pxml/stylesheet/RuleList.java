/*
 * Holds style rules in order and keeps a counter that gives rules their position numbers.
 */
package com.torberex.pxml.stylesheet;

import java.util.Vector;

class RuleList 
{
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    
    Vector rules = new Vector();
    int counter = 0;
    
    public void addRule(StyleRule rule)
    {
        rules.add(rule);
    }
    
    public int getRuleCount()
    {
        return rules.size();
    }
    
    public StyleRule getRule(int index)
    {
        return (StyleRule)rules.get(index);
    }
    
    public int nextNumber()
    {
        // Pre-increments, so the first number handed out is 1.
        return ++counter;
    }
    
    /**
     * Uses the current counter without advancing it, so rules assigned between two nextNumber
     * calls share one position.
     */
    public void assignNumber(StyleRule rule)
    {
        rule.setPosition(counter);
    }
    
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < getRuleCount(); i++)
        {
            StyleRule rule = getRule(i);
            // One rule per line, each followed by a newline.
            buffer.append(rule.toString()+"\n");
        }
        return buffer.toString();
    }
}
