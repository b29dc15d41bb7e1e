package com.torberex.pxml.util;

import com.torberex.pxml.locale.Res;

/**
 * A growable byte buffer with methods to append raw, octal-escaped
 * and unescaped data.
 */
public class ByteBuffer {

	/** The array of hex bytes */
	static final char[] hexDigits = {'0', '1', '2','3', '4', '5',
	                                 '6', '7', '8','9', 'A', 'B',
	                                 'C', 'D','E', 'F'};


    /**
     * The internal byte array.
     */
    public byte[] data;

    /**
     * The size of this Buffer.
     */
    public int count = 0;

	/**
	 * The array of booleans specifying a escaping of [8-bit] char
	 * codes. <code>true</code> indicates an escaping of the char.
	 */
	public static final boolean[] escapeTable = new boolean[256];

    
	/** 
	 * Constructor.
	 */
	public ByteBuffer() {
		data = new byte[16];
	}

	/** 
	 * Constructor with initial size.
	 *
	 * @param       isize int initial size of <code>data</code>.
	 */
	public ByteBuffer(int isize) {
		// A size of 0 still works because ensureCapacity grows to at least the needed size. A
		// negative size throws NegativeArraySizeException.
		data = new byte[isize];
	}

	/**
	 * Copy Constructor.
	 *
	 * @param       st ByteBuffer
	 */
	public ByteBuffer(ByteBuffer st) {
		data = new byte[st.count];
		// Copies the bytes as they are, escapes included; appendBuffer would unquote them instead.
		appendCopy(st);
	}


	/***
	 * Quoting (escaping) constructor.
	 * See {@link ByteBuffer#ByteBuffer(String)}.
	 * The data is filled into the instantiated <code>this.data</code> bytes.
	 *
	 * @param s The string to be quoted and catenated.
	 * @param escapeTbl Table of booloean per char code indicating the
	 * respective character should be escaped (quoted).
	 */
	public ByteBuffer(String s, boolean[] escapeTbl) {
		// Sized for input without escapes; escapes grow the array as needed.
		data = new byte[s.length()];
		appendEscaped(s, escapeTbl);
	}

	/***
	 * Quoting (escaping) constructor.
	 * See <code>this.appendQuoted</code>.
	 * The data is filled into the instantiated <code>this.data</code> bytes.
	 *
	 * @param s The string to be quoted and catenated.
	 */
	public ByteBuffer(String s) {
		data = new byte[s.length()];
		appendQuoted(s);
	}

    /**
    * Make <code>minimumCapacity</code> bytes space available.
    * A buffer with a length at least <code>minimumCapacity</code>
    * is allocated by the method if needed. Previous content is copied to
    * the new buffer.
    *
    * @param minimumCapacity the minimum <code>data.length</code> after this call.
    */
	public void ensureCapacity(int minimumCapacity) {
		if (minimumCapacity > data.length) {
			// Doubles unless that is still too small: from 16, a need of 20 gives 32 and a need of
			// 40 gives 40. An empty array, or a doubled length that overflows to a negative value,
			// also falls back to minimumCapacity.
			int newCapacity = data.length * 2;
			if (newCapacity < minimumCapacity) newCapacity = minimumCapacity;

			byte tmpData[] = new byte[newCapacity];
			// Only the first count bytes carry over; the rest of the new array is zero.
			System.arraycopy(data, 0, tmpData, 0, count);
			data = tmpData;
		}
	}


	/**
	 * Create room for the indicated number of bytes,
	 * extend if required. The extended content (through setting a new array)
	 * is not initialized.
	 *
	 * @param  newcount the new number of bytes in the buffer
	 */
	public void setLength(int newcount) {
		ensureCapacity(newcount);
		// A smaller newcount truncates, and the bytes past it stay in data.
		count = newcount;
	}


	/**
	 * Get the count which is the number data bytes in the buffer.
	 *
	 * @return The size of the buffer containing bytes.
	 */
	public int getCount() {
		return count;
	}


