package com.torberex.pxml.stylesheet;

interface OrderedEntry
{

    /**
     * @param other the other ordered entry
     * @return true if this entry precedes the other one.
     */
    public abstract boolean precedes(OrderedEntry other);

    /**
     * Stores the following entry, forming a singly linked chain.
     */
    public abstract void setNext(OrderedEntry entry);
}
