package com.torberex.pxml.stylesheet;

/**
 * This class contains a property fragment and the rule it came from. When
 * sorted according to specificity, the sorted list provides an efficient way to
 * find the winning declaration when attributes are set.
 */
class CascadeEntry implements OrderedEntry
{

    public final static String COPYRIGHT =
        "(c) Copyright Example Vendor Inc.";
    
    StyleRule rule;
    Declaration property;
    OrderedEntry next = null;
    int order;
    static int counter = 0;

    public CascadeEntry(StyleRule r, Declaration p)
    {
        super();
        this.rule = r;
        this.property = p;
        // The static counter numbers every entry across all instances in creation order; that
        // number breaks specificity ties in precedes.
        this.order = counter++;
    }

    public int getOrder()
    {
        return order;
    }

    public Declaration getProperty()
    {
        return property;
    }

    public StyleRule getRule()
    {
        return rule;
    }

    /**
     * @param other the other ordered entry
     * @return true if this entry precedes the other when sorted by decreasing
     *         specificity
     */
    @Override
    public boolean precedes(OrderedEntry other)
    {
        CascadeEntry t = (CascadeEntry)other;
        int s1 = specificity();
        int s2 = t.specificity();

        if (s1 > s2) return true;
        if (s1 < s2) return false;
        // On equal specificity the entry created later comes first.
        return order > t.getOrder();
    }

    public int specificity()
    {

        ComplexSelector sel = rule.getSelector();
        int result = sel == null ? 0 : sel.getSpecificity();

        // The rule kind and the importance of the declaration add a fixed weight
        switch (rule.getKind())
        {
            case 0:
                // Example: selector specificity 12 in a kind-0 rule gives 20000012, or 30000012 if
                // important. Kind-1 rules give 10000012, or 40000012 if important. Other kinds add
                // nothing.
                result += (property.isImportant() ? 30000000 : 20000000);
                break;
            case 1:
                result += (property.isImportant() ? 40000000 : 10000000);
                break;
        }
        return result;
    }

    @Override
    public void setNext(OrderedEntry entry)
    {
        next = entry;
    }

    public OrderedEntry getNext()
    {
        return next;
    }
}
