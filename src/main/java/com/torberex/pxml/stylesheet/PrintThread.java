package com.torberex.pxml.stylesheet;

import com.torberex.pxml.layoutnode.LayoutNode;
import com.torberex.pxml.layoutnode.LayoutTreeRoot;
import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.PageListener;
import com.torberex.pxml.util.CantHappenException;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;

import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttributeSet;

import org.apache.log4j.Logger;

/**
 * Coordinates printing of a layout tree. The main thread produces print pages and
 * adds them to the cache; the printer consumes and prints them through the Printable
 * returned by getPrintable(). Both sides are attached when the PrintSynchronizer
 * object is connected to the LayoutTreeRoot object as a PageListener.
 */
public class PrintThread extends Thread {
	public static final String copyright="(c) Copyright Example Corp.";
	static Logger logger=Logger.getLogger(PrintThread.class);
	
	LayoutTreeRoot layoutTree;
	/**
	* If true, pages are released from the layout tree when they are removed from the cache.
	*/
	boolean releaseNodes;
	PrintProgressListener listener;
	
	PrintRequestAttributeSet printAttributes;
	PrintSynchronizer synchronizer;
	
	/**
	 * The page that is currently being printed.
	 */
	volatile int currentPage=0;
	
	Object flushLock=new Object();
	Object layoutLock=new Object();
	
	/**
	 * Lock on which the producer waits until the consumer has completed printing.
	 */
	Object completionLock=new Object();
	boolean completed=false;
	
	Thread producerThread;
	
	PrintThread(
		LayoutTreeRoot layoutTree, 
		boolean releaseNodes,
		PrintProgressListener progress,
		PrintRequestAttributeSet printAttributes) 
	{
		this.layoutTree=layoutTree;
		this.releaseNodes=releaseNodes;
		this.listener = progress;
		this.printAttributes=printAttributes;
		synchronizer=new PrintSynchronizer();
		// The constructing thread is taken as the producer; describeThread() labels every other
		// thread "Consumer".
		producerThread=Thread.currentThread();
	}
	/** 
	 * Return identity; used for debugging; distinguishes threads
	 */
	String describeThread() {
		StringBuffer sb=new StringBuffer();
		sb.append("INFO: PrintThread (");
		sb.append(Thread.currentThread()==producerThread ? "Producer" : "Consumer");
		sb.append("):");
		return sb.toString();
	}
	
	/**
	 * Trace the given print request attributes.
	 */
	static void debugPrint(PrintRequestAttributeSet a) {
		Attribute[] list = a.toArray();
		logger.trace(
			Res.formatMessage("stylesheet", "PrintThread.debugPrint", 
				"INFO PrintThread: Have {0} print request attributes", 
				new Object[] { list.length }
			) 
		);
		
		for (int i=0; i<list.length; i++) {
			Attribute attr=list[i];
			logger.trace( 
				Res.formatMessage("stylesheet", "PrintThread.debugPrint",
					"INFO: Attribute no{0}, Category={1}, " +
					"name={2} toString()={3}, Class={4}",
					new Object[] {
						i,
						attr.getCategory().getName(),
						attr.getName(),
						attr,
						attr.getClass().getName()
					}
				)
			);
		}
	}

	/**
	 * Called when printing terminates; wakes up the producer waiting for completion.
	 */
	void completedPrinting() {
		// Set before notifying so that a producer reaching onTreeEnd() afterwards skips its wait
		// instead of blocking forever.
		logger.trace( 
			Res.formatMessage("stylesheet", "PrintThread.completedPrinting",
				"{0} completedPrinting() called, " +
				"notifying producer ({1})",
				new Object[] {
					describeThread(),
					completionLock.hashCode()
				}
		) );
		synchronized (completionLock) {
			completed=true;
			completionLock.notify();
		}
	}
	
	/**
	 * Detach the synchronizer from the layout tree. This should be called at the end of
	 * the printing process.
	 */
	protected void detachSynchronizer() {
		layoutTree.removeListener(synchronizer);
	}
	public void cancel() {
		synchronizer.cancel();
	}
	
