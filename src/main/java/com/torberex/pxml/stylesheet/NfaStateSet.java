/*
 * Holds a set of NFA states that keeps insertion order. The BitSet gives duplicate detection by
 * id, and the Vector keeps order and positional access. Ids are stored relative to minId.
 */
package com.torberex.pxml.stylesheet;

import java.util.BitSet;
import java.util.Vector;

class NfaStateSet 
{
    public static final String copyright = "(c) Copyright Sample Vendor Inc.";

    
    int minId;
    BitSet membership;
    Vector states = new Vector();

    /**
     * Sized for the ids from min to max. For example, min 10 and max 14 give 5 bits, and state 13
     * maps to bit 3.
     */
    public NfaStateSet(int min, int max)
    {
        minId = min;
        membership = new BitSet(max-min+1);
    }
    
    public void add(NfaState state)
    {
        // A state whose id is already marked is not added again, so states keeps each state at
        // most once.
        if (!membership.get(state.getId()-minId))
        {
            membership.set(state.getId()-minId);
            states.add(state);
        }
    }
    
    public int size()
    {
        return states.size();
    }
    
    public NfaState get(int index)
    {
        return (NfaState)states.get(index);
    }
    
    public boolean contains(NfaState state)
    {
        // Checks by searching the Vector, not the bitset.
        return states.indexOf(state) >= 0;
    }
    
    public void clear()
    {
        // Both structures are reset together so they stay consistent.
        states.removeAllElements();
        membership.clear();
    }
    
    public void dump(String comment)
    {
        System.err.println("DEBUG NFAStateVector:"+comment);
        for (int i = 0; i < size(); i++)
        {
            NfaState state = get(i);
            System.err.println("  "+state.toString());
        }
    }
}
