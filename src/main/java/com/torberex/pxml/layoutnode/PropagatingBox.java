package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeException;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.shared.WidthLengthFunctionResolver;
import com.torberex.pxml.stylesheet.PxmlLayouter;
import com.torberex.pxml.util.CantHappenException;
import com.torberex.pxml.util.Util;
import com.torberex.pxml.util.expressionparser.ExpressionException;
import com.torberex.pxml.util.expressionparser.ExpressionParser;
import com.torberex.pxml.util.expressionparser.UnknownUnitException;
import com.torberex.pxml.util.expressionparser.VariableResolver;

import java.awt.geom.Point2D;
import java.lang.ref.WeakReference;

import javax.swing.Icon;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Length computing superclass for LayoutNodes that can be cloned on initialization.
 * <p>
 * When a child that already has a predecessor is initialized and does not fit in the length left,
 * this node clones itself. The clone becomes the new child of the parent and receives the
 * remaining children.
 */
public class PropagatingBox extends LayoutNode
{
	/**
	 * Cloning is driven by eventInitializedChildIntern(): a child with a predecessor that does not
	 * fit makes this node clone itself. initClone() then resets the clone for the remaining children.
	 */
	public static final String COPYRIGHT = "(c) Copyright Sample Software Corp.";

	static Logger LOG = Logger.getLogger( PropagatingBox.class );

	/**
	 * Both shrink flags are only consulted in initClone(). A missing attribute makes them true.
	 */
	boolean			propagateShrinkWidth		; //if true, a dynamic width is taken from the parent after cloning, otherwise the width is no longer dynamic
	boolean			propagateShrinkLength		; //if true, a dynamic length is taken from the parent after cloning, otherwise the length is no longer dynamic
	/**
	 * initClone() increments it on the new clone, and getDisplayName() appends it after a dot.
	 */
	int				cloneCount				= 0	; //this will be 0 for the template ( non cloned child ) and >0 for clones

	/**
	 * initClone() points this family's reference at the newest clone, so the family always refers
	 * to the most recent member it was given.
	 */
	CloneFamily cloneFamily = new CloneFamily( this ); //this stores the state about all dependent clones

	/* switch to switch off reinitialization after clone phase */
	boolean			reinitWidthAfterCloning		;
	boolean			reinitLengthAfterCloning	;
	/**
	 * Unlike the other flags, splitting is off unless the attribute asks for it.
	 */
	boolean			splitOversizedItems		;

	/**
	 * This reference points to the clone that is the current child of this LayoutNode. In the 
	 * moment the original is cloned, it ( the original ) will get obsolete and the clone will be
	 * the parent of the remaining children.
	 */

	transient WeakReference	cloneRef				;

	/**
	 * This reference points to the original LayoutNode. The content of the clones is identically
	 * to the original, hence referencing here might be helpful 
	 */

	transient WeakReference	originalRef				;

	/**
	 * Length taken by the children placed so far.
	 */
	double			lengthSum					= 0	;

	/**
	 * Construct a new PropagatingBox
	 * 
	 * @param lev root is 0 first level is 1
	 *  
	 */
	public PropagatingBox( int lev )
	{
		super( lev );

	}

	@Override
	public void init( Attributes attr )
	{
		super.init( attr );

		/* read the flag if we shall propagate shrinking of the width */

		readPropagateShrinkWidth( attr );

		/* read the flag if we shall propagate shrinking of the length */

		readPropagateShrinkLength( attr );

		/* read the flag whether the width has to be reinitialized after each cloning */

		readReinitWidthAfterCloning( attr );

		/* read the flag whether the length has to be reinitialized after each cloning */

		readReinitLengthAfterCloning( attr );

		readSplitOversizedItems( attr );
	}

	/**
	 * A missing attribute means true: every clone re-reads a dynamic width from its parent.
	 */
	public void readPropagateShrinkWidth( Attributes attr )
	{

		propagateShrinkWidth = AttributeHelper.getBooleanAttribute( attr, "propagateShrinkWidth", true );
	}

	public void readPropagateShrinkLength( Attributes attr )
	{

		propagateShrinkLength = AttributeHelper.getBooleanAttribute( attr, "propagateShrinkLength", true );
	}

