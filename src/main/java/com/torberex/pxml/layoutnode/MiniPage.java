package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.main.StyleSheetMain;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.CantHappenException;

import java.awt.Graphics2D;
import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * Stacks primary-port children down the page between a per-page header and footer, with an
 * optional separator between them. A child that does not fit goes to a clone of this node, which
 * becomes the next page.
 */
public class MiniPage extends PropagatingBox {

    public static final String copyright9 = "(c) Copyright Acme Inc.";

    LayoutNode anyPageHeader; // user supplied header/footer (any page)
    LayoutNode itemSeparator; // user supplied separator (between primary children)
    LayoutNode anyPageFooter;
    LayoutNode firstPageHeader; // user supplied header/footer (first page)
    LayoutNode oddPageHeader; // user supplied header/footer (odd pages)
    LayoutNode evenPageHeader; // user supplied header/footer (even pages)
    LayoutNode firstPageFooter;
    LayoutNode oddPageFooter;
    LayoutNode evenPageFooter;

    // current active header/footer/separator
    LayoutNode activeHeader;
    LayoutNode activeSeparator;
    LayoutNode activeFooter;

    int primaryChildCount = 0; // number of children attached to the primary port
    double usedHeight = 0; // height used by primary LayoutNode children

    /**
     * When set, the header or footer is neither placed nor painted while this node is the latest
     * clone in its family.
     */
    boolean noPageHeadOnLastPage = false;
    boolean noPageTailOnLastPage = false;

    /**
     * When set, the footer is placed directly below the content instead of at the bottom.
     */
    boolean footerFollowsContent = false;

    public MiniPage(int tag) {
        super(tag);
    }

    /**
     * Set the attribute for this element.
     */
    @Override
    public void init(Attributes attr) {
        readPageHeadFlag(attr);
        readPageTailFlag(attr);
        super.init(attr);        
    }

    /**
     * "noPageHeadOnLastPage" wins when present; otherwise "hidePageHeaderOnLastPage" is read. With
     * neither attribute the current value, false by default, is kept.
     */
    public void readPageHeadFlag(Attributes attr) {
        if (AttributeHelper.getString(attr, "noPageHeadOnLastPage", null) != null) {
            noPageHeadOnLastPage = AttributeHelper.getBoolean(attr, "noPageHeadOnLastPage", noPageHeadOnLastPage);
        } else {
            noPageHeadOnLastPage = AttributeHelper.getBoolean(attr, "hidePageHeaderOnLastPage", noPageHeadOnLastPage);
        }
    }

    /**
     * "noPageTailOnLastPage" wins when present; otherwise "hidePageFooterOnLastPage" is read. With
     * neither attribute the current value is kept.
     */
    public void readPageTailFlag(Attributes attr) {
        if (AttributeHelper.getString(attr, "noPageTailOnLastPage", null) != null) {
            noPageTailOnLastPage = AttributeHelper.getBoolean(attr, "noPageTailOnLastPage", noPageTailOnLastPage);
        } else {
            noPageTailOnLastPage = AttributeHelper.getBoolean(attr, "hidePageFooterOnLastPage", noPageTailOnLastPage);
        }
    }

    /**
     * Also moves children that run into the active footer to the next page.
     */
    @Override
    protected void checkOverfull() {
        super.checkOverfull();

        // Skipped entirely once an overflow has already been propagated, either by the superclass
        // step or by an earlier call.
        if (!overflowed) {

            // walk through all the children
            for (LayoutNode child = (LayoutNode) firstChild; child != null;
                    child = (LayoutNode) child.nextSibling) {
                // self-placing children and the active header/footer are skipped
                if (!child.isSelfPlacing() && child != activeHeader && child != activeFooter) {
                    // Room left below the child. Example: length 100, footer 10, child 30 long at
                    // y 70 gives 100 - 10 - 30 - 70 = -10, so 10 units are propagated. A
                    // suppressed footer takes no room.
                    double extra = length - (isFooterSuppressed() ? 0 : getFooterHeight()) - child.getRelativeHeight(this) - Math.abs(child.y);
                    if (extra < -0.001) { // leave some room for possible rounding errors
                        // ...then move the child to next page
                        reportOverfull(0d - extra, true, child);
                        child.overfull = true;
                        overflowed = true;
                    }
                }
            }
        }
    }

