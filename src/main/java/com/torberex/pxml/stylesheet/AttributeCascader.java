package com.torberex.pxml.stylesheet;

import com.torberex.pxml.shared.AttributeHelper;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class 'cascades' attributes through a CSS document tree.
 */

class AttributeCascader
{

    public final static String COPYRIGHT =
        "(c) Copyright Example Vendor Inc.";
    
    SelectorPattern pattern;
    NfaStateSet active;
    NfaStateSet pending;
    
    public AttributeCascader(SelectorPattern p)
    {
        super();
        
        this.pattern = p;
        active = p.newStateSet();
        pending = p.newStateSet();
    }

    public SelectorPattern getPattern() {
        return pattern;
    }
    
    
    /**
     * Apply this stylesheet to a given set of attributes.
     */
    public Attributes filter (ElementStack stack, Attributes in)
    {
        // Taken before matching. applyRules later applies only the rules whose position equals it.
        int n = pattern.getRuleList().nextNumber();
        
        ElementStack.PathWalker walker = stack.getIterator();
        
        // Run the nfa backwards through the path
        
        active.clear();
        // Seed the active set from the start state and the states it collects.
        pattern.getStartState().collectStates(active);
        
        // Start with the most recently popped or pushed element.
        PathElement e = walker.next();
        
        while (e != null)
        {
            // Step every active state over e into pending. Copying back then expands it, so active
            // is ready for the next element.
            stepStates(pending, active, e, walker.wasDescended());
            copyStates(active, pending);
            e = walker.next();
            // Once no state survives nothing can match, and the input is returned unchanged.
            if (active.size() == 0) break;
        }
        
        // If we found a match, return accumulated attributes.
        
        return (e == null && active.contains(pattern.getAcceptState()))
            ? applyRules(in, n)
            : in;  
    }

    /**
     * Copy a state set, and add all preconditional nodes
     * @param stateSet Target state set
     * @param stateSet2 Source state set 
     */
    protected void copyStates(NfaStateSet stateSet, NfaStateSet stateSet2)
    {
        // Target and source must be different sets, because the target is cleared first.
        stateSet.clear();
        
        for (int i = 0; i < stateSet2.size(); i++)
        {
            stateSet.add(stateSet2.get(i));
            stateSet2.get(i).collectStates(stateSet);
        }
    }

    protected void stepStates(NfaStateSet dst, NfaStateSet src, PathElement e, boolean desc)
    {
        dst.clear();
        
        for (int i = 0; i < src.size(); i++)
            src.get(i).collectMatches(dst, e, desc);
    }

    protected Attributes applyRules (Attributes in, int number)
    {
        // Works on a copy, so the caller's attributes are left untouched.
        AttributesImpl out = new AttributesImpl(in);
        SortedList l = pattern.getDeclarations();
        
        for (int i = 0; i < l.size(); i++)
        {
            CascadeEntry e = (CascadeEntry)l.get(i);
            
            // Declarations of rules at any other position are skipped.
            if (e.getRule().getPosition() == number)
            {
                Declaration p = e.getProperty();
                AttributeHelper.setAttribute(out, p.getProperty(), p.getValue());
            }
        }

        return out;
    }

    /**
     * Does nothing; there is no state to reset.
     */
    public void reset()
    {
    }

}
