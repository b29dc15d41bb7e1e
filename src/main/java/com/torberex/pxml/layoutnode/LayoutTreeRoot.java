package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.DocumentStructureException;
import com.torberex.pxml.shared.PageListener;
import com.torberex.pxml.util.CantHappenException;

import java.awt.Graphics2D;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Root node of a layout tree. It manages the pages of the document
 * and hands them to the registered page listeners.
 */

public class LayoutTreeRoot extends LayoutNode implements Document {
  public static final String COPYRIGHT = "(c) Copyright Sample Vendor Inc.";
  static Logger log = Logger.getLogger(LayoutTreeRoot.class);

  public double marginLeft = (double) 0;
  public double marginTop = (double) 0;
  public double marginRight = (double) 0;
  public double marginBottom = (double) 0;
  public double pageWidth = (double) 0;
  public double pageHeight = (double) 0;
  public boolean paginated = false;

  String title = "";
  String author = "";
  String creator = "";
  String subject = "";
  String keywords = "";
  boolean documentComplete = false;
  Vector listeners = new Vector();
  int lowWaterMark;
  int highWaterMark;
  int timeoutMillis;
  int memoryQueueLimit = Integer.MAX_VALUE;

  // Physical page number of each emitted page
  WeakHashMap physicalPageNumbers = new WeakHashMap();

  // Pages released by the listeners that are still to be removed from the tree.
  // Only LayoutNode objects are put in it.
  Vector releasedPages = new Vector();

  AbstractOutputQueue outputQueue = new OutputQueue();

  public Hashtable images = new Hashtable();

  int nextPhysicalPageNo = 1;

  int pageCount = 0;

  LayoutContext context;

  /**
   * Create a new <code>LayoutTreeRoot</code> instance.
   *
   * @param context A <code>LayoutContext</code> value
   * @param eventHandler a listener to register, or null
   * @param marginLeft left margin
   * @param marginTop top margin
   * @param marginRight right margin
   * @param marginBottom bottom margin
   * @param pageWidth width of the page
   * @param pageHeight height of the page
   * @param paginated whether the document is paginated
   * @param lowWaterMark number of pages kept in the tree when releasing pages
   * @param highWaterMark number of pending pages above which output blocks, negative for no limit
   * @param timeoutMillis time to wait for pages to be consumed
   * @param memoryQueueLimit number of queued pages above which the queue is moved to disk
   * @exception AttributeException if the water marks are invalid
   */
  public LayoutTreeRoot(LayoutContext context,
                        PageListener eventHandler,
                        double marginLeft,
                        double marginTop,
                        double marginRight,
                        double marginBottom,
                        double pageWidth,
                        double pageHeight,
                        boolean paginated,

                        int lowWaterMark, int highWaterMark, int timeoutMillis, int memoryQueueLimit) throws AttributeException {
    super(0);
    this.context = context;
    // The content area is the page minus its margins. For example, 595 - 36 - 36 gives a width of
    // 523.
    width = pageWidth - marginLeft - marginRight;
    length = pageHeight - marginTop - marginBottom;

    this.marginLeft = marginLeft;
    this.marginTop = marginTop;
    this.marginRight = marginRight;
    this.marginBottom = marginBottom;
    this.pageWidth = pageWidth;
    this.pageHeight = pageHeight;
    this.paginated = paginated;
    this.lowWaterMark = lowWaterMark;
    this.highWaterMark = highWaterMark;
    this.timeoutMillis = timeoutMillis;
    this.memoryQueueLimit = memoryQueueLimit;
    if (lowWaterMark < 0) {
      throw new AttributeException(getName(),
                                   "lowWaterMark",
                                   Res.getMessage(31336, "layoutnode", "LayoutTreeRoot.LayoutTreeRoot", "invalid value for lowWaterMark (must be integer >= 0) val={0}", new Object[] {Integer.valueOf(lowWaterMark)}));
    }
    // highWaterMark must be negative (no limit) or above lowWaterMark. With lowWaterMark 5 and
    // highWaterMark 3, releasing keeps 5 pages, so the pending count could never fall to 3 and
    // every blocked page would time out.
    if (highWaterMark >= 0 && highWaterMark <= lowWaterMark) {
      throw new AttributeException(getName(),
                                   "lowWaterMark",
                                   Res.getMessage(31337, "layoutnode", "LayoutTreeRoot.LayoutTreeRoot", "invalid value for highWaterMark (must be negative or greater than lowWaterMark) lowWaterMark={0} highWaterMark={1}", 
                                         new Object[] {Integer.valueOf(lowWaterMark),Integer.valueOf(highWaterMark)}));
    }
    if (eventHandler != null) {
      addListener(eventHandler);
    }

    name = "LayoutTreeRoot";
  }

