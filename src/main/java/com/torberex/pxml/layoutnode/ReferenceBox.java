package com.torberex.pxml.layoutnode;

import com.torberex.pxml.locale.Res;
import com.torberex.pxml.shared.AttributeHelper;
import com.torberex.pxml.util.TreeNode;
import com.torberex.pxml.util.TreeVisitor;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * Shows an attribute of a named InfoNode found relative to the current page or, with
 * referencePrevious, of the nearest such node before this one. referenceDefault is returned
 * whenever the lookup fails.
 */
public class ReferenceBox extends PageNoBox
{
	public static final String	COPYRIGHT5			= "(c) Copyright Sample Software Corp.";

	static Logger				LOG					= Logger.getLogger( ReferenceBox.class );

	String						referenceName		; // name of reference

	String						referenceAttribute	; // name of att in reference <InfoNode>

	String						referenceDefault	; // default value for att => "-"

	int							referencePage		; // page number 
	int							referenceOnPage		; // number of the named node on the page
	boolean						referencePrevious	; // take reference name before item

	/**
	 * Constructor for ReferenceBox.
	 * @param level
	 */
	public ReferenceBox( int level )
	{
		super( level );
	}

	@Override
	public void init( Attributes attribs )
	{
		readReferenceAttributes( attribs );

		super.init( attribs );
	}

	/**
	* Read the reference attributes.
	*/
	public void readReferenceAttributes( Attributes attribs )
	{

		referenceName = AttributeHelper.getStringAttribute( attribs, "referenceName", null );

		AttributeHelper.requireAttributeIfMissing( attribs, "referenceName", referenceName );

		referenceAttribute = AttributeHelper.getStringAttribute( attribs, "referenceAttribute", null );

		AttributeHelper.requireAttributeIfMissing( attribs, "referenceAttribute", referenceAttribute );

		referenceDefault = AttributeHelper.getStringAttribute( attribs, "referenceDefault", "-" );

		// With 0, the lookup stays on the starting page itself.
		referencePage = AttributeHelper.getIntAttribute( attribs, "referencePage", 0 );
		// The default -1 selects the last node named referenceName, searching backwards.
		referenceOnPage = AttributeHelper.getIntAttribute( attribs, "referenceOnPage", -1 );
		referencePrevious = AttributeHelper.getBooleanAttribute( attribs, "referencePrevious", false );
	}

	/**
	 * Get the reference page using start as the starting node, and the
	 * refernce page to establish the destination page.
	 * @param start is the extant page
	 * @return a reference to the page holding information
	 */
	public PropagatingBox findReferencePage( PropagatingBox start )
	{
		PropagatingBox ln = null;

		/* return the reference node for the number given */

		LayoutNode ref = findReferenceNode( start );

		if ( ref == null )
		{

			LOG.warn( Res.getLocalizedMessage( "layoutnode", "ReferenceBox.findReferencePageComplain",
					"{0}: Can''t find reference page (val={1})", new Object[]
					{ getDisplayName(), Integer.valueOf( referencePage ) } ) );

		}
		else
		{

			if ( ref instanceof PropagatingBox )
			{
				ln = (PropagatingBox)ref;
			}
			else
			{

				LOG.warn( Res.getLocalizedMessage( "layoutnode", "ReferenceBox.findReferencePageComplain",
						"{0}: Can''t find reference page (found page but is is not of propagating type ({1})) start={2} start.prev={3}",
						new Object[]
						{
								getDisplayName(),
								ref.getDisplayName(),
								start.getDisplayName(),
								start.previousSibling != null ? ((LayoutNode)start.previousSibling).getDisplayName()
										: "null" } ) );

			}
		}

		return ln;

	}

	/**
	 * Get the nth node traveling from home.
	 * @param home is the start of the search
	 * @return the node found.
	 */
	public LayoutNode findReferenceNode( LayoutNode home )
	{
		LayoutNode ret = null;

		//this becomes the right abs position for the next page
		int lly = referencePage;

		/* cope with reverse numbering */

		ret = home;

		// Positive values step forward that many times with findFirstChild(), and negative values
		// step back with findLastChild(). For example, 2 steps forward twice. A null step ends the
		// walk with null.
		if ( referencePage >= 0 )
		{

			while ( ret != null && lly-- > 0 )
			{
				ret = findFirstChild( ret );
			}

		}
		else
		{

			while ( ret != null && lly++ < 0 )
			{
				ret = findLastChild( ret );
			}
		}

		return ret;
	}