	/**
	 * Return the PrintSynchronizer. This is the entry point for the consuming side.
	 */
	public Printable getPrintable() { return synchronizer; }
	
	/**
	 * Hands the pages rendered by the main (calling) thread to the printer. It connects
	 * itself to the LayoutTreeRoot object as a PageListener.
	 */
	class PrintSynchronizer implements PageListener, Printable {
		public static final String copyright="(c) Copyright Example Corp.";
		
		/**
		 * Cache of the most recent pages produced by the page source. Contains a
		 * contiguous block of pages.
		 */
		FIFO pageCache;
		
		/**
		 * Set when printing has been cancelled.
		 */
		volatile boolean cancelled=false;
		
		PrintSynchronizer() {
			layoutTree.addListener(this);
			
			// Capacity is at least the number of pages already in the tree, so seeding the cache
			// below never evicts (and releases) an existing page; at least 6 leaves room for the
			// producer to run ahead of the printer.
			pageCache = new FIFO(Math.max(layoutTree.childCount,6));
			
			// add pages that already exist in the tree to the cache
			LayoutNode child=(LayoutNode)layoutTree.firstChild;
			while(child!=null) {
				pageCache.add(child);
				child=(LayoutNode)child.nextSibling;
			}
		}
		/**
		 * Cancels printing and wakes up a consumer waiting for a page to be layouted.
		 */
		public void cancel() {
			cancelled=true;
			logger.trace(
				Res.formatMessage("stylesheet", "PrintThread.PrintSynchronizer.cancel",
					"{0} cancel() called, " +
					"notifying ({1})",
					new Object[] {
						PrintThread.this.describeThread(),
						layoutLock.hashCode()
					}
			) );
			// Wakes a consumer blocked in waitForPageToBeLayouted(); it returns once the
			// page arrives, the document is complete or printing is cancelled.
			synchronized (layoutLock) {
				layoutLock.notify();
			}
			synchronized (flushLock) {
				flushLock.notify();
			}
		}
		