  @Override
  public void init(Attributes atts)
  {
    try {
      super.init(atts);
      readDocumentInfo(atts);
      try {
        // Listeners are started after readDocumentInfo, so the title and other document info are
        // already set.
        fireDocumentStarted();
      }
      catch (AttributeException ae) {
        // An AttributeException is passed on as is rather than being wrapped by the SAXException
        // clause.
        throw ae;
      }
      catch (SAXException e) {
        throw new AttributeException(getName(), "", Res.getMessage(31338, "layoutnode", "LayoutTreeRoot.init", "SAXException: failed to initialize (cause={0}).", new Object[] { e.getMessage() }), e);
      }
    }
    catch (Throwable t) {
      // T is inferred as an unchecked type, so checked exceptions pass through without a throws
      // clause. The call never returns; the return type only lets callers write "throw".
      throw rethrowUnchecked(t);
    }
  }

  private void writeObject(final ObjectOutputStream stream) throws IOException {
    // With assertions enabled, serializing the root fails here. Spooled pages have their parent
    // cut, so the root is not reached.
    assert (false);
    stream.defaultWriteObject();
  }

  
  void readDocumentInfo(Attributes atts) {
    title = AttributeHelper.getString(atts, "title", title);
    author = AttributeHelper.getString(atts, "author", author);
    creator = AttributeHelper.getString(atts, "creator", creator);
    subject = AttributeHelper.getString(atts, "subject", subject);
    keywords = AttributeHelper.getString(atts, "keywords", keywords);
  }

  public String getTitle() {
     return title;
  }

  public String getAuthor() {
     return author;
  }

  public String getCreator() {
     return creator;
  }

  public String getSubject() {
     return subject;
  }

  public String getKeywords() {
     return keywords;
  }

  public void onReset() { }

  /**
   * Called when a start element is received.
   *
   * @param atts an <code>Attributes</code> value
   */
  @Override
  public void startElement(final Attributes atts) {};

  /**
   * Called when an end element is received.
   *
   * @param atts an <code>Attributes</code> value
   */
  @Override
  public void endElement(final Attributes atts) {};
  
  protected void finishDocument() { }
  /**
   * Applies the position, the margins and the transformation of this root
   * to the given graphics.
   *
   * @param targetGrafics a <code>Graphics2D</code> as rendering target
   *
   */
  public void transformGraphics(final Graphics2D targetGrafics) {
     // The position plus the left and top margins is applied before the root's own transformation.
     targetGrafics.translate(x + marginLeft, y + marginTop);
     targetGrafics.transform(getTransform());
  }

  // The root's size is the page area given to the constructor; there is no parent to measure.
  @Override
  public void readWidth(Attributes atts) { }

  @Override
  public void readLength(Attributes atts) { }

  // Pages are not stacked: each page starts at the origin of the page area.
  @Override
  public void stackChild(LayoutNode page) { }

  // Queues a new page for output; the queue emits the pages
  // as soon as they are ready.
  @Override
  public synchronized void enqueuePage(LayoutNode page)  {
    // This counts enqueued pages, not emitted ones, and size() returns it.
    pageCount++;
    outputQueue.enqueue(page);
  }


