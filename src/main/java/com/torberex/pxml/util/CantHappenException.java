package com.torberex.pxml.util;

/**
 * A Runtime warning exception thrown when an unwanted condition occurs
 * that means: contradictory to our knowledge about the whole data flow design
 * of the transforms.
 */
public class CantHappenException extends RuntimeException {
    
	 /** 
	  * the copyright string.
	  */
	public final static String copyright =
		"(c) Copyright Sample Vendor Inc.";

	/** 
	 * serialVersionUID.
	 */
    private static final long serialVersionUID = 1L;
	
	/**
	 * Default constructor.
	 */
    public CantHappenException() {
        super();
    }
    
    /**
     * The one arg  constructor flavor. The convention
     * is the argument contains the explanation of the failed case that
     * causes the abnormal termination.
     * 
     * @param message  the RuntimeError message
     */
    public CantHappenException (String message) {
        super (message);
    }
    
    /**
     * Constructs an exception from a cause throwable.
     * 
     * @param cause  the cause
     */
    public CantHappenException(Throwable cause) {
        // The cause is folded into the message as class name, a space and its message, and is not
        // kept as getCause(). A null cause throws NullPointerException; a cause without a message
        // ends in "null".
        super(cause.getClass().getName() + " " + cause.getMessage());
    }
}
