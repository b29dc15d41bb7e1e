package com.torberex.pxml.util.regexp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;

/**
 * Receives the bytes written through a stream wrapped by a {@link Matcher}.
 * <p>
 * replaceMatched(...) is called for bytes consumed by the pattern, with the groups the
 * match is inside of and the groups just matched; replaceUnmatched(...) is called for
 * bytes outside any match.
 */

public interface Replacer {
	/**
	 * Called once per matched byte. inside and matched are indexed by group number from 0 and
	 * belong to the DFA, so changing them alters later matches.
	 */
	void replaceMatched(OutputStream out, byte c, BitSet inside, BitSet matched) throws IOException;
	/**
	 * Declares no IOException.
	 */
	void replaceUnmatched(OutputStream out, byte c);

	/**
	 * Invoked when the wrapping stream is flushed, so that the Replacer can write to out
	 * any characters it has held back.
	 */
	void finish(OutputStream out) throws IOException;
}
