/*
 * Builds a segment bit set whose alternation starts with set bits.
 */
package com.torberex.pxml.layoutnode;

/**
 *	A SegmentBitSet with true initState
 */
class PositiveSegmentBitSet extends SegmentBitSet
{
	public static final String	COPYRIGHT		= "(c) Copyright Sample Software Corp.";

	private static final long	SERIAL_VERSION	= 1L;

	public PositiveSegmentBitSet( int sizeHint, int firstLength, int secondLength, int thirdLength )
	{
		// For arguments 2, 3, 1, 2, bits 0–1 are true, bits 2–4 are false, bit 5 is true and bits
		// 6–7 are false.
		super( true, sizeHint, firstLength, secondLength, thirdLength );
	}
}