	/**
	 * Find the first child under node which is PAGE level.
	 * @param node is the start
	 * @return the first page node.
	 */
	protected LayoutNode findFirstChild( LayoutNode node )
	{
		// The visitor stops at the first level-0 node named pageName.
		FirstChildFinder fcf = new FirstChildFinder();
		node.traverseUpForward( fcf );
		return fcf.found;
	}

	/**
	 * Find the last child under node which is PAGE level.
	 * @param node is the start
	 * @return the last page node.
	 */
	protected LayoutNode findLastChild( LayoutNode node )
	{
		// Uses the same finder traversed backwards, so it yields the nearest match in that
		// direction.
		FirstChildFinder fcf = new FirstChildFinder();
		node.traverseUpBackward( fcf );
		return fcf.found;
	}

	/**
	 * Travel the children of the page node given by start
	 * to find the InfoNode with the name given by referenceOnPage.
	 * @param start is the current page
	 * @return the InfoNode found.
	 */
	public InfoNode findReferenceInfoNode( PropagatingBox start )
	{
		InfoNode info = null;

		/* return the reference node for the number given */

		LayoutNode ref = findReferenceOnPageNode( start );

		if ( ref == null )
		{

			LOG.warn( Res.getLocalizedMessage( "layoutnode", "ReferenceBox.findReferenceOnPageComplain",
					"{0}: Can''t find reference on page (page={1} val={2})", new Object[]
					{ getDisplayName(), start.getDisplayName(), Integer.valueOf( referenceOnPage ) } ) );

		}
		else
		{

			if ( ref instanceof InfoNode )
			{
				info = (InfoNode)ref;
			}
			else
			{

				LOG.warn( Res.getLocalizedMessage( "layoutnode", "ReferenceBox.findReferenceOnPageComplain",
						"{0}: Can''t find reference page (found reference but is is not of InfoNode type ({1}))",
						new Object[]
						{ getDisplayName(), ref.getDisplayName() } ) );

			}
		}

		return info;

	}

	public LayoutNode findReferenceOnPageNode( PropagatingBox home )
	{
		LayoutNode ret = null;

		//negative values count from the end of the page

		if ( referenceOnPage >= 0 )
		{
			// For example, 2 returns the second node named referenceName in forward order.
			NthNamedNodeFinder nnnf = new NthNamedNodeFinder( referenceOnPage );
			home.traverse( nnnf );
			ret = nnnf.found;
		}
		else
		{
			// For example, -2 returns the second match counted from the end.
			NthNamedNodeFinder nnnf = new NthNamedNodeFinder( 0 - referenceOnPage );
			home.traverseReverse( nnnf );
			ret = nnnf.found;
		}

		return ret;
	}

	@Override
	public String computeText()
	{
		String ret = null;

		/* if this should be taken from the previous InfoNode */

		if ( referencePrevious )
		{
			ret = getTextByPreviousReference();
		}
		else
		{
			ret = getReferenceText();
		}

		return ret;

	}

	/**
	 * Get the value of the attribute referencePrevious to this node.
	 */
	protected String getTextByPreviousReference()
	{
		String ret = null;

		InfoNode prev = findPreviousInfoNode( this );

		if ( prev == null )
		{

			LOG.warn( Res.getLocalizedMessage( "layoutnode", "ReferenceBox.getTextByReferencePrevious",
					"{0}: Can''t resolve reference to InfoNode with name \"{1}\" previous to this location.",
					new Object[]
					{ getDisplayName(), referenceName } ) );

			//use default value
			ret = referenceDefault;

		}
		else
		{
			ret = getReferencedAttribute( prev );
		}

		return ret;
	}