    protected double getHeaderHeight() {
        if ( activeHeader != null ) {
            return activeHeader.getRelativeHeight(this);
        }
        return 0d;
    }

    protected double getSeparatorHeight() {
        if ( activeSeparator != null ) {
            return activeSeparator.getRelativeHeight(this);
        }
        return 0d;
    }

    protected double getFooterHeight() {
        if ( activeFooter != null ) {
            return activeFooter.getRelativeHeight(this);
        }
        return 0d;
    }

    /**
     * Update the current header, footer and separator elements based on cloneCount.
     */
    protected void updatePortSlots() {
        // Cleared first so a slot with no matching candidate ends up null, which the height
        // getters read as 0.
        activeHeader = null;
        activeSeparator = null;
        activeFooter = null;

        // cloneCount counts from 0 on the first page, so an even cloneCount is an odd page number.
        // cloneCount 2 is page 3 and takes oddPageHeader. Priority is first page, then odd/even,
        // then any page.
        if (firstPageHeader != null && cloneCount == 0) {
            activeHeader = firstPageHeader;
        } else if (oddPageHeader != null && isEvenPage(cloneCount)) {
            activeHeader = oddPageHeader;
        } else if (evenPageHeader != null && !isEvenPage(cloneCount)) {
            activeHeader = evenPageHeader;
        } else if (anyPageHeader != null) {
            activeHeader = anyPageHeader;
        }
        if (firstPageFooter != null && cloneCount == 0) {
            activeFooter = firstPageFooter;
        } else if (oddPageFooter != null && isEvenPage(cloneCount)) {
            activeFooter = oddPageFooter;
        } else if (evenPageFooter != null && !isEvenPage(cloneCount)) {
            activeFooter = evenPageFooter;
        } else if (anyPageFooter != null) {
            activeFooter = anyPageFooter;
        }

        // The same separator is used on every page.
        activeSeparator = itemSeparator;
    }

    /**
     * True for 0, 2, 4 and so on. For a negative odd number, % gives -1, so the result is false.
     */
    public boolean isEvenPage(int pageNo) {
        return pageNo % 2 == 0;
    }

    /**
     * A child on a named port (header, footer, separator) gets the whole length. Anything else
     * gets the length minus header and footer: 200 - 20 - 15 = 165.
     */
    @Override
    protected double getOwnLength(LayoutNode dummy) {

        return (dummy != null) && (dummy.getPort() != null)
                ? length
                : length - getHeaderHeight() - getFooterHeight();
    }

    /**
     * Return the effective length of the node, taking header/footer
     * height into account
     */
    @Override
    public double getEffectiveLength() {

        // first temporarily set cloneCount to that of the next page
        int saved = cloneCount;
        // Measured with the slots the next page would use. If those leave no room, the page after
        // that is used instead; only one page is skipped.
        cloneCount++;
        updatePortSlots();

        // skip a page that would have no room for content
        if (isOverflowing()) {
            cloneCount++;
            updatePortSlots();
        }
        double effectiveLength =
                 Math.min(getOwnLength(null), super.getEffectiveLength());
        // Restores cloneCount and the slots so this node's own page is unchanged.
        cloneCount = saved;
        updatePortSlots();
        return effectiveLength;
    }

    @Override
    public boolean isValidPort(String port) {
        // Every name here must have a branch in attachPortedChild, which throws for any other
        // port. The second name of each pair (betweenEach, beforeFirst, ...) is an alias.
        return port.equals("itemSeparator") 
            || port.equals("anyPageHeader")
            || port.equals("firstPageHeader")
            || port.equals("anyPageFooter")
            || port.equals("firstPageFooter")
            || port.equals("oddPageHeader")
            || port.equals("evenPageHeader")
            || port.equals("oddPageFooter")
            || port.equals("evenPageFooter")
            || port.equals("betweenEach")
            || port.equals("beforeFirst")
            || port.equals("afterLast")
            || port.equals("firstPageTail")
            || port.equals("oddPageTail")
            || port.equals("evenPageTail");
    }