	public void readReinitWidthAfterCloning( Attributes attr )
	{

		reinitWidthAfterCloning = AttributeHelper.getBooleanAttribute( attr, "reinitWidthAfterCloning", true );
	}

	public void readReinitLengthAfterCloning( Attributes attr )
	{

		reinitLengthAfterCloning = AttributeHelper.getBooleanAttribute( attr, "reinitLengthAfterCloning", true );
	}

	public void readSplitOversizedItems( Attributes attr )
	{

		splitOversizedItems = AttributeHelper.getBooleanAttribute( attr, "splitOversizedItems", false );
	}

	/**
	 * A live clone means new children belong to the clone, so arriving here is an internal error.
	 * If the clone was already garbage collected, getClone() is null and the child is appended
	 * here.
	 */
	@Override
	public void eventNewChild( LayoutNode inf )
	{
		//this node is cloned and cloning is already finished
		if ( getClone() != null )
		{
			throw new CantHappenException( Res
					.getCodedMessageWithArgs( 31366, "layoutnode", "PropagatingBox.eventNewChild",
							"Internal error: {0}::eventNewChild() called for a cloned LayoutNode", new Object[]
							{ getDisplayName() } ) );
		}

		appendChild( inf );
	}

	/**
	 * Starts at the predecessor of the last child, so the last child itself never counts. With
	 * zero or one child the result is false. A sibling counts only if it is non-empty and has a
	 * positive length for this node.
	 */
	protected boolean hasPrecedingNonEmptySibling()
	{
		//check if we have a non-empty sibling before the last child
		LayoutNode prev = (LayoutNode)lastChild;

		if ( prev != null )
		{
			prev = (LayoutNode)prev.previousSibling;
		}

		while ( prev != null )
		{
			if ( !prev.isEmptyNode() && prev.getRelativeHeight( this ) > 0 )
			{ //if we have a non-empty previous sibling
				return true;
			}

			prev = (LayoutNode)prev.previousSibling;
		}

		return false;
	}

	/**
	 *	Go 4 length
	 */
	@Override
	public double getInnerLength( LayoutNode node )
	{
		return resolveLength( node );
	}

	/**
	 * The node's own length applies until some non-empty child precedes the last one. From then
	 * on, the evaluated length expression is used.
	 */
	protected double resolveLength( LayoutNode node )
	{
		if ( !hasPrecedingNonEmptySibling() )
		{ //if we have an empty or no previous sibling, go 4 length

			return getOwnLength( node );
		}
		else
		{ //if we have a preceding non-empty sibling go 4 max-parent-length/max-height
			return getEffectiveLength();
		}
	}

	protected double getOwnLength( LayoutNode node )
	{
		return length;
	}

	/**
	 * Converts the parent's width and effective length from the parent's coordinates into ours.
	 * Math.abs drops any sign the transformation introduces. The asserts only fire with assertions
	 * enabled; otherwise a parent that is not a PropagatingBox fails at the cast.
	 */
	protected double getMaxLength()
	{
		Point2D.Double p = new Point2D.Double();

		assert ( getParent() != null ) : "getParent()==null";

		//We don't want to have the whole height, but only the last effective height, that
		//is the height of the parent, but minus the already filled space.
		//To allow computations in the parent coordinate system, the effective size is
		//used and adjusted before the coordinates are transformed to ours ...

		assert ( getParent() instanceof PropagatingBox ) : "!getParent() instanceof PropagatingBox";

		p.x = getParent().getWidth();
		p.y = ((PropagatingBox)getParent()).getEffectiveLength();
		toLocalDelta( p );
		return Math.abs( p.y );
	}

	//returns the evaluated length of this node
	public double getEffectiveLength()
	{
		// Expressions are evaluated only under a PropagatingBox parent, because "max" and "min" go
		// through getMaxLength(), which casts the parent. In every other case, or after a logged
		// evaluation failure, the plain length is returned.
		if ( getParent() instanceof PropagatingBox )
		{
			try
			{
				return evaluateLength( lengthExpression ); //evaluate 
			}
			catch ( AttributeException e )
			{
				LOG.warn( Res.getLocalizedMessage( "layoutnode", "PropagatingBox.getLengthMaxInsideOfNextClone",
						"{0} : failed to evaluate \"length\", msg={1}", new Object[]
						{ getDisplayName(), e.getMessage() } ) );
			}
		}

		//getOwn length here to avoid endless recursion, else we would have effective length with this if()...

		return getOwnLength( null );
	}