	/***
	 * Catenate a ByteBuffer's content onto this ByteBuffer, unquoting it.
	 *
	 * @param st The ByteBuffer to catenate to <code>this</code>
	 * ByteBuffer.
	 */
	public void appendBuffer(ByteBuffer st) {
		appendBytesUnquoted(st.data, 0, st.count);
	}

	/***
	 * Catenate a ByteBuffer's partial content onto this ByteBuffer,
	 * unquoting it.
	 *
	 * @param st The ByteBuffer to catenate to <code>this</code>
	 * ByteBuffer.
	 * @param start Start offset for <code>data</code>.
	 * @param rcount Length of the catenated section.
	 */
	public void appendBufferRange(ByteBuffer st, int start, int rcount) {
		appendBytesUnquoted(st.data, start, rcount);
	}


	/***
	 * Catenate a byte[] onto this ByteBuffer, unquoting it.
	 *
	 * @param bs The Bytes to catenate to <code>this</code>
	 */
	public void appendBytes(byte[] bs) {
		appendBytesUnquoted(bs, 0, bs.length);
	}





	/***
	 * Catenate a byte[] onto this ByteBuffer, turning octal escapes
	 * (backslash and three digits) back into bytes.
	 *
	 * @param bs The Bytes to catenate to <code>this</code>
	 * @param start Start offset for <code>data</code>.
	 * @param rcount Length of the catenated section.
	 */
	public void appendBytesUnquoted(final byte[] bs, int start, int rcount) {
		if (bs == null) return;
		final int  n = rcount;
	 	int i  = start;
		int state = 0;
		int sstate = 0;
		final int l = n+i;
		int ic = 0;
		ic = this.count;
		// Unquoting never lengthens the data, since four input bytes make one, so count + rcount
		// is enough room.
		ensureCapacity(ic + n);
		// dt must be read after ensureCapacity, which may replace data.
		byte[] dt = data;
		byte c;
		for (; i < l; i++) {
			c = bs[i];
			switch (state) {
			default:
				break;
			case 0:
				if (c == '\\') {
					state = 1;
					sstate = 0;
				}
				else {
					dt[ic++] = c;
				}
				break;
			case 1: {
				switch (sstate) {
				case 0:
					/** Octal */
					if (c >= '0' && c <= '3') {
						dt[ic] = (byte)(c-'0');
						sstate++;
					}
					else
						throw new IllegalArgumentException(
							Res.getCodedMessageWithArgs(
									34209,
									"util",
									"ByteBuffer.appendUnquoted",
									"Internal error: ''0''-''3'' or ''u''"+
									" expected after ''\\'': {0}",
									new Object[] { bs }));
					break;
				case 1:
				case 2:
					if (c >= '0' && c <= '7') {
						// Before the third digit the partial value is at most 31, so the shift
						// never meets a sign bit.
						dt[ic] = (byte)((dt[ic] << 3) | (c-'0'));
						sstate++;
						if (sstate > 2) {state = 0; ic++;}
					}
					else
						throw new IllegalArgumentException(
							Res.getCodedMessageWithArgs(
								34210,
								"util",
								"ByteBuffer.appendUnquoted",
								"Internal error: ''0''-''7'' or ''u''"+
								" expected after ''\\'': {0}", new Object[] { bs }));
					break;
				}
			}
			break;
			}
		}
		// An escape cut off at the end of the range is dropped: its partial value sits at dt[ic],
		// but count does not include it.
		this.count = ic;
	}