    /**
     * The separator counts only once a primary child exists, since the next child will follow one.
     * Example: length 200, header 20, footer 15, separator 5. With one 50-long child this gives
     * 110; with none it gives 165.
     */
    @Override
    protected double getAvailableLength() {

        if ( primaryChildCount==0 ) {
            return length - usedHeight - getHeaderHeight() - getFooterHeight();
        } else {
            return length - usedHeight - getHeaderHeight() - getFooterHeight() - getSeparatorHeight();
        }
    }

    /**
     * Returns true if the header and footer leave no room for content
     */
    boolean isOverflowing() {

        // Uses <=, so a header and footer that exactly fill the page (60 + 40 on 100) count as
        // overflowing.
        return length - getHeaderHeight() - getFooterHeight() <= 0;
    }

    /**
     * Returns true if and only if a new clone for a subsequent page would
     * immediately be overflowing.
     */
    boolean wouldOverflowOnNextPage() {

        // temporarily increase the cloneCount
        int saved = cloneCount;
        // Paired with the restore below so the probe leaves this node's slots untouched.
        cloneCount++;
        updatePortSlots();
        boolean overflowing = isOverflowing();
        cloneCount = saved;
        updatePortSlots();

        return overflowing;
    }

    /**
     * A page places its children when they are finished (onChildInitialized), when their size is
     * known, not when they start.
     */
    @Override
    public void eventInitializedChild(LayoutNode child) {
    }