	/**
	 * Evaluate the possiblily fixed length attribute
	 */
	public double evaluateLength( String val ) throws AttributeException
	{
		// Both null and "min" resolve to getMaxLength(), "expand" yields 0, and any other value is
		// parsed as an expression.
		if ( val == null || val.equals( "min" ) )
		{
			return getMaxLength(); //expand to parent size
		}
		else if ( val.equals( "expand" ) )
		{
			return 0;
		}
		else
		{ //expression
			return evaluateExpression( val );

		}

	}

	protected double evaluateExpression( String val ) throws AttributeException
	{
		double ret = 0;

		// Names an expression may use: "max" (getMaxLength), "rest" (the parent's remaining length
		// for this node) and "fontsize". Any other name goes to getVariable(). String values are
		// never expected here.
		VariableResolver vr = new VariableResolver()
		{
			@Override
			public double getNumericValue( String key ) throws UnknownUnitException
			{
				if ( key.equals( "max" ) )
				{
					return getMaxLength();
				}
				else if ( key.equals( "rest" ) )
				{

					return getParent().getSiblingHeight( PropagatingBox.this );

				}
				else if ( key.equals( "fontsize" ) )
				{

					return getFontSize(); //return the font size of this node

				}

				return lengthVariable( key );
			}

			@Override
			public String getStringValue( String key )
			{
				throw new CantHappenException( "Huh?" );
			}
		};

		//let ExpressionParser do his job now ..
		try
		{
			ret = ExpressionParser.evalNumeric( val, getContext().getDimensionResolver(), vr, functionResolver );
		}
		catch ( ExpressionException e )
		{
			// Parser errors become an AttributeException naming "length". getEffectiveLength()
			// logs it instead of propagating it.
			throw new AttributeException( getName(), "length", e.getMessage(), e );
		}

		return ret;

	}

	/**
	 *  Handles an initialized child; oversized items may be split into cut-out boxes.
	 */
	@Override
	public void eventInitializedChild( LayoutNode inf )
	{
		//this node is cloned and cloning is already finished
		if ( getClone() != null )
		{
			throw new CantHappenException( Res
					.getCodedMessageWithArgs( 31367, "layoutnode", "PropagatingBox.eventInitializedChild",
							"Internal error: {0}::eventInitializedChild() called for a cloned LayoutNode",
							new Object[]
							{ getDisplayName() } ) );
		}

		// Empty children take no space and never trigger splitting or cloning.
		if ( inf.isEmptyNode() )
		{ //leave out empty nodes ...
			return;
		}

		//split a first item if splitting of oversized items is enabled
		if ( splitOversizedItems && inf.previousSibling == null && !hasPendingInit( inf ) )
		{
			//wrap the current item into a cut-out node for the first part so it can be measured 
			double fromY = 0, toY = fromY + length;
			// Only a first item can be split. Box A wraps the item from fromY 0 to this node's
			// length, e.g. 0 to 500 for a length of 500. Box B starts at toY, here 500.
			LayoutNode item = inf;

			CutOutBox co = new CutOutBox( nodeType + 1 );
			co.reset();
			AttributesImpl attrs = new AttributesImpl();

			AttributeHelper.addAttribute( attrs, "name", "CutOutBoxGeNeRaTeD A" );
			AttributeHelper.addAttribute( attrs, "splitType", "preferBreakpoints" );
			AttributeHelper.addAttribute( attrs, "layoutDirection", "inherit" );
			AttributeHelper.addAttribute( attrs, "fromY", fromY + "" );
			AttributeHelper.addAttribute( attrs, "toY", toY + "" );
			AttributeHelper.addAttribute( attrs, "width", "min" );
			AttributeHelper.addAttribute( attrs, "length", "min" );

			// co takes the item's place before adopting it, and its attributes are read before it
			// receives the initialized item.
			item.replaceWith( co );
			co.eventNewChild( item );
			co.init( attrs );
			co.eventInitializedChild( item );

			co.notifyParent( this );
			// Going through eventInitializedChild() would test co for splitting again.
			eventInitializedChildIntern( co ); // can't call eventInitializedChild() again

			//find next item
			PxmlLayouter pl = getDocument().getContext().getLayouter();
			// Without a layouter, box B is never created.
			if ( pl != null )
			{
				co.getParent();
				// B wraps the node returned by item.getNextNode(), not the item itself.
				inf = item.getNextNode();

				/* create B for remainder */
				co = new CutOutBox( nodeType + 1 );
				//fromY = toY, name=CutOutBoxGeNeRaTeD B

				attrs.clear();
				AttributeHelper.addAttribute( attrs, "name", "CutOutBoxGeNeRaTeD B" );
				AttributeHelper.addAttribute( attrs, "splitType", "preferBreakpoints" );
				AttributeHelper.addAttribute( attrs, "layoutDirection", "inherit" );
				AttributeHelper.addAttribute( attrs, "fromY", toY + "" );
				AttributeHelper.addAttribute( attrs, "width", "min" );
				AttributeHelper.addAttribute( attrs, "length", "min" );

				co.eventNewChild( inf );
				co.parent = this; // readAttributes() wants to access parent
				co.init( attrs );
				co.eventInitializedChild( inf );
				// B is handed to the layouter unattached, together with this node.
				co.parent = null;
				pl.addPending( co, this );
			}
		}
		else
		{
			eventInitializedChildIntern( inf );
		}

		return;
	}