	/**
	 * Get the next InfoNode previous to this node.
	 */
	protected InfoNode findPreviousInfoNode( LayoutNode home )
	{
		LayoutNode prev = home;

		// Starts with home itself, so a matching home is returned directly.
		while ( prev != null )
		{
			if ( hasReferenceName( prev ) )
			{
				// hasReferenceName() has already checked that this is an InfoNode.
				return (InfoNode)prev;
			}

			prev = getPreviousNode( prev );
		}

		return null;

	}

	/**
	 * Return the node previous to prev.
	 * @param prev is the current node
	 * @return the previous node
	 */

	protected LayoutNode getPreviousNode( LayoutNode prev )
	{

		// Walks in reverse document order: the previous sibling's deepest last descendant, else
		// the parent. The result is null above the root.
		if ( prev.previousSibling == null )
		{

			//if we cannot find a previous sibling, try the parent

			prev = (LayoutNode)prev.parent;

		}
		else
		{

			//if we find a previous sibling, take back that way to find the last sub-sibling

			prev = (LayoutNode)prev.previousSibling;

			while ( prev.lastChild != null )
			{
				prev = (LayoutNode)prev.lastChild;
			}
		}

		return prev;

	}

	/**
	 * Does this node have the referenceName.
	 * @param prev is the node to test
	 * @return true if node name is reference name
	 */
	protected boolean hasReferenceName( LayoutNode prev )
	{
		return prev instanceof InfoNode && prev.getName().equals( referenceName );
	}

	protected String getReferenceText()
	{
		String ret = null;

		//this becomes the right abs position for the next page

		PropagatingBox start = PageNumberManager.findPropagatingParent( this, null );

		if ( start != null )
		{
			PropagatingBox ref = findReferencePage( start );

			if ( ref != null )
			{
				InfoNode reference = findReferenceInfoNode( ref );
				if ( reference != null )
				{
					ret = getReferencedAttribute( reference );
				}
				else
				{
					ret = referenceDefault;
				}
			}
			else
			{
				ret = referenceDefault;
			}

		}
		else
		{

			ret = referenceDefault;
		}

		return ret;
	}

	/**
	 * Get the attribute from the reference node.
	 * @param reference is the source node
	 * @return the reference text
	 */
	protected String getReferencedAttribute( InfoNode reference )
	{

		String ret = AttributeHelper.getStringAttribute( reference.getInfoAttributes(), referenceAttribute, null );

		if ( ret == null )
		{

			LOG.warn( Res.getLocalizedMessage( "layoutnode", "ReferenceBox.getAttributeValueWarn",
					"{0}: Referenced InfoNode does not have the attribute \"{1}\"", new Object[]
					{ getDisplayName(), referenceAttribute } ) );

			//use default value
			ret = referenceDefault;
		}

		return ret;

	}

	/**
	 * Find the first child of a PAGE BOX.
	 */
	class FirstChildFinder implements TreeVisitor
	{
		public static final String	COPYRIGHT	= "(c) Copyright Sample Software Corp.";

		/** The first child page box found */
		LayoutNode	found	= null;

		@Override
		public boolean enter( TreeNode tn, int level )
		{
			LayoutNode pb = (LayoutNode)tn;

			// Returning false stops the traversal at the match.
			if ( level == 0 && pb.getName().equals( pageName ) )
			{
				found = pb;
				return false;
			}
			else
			{
				return true;
			}
		}

		@Override
		public boolean leave( TreeNode tn, int level )
		{
			return true;
		}
	}

	/**
	 * Find the nth named node.
	 */
	class NthNamedNodeFinder implements TreeVisitor
	{
		public static final String	COPYRIGHT	= "(c) Copyright Sample Software Corp.";

		int							remaining	; // count down this value

		LayoutNode					found		= null; // return this when found

		NthNamedNodeFinder( int n )
		{
			remaining = n;
		}

		@Override
		public boolean enter( TreeNode tn, int level )
		{
			LayoutNode ret = (LayoutNode)tn;

			// The counter drops on each name match. With n of 0, the first visited node is
			// returned whatever its name.
			if ( ret.getName().equals( referenceName ) )
			{
				remaining--;
			}

			if ( remaining <= 0 )
			{
				found = ret;
				return false;
			}
			else
			{
				return true;
			}
		}

		@Override
		public boolean leave( TreeNode tn, int level )
		{
			return true;
		}
	}
}