    /**
     * A child provided by the parser has been completely initialized.
     */
    @Override
    public void onChildInitialized(LayoutNode child) {
        try {

            // Only a node that has not been cloned yet accepts parser children.
            if (getClone() != null) {
                throw new CantHappenException(Res.getCodedMessageWithArgs( 31346, "layoutnode", 
                                                                          "MiniPage.eventInitializedChildIntern",
                                                                          "Internal error: {0}::eventInitializedChild() called for a cloned LayoutNode",
                                                                          new Object[] { getDisplayName() } ));
            }

            // see if it is attached to the primary port
            if ( child.getPort() == null ) {

                // Counted before the self-placing filter. A self-placing child therefore still
                // blocks later named-port children and makes getContentLength subtract the
                // separator.
                primaryChildCount++;

                // filter out self-placing nodes
                if ( child.isSelfPlacing() ) {
                    return;
                }

                // check if the child has to go to a new page
                if ( isOverflowing() && !wouldOverflowOnNextPage() || ( child.previousSibling != null && !fitsWithin(child) ) ) {
                    // Separate the surplus from the parentNode...
                    LayoutNode reParent = null;
                    // Reached when this page has no room but the next one would, or when a child
                    // after the first does not fit. In that test && binds before ||.
                    LayoutNode reParent2 = child;
                    child.remove();
                    if (child.nextSibling != null) {
                        reParent = (LayoutNode) child.nextSibling;
                        reParent.remove();
                    }

                    // ...and re-attach it to a clone of this if possible
                    if (parent != null && parent instanceof LayoutNode) {

                        // this page is complete: lay it out and send it to the output
                        finishElement(this);

                        MiniPage clone;
                        try {
                            clone = (MiniPage) clone();
                        } catch (CloneNotSupportedException ex) {
                            throw new CantHappenException("CloneNotSupportedException:" + ex.getMessage());
                        }
                        // Held weakly, so this reference alone does not keep the clone alive.
                        cloneRef = new WeakReference<>(clone);
                        getParent().addChild(clone);
                        // initClone resets the clone's usedHeight and primaryChildCount to 0 and
                        // gives it its own port copies. It must therefore run before the moved
                        // child is added.
                        clone.initClone(this);
                        if (reParent2 != null) {
                            clone.addChild(reParent2);
                            clone.onChildInitialized(reParent2);
                        }
                        // Only the moved child may be re-homed; any node following it makes this
                        // an internal error.
                        if (reParent != null) {
                            throw new CantHappenException( Res.getCodedMessage( 31350, "layoutnode", 
                                                                                "MiniPage.eventInitializedChildIntern", 
                                                                                "Internal error: have unitializedChild when cloning") );
                        }
                    } else {
                        throw new CantHappenException(Res.getCodedMessage( 31349, "layoutnode", 
                                                                           "MiniPage.eventInitializedChildIntern",
                                                                           "Internal error: cannot propagate, parent==null||parent not instanceof LayoutNode"));
                    }

                // the first child goes directly below the header
                } else if (primaryChildCount == 1) {
                    // usedHeight excludes the header, which is added back whenever a position is
                    // computed.
                    child.setY(getHeaderHeight());
                    usedHeight += child.getRelativeHeight(this);

                // place the child below the preceeding child
                } else {
                    // Example: header 20, separator 5, usedHeight 50 puts the child at 75.
                    // usedHeight then grows by 5 plus the child's length.
                    child.setY(usedHeight + getHeaderHeight()  + getSeparatorHeight() );
                    usedHeight += getSeparatorHeight() + child.getRelativeHeight(this);
                }

            // ...else it is a page decoration child: attach it
            } else {

                if ( child.isSelfPlacing() ) {
                    throw new AttributeException( child.getAttributes(), "port", 
                                                   Res.getCodedMessage( 31347, "layoutnode", 
                                                                        "MiniPage.eventInitializedChildIntern",
                                                                        "Nodes attached to named ports may not be self placing") );
                }

                // Primary children are positioned using the header and separator heights, so those
                // must be known before the first primary child arrives.
                if ( primaryChildCount>0 ) {
                    throw new AttributeException( child.getAttributes(), "port", 
                                                   Res.getCodedMessage( 31348, "layoutnode", 
                                                                        "MiniPage.eventInitializedChildIntern",
                                                                        "All nodes attached to named ports must be specified prior to specifying any nodes for the primary port") );
                }

                // detach the child, set parent=this and store it in the slot of its port
                attachPortedChild(child);

                // Refreshed so the height getters see the port node just attached.
                updatePortSlots();
            }
        } catch (Throwable undeclared) {
            // Rethrows any Throwable unchanged, checked ones included.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Reuses replaceWithMe when original is findMe, and deep-copies otherwise. Either way the
     * result is parented to this node.
     */
    protected LayoutNode cloneOrSubstitute(LayoutNode original, LayoutNode findMe, LayoutNode replaceWithMe) {

        LayoutNode clonedChild;
        if ( original == findMe ) {
            clonedChild = replaceWithMe;
        } else {
            clonedChild = original.copyTree();
        }
        clonedChild.parent = this;
        return clonedChild;
    }

    /**
     * Gives this node its own instance of every non-null port node. With all arguments null, as
     * from initClone, each one is deep-copied. The separator is always copied.
     */
    protected void remapPortNodes(LayoutNode firstChild, LayoutNode newFirstChild, LayoutNode lastChild, LayoutNode newLastChild) {

        if ( anyPageHeader != null ) anyPageHeader = cloneOrSubstitute(anyPageHeader,firstChild,newFirstChild);
        if ( itemSeparator != null ) { itemSeparator = itemSeparator.copyTree(); itemSeparator.parent = this; }
        if ( anyPageFooter != null ) anyPageFooter = cloneOrSubstitute(anyPageFooter,lastChild,newLastChild);

        if ( firstPageHeader != null ) firstPageHeader = cloneOrSubstitute(firstPageHeader,firstChild,newFirstChild);
        if ( oddPageHeader != null ) oddPageHeader = cloneOrSubstitute(oddPageHeader,firstChild,newFirstChild);
        if ( evenPageHeader != null ) evenPageHeader = cloneOrSubstitute(evenPageHeader,firstChild,newFirstChild);

        if ( firstPageFooter != null ) firstPageFooter = cloneOrSubstitute(firstPageFooter,lastChild,newLastChild);
        if ( oddPageFooter != null ) oddPageFooter = cloneOrSubstitute(oddPageFooter,lastChild,newLastChild);
        if ( evenPageFooter != null ) evenPageFooter = cloneOrSubstitute(evenPageFooter,lastChild,newLastChild);
    }

    @Override
    public LayoutNode copyTree() {

        // place() puts the header first and the footer last in the child list. The old and copied
        // first and last children are therefore passed on so a port node already copied as a child
        // is matched up.
        MiniPage clone = (MiniPage) super.copyTree();

        // re-find and re-connect the clonedChild to the various ports
        clone.rebuildPorts( (LayoutNode) firstChild, (LayoutNode) clone.firstChild,
                            (LayoutNode) lastChild, (LayoutNode) clone.lastChild );

        return clone;
    }

    /**
     * Header and footer join the child list before the children are placed.
     */
    @Override
    public void place() {

        // 1.place the header and footer
        placeHeader();
        placeFooter();

        // 2.place the children
        super.place();
    }

    /**
     * Prepend the activeHeader node (if not user suppressed and not null).
     */
    public void placeHeader() {

        // The header becomes the first child at y 0. The painters rely on this when they skip it
        // and start separators after it.
        if ( !isHeaderSuppressed() && activeHeader != null ) {
            prependChild(activeHeader);
            activeHeader.setY(0);
        }
    }

    /**
     * Append the activeFooter node last (if not user suppressed and not null).
     */
    public void placeFooter() {

        if ( !isFooterSuppressed() && activeFooter != null ) {
            appendChild(activeFooter);
            // Follows content: usedHeight 120 with header 20 puts the footer at 140. Otherwise it
            // goes to the bottom: length 200 with footer 15 puts it at 185. A length that shrinks
            // to the content ("min") needs the footer below the content, or it cannot shrink.
            if ( footerFollowsContent || shrinkLength ) {
                // place the footer directly below the content
                activeFooter.setY(usedHeight + (isHeaderSuppressed() ? 0 : getHeaderHeight()) );
            } else {
                // place the footer at the bottom of the page
                activeFooter.setY(length - activeFooter.getRelativeHeight(this));
            }
        }
    }

    /**
     * Applies only while this node is the latest clone in its family.
     */
    boolean isHeaderSuppressed() {
        return noPageHeadOnLastPage && isLatestCloneInFamily();
    }

    boolean isFooterSuppressed() {
        return noPageTailOnLastPage && isLatestCloneInFamily();
    }

    @Override
    protected void initClone(PropagatingBox source) {

        // A clone starts as an empty page, so the placement counters restart. Null arguments make
        // rebuildPorts copy every port node.
        super.initClone(source);

        // reset the accumulated height
        usedHeight = 0d;
        primaryChildCount = 0;
        rebuildPorts(null, null, null, null);
    }

    /**
     * Re-connects the port nodes and updates the active header, footer and separator
     */
    public void rebuildPorts( LayoutNode oldNode, LayoutNode newNode, LayoutNode oldNode2, LayoutNode newNode2 ) {
        
        // Remapping comes first so the active slots point at this node's copies.
        remapPortNodes(oldNode,newNode,oldNode2,newNode2);
        updatePortSlots();
    }
    

    /**
     * This method is called when attaching a child to a named port of the
     * MiniPage. It chooses the slot based upon the port of the child
     */
    protected void attachPortedChild(LayoutNode child) {

        // A ported child is kept only in its slot, outside the child list. placeHeader and
        // placeFooter add the active ones back. A later node on the same port replaces an earlier
        // one.
        child.remove();
        child.parent = this;

        if ( child.getPort().equals("anyPageHeader") || child.getPort().equals("beforeFirst") ) {
            anyPageHeader = child; 
        } else if ( child.getPort().equals("itemSeparator") || child.getPort().equals("betweenEach") ) {
            itemSeparator = child;
        } else if ( child.getPort().equals("anyPageFooter") || child.getPort().equals("afterLast") ) {
            anyPageFooter = child;
        } else if ( child.getPort().equals("firstPageHeader") ) {
            firstPageHeader = child;
        } else if ( child.getPort().equals("oddPageHeader") ) {
            oddPageHeader = child;
        } else if ( child.getPort().equals("evenPageHeader") ) {
            evenPageHeader = child;
        } else if ( child.getPort().equals("firstPageFooter") || child.getPort().equals("firstPageTail") ) {
            firstPageFooter = child;
        } else if ( child.getPort().equals("oddPageFooter") || child.getPort().equals("oddPageTail") ) {
            oddPageFooter = child;
        } else if ( child.getPort().equals("evenPageFooter") || child.getPort().equals("evenPageTail") ) {
            evenPageFooter = child;
        } else {
            throw new CantHappenException(Res.getCodedMessageWithArgs( 31351, "layoutnode", 
                                                                       "MiniPage.reAttachPortedChild",
                                                                       "Internal error: {0}::attachPortedChild() invalid port. Port={1}", 
                                                                       new Object[] { getDisplayName(), child.getPort() } ));
        }
    }

    @Override
    public void paintChildren(Graphics2D gc) {

        // compatLevel3 paints the child list as it stands. The other path paints header and footer
        // itself and skips them in the list.
        if ( StyleSheetMain.compatLevel3 ) {
            paintChildrenWithSeparators(gc);
        } else {
            paintHeaderFooterAndChildren(gc);
        }
    }

    /**
     * Paint the MiniPage header, footer, children and separators,
     * leaving out a suppressed header or footer.
     */
    public void paintHeaderFooterAndChildren(Graphics2D gc) {

        // 1.paint the header, if present
        if ( !isHeaderSuppressed() && activeHeader != null ) {
            activeHeader.paintTree(gc);
        }

        // 2.paint the footer, if present
        if ( !isFooterSuppressed() && activeFooter != null ) {
            activeFooter.paintTree(gc);
        }

        // 3.paint the children and separators
        LayoutNode child = (LayoutNode) firstChild;
        if ( child != null ) {

            // paint first child
            if ( child != activeHeader ) {
                child.paintTree(gc);
            }

            // paint remaining children, each preceeded by a separator (if present)
            child = (LayoutNode) child.nextSibling;
            // The footer was painted in step 2 and is appended last, so painting stops there.
            while ( child != null && child != activeFooter) {
                
                // No separator goes between the header and the first content child.
                if ( activeSeparator != null && child.previousSibling != activeHeader ) {
                    // The separator's bottom edge meets the child's top: a child at y 75 with a
                    // 5-long separator puts it at 70. The shared separator's y is overwritten for
                    // every child.
                    activeSeparator.y = child.y - activeSeparator.getRelativeHeight(this);
                    activeSeparator.paintTree(gc); 
                }
                child.paintTree(gc);
                child = (LayoutNode) child.nextSibling;
            }
        }
    }

    /**
     * Paint all the children of the MiniPage, each but the first
     * preceeded by the separator (if present).
     */
    public void paintChildrenWithSeparators(Graphics2D gc) {

        // paint all the children and separators
        LayoutNode child = (LayoutNode) firstChild;
        if ( child != null ) {

            // paint first child
            child.paintTree(gc);

            // paint remaining children, each preceeded by a separator (if present)
            child = (LayoutNode) child.nextSibling;
            while (child != null ) {
                
                // In this mode the header and footer are ordinary children, so the separator is
                // also kept from sitting just after the header or just before the footer.
                if ( activeSeparator != null && child.previousSibling != activeHeader && child != activeFooter ) {
                    activeSeparator.y = child.y - activeSeparator.getRelativeHeight(this);
                    activeSeparator.paintTree(gc); 
                }
                child.paintTree(gc);
                child = (LayoutNode) child.nextSibling;
            }
        }
    }

    /**
     * Layout the children and separators.
     */
    @Override
    public void doLayout() {
        // do the standard layout for children 
        super.doLayout();

        // finally do the layout of the separator itself
        if (activeSeparator != null) {
            // The separator is not in the child list, so it is laid out here on its own.
            activeSeparator.doLayout();
        }        
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so a checked exception passes without being declared.
        // The return type lets callers write "throw sneakyThrow(x)".
        throw (T) thrown;
    }
}
