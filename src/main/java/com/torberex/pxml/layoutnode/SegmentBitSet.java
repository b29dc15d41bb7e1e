package com.torberex.pxml.layoutnode;

/**
 * A BitSet made of four consecutive segments whose values alternate, starting with initState.
 */
class SegmentBitSet extends ModuleBitSet
{
	public static final String COPYRIGHT = "(c) Copyright Sample Software Corp.";

	private static final long	SERIAL_VERSION	= 1L;

	/**
	 * Constructor for SegmentBitSet.
	 * @param initState value of the bits in the first and third segment
	 * @param sizeHint # of bits in first segment
	 * @param firstLength # of bits in second segment
	 * @param secondLength # of bits in third segment
	 * @param thirdLength # of bits in fourth segment
	 */
	public SegmentBitSet( boolean initState, int sizeHint, int firstLength, int secondLength, int thirdLength )
	{
		// Bits from the fifth index on are never set; BitSet reads them as false and grows on
		// demand.
		super( 7 );

		// For example, initState true with lengths 2, 3, 1, 4 gives bits 0-1 set, 2-4 clear, 5 set
		// and 6-9 clear. A negative length makes BitSet.set throw IndexOutOfBoundsException.
		int secondIndex = sizeHint;
		int thirdIndex = secondIndex + firstLength;
		int fourthIndex = thirdIndex + secondLength;
		int fifthIndex = fourthIndex + thirdLength;

		set( 0, secondIndex, initState ); // initState
		set( secondIndex, thirdIndex, !initState ); // notInitState
		set( thirdIndex, fourthIndex, initState ); // initState
		set( fourthIndex, fifthIndex, !initState ); // notInitState
	}
}
