package com.torberex.pxml.stylesheet;

import com.torberex.pxml.shared.DocumentStructureException;

/**
 * Thrown when a style sheet processor decides to abort a transformation.
 *
 */
public class AbortException extends DocumentStructureException
{
    public static final String copyright = "(c) Copyright Example Widgets Co.";
    
    /**
     * A fixed serial version keeps serialized instances compatible while the class shape stays the
     * same.
     */
    private static final long serialVersionUID = 1L;

    
    /**
     * Creates a new instance of AbortException.
     *
     * @param mesg a fully descriptive mesg.
     */
    public AbortException(String mesg)
    {
        // The message is passed on unchanged to the parent exception.
        super(mesg);
    }
}
