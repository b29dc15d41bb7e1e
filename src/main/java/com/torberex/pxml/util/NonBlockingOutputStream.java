package com.torberex.pxml.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A non-blocking writer stream.
 * 
 * Writer does not block if the consumer is slow. Queue buffers data up to heap
 * size limit.
 * 
 */
public class NonBlockingOutputStream extends OutputStream {

  public static final String legalCopyright = "(c) Copyright Acme Software Inc.";

  /**
   * Unbounded queue of copied chunks. Writers never wait for the consumer thread; only memory
   * bounds it.
   */
  LinkedBlockingQueue queue = new LinkedBlockingQueue();
  volatile boolean closed = false;

  public NonBlockingOutputStream(final OutputStream out) {
    Thread thread = new Thread() {
      public void run() {
        try {
          // The thread leaves once closed is set and the queue has been drained. An IOException
          // marks the stream closed and discards queued data; an interrupt ends the thread silently.
          while (!closed || !queue.isEmpty()) {
            // take() blocks if queue is empty
            byte[] bytes = (byte[]) queue.take();
            out.write(bytes);
            out.flush();
          }
          // close the underlying stream
          out.close();
        } catch (IOException ioe) {
          closed = true;
          queue.clear();
        } catch (InterruptedException ie) {
        }
      }
    };
    // Thread will process all data in queue in background.
    thread.start();
  }

  public void write(byte[] aBytes) {

    write(aBytes, 0, aBytes.length);
  }

  public void write(int b) {
    // Each single byte becomes its own queued chunk.
    write(new byte[] { (byte) b });
  }

  public void write(byte[] aBytes, int off, int len) {
    // Cannot write to closed stream
    assert !closed;

    if (closed) {
      return;
    }

    // copy the data, since the caller may reuse its buffer
    byte[] copiedBytes = new byte[len];
    System.arraycopy(aBytes, off, copiedBytes, 0, len);

    try {
      // put() is a blocking call. But
      // since queue has no size limit heap limit should be hit before this
      // blocks
      queue.put(copiedBytes);
    } catch (InterruptedException e) {
      // ignore
    }
  }

  public void close() {
    // Set first so that write() drops new data during the drain pause.
    closed = true;

    if (queue.size() > 0) {
      // Wait for half a second to give thread a chance to output remaining data
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        // give up
      }
    }
    // wake up the writer thread if it waits on an empty queue
    queue.offer(new byte[0]);
  }

  public void flush() {
    // nothing to do: other thread flushes any data if it has something to
    // write.
  }
}