	/**
	 * A child is finished, so its size is known: keep it, or propagate it to a clone.
	 */
	@Override
	public void onChildInitialized( LayoutNode child )
	{
		eventInitializedChildIntern( child );
	}

	/**
	 *  Places an initialized child; a child with a predecessor that does not fit makes this node
	 *  clone itself.
	 */
	public void eventInitializedChildIntern( LayoutNode inf )
	{
		//this node is cloned and cloning is already finished
		if ( getClone() != null )
		{
			throw new CantHappenException( Res.getLocalizedMessage( "layoutnode", "PropagatingBox.eventInitializedChildIntern",
					"{0}::eventInitializedChild() called for a cloned LayoutNode", new Object[]
					{ getDisplayName() } ) );
		}

		if ( inf.isEmptyNode() )
		{
			return;
		}

		// self-placing children are not stacked and take no length
		if ( inf.isSelfPlacing() )
		{
			return;
		}

		// A parent that stacks along this box's length (a page) leaves only its rest to the children
		double room = length;
		double rest = getParent() != null && !( getParent() instanceof Document ) && getParent().lastChild == this
				? getParent().getSiblingHeight( this ) : 0;
		if ( rest > 0.001 && rest < room )
		{
			room = rest;
		}

		//if we have a preceeding child ( or a child already in this iteration ) and no room left...
		if ( inf.previousSibling != null && !hasPendingInit( inf ) && lengthSum + inf.getRelativeHeight( this ) > room + 0.001 )
		{

			// A child with a predecessor that does not fit does not stay here. It is detached, this
			// node clones itself, the clone joins the parent, and the child is redelivered to the clone.
			LayoutNode uninitializedNode = null;
			LayoutNode newNode = inf;

			newNode.remove();

			// A trailing uninitialized node is detached as well. Once the clone exists, its
			// presence is an internal error.
			if ( inf.nextSibling != null ) //if we have an uninitialized successor
			{
				uninitializedNode = (LayoutNode)inf.nextSibling;
				uninitializedNode.remove();
			}

			if ( parent != null && parent instanceof LayoutNode )
			{ //we can do this only if we really have a parent				

				finishElement( this ); //this parent cannot init any more: lay it out and notify the parent

				PropagatingBox cloned;

				try
				{
					cloned = (PropagatingBox)clone();
				}
				catch ( CloneNotSupportedException e )
				{
					throw new CantHappenException( "CloneNotSupportedException:" + e.getMessage() );
				}

				// Set before the clone joins the parent, so from now on eventNewChild() and
				// eventInitializedChild() on this node throw. Because the reference is weak,
				// getClone() returns null again once the clone is collected.
				cloneRef = new WeakReference( cloned );

				getParent().eventNewChild( cloned ); //now the clone is the child of the LayoutNode's parent
				// Must run after the clone has a parent, because initClone() reads getParent() for
				// dynamic width and length.
				cloned.initClone( this ); //cloned has this as a boss, so it has to init it's contents within ...

				//now deliver a which is non-empty and does not have a predecessor to the new layout
				if ( newNode != null )
				{
					// The clone has no children after initClone(). The child therefore arrives
					// without a predecessor and is stacked first, or split if splitting is
					// enabled.
					cloned.eventNewChild( newNode );
					cloned.stackChild( newNode );
					cloned.eventInitializedChild( newNode );
				}

				//... and finaly the next element
				if ( uninitializedNode != null )
				{
					throw new CantHappenException( Res.getCodedMessage( 31369, "layoutnode",
							"PropagatingBox.eventInitializedChildIntern",
							"Internal error: have unitializedChild when cloning" ) );
				}

			}
			else
			{ //we have instead an error !!!
				throw new CantHappenException( Res.getCodedMessage( 31368, "layoutnode",
						"PropagatingBox.eventInitializedChildIntern",
						"Internal error: cannot propagate, parent==null||parent not instanceof LayoutNode" ) );
			}
		}
		else
		{ //the child stays here: it was stacked when it completed (stackChild), so add its length ...
			// For example, lengths 100 and 40 leave lengthSum at 140.
			lengthSum += inf.getRelativeHeight( this ); //...so propagate the needed space
		}
	}

