package com.torberex.pxml.util.regexp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps output streams so that the bytes written through them are matched against a compiled
 * {@link Pattern} and handed, one byte at a time, to a {@link Replacer}.
 */

public interface Matcher {
	/**
	 * Each returned stream starts at the pattern's start state and keeps its own position in it.
	 */
	OutputStream wrap(OutputStream out, Replacer action) throws IOException;
}