	/***
	 * Catenate a String containing quoted chars into this
	 * ByteBuffer by catenating all the 8-bit characters converted. The result
	 * is a byte representation of the string.
	 *
	 * @param chars The chars to catenate.
	 */
	public void appendUnquoted(String chars) {
		int state = 0;
		int sstate = 0;
		char c;
		int n = chars.length();
		int ic = this.count;
		ensureCapacity(ic + n);
		byte[] dt = data;

		for (int i=0; i < n; i++) {
			c = chars.charAt(i);
			switch (state) {
			default:
			break;
			case 0:
				if (c == '\\') {
					state = 1;
					sstate = 0;
				}
				else
					dt[ic++] = (byte) c;
			break;
			case 1: {
				switch (sstate) {
				// Only octal escapes are read back. A backslash followed by 'u', as written for
				// chars above 255, throws.
				case 0:
					/** Octal */
					if (c >= '0' && c <= '3') {
						dt[ic] = (byte)(c-'0');
						sstate++;
					}
					else
						throw new IllegalArgumentException(
							Res.getCodedMessageWithArgs(
									34211,
									"util",
									"ByteBuffer.appendUnquoted",
									"Internal error: ''0''-''3'' or ''u''"+
									" expected after ''\\'': {0}",
									new Object[] { chars }));
					break;
				case 1:
				case 2:
					if (c >= '0' && c <= '7') {
						dt[ic] = (byte)((dt[ic]<<3) | (c-'0'));
						sstate++;
						if (sstate > 2) {state = 0; ic++;}
					}
					else
						throw new IllegalArgumentException(
							Res.getCodedMessageWithArgs(
								34212,
								"util",
								"ByteBuffer.appendUnquoted",
								"Internal error: ''0''-''7'' or ''u''"+
								" expected after ''\\'': {0}",
								new Object[] { chars }));
					break;
				}
			}
			break;
			}
		}
		this.count = ic;
	}

    /***
	 * Catenate a String containing unquoted chars into this
	 * ByteBuffer using the default <code>escapeTable</code>. The result
	 * is a quoted representation of the string.
	 *
	 * @param chars The chars to catenate.
	 */
	public void appendQuoted(String chars) {
		// escapeTable is static and shared by all buffers. While all its entries are false, only
		// backslashes and chars above 255 are escaped.
		appendEscaped(chars, escapeTable);
	}

	/**
	 * Catenate a String containing unquoted chars into this
	 * ByteBuffer by catenating all the 8-bit characters converted. The result
	 * is a quoted representation of the string.
	 *
	 * @param chars The chars to catenate.
	 * @param escapeTbl Control which characters are escaped (Quoted).
	 * char values above 255 are always escaped.
	 */
	public void appendEscaped(String chars, boolean[] escapeTbl) {
		if (chars == null) return;
		char c;
		int n = chars.length();
		for (int i=0; i < n; i++) {
			c = chars.charAt(i);
			if (c > 255) { /** UTF16 */
				// The check leaves at least one byte more than the six written.
				if (data.length <= count+6) ensureCapacity(count+6+1);
				data[count++] = '\\';
				data[count++] = 'u';
				data[count++] = (byte)hexDigits[(c >>> 12)];
				data[count++] = (byte)hexDigits[(c >>> 8) & 0x0F];
				data[count++] = (byte)hexDigits[(c >>> 4) & 0x0F];
				data[count++] = (byte)hexDigits[(c & 0x0F)];
			}
			else if (escapeTbl[c & 255] || c == '\\') {
				if (data.length <= count+4) ensureCapacity(count+4+1);
				data[count++] = '\\';
				data[count++] = (byte)(((c >>> 6) & 3)+'0');
				data[count++] = (byte)(((c >>> 3) & 7)+'0');
				data[count++] = (byte)((c & 7)+'0');
			}
			else {
				if (data.length <= count) ensureCapacity(count+1);
				data[count++] = (byte)c;
			}
		}
	}