	/**
	 * Re-evaluate the width expression after cloning.
	 */
	protected void reinitWidth( String expression ) throws AttributeException
	{
		setWidthExpression( expression );
	}

	/**
	 * Re-evaluate the length expression after cloning.
	 */
	protected void reinitLength( String expression ) throws AttributeException
	{
		setLengthExpression( expression );
	}

	/**
	 * True for a child the layouter still holds as pending (the remainder of a split item).
	 */
	protected boolean hasPendingInit( LayoutNode child )
	{
		PxmlLayouter pl = getContext().getLayouter();
		return pl != null && pl.isPending( child );
	}

	/**
	 * Called by the layouter before pending nodes are appended to this family. The nodes go to
	 * the latest clone, so there is nothing to prepare.
	 */
	public void prepareInsertion()
	{
	}

	/**
	 * Get a reference to the current clone/reincarnation
	 * @return a reference
	 */
	public PropagatingBox getClone()
	{
		// null both before cloning and after the clone was garbage collected.
		return cloneRef == null ? null : (PropagatingBox)cloneRef.get();
	}

	/**
	 * Get a reference to original which is cloned here
	 */

	public PropagatingBox getOriginal()
	{
		return originalRef == null ? null : (PropagatingBox)originalRef.get();
	}

	/**
	 * Initialize a clone with all needed attributes
	 * @param original is the original node. the original node will get obsolete and a clone will become a parent
	 * The clone keeps some information about it's origin
	 */
	protected void initClone( PropagatingBox original )
	{

		// Children, done flags and lengthSum are reset because the clone starts empty. The length
		// functions and resolver state get this clone as owner, so expressions resolve against the
		// clone.
		cloneFamily.setReference( this );

		originalRef = new WeakReference( original ); //make a reference to the original

		functionResolver = new WidthLengthFunctionResolver( this );

		transformManager = transformManager.copyFor( this );

		/* clear all children */

		firstChild = null; //the new node has no children yet
		lastChild = null; //the new node has no children yet
		childCount = 0;
		laidOut = false;

		lengthSum = 0d;
		stackOffset = 0d;

		cloneCount++;

		//this is the original, the clones are signed by not-null-refs	
		cloneRef = null;

		/* we now might have to reset the width/length */

		if ( propagateShrinkWidth )
		{
			// With propagation on, a dynamic width is re-read from the parent. With it off, the
			// current width stays fixed for this clone.
			if ( shrinkWidth )

			{
				width = getParent().getRelativeWidth( this );
			}
		}
		else
		{
			shrinkWidth = false; //--> this is switched off
		}

		if ( propagateShrinkLength )
		{
			if ( shrinkLength )
			{
				//use the parent length
				length = getParent().getRelativeHeight( this );
			}
		}
		else
		{
			shrinkLength = false; //--> this is switched off
		}

		/* reinitialize width if needed */

		if ( reinitWidthAfterCloning )
		{
			// A failure is only logged, and the width set above is kept.
			try
			{
				reinitWidth( widthExpression );
			}
			catch ( AttributeException e )
			{

				LOG.warn( Res.getLocalizedMessage( "layoutnode", "PropagatingBox.cloneinit",
						"{0} : failed to reinitialize \"width\" after cloning, msg={1}", new Object[]
						{ getDisplayName(), e.getMessage() } ) );
			}
		}

		/* reinitialize length if needed */

		if ( reinitLengthAfterCloning )
		{
			try
			{
				// A failure is only logged, and the length set above is kept.
				reinitLength( lengthExpression );
			}
			catch ( AttributeException e )
			{

				LOG.warn( Res.getLocalizedMessage( "layoutnode", "PropagatingBox.cloneinit",
						"{0} : failed to reinitialize \"length\" after cloning, msg={1}", new Object[]
						{ getDisplayName(), e.getMessage() } ) );
			}
		}

	}

