/*
 * Ties a style rule to the selector states it delegates to. It numbers the rule when the NFA's
 * states are collected.
 */
package com.torberex.pxml.stylesheet;

class RuleEntry extends DelegatingSelector 
{
    public static final String copyright51 = "(c) Copyright Sample Vendor Inc.";

    
    RuleList ruleList;
    StyleRule rule;

    public RuleEntry(RuleList theRuleList, StyleRule theRule)
    {
        rule = theRule;
        ruleList = theRuleList;
    }
    
    @Override
    public void collectStates(NfaStateSet states) 
    {
        super.collectStates(states);
        // Stamps the rule with the list's current counter after the delegate's states are
        // gathered; the counter is not advanced here.
        ruleList.assignNumber(rule);
    }
    
    public String toString()
    {
        return super.toString()+":"+rule.toString();
    }
    
    @Override
    public void printTree(int indent)
    {
        // Prints only this entry, not the delegated structure.
        printIndent(indent);
        System.err.println(toString());
    }
}