  // Emits a page to the listeners and waits for pages to be consumed
  // when there are more pending pages than the high water mark allows.
  void outputPage(LayoutNode page)  {
    try {
      // Physical numbers follow output order and start at 1. The map is weak, so entries disappear
      // once a page is no longer referenced. indexOf fails for pages that never went through here.
      physicalPageNumbers.put(page, Integer.valueOf(nextPhysicalPageNo++));
      page.prepareLayout();
      fireNewPage(page);
      // Pages released by listeners during onNodeStart are removed before the mark is checked.
      // After onTreeComplete the check is repeated so that listeners get a chance to consume pages
      // before this thread blocks.
      releaseConsumedPages ();
      if (isOverHighWaterMark()) {
        firePageQueueFull();
        releaseConsumedPages();
        if (isOverHighWaterMark()) {
          try {
            synchronized (this) {
              // wait gives up the monitor, so the synchronized releasePage can run and notify.
              // There is a single wait: an interrupt or early wakeup goes straight to the re-check
              // below and may end in the timeout exception.
              wait (timeoutMillis);
            }
          }
          catch (InterruptedException e) { }
          if (isOverHighWaterMark ()) {
            throw new DocumentStructureException(Res.getMessage(31339, "layoutnode", "LayoutTreeRoot.outputPage", "Timeout: Page was not consumed within {0} milliseconds", 
            new Object[] {Integer.valueOf(timeoutMillis)}));
          }
        }
      }
    }
    catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

  protected boolean isOverHighWaterMark () {
    // Pending pages are children not yet released. With highWaterMark 4, 7 children and 2 released
    // pages, 5 > 4 is over the mark.
    return highWaterMark >= 0 && (childCount - releasedPages.size()) > highWaterMark;
  }
  

  protected synchronized void releaseConsumedPages() {
    assert childCount >= releasedPages.size() : "childCount<releasedPages.size()";
    // At most childCount - lowWaterMark pages are removed, so lowWaterMark pages stay in the tree.
    // For example, childCount 10, lowWaterMark 3 and 4 released pages remove 4, while childCount 5
    // removes only 2. If childCount is below lowWaterMark the count is negative, and nothing is
    // removed or notified.
    int releaseCount = Math.min(childCount-lowWaterMark,releasedPages.size());
    // Walking down from the end lets remove(i) drop entries without shifting the indexes still to
    // be visited.
    for (int i = releaseCount-1; i>=0; i--) {
      LayoutNode layoutNode = (LayoutNode) releasedPages.get(i);
      layoutNode.remove();
      // The parent is set back to this root after remove, so listeners in firePageRemoved still
      // see the page under this root. getNextNode then returns the page itself, and indexOf finds
      // its number.
      layoutNode.parent = this;
      releasedPages.remove(i);
      firePageRemoved (layoutNode);
    }
    if (releaseCount > 0) {
      // This wakes the thread blocked in outputPage, and only when something was actually removed.
      notify();
    }
  }

  public synchronized void releasePage(final LayoutNode page)
  {
    assert page != null : "page==null";
    releasedPages.add(page);
    releaseConsumedPages();
  }


  // Flushes the output queue and notifies the listeners that the document is complete
  @Override
  public void complete(Object o) {
    super.complete (o);
    // Every queued page is emitted before documentComplete is set and before listeners get
    // onTreeEnd.
    outputQueue.flush();
    this.documentComplete = true;
    fireDocumentCompleted();
    releaseConsumedPages();
  }

  public boolean isDocumentComplete() {
    return this.documentComplete;
  }


  public void addListener (PageListener  listener){
    releaseConsumedPages();
    listeners.add(listener);
  }

  public void removeListener (PageListener  listener) {
    releaseConsumedPages();
    listeners.remove(listener);
  }

  protected void fireDocumentStarted() throws SAXException {
    for (int i = 0; i < listeners.size(); i++) {
      ((PageListener)listeners.get(i)).onTreeStart(this);
    }
  }

  protected void fireNewPage(final LayoutNode newNode)
     throws AttributeException, DocumentStructureException
  {
    try {
      for (int i = 0; i < listeners.size(); i++) {
         ((PageListener)listeners.get(i)).onNodeStart(newNode);
      }
    }
    catch (AttributeException ae)
       { throw ae; }
    catch (DocumentStructureException dse)
       { throw dse; }
    catch (SAXException e) {
      throw new AttributeException(getName(), "", Res.getMessage(31340, "layoutnode", "LayoutTreeRoot.fireEventNewPage", "SAXException: failed to create page (cause={0}).", new Object[] { e.getMessage() }), e);
    }
  }

  protected void fireDocumentCompleted()
  {
    try {
      // onTreeEnd throws no checked exception (see PageListener).
      for (int i = 0; i < listeners.size(); i++) {
        ((PageListener)listeners.get(i)).onTreeEnd(this);
      }
    }
    catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

  protected void firePageQueueFull()
  {
    for (int i = 0; i < listeners.size(); i++) {
      ((PageListener)listeners.get(i)).onTreeComplete(this);
    }
  }

  protected void firePageRemoved(final LayoutNode page)
  {
    log.trace(Res.getMessage("layoutnode", "LayoutTreeRoot.fireEventPageRemoved", "INFO: Removing page={0}", new Object [] {page}));
    for (int i = 0; i < listeners.size(); i++) {
      ((PageListener)listeners.get(i)).onNodeEnd(page);
    }
  }

  /**
    *  Return whether the page is paginated
  */
  @Override
  public boolean isEditable()
  {
    return paginated;
  }

  @Override
  public PxmlImage getImage(String urlKey)
  {
    return (PxmlImage)images.get(urlKey);
  }

  @Override
  public void putImage(PxmlImage img, String imageKey)
  {
    images.put(imageKey, img);
  }

  /**
   * Returns the top-most ancestor of the node below this root,
   * or the node itself if its parent is this root or it has no parent.
   * 
   * @param node a node of the tree
   * @return the top-most ancestor of node below this root
   */
  @Override
  public LayoutNode getNextNode(final LayoutNode node) {
    LayoutNode result = node;
    // This stops at this root or at a node without a parent. For root > page > box > text,
    // getNextNode(text) is page.
    for (LayoutNode ancestor = node.getParent(); ancestor != null && ancestor != this; ancestor = ancestor.getParent()) {
      result = ancestor;
    }
    return result;
  }


  @Override
  public int indexOf(LayoutNode node) {
    Integer mapVal = ((Integer)physicalPageNumbers.get(getNextNode(node)));
    if (mapVal==null) {
      throw new CantHappenException (Res.getMessage(31342, "layoutnode", "LayoutTreeRoot.getPhysicalPageNo", "Internal error: Page not in map"));
    }
    return mapVal.intValue();
 }

  @Override
  public int size() {
    return pageCount;
  }


  @Override
  public LayoutContext getContext() {
    return context;
  }

  @Override
  public void setOutputQueue(AbstractOutputQueue  anOutputQueue) {
    outputQueue = anOutputQueue;
  }

  @Override
  public AbstractOutputQueue  getOutputQueue() {
    return outputQueue;
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }

  public abstract static class AbstractOutputQueue {
    public static final String COPYRIGHT = "(c) Copyright Sample Vendor Inc.";
    public abstract void addBox(PropagatingBox box, PageNumberFormatter fmt);

    public abstract void close(PageNumberFormatter fmt);

    public abstract void enqueue(final LayoutNode newPage);

    public abstract void releaseBox(PropagatingBox box);

    public abstract void flush();

    protected void emit (LayoutNode page) {
      LayoutTreeRoot layoutTreeRoot = (LayoutTreeRoot)page.getDocument();
      layoutTreeRoot.outputPage(page);
    }
  }

  public class OutputQueue extends LayoutTreeRoot.AbstractOutputQueue {
    public static final String COPYRIGHT11 = "(c) Copyright Sample Vendor Inc.";
    // Boxes still waiting to be released, mapped to the page that contains them
    Hashtable pendingBoxes = new Hashtable();
    boolean closed = false;
    Vector pendingNodes = new Vector();

    @Override
    public void addBox(PropagatingBox box, PageNumberFormatter fmt) {
      if (!closed) {
        // Each pending box is mapped to its page below the root. That page and every page after it
        // are held back until the box is released.
        pendingBoxes.put(box, getNextNode(box));
      }
    }

    @Override
    public void close (PageNumberFormatter fmt) {
      closed = true;
      pendingBoxes.clear();
    }

    @Override
    public void enqueue(final LayoutNode newPage) {
      pendingNodes.add(newPage);
      flushReady();
      if (pendingNodes.size() > memoryQueueLimit) {
        // Past memoryQueueLimit pending pages, e.g. the 101st with a limit of 100, all pending
        // pages move to a disk spool. From then on pages are emitted only by flush, since the disk
        // queue ignores boxes.
        outputQueue = new DiskOutputQueue(this);
      }
    }


    @Override
    public void releaseBox(PropagatingBox box) {
      if (pendingBoxes.isEmpty()) {
        return;
      }

      if (closed) {
        return;
      }

      removeWaiting(box);
      if (box instanceof PropagatingBox) {
        // The chain of originals is released too, each as its own pending box.
        for (PropagatingBox originalBox = (box).getOriginal(); originalBox != null; originalBox = originalBox.getOriginal()) {
          removeWaiting(originalBox);
        }
      }

    }

    @Override
    public void flush()  {
      while (! pendingNodes.isEmpty()) {
        // The page is removed only after it is output. If outputPage throws, it stays at the head
        // of the queue.
        outputPage((LayoutNode)pendingNodes.get(0));
        pendingNodes.remove(0);
      }
    }


    void removeWaiting(LayoutNode box) {
      if ((pendingBoxes.remove(box)) != null) {
        flushReady();
      }
    }


    public void flushReady() {
      // Pages leave strictly in order, so a page that is not ready blocks all later ones.
      while (!pendingNodes.isEmpty() && isReady((LayoutNode)pendingNodes.get(0))) {
        outputPage((LayoutNode)pendingNodes.get(0));
        pendingNodes.remove(0);
      }
    }

    public void dumpDebug() {
      System.err.println ("DEBUG debugging output queue");
      for (Iterator i = pendingBoxes.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry me = (Map.Entry)i.next();
        System.err.println ("DEBUG waiting for node " + me.getKey() + " on pysical page " + me.getValue());
      }

    }


    public boolean isEmpty() {
      return pendingNodes.isEmpty();
    }

    boolean isReady(LayoutNode node) {
      // Once closed, no page counts as ready, and only flush emits the remaining pages.
      return !closed && !pendingBoxes.containsValue(node);
    }
    

  }

  public class DiskOutputQueue extends LayoutTreeRoot.AbstractOutputQueue{
    PageSpool spool;

    public DiskOutputQueue(OutputQueue outQueue) {
      try {
        try {
          spool = new PageSpool();
          while (!outQueue.pendingNodes.isEmpty()) {
            spool.write((LayoutNode)outQueue.pendingNodes.get(0));
            outQueue.pendingNodes.remove(0);
          }
        }
        catch (IOException e) {
          throw new AttributeException(getName(),
                                       "",
                                       Res.getMessage(31343, "layoutnode", "LayoutTreeRoot.DiskOutputQueue.DiskOutputQueue", "IOException: failed to transform memory queue into disk queue (cause={0}).", new Object[] { e.getMessage() }), e);
        }
      }
      catch (Throwable t) {
        throw rethrowUnchecked(t);
      }
    }

    @Override
    public void addBox(PropagatingBox box, PageNumberFormatter fmt) {
    }

    @Override
    public void close(PageNumberFormatter fmt) {
    }

    @Override
    public void enqueue(final LayoutNode newPage) {
      try {
        try {
          spool.write(newPage);
        }
        catch (IOException e) {
          throw new AttributeException(getName(),
                                       "",
                                       Res.getMessage(31344, "layoutnode", "LayoutTreeRoot.DiskOutputQueue.outputPage", "IOException: failed to write page to disk queue (cause={0}).", new Object[] { e.getMessage() }), e);
        }
      }
      catch (Throwable t) {
        throw rethrowUnchecked(t);
      }
    }

    @Override
    public void flush() {
      try {
        LayoutNode previous = null;
        try {
          LayoutNode currentLayoutNode;
          while ((currentLayoutNode = spool.read())!= null) {
            // Sibling links were cut when spooling and are rebuilt here in read order. The first
            // page gets no previous sibling.
            currentLayoutNode.previousSibling = previous;
            if (previous!=null) {
              previous.nextSibling = currentLayoutNode;
            }
            outputPage(currentLayoutNode);
            previous=currentLayoutNode;
          }
        }
        catch (IOException  e) {
           throw new AttributeException(getName(), "", Res.getMessage(31345, "layoutnode", "LayoutTreeRoot.DiskOutputQueue.eventDocumentCompleted", "IOException: failed to flush queue to disk (cause={0}).", new Object[] { e.getMessage() }), e);
        }
        // The file is deleted only after all pages are output. On an IOException it stays until
        // the JVM exits.
        spool.delete();
      }
      catch (Throwable t) {
        throw rethrowUnchecked(t);
      }
    }

    @Override
    public void releaseBox(PropagatingBox box) {
    }
  }


  class PageSpool {
    ObjectOutputStream output;
    File file;
    ObjectInputStream input;
    int count = 0;
    LayoutNode lastNode = null;

    public PageSpool() throws IOException {
      file = File.createTempFile("report", ".tmp");
      // The temp file is removed at JVM exit even if flush never runs.
      file.deleteOnExit();
      output = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    }


    public void write(LayoutNode page) throws IOException {
      // Once the next page is spooled, the previous one is taken out of the tree. Only the last
      // spooled page stays in the tree until reading starts.
      if (lastNode!=null) {
        lastNode.remove();
      }
      lastNode = page;

      // Writing must not happen after the first read, because read closes the output stream.
      assert(input==null);
      LayoutNode p = ((LayoutNode)page.parent);
      LayoutNode n = ((LayoutNode)page.nextSibling);
      LayoutNode pr = ((LayoutNode)page.previousSibling);
      // Parent and sibling links are cut while writing, so the stream holds only this page's
      // subtree and not the neighbouring pages or the root. The links are restored right after.
      page.parent = null;
      page.nextSibling = null;
      page.previousSibling = null;
      output.writeObject(page);
      page.parent = p;
      page.nextSibling = n;
      page.previousSibling = pr;
      count++;
    }


    public LayoutNode read()  throws IOException {
      // count is decremented on every call. After count pages it returns null on all later calls.
      if (--count < 0) {
        return null;
      }

      if (input==null) {
        if (lastNode!=null) {
          lastNode.remove();
        }
        output.close();
        input = new ObjectInputStream (new BufferedInputStream(new FileInputStream(file)));
      }

      try {
        LayoutNode result = (LayoutNode)input.readObject();
        // Read pages come back detached, so they are hung under this root again before output.
        result.parent = LayoutTreeRoot.this;
        return result;
      }
      catch (ClassNotFoundException e) {
        // The spool only holds objects written by this process, so their classes are loadable.
        throw new CantHappenException ("Huh?");
      }

    }

    public void delete() {
      if (input != null) {
        try {
          input.close();
        }
        catch (IOException e) { }
      }
      file.delete();
    }

  }

}