	/**
	 * Get the number of this clone, the original has 0 cloneCount
	 */
	public int getCloneCount()
	{
		return cloneCount;
	}

	public CloneFamily getCloneFamily()
	{
		return cloneFamily;
	}

	protected boolean hasName()
	{
		return name != null && name.length() > 0;

	}

	@Override
	public String getDisplayName()
	{
		// For example, a superclass name of "box" with cloneCount 0 gives "box.0".
		return super.getDisplayName() + "." + cloneCount;
	}

	@Override
	public Icon getOpenIcon()
	{
		// Direct children of the tree root are shown with page icons.
		if ( getParent() instanceof LayoutTreeRoot )
		{
			return Util.getCachedIcon( "/com/torberex/pxml/resources/PAGEBOXOpen.gif" );
		}
		else
		{
			return super.getOpenIcon();
		}
	}

	@Override
	public Icon getClosedIcon()
	{
		if ( getParent() instanceof LayoutTreeRoot )
		{
			return Util.getCachedIcon( "/com/torberex/pxml/resources/PAGEBOXClosed.gif" );
		}
		else
		{
			return super.getClosedIcon();
		}
	}

	@Override
	public synchronized void remove()
	{
		super.remove();
	}

	// Override notifyParent to update the CloneFamily
	@Override
	public void notifyParent( Object notification )
	{
		// A layouter notification marks the family complete and records the latest member's clone
		// count.
		if ( notification instanceof PxmlLayouter )
		{
			cloneFamily.markComplete();
		}

		super.notifyParent( notification );
	}

	/**
	 * False until the family is complete.
	 */
	public boolean isLatestCloneInFamily()
	{
		return getCloneFamily().isLatest( this );
	}

	/**
	* The CloneFamily class provides some common methods and information for the members of a PropagatingBox node,
	* i.e. the template node from the layout file plus all clones of that node.
	*
	* The latest member is held by a WeakReference, so it can be garbage collected.
	*
	* The complete flag is set when the layouter is notified. The cloneCountOfLastInstance is then stored,
	* so it stays available without having to get() the WeakReference, which might evaluate to null.
	*/

	public static class CloneFamily implements java.io.Serializable
	{
		transient WeakReference	reference			; // always the latest in the family (not spooled)
		boolean			complete			= false	; // set when the tree is laid-out
		int				cloneCountOfLastInstance	; // this number will always be available

		public CloneFamily( PropagatingBox pl )
		{
			this.setReference( pl );
		}

		public void setReference( PropagatingBox r )
		{
			reference = new WeakReference( r );
		}

		public PropagatingBox getReference()
		{ // here's a big but: you might get() null!!
			return (PropagatingBox)reference.get();
		}

		/**
		 * Reads the latest member through the weak reference, so that member must still be
		 * reachable when this is called.
		 */
		public void markComplete()
		{
			complete = true;
			cloneCountOfLastInstance = ((PropagatingBox)reference.get()).getCloneCount();
		}

		public boolean isLatest( PropagatingBox pl )
		{
			// Compares by identity. The result is false while the family is incomplete, and after
			// the latest member was collected.
			return complete && pl == reference.get();
		}

		public boolean isComplete()
		{
			return complete;
		}

		public int getCloneCountOfLastInstance()
		{
			return cloneCountOfLastInstance;
		}

		@Override
		public String toString()
		{
			return getClass().getName() + "(" + super.toString() + "): " //
					+ " isComplete=" //
					+ complete //
					+ ", cloneCountOfLastInstance=" //
					+ cloneCountOfLastInstance;
		}
	}

}
