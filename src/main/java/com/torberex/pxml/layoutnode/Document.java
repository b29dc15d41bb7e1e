package com.torberex.pxml.layoutnode;

/**
 * Children are reached through size, indexOf and getNextNode. Images are kept in a table keyed by
 * the uid given to putImage. Events leave through the queue set with setOutputQueue.
 */
public interface Document {

    boolean isEditable();

    /**
     * look up image registered with some ID
     * @param uid the ID of the Image to find
     * @return the Image
     */
    PxmlImage getImage(String uid);

    /**
     * put an image into the image table
     * @param image the Image object
     * @param uid a unique handle to retrieve it with
     */
    void putImage(PxmlImage image, String uid);

    public abstract int indexOf(LayoutNode child);
    /**
     * get the output queue to send events out of the doc
     * @return the queue
     */
    public LayoutTreeRoot.AbstractOutputQueue getOutputQueue();

    /**
     * set the output queue to send events out of the doc
     * @param oq the queue
     */
    public void setOutputQueue(LayoutTreeRoot.AbstractOutputQueue oq);

    /**
     * get the node that comes after the given node
     * @param node a node
     */
    public LayoutNode getNextNode(LayoutNode node);

    /**
     * get the number of children
     * @return number of children
     */
    public int size();

    /**
     * Get the context that this LayoutNode is running in.
     * @return the context
     */
    public LayoutContext getContext();
}