		/**
		 * Called to print a specific page. Takes the page from the cache and prints it;
		 * if the page is not yet in the cache, waits for it to be layouted.
		 */
		@Override
		public int print(Graphics pg, PageFormat pf, int pageIndex) 
		{
			logger.trace(
				Res.formatMessage("stylesheet", "PrintThread.PrintSynchronizer.print",
					"{0} print() for page {1} called (g={2})",
					new Object[] { 
						describeThread(),
						pageIndex,
						pg.getClass().getName()
					}
			) );

			if (!(pg instanceof Graphics2D)) {
				throw new CantHappenException(
					Res.getCodedMessage(33101, "stylesheet", 
						"PrintThread.PrintSynchronizer.print", 
						"Internal error: got non 2D Graphics")
				);
			}
			
			if (cancelled) {
				throw sneakyThrow(new PrinterAbortException(
					Res.formatMessage("stylesheet", "PrintThread.PrintSynchronizer.print",
						"Job canceled at page {0}",
						new Object[] {
							pageIndex
						}
					)
				));
			}
			
			// The print system may call print() several times for the same page index, so the
			// producer is only woken on the first call for each new index. currentPage starts at
			// 0, so the first call for page 0 sends no notification.
			if (currentPage!=pageIndex) {
				logger.trace(
					Res.formatMessage("stylesheet", 
						"PrintThread.PrintSynchronizer.print",
						"{0} print() print for page {1} called first time; " +
						"sending notification ({2})",
						new Object[] { 
							describeThread(),
							pageIndex,
							flushLock.hashCode()
						}
				) );
				// Must be first call for this page: send notification
				currentPage=pageIndex;
				synchronized(flushLock) { 
					// notify any thread that's waiting for pages to be flushed
					flushLock.notify();
				}
			}
			
			// Take the page from the cache, or wait for it to be layouted.
			LayoutNode nextPage2Print;  
			// Pages are numbered in the same sequence as the cache indexes; the first cached page
			// has index 0.
			if (pageIndex<=pageCache.getHighestIndex()) {
				// The page was already evicted and possibly released, so it cannot be rendered
				// again; the job ends here with NO_SUCH_PAGE.
				if (pageIndex<pageCache.getLowestIndex()) {
					logger.trace(
						Res.formatMessage(
							"stylesheet", "PrintThread.PrintSynchronizer.print",
							"WARNING PrintThread: printer requests page {0} but page has been removed from the cache. " +
							"Cache head is currently at {1}",
							new Object[] {
								pageIndex,
								pageCache.getHighestIndex()
							}
					) );
					return completeReport();
				}
				logger.trace(
					Res.formatMessage("stylesheet",
						"PrintThread.PrintSynchronizer.print",
						"{0} print() taking page {1} from cache",
						new Object[] {
							describeThread(),
							pageIndex
						}
				) );
				
				nextPage2Print  = pageCache.getPage(pageIndex);
			}
			else {
				logger.trace(
					Res.formatMessage("stylesheet",
						"PrintThread.PrintSynchronizer.print",
						"{0} print() page {1} is not in the cache yet",
						new Object[] {
							describeThread(),
							pageIndex
						}
				) );
				// Without this check a request for a page beyond the last one would wait for a
				// page that never comes.
				if (layoutTree.isDocumentComplete()) {
					logger.trace(
						Res.formatMessage(
							"stylesheet", "PrintThread.PrintSynchronizer.print",
							"{0} print() report is complete. Page {1} will not be produced",
							new Object[] {
								describeThread(),
								pageIndex
							}
					) );
					return completeReport();
				}
				else {
					// else, wait for page to be read from our PageSource.
					nextPage2Print=waitForPageToBeLayouted(pageIndex);
					if (nextPage2Print==null) {
						return completeReport();
					}
				}
			}
			
			logger.trace(
				Res.formatMessage("stylesheet",
					"PrintThread.PrintSynchronizer.print",
					"{0} print() start print of page {1} ({2})",
					new Object[] {
						describeThread(),
						pageIndex,
						nextPage2Print
					}
			) );
			Graphics2D g2d=(Graphics2D)pg;
			layoutTree.transformGraphics(g2d);
			{
				RenderingHints rh=g2d.getRenderingHints();
				assert rh!=null;
				// Fallback for when assertions are disabled and the Graphics returns no hints.
				if (rh==null) {
					rh=new RenderingHints(null);
				}
				// These three hints override whatever setupGraphics() set for the same keys, on
				// every page.
				rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				rh.put(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
				rh.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
				g2d.setRenderingHints(rh);
			}
			nextPage2Print.paintTree(g2d);
			logger.trace(
				Res.formatMessage("stylesheet",
					"PrintThread.PrintSynchronizer.print",
					"{0} print() completed print of page {1} ({2})",
					new Object[] {
						describeThread(),
						pageIndex,
						nextPage2Print
					}
			) );
			return Printable.PAGE_EXISTS;
		}
		
		/**
		 * Waits until the printer signals that it has moved on to another page.
		 */
		protected void waitForPageToBePrinted() {
			logger.trace(
				Res.formatMessage("stylesheet",
					"PrintThread.PrintSynchronizer.waitForPageToBePrinted",
					"{0} waiting for printer to flush pages ({1})",
					new Object[] {
						describeThread(),
						flushLock.hashCode()
					}
			) );
			synchronized(flushLock) {
				try {
					// Woken by print() when the printer moves to a new page index; the caller
					// re-checks its loop condition after each wake-up.
					flushLock.wait();
				}
				catch (java.lang.InterruptedException ie) {
					/* ignore */
				}
			}
			logger.trace(
				Res.formatMessage("stylesheet",
					"PrintThread.PrintSynchronizer.waitForPageToBePrinted",
					"{0} received notification (was waiting for printer to flush pages)",
					new Object[] {
						describeThread()
					}
			) );
		}
		
		/**
		 * Return when a specific page has been layouted by the producer thread
		 * (the index must be above the highest cached index). Returns null if the
		 * report completes without producing the page.
		 */
		protected LayoutNode waitForPageToBeLayouted(int pageIndex) {
			// Callers must already have checked the cache; this method only handles pages not yet
			// produced.
			assert pageIndex>pageCache.getHighestIndex(): "pageIndex<=cache.getHighestIndex()";
			do {
				logger.trace(
					Res.formatMessage("stylesheet",
						"PrintThread.PrintSynchronizer.waitForPageToBeLayouted",
						"{0} print() waiting for page {1} to be layouted ({2})",
						new Object[] {
							describeThread(),
							pageIndex,
							layoutLock.hashCode()
						}
				) );
				synchronized(layoutLock) {
					try {
						if (pageIndex>pageCache.getHighestIndex() && !layoutTree.isDocumentComplete() && !cancelled)
							layoutLock.wait();
					}
					catch (java.lang.InterruptedException ie) {
						/* ignore */
					}
				}
				logger.trace(
					Res.formatMessage("stylesheet",
						"PrintThread.PrintSynchronizer.waitForPageToBeLayouted",
						"{0} print() received notification for page {1}",
						new Object[] {
							describeThread(),
							pageCache.getHighestIndex()
						}
				) );
				// A wake-up may come from another page being added, from onTreeEnd() or from
				// cancel(), so the index is checked again each time.
				if (pageIndex<=pageCache.getHighestIndex()) {
					if (pageIndex>=pageCache.getLowestIndex()) {
						return pageCache.getPage(pageIndex);
					}
					// The requested page was added and evicted before this thread woke up.
					throw new CantHappenException(
						Res.formatMessage("stylesheet",
							"PrintThread.PrintSynchronizer.waitForPageToBeLayouted",
							"missed page {0} (cache={1},{2}",
							new Object[] {
								pageIndex,
								pageCache.getLowestIndex(),
								pageCache.getHighestIndex()
							}
					) );
				}
			} while (!layoutTree.isDocumentComplete() && !cancelled);
			logger.trace( 
				Res.formatMessage("stylesheet", 
					"PrintThread.PrintSynchronizer.waitForPageToBeLayouted", 
					"{0} waitForPageToBeLayouted() report is complete. Page {1} will not be produced",
					new Object[] { describeThread(), pageIndex }
			) );
			return null;
		}
		
		@Override
		public void onTreeStart(LayoutTreeRoot newTree) {
		}
		
		@Override
		public void onNodeStart(LayoutNode newPage) 
		{
			if (cancelled) {
				throw sneakyThrow(new AbortException(
					Res.formatMessage("stylesheet", 
						"PrintThread.PrintSynchronizer.eventNewPage", 
						"Job canceled at page {0}", 
						new Object[] { pageCache.getHighestIndex() }
					)
				));
			}
			
			// Wait until the printer is no more than half the cache capacity behind.
			while (!cancelled && pageCache.getHighestIndex()>=currentPage + (pageCache.getCapacity()/2)) {
				waitForPageToBePrinted();
			}
			// Adding to a full cache evicts the lowest page first. This notifies the progress
			// listener and may release the page.
			pageCache.add(newPage);
			logger.trace(
				Res.formatMessage("stylesheet", 
					"PrintThread.PrintSynchronizer.eventNewPage", 
					"{0} got new page; sending notification for page {1} ({2})",
					new Object[] { 
						describeThread(), 
						pageCache.getHighestIndex(),
						layoutLock.hashCode()
					}
			) );
			synchronized(layoutLock) {
				layoutLock.notify();
			}
		}
		
		@Override
		public void onTreeEnd(LayoutTreeRoot newTree) 
		{
			logger.trace( 
				Res.formatMessage("stylesheet", 
					"PrintThread.PrintSynchronizer.eventNoMorePages",
					"{0} got no more pages event; sending notification ({1})", 
					new Object[] {
						describeThread(),
						layoutLock.hashCode()
					}
			) );
			// Lets a consumer waiting for a page that will never be produced see that the document
			// is complete and return.
			synchronized (layoutLock) {
				layoutLock.notify();
			}
			// wait for the consuming side to complete printing
			if (!completed) {
				logger.trace(
					Res.formatMessage("stylesheet", 
						"PrintThread.PrintSynchronizer.eventNoMorePages", 
						"{0} consuming thread has not completed yet, " +
						"waiting for completion ({1})",
						new Object[] {
							describeThread(), 
							completionLock.hashCode()
						}
				) );
				synchronized( completionLock) {
					try {
						while (!completed)
							completionLock.wait();
					}
					catch (java.lang.InterruptedException ie) {
						/* ignore */
					}
				}
				logger.trace(
					Res.formatMessage("stylesheet", 
						"PrintThread.PrintSynchronizer.eventNoMorePages",
						"{0} received notification (was waiting for printer to run to completion)",
						new Object[] {
							describeThread()
						}
				) );
			}
		}
		
		@Override
		public void onTreeComplete(LayoutTreeRoot newTree) 
		{
		}
		
		@Override
		public void onNodeEnd(LayoutNode endPage) {
		}
		
		/**
		 * Finish up: empty the cache, detach from the layout tree and tell the printer
		 * that there are no more pages.
		 */
		protected int completeReport() {
			// Clearing evicts every remaining page, so each one is reported to the listener and,
			// if releaseNodes is set, released.
			pageCache.clear();
			// After removal the producer no longer adds pages or blocks on the back-pressure wait
			// in onNodeStart().
			layoutTree.removeListener(this);
			logger.trace( 
				Res.formatMessage("stylesheet", 
					"PrintThread.PrintSynchronizer.completedReport", 
					"{0} completed printing report", 
					new Object[] { 
						describeThread() 
					}
			) );
			return Printable.NO_SUCH_PAGE;
		}
		
		/**
		 * Throws the given exception without declaring it.
		 */
		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
		
		/**
		 * Ring buffer holding a contiguous block of the most recent pages, indexed by
		 * page number. Adding to a full buffer removes the lowest page first.
		 */
		class FIFO {
			public static final String copyright="(c) Copyright Example Corp.";
			protected int size;
			protected int highestIndex;
			LayoutNode []slots;
			
			public int getHighestIndex() { return highestIndex; }
			// index of first slot in FIFO
			public int getLowestIndex() { return highestIndex-size+1; }
			public int getCapacity() { return slots.length; }
			public boolean containsIndex(int index) {
				return index>=getLowestIndex() && index<=getHighestIndex();
			}
			
			public FIFO(int capacity) {
				size=0;
				highestIndex=-1;
				slots = new LayoutNode[capacity];
			}
			public void clear() {
				while (size>0) removeHead();
			}
			public LayoutNode getPage(int pageIndex) {
				if (pageIndex>=getLowestIndex() && pageIndex<=getHighestIndex())
					return slots[pageIndex%slots.length];
				
				// pageIndex not in range of cache
				throw new CantHappenException(
					Res.getCodedMessageWithArgs(33102, "stylesheet", 
						"PrintThread.PrintSynchronizer.FIFO.getPage",
						"Internal error: pageIndex {0} out of range ({1},{2}",
						new Object[] {
							pageIndex,
							getLowestIndex(),
							getHighestIndex()
						}
					)
				);
			}
			
			public void add(LayoutNode n) {
				while (isFull()) removeHead();
				highestIndex++;
				// This may overwrite the slot of the page evicted just before. removeHead() never
				// clears slots, so evicted pages are only unreachable through the index range.
				store(n, highestIndex);
				if (size<slots.length)
					size++;
			}
			protected void store(LayoutNode n, int pageIndex) { 
				slots[pageIndex%slots.length]=n;
			}
			protected boolean isFull() { return size>=slots.length; }
			
			protected void removeHead() {
				// Must run before size-- because getLowestIndex() depends on size.
				LayoutNode node=getPage(getLowestIndex());
				logger.trace(
					Res.formatMessage("stylesheet", 
						"PrintThread.PrintSynchronizer.FIFO.removePage",
						"{0} removing page {1} from cache",
						new Object[] {
							describeThread(),
							getLowestIndex()
						}
				) );
				// Each page is reported exactly once, when it leaves the cache, whether through
				// eviction or through clear().
				if (listener!=null)
					listener.nodeProcessed(node);
				if (releaseNodes) {
					layoutTree.releasePage(node);
				}
				size--;
			}
		} // class FIFO
	} // class PrintSynchronizer
}
