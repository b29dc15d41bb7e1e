package com.torberex.pxml.stylesheet;

import java.util.Vector;

/**
The user agent version of a PxML style sheet can store rules as a list of
{@code OrderedEntry} objects ordered on their weights. The {@code SortedList}
implements relevant operations in a similar way to a {@code Vector}.
*/
class SortedList extends Vector {
	/**
	This is the copyright string for this class.
	*/
	public static final String COPYRIGHT = "(c) Copyright Example Vendor Inc.";

	private static final long serialVersionUID = 1L;
	
    /**
     * Inserts obj before the first entry that precedes it, then relinks next pointers. Example:
     * with a, b where only b precedes obj, the order becomes a, obj, b, with a.next = obj and
     * obj.next = b. Always returns true.
     */
    public boolean insertSorted(OrderedEntry obj)
    {
        int i=0;
		for ( ; i<size() && ! getItem(i).precedes(obj); i++) {}
        insertElementAt(obj, i);
        
        // dont know if we have to use synchronized solution
        // if yes, we have to use here modCount incl. check in AbstractList 
        if (i>0)
            getItem(i-1).setNext(obj);
        if (i+1<size())
            obj.setNext(getItem(i+1));
        return true;
    }

    public OrderedEntry getItem( int index ) {
        return (OrderedEntry)get(index);
    }
    
    @Override
    public boolean add( Object item ) {
        // Anything other than an OrderedEntry throws ClassCastException. Other Vector insert
        // methods bypass this ordering.
        return insertSorted( (OrderedEntry)item );
    }
    
}
