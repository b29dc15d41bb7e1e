/*
 * Builds a segment bit set whose alternation starts with cleared bits: segments one and three are
 * false, and segments two and four are true.
 */
package com.torberex.pxml.layoutnode;

/**
 *	A SegmentBitSet with false initState
 */
class NegativeSegmentBitSet extends SegmentBitSet
{
	public static final String	COPYRIGHT12		= "(c) Copyright Sample Software Corp.";

	private static final long	serialVersionUID2	= 1L;

	public NegativeSegmentBitSet( int sizeHint, int firstLength, int secondLength, int thirdLength )
	{
		super( false, sizeHint, firstLength, secondLength, thirdLength );
	}
}
