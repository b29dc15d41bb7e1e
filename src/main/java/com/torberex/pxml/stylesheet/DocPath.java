package com.torberex.pxml.stylesheet;

import java.util.Vector;

/**
 *
 * A DocPath object represents a simple path through the document such as /html/body/table.
 */

public class DocPath {
	public final static String copyright = "(c) Copyright Example Corp.";
	
	/**
	 * Standard constructor.
	 */
	DocPath() { }

	/**
	 * creates a DocPath using the given String and presuming this String
	 * denotes the first segment in the path.
	 */
	DocPath(String firstSegment) {
		segments.add(firstSegment);
	}
	/**
	 * Returns the current number of segments in this path
	 */
	public int segmentCount() {
		return segments.size();
	}
	/**
	 * Resets this DocPath so it will contain 0 segments
	 *
	 */
	public void reset() {
		segments.clear();
	}
	/**
	 * Returns the segment at the specified index. Any segment in this path can be accessed
	 * through this call.
	 */
	public String segmentAt(int idx) {
		// Throws ArrayIndexOutOfBoundsException for an index outside 0..segmentCount()-1.
		return (String) segments.get(idx);
	}
	/**
	 * Returns the last (most relevant) segment in this path.
	 */
	public String lastSegment() {
		// On an empty path this throws ArrayIndexOutOfBoundsException, and removeLast does the
		// same.
		return (String) segments.get(segments.size()-1);
	}
	/**
	 * Appends the given String as a new segment to this path
	 */
	public void addSegment(String pathElement) {
		segments.add(pathElement);
	}
	/**
	 * Removes the most specific segment from this path
	 *
	 */
	public void removeLast() {
		segments.remove(segments.size()-1);
	}
	/**
	 * Returns true if and only if this DocPath matches the path element by element
	 */
	public boolean matchesPath(DocPath other) {
		// Paths match only with the same length and case-sensitive equal segments. Two empty paths
		// match.
		if(other.segmentCount() != segmentCount()) return false;
		for(int segmentIndex=0; segmentIndex < segmentCount(); segmentIndex++) {
			if(!segmentAt(segmentIndex).equals(other.segmentAt(segmentIndex))) return false;
		}
		return true;
	}
	public String toString() {
		StringBuffer returnValue = new StringBuffer();
		for(int segmentIndex=0; segmentIndex < segments.size(); segmentIndex++) {
			// Segments html and body give "/html/body". An empty path gives "".
			returnValue.append("/" + segments.get(segmentIndex));
		}
		return returnValue.toString();
	}
	protected Vector segments = new Vector();
}