	/**
	 * Catenate a quoted char to this buffer
	 * @param c The char.
	 * @param escapeTbl Table indicating which characters to quote,
	 * always escapes > 255.
	 */
	public void appendEscapedChar(char c, boolean[] escapeTbl) {
		// Same encoding as appendEscaped, for a single char.
		if (c > 255) { /** UTF16 */
			if (data.length <= count+6) ensureCapacity(count+6+1);
			data[count++] = '\\';
			data[count++] = 'u';
			data[count++] = (byte)hexDigits[(c >>> 12)];
			data[count++] = (byte)hexDigits[(c >>> 8) & 0x0F];
			data[count++] = (byte)hexDigits[(c >>> 4) & 0x0F];
			data[count++] = (byte)hexDigits[(c & 0x0F)];
		}
		else if (escapeTbl[c & 255] || c == '\\') {
			if (data.length <= count+4) ensureCapacity(count+4+1);
			data[count++] = '\\';
			data[count++] = (byte)(((c >>> 6) & 3)+'0');
			data[count++] = (byte)(((c >>> 3) & 7)+'0');
			data[count++] = (byte)((c & 7)+'0');
		}
		else {
			if (data.length <= count) ensureCapacity(count+1);
			data[count++] = (byte)c;
		}
	}






	/**
	 * Append the content of a ByteBuffer, escaping it.
	 * @param b the source buffer
	 * @param escapeTbl Table indicating which bytes to escape
	 */
	public void appendEscapedBuffer(
			ByteBuffer b,
			boolean[] escapeTbl) {
		appendEscapedBytes(b.data, escapeTbl, 0, b.count);
	}


	/**
	 * Append a section of a ByteBuffer, escaping it.
	 * @param b the source buffer
	 * @param escapeTbl Table indicating which bytes to escape
	 * @param start Start offset for <code>data</code>.
	 * @param rcount Length of the catenated section.
	 */
	public void appendEscapedBufferRange(
			ByteBuffer b,
			boolean[] escapeTbl, int start, int rcount) {
		appendEscapedBytes(b.data, escapeTbl, start, rcount);
	}



	/**
	 * Append a sequence of raw data to the ByteBuffer, escaping it.
	 * @param b the byte array
	 * @param escapeTbl Table indicating which chars to escape
	 */
	public void appendEscapedBytes(
			byte[] b,
			boolean[] escapeTbl) {
		appendEscapedBytes(b, escapeTbl, 0, b.length);
	}


	/**
	 * Catenate an escaped byte sequence.
	 * Bytes marked in <code>escapeTbl</code> and backslashes are written
	 * as a backslash followed by three octal digits.
	 *
	 *  @param bs Byte array
	 *  @param escapeTbl Table indicating which chars to escape
	 *  @param start Start offset in <code>bs</code>.
	 *  @param rcount Length of the catenated section.
	 */
	public void appendEscapedBytes(
			byte[] bs,
			boolean[] escapeTbl, int start, int rcount) {
		int l = start+rcount;
		byte c;
		byte b[] = bs;
		for (int i= start; i < l; i++ ) {
			c = b[i];
			if (escapeTbl[c & 255] || c == '\\') {
				if (this.data.length <= count+4) ensureCapacity(count+4+1);
				this.data[count++] = '\\';
				this.data[count++] = (byte)(((c >>> 6) & 3)+'0');
				this.data[count++] = (byte)(((c >>> 3) & 7)+'0');
				this.data[count++] = (byte)((c & 7)+'0');
			}
			else {
				if (this.data.length <= count) ensureCapacity(count+1);
				this.data[count++] = c;
			}
		}
	}


 	  /**
    * Append a copy of a ByteBuffer.
    *
    * @param st the source buffer
    */
	public void appendCopy(ByteBuffer st) {
		appendCopyRange(st, 0, st.count);
	}

	  /**
    * Append a copy of a section of a ByteBuffer.
    *
    * @param st the source
    * @param s the start position in st
    * @param n the number of bytes
    */
	public void appendCopyRange(ByteBuffer st, int s, int n) {
		// Raw copy with no unquoting or escaping. An invalid range makes System.arraycopy throw.
		ensureCapacity(n+count);
	    System.arraycopy(st.data, s, data, count, n);
	    count += n;
  	}


	 /**
	 * Copies the buffer data from <code>start</code> up to <code>end</code>
	 * into <code>array</code> at <code>index</code>.
	 */
	public void copyTo(int start, int end, byte array[], int index) {
          // end is exclusive and is not checked against count.
          System.arraycopy(data, start, array, index, end-start);
	}


}
