package com.torberex.pxml.stylesheet;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.util.CantHappenException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * In order to speed up processing, we implement CSS selector matching using an
 * efficient representation of the selector patterns given in the CSS
 * stylesheet. All selectors of a rule list are combined into one NFA
 * (nondeterministic finite-state automaton). In order to cascade attributes,
 * the symbols from the element path are stepped through the NFA, and the
 * declarations of the matching rules are applied.
 */
class SelectorPattern
{

    public final static String COPYRIGHT =
            "(c) Copyright Example Vendor Inc.";

    SortedList declarations = new SortedList();
    Vector simpleSelectors = new Vector();
    NfaState startState;
    NfaState acceptState;
    int stateCount;
    int counterCount;
    RuleList ruleList;

    public SelectorPattern(RuleList l)
    {
        this.ruleList = l;
        // Selectors are collected first because buildNfa looks up their indices.
        collectSimpleSelectors(l);
        collectDeclarations(l);
        buildNfa(l);
    }

    public RuleList getRuleList()
    {
        return ruleList;
    }

    public NfaState getStartState()
    {
        return startState;
    }

    public NfaState getAcceptState()
    {
        return acceptState;
    }

    public NfaStateSet newStateSet()
    {
        return new NfaStateSet(stateCount, counterCount);
    }

    public SortedList getDeclarations()
    {
        return declarations;
    }

    public int selectorCount()
    {
        return simpleSelectors.size();
    }

    public CompoundSelector getSimpleSelector(int i)
    {
        return (CompoundSelector)simpleSelectors.get(i);
    }

    /**
     * Scan the simpleSelectors vector for a selector with the same string
     * form and return the index of the first one found.
     * 
     * @param sel the selector to search for
     * @return the index of the selector in the vector
     */
    public int indexOfSimpleSelector(CompoundSelector sel)
    {
        // Selectors are identified by their string form, so distinct objects with equal text share
        // one index.
        String name = sel.toString();

        for (int i = 0; i < simpleSelectors.size(); i++)
        {
            if (((CompoundSelector)simpleSelectors.get(i)).toString().equals(name))
            {
                return i;
            }
        }

        // Reached only for a selector that collectSimpleSelectors never stored.
        throw new CantHappenException(Res.getCodedMessage(33007,"stylesheet", 
                "CSSPattern.getUniqueSimpleSelectorIndex",
                "Internal error: failed to find simple selector index"));
    }

    private void collectSimpleSelectors(RuleList l)
    {
        // Keyed by string form so equal selectors are stored once. The vector keeps first-seen
        // order, which fixes the indices.
        Hashtable htab = new Hashtable();
        for (int i = 0; i < l.getRuleCount(); i++)
        {
            ComplexSelector sel = (l.getRule(i)).getSelector();
            for (int j = 0; j < sel.getItemCount(); j++)
            {
                SelectorComponent item = sel.getItem(j);
                if ((item instanceof CompoundSelector)
                        && (!htab.containsKey(item.toString())))
                {
                    htab.put(item.toString(), item);
                    simpleSelectors.add((CompoundSelector)item);
                }
            }
        }
    }

    private void collectDeclarations(RuleList l)
    {
        for (int i = 0; i < l.getRuleCount(); i++)
        {
            StyleRule r = l.getRule(i);
            ElementList e = r.getDeclarations();
            for (int j = 0; j < e.size(); j++)
                declarations.insertSorted(new CascadeEntry(r, e.getFragment(j)));
        }
    }

    /**
     * Create a big NFA with which to match all selectors
     * 
     * @param l the rule list
     */
    protected void buildNfa(RuleList l)
    {
        // assign state numbers
        stateCount = NfaState.getIdCounter();

        startState = null;

        for (int i = 0; i < l.getRuleCount(); i++)
        {
            NfaState subStart = null;

            StyleRule r = l.getRule(i);
            ComplexSelector sel = r.getSelector();
            if (sel != null && sel.getItemCount() > 0)
            {
                // create the bit of NFA for this rule
                // step 1: work backwards through the pattern.
                SelectorComponent item =
                        sel.getItem(sel.getItemCount() - 1);

                subStart =
                        new DepthMatcher(indexOfSimpleSelector((CompoundSelector)item), false);

                // Items alternate selector and combinator. For "ul li > a" (items 0 to 4),
                // combinators sit at 3 and 1, each paired with the selector before it.
                for (int j = sel.getItemCount() - 2; j >= 1; j -= 2)
                {
                    SelectorBase combinator = (SelectorBase)sel.getItem(j);
                    CompoundSelector element = (CompoundSelector)sel.getItem(j - 1);

                    // Wildcard state and/or sibling-matching

                    boolean sib = false;

                    if (combinator instanceof Spacer)
                    {
                        // Descendant: any number of sibling or parent steps may lie between the
                        // two selectors.
                        NfaState wild = newWildcardState();
                        subStart = new SequenceState(subStart, wild);
                    }

                    else if (combinator instanceof ChildCombinator)
                    {
                        // Child: only sibling steps may be skipped before the parent step.
                        NfaState test = newTestState(true);
                        subStart = new SequenceState(subStart, test);
                    }

                    else if (combinator instanceof AdjacentSiblingCombinator)
                        sib = true;

                    else if (combinator instanceof GeneralSiblingSelector)
                    {
                        // General sibling: skip any siblings, then require a sibling step.
                        NfaState test = newTestState(true);
                        subStart = new SequenceState(subStart, test);
                        sib = true;
                    }

                    else
                        throw new CantHappenException(Res.getCodedMessage(33008,
                                "stylesheet",
                                "CSSPattern.buildNFA",
                                "Internal error: garbled selector"));

                    // Add a depth matcher for the next simpleselector in
                    // the sequence
                    DepthMatcher dm =
                            new DepthMatcher(indexOfSimpleSelector(element), sib);
                    subStart = new SequenceState(subStart, dm);

                }
            }

            // add a wildcard state (0 or more)
            NfaState wildcard = newWildcardState();
            // The trailing wildcard consumes the remaining path, since filter accepts only when
            // the whole path is walked.
            NfaState myAccept =
                    (subStart == null) ? wildcard : new SequenceState(subStart, wildcard);

            // add the rule accept state
            myAccept =
                    new SequenceState(myAccept, new RuleEntry(l, r));

            // add this subsequence to the global union
            if (startState == null)
                startState = myAccept;
            else
                startState = new NfaUnion(startState, myAccept);
        }

        // One accept state is shared by all branches. With no rules, a plain state stands in as
        // the start.
        if (startState == null)
            startState = new NfaState();
        acceptState = new NfaState();
        startState.addEdge(acceptState);

        counterCount = NfaState.getIdCounter();
    }

    /**
     * @return a repeating state that matches both sibling and non-sibling steps
     */
    protected NfaState newWildcardState()
    {
        // Matches repeated steps of either kind, sibling or parent.
        return
                new ChainNode(new NfaUnion(
                        new SiblingSelector(false),
                        new SiblingSelector(true)));
    }

    /**
     * @param sibling whether the step is a sibling step
     * @return a repeating state for a single kind of step
     */
    protected NfaState newTestState(boolean sibling)
    {
        // Matches repeated steps of one kind only.
        return new ChainNode(new SiblingSelector(sibling));
    }
}
