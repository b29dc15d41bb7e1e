/*
 * PrintStream for status replies. Each status word is written on its own line and flushed at once.
 * Every println override ends lines with '\n' instead of the platform separator. close only
 * flushes, rather than closing, when the stream wraps System.out or System.err.
 */
package com.torberex.pxml.stylesheet;

import java.io.OutputStream;
import java.io.PrintStream;

public class ResponseWriter extends PrintStream
{
 public static final String COPYRIGHT = "(c) Copyright Example Corp.";

    public ResponseWriter(OutputStream out)
	{
	 super(out);
	 // Runs after the field initializer, so this value wins over the initial true.
	 autoClose = out!=System.err && out!=System.out;
	}
	
	public void writeDone() { writeStatus("DONE"); }
	public void writeError() { writeStatus("ERROR"); }
	public void writeAbort() { writeStatus("ABORT"); }
	public void writeAction() { writeStatus("ACTION"); }
	
    void writeStatus(String s)
	 {
	  // Flushing right away lets the reader see the status without waiting for buffer fill.
	  println(s);
	  flush();
	 }
	 
	/**
	 * A fixed '\n' gives the same line ending on every platform.
	 */
	@Override public void    println() { print('\n'); }
	@Override public void    println(boolean x) { print(x); print('\n'); }
	@Override public void    println(char x) { print(x); print('\n'); }
	@Override public void    println(char x[]) { print(x); print('\n'); }
	@Override public void    println(double x) { print(x); print('\n'); }
	@Override public void    println(float x) { print(x); print('\n'); }
	@Override public void    println(int x) { print(x); print('\n'); }
	@Override public void    println(long x) { print(x); print('\n'); }
	@Override public void    println(Object x) { print(x); print('\n'); }
	@Override public void    println(String x) { print(x); print('\n'); }

    boolean autoClose = true;
    
	@Override
	public void close()
	{
	 // For System.out or System.err only a flush happens, so shared console streams stay usable.
	 if(autoClose)
	  super.close();
     else
      flush();
	}
}
