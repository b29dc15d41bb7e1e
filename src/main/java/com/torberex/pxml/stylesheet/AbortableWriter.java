package com.torberex.pxml.stylesheet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

/**
 * This class passes calls to the write function on to an underlying output
 * stream. While the writes are happening a thread is started to monitor the
 * response stream. If the other end of the communication signals that it is
 * no longer able to communicate an abort is signalled
 *
 */
public class AbortableWriter extends java.io.Writer
{
    public static final String copyright = "(c) Copyright Example Widgets Co.";
    
    static Logger logger = Logger.getLogger(AbortableWriter.class);

    static final boolean debug = true;

    Writer out;

    BufferedReader responses;

    ResponseWriter echo;

    /**
     * Both semaphores start with one permit, and the constructor takes it. writeRequested then
     * wakes the copy thread, and writeCompleted wakes the caller of write.
     */
    Semaphore writeRequested = new Semaphore(1, false);

    Semaphore writeCompleted = new Semaphore(1, false);

    /**
     * Set by the copy thread on a write error, or by the reader thread on a read error or control
     * line. write checks it after every handshake.
     */
    boolean failed = false;

    boolean hasReadError = false;

    IOException readError;

    boolean hasStreamError = false;

    IOException streamError;

    /**
     * The current write's arguments. write sets them before releasing writeRequested, and only the
     * copy thread reads them.
     */
    char buffer[];

    int offset;

    int length;

    boolean closed = false;


    /**
     * Creates the writer and starts the copy and reader threads.
     *
     * @param out the underlying writer
     * @param responses the stream of responses from the other end
     * @param echo where non-control response lines are echoed, may be null
     */
    public AbortableWriter(
        Writer out, BufferedReader responses, ResponseWriter echo)
    {
        this.out = out;
        this.responses = responses;
        this.echo = echo;

        // set both of these semaphores to the taken state, and then release
        // writeRequested   to unblock the copyThread (where it waits for
        // physical writes) and   then try and acquire writeCompleted. That
        // should block until   the actual write has completed and writeCompleted
        // gets released.
        try
        {
            writeRequested.acquire();
            writeCompleted.acquire();
        }
        catch(InterruptedException ex)
        {
            logger.error("got interrupted exception at location 1", ex);

            // If interrupted here, neither background thread is started.
            return;
        }

        // copyThread performs the actual writes.
        Thread copyThread=new Thread()
        {
            public void run()
            {
                // One permit on writeRequested means exactly one physical write, followed by one
                // release of writeCompleted.
                while(!closed)
                {
                    try
                    {
                        writeRequested.acquire();
                    }
                    catch(InterruptedException ex)
                    {
                        logger.error("got interrupted exception at location 2", ex);
                        closed=true;
                        return;
                    }

										try
										{
											out.write(buffer, offset, length);
										}
										catch(IOException ex)
										{
											failed=true;
											closed=true;
										}
                    // Released even after an IOException, so the waiting write wakes and sees
                    // failed instead of blocking.
                    writeCompleted.release();
                }
            }
        };
        copyThread.start();

        // readerThread monitors the responses from the other end.
        Thread readerThread=new Thread()
        {
            public void run()
						{
							while(!closed)
							{
								String line=null;

								try
								{
									// line stays null after an IOException, so the loop leaves
									// through the break below.
									line=AbortableWriter.this.responses.readLine();
								}
								catch(IOException ex)
								{
									failed=true;
									writeCompleted.release();
									closed=true;
								}

								// end of the response stream.
								if(line==null) break;

								// Any of these words means the other end has stopped. Releasing
								// writeCompleted wakes a write already waiting, so it sees failed
								// and throws.
								if(line.equals("CLOSE") ||
										line.equals("DONE") ||
										line.equals("ABORT") ||
										line.equals("ERROR"))
								{
									failed = true;
									writeCompleted.release();
									closed = true;
								}
								else
								{
									// Other lines are only echoed, and only when an echo writer
									// was given.
									if(echo!=null)
									{
										echo.println(line);
									}
								}
							}
						}
        };
        readerThread.start();
    }


    /** Write a portion of an array of characters.
     *
     * @param  cbuf  Array of characters
     * @param  off   Offset from which to start writing characters
     * @param  len   Number of characters to write
     * @exception  IOException  If an I/O error occurs
     */
    public void write(char cbuf[], int off, int len) throws IOException
    {
        // the copy thread no longer runs once closed is set
        if(closed)
        {
            if(failed)
            {
                try
                {
                    out.close();
                }
                catch(IOException ex)
                {
                }
                throw new AbortedWriteException();
            }
            throw new IOException("writer is closed");
        }

        // squirrel away the parameters of the write, and the release the
        // copy thread into action
        buffer = cbuf;
        offset = off;
        length = len;

        // Hands the write to the copy thread. Writes are done one at a time, and the caller blocks
        // until each finishes.
        writeRequested.release();

        try
        {
            writeCompleted.acquire();
        }
        catch(InterruptedException ex)
        {
            closed = true;
            logger.error("got interrupted exception at location 3", ex);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while waiting for write");
        }

            // The underlying writer is closed, and close errors ignored, before
            // AbortedWriteException is raised to the caller.
            if(failed)
            {
                try
                {
                    out.close();
                }
                catch(IOException ex)
                {
                }

                throw new AbortedWriteException();
            }

        if(hasReadError)
        {
            throw readError;
        }

        if(hasStreamError)
        {
            throw streamError;
        }
    }


    /**
     * Closes the underlying writer and stops the copy thread.
     * @exception IOException if something goes wrong.
     */
    public void close() throws IOException
    {
        out.close();

        // tell the copyThread to shut down.
        closed=true;
        // closed is set first, so a copy thread woken from acquire ends its loop after that pass.
        writeRequested.release();
    }


    /**
     * Flushes the underlying writer.
     * @exception IOException if something goes wrong.
     */
    public void flush() throws IOException
    {
        out.flush();
    }


    /**
     * Thrown by write when a write has failed or the other end has signalled
     * that the output should stop.
     *
     */
    static class AbortedWriteException extends IOException
    {

    }
}
