package com.torberex.pxml.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class to decode BASE64-encoded data.
 * <p>
 * Decodes a String or a stream of Base64 characters into a
 * memory InputStream.
 * <p>All methods are static methods because the decoder is stateless.
 * <p>Newlines, carriage returns and spaces are skipped; line lengths
 * are not checked.
 */
public class Base64Decoder
{

	/**
	 * copyright.
	 */
	public final static String copyright =
		"(c) Copyright Sample Vendor Inc.";


	/** The base64 decoding table: maps a 7-bit character code to its
	    6-bit value. */
	static final byte[] decodeTable = new byte[128];

	/*
	 * Static initializer to fill the decodeTable.
	 */
	static {
		// Each entry of Base64Encoder.encodeTable must be below 128 to index this table.
		// Characters that are not in it, '=' included, decode to 0.
		for (int i = 0; i < 64; i++) {
			decodeTable[Base64Encoder.encodeTable[i]] = (byte) i;
		}
	}


	/**
	 * Decode Base64 characters from an input stream into an output stream.
	 *
	 * @param in   Source input <code>Stream</code>
	 *             containing groups of 4 data chars; newlines, carriage
	 *             returns and spaces are skipped.
	 * @param out The decoded output stream, flushed at the end.
	 *
	 * @throws IOException  if reading or writing fails.
	 */
	public static void decode(final InputStream in, OutputStream out)
	throws IOException {
		byte data[] = new byte[4];
		int i=0;
		int c;

		// Only newline, carriage return and space are skipped; a tab is taken as data.
		while ((c=in.read()) >= 0) {
			switch (c) {
				case '\n':
				case '\r':
				case ' ':
					continue;
				default:
					break;
			}
			// Masking to 7 bits keeps every index into decodeTable within its 128 entries.
			data[i % 4] = (byte) (c & 0x7f);
			// We first read the data in the byte array, from here
			// the surviving 24 bits are spread over three bytes
			if((i % 4) == 3) decodeGroup(out, data, 0);
			i++;
		}
		// i counts data characters only. 1 to 3 characters left after the last full group are
		// dropped without error.
		out.flush();
	}


	/**
	 * Decode a four byte group into the outputstream <code>out</code>.
	 *
	 * @param out The ouput byte stream.
	 * @param buf The byte array buffer.
	 * @param i The offset of the group in the input array @{code buf}.
	 * @throws IOException if thrown by the output stream.
	 */
	public static void decodeGroup(OutputStream out, byte buf[], int i) throws IOException
	{
		int d0 = decodeTable[buf[i]] & 0xff;
		int d1 = decodeTable[buf[i+1]] & 0xff;
		int d2 = decodeTable[buf[i+2]] & 0xff;
		int d3 = decodeTable[buf[i+3]] & 0xff;
		// OutputStream.write keeps only the low 8 bits, so the bits shifted above them need no
		// mask. Digits 19, 22, 5, 46 give 76|1 = 77, then 353 written as 97, then 366 written as
		// 110.
		out.write((d0 << 2) | (d1 >>> 4) );
		if(buf[i+2] == '=') return;  // padding, no more data to decode
		out.write((d1 << 4) | (d2 >>> 2) );
		if(buf[i+3] == '=') return;
		out.write(d2 << 6 | d3);
	}


	/**
	 * Decode a Base64 String into an input stream.
	 * <p>Newlines and spaces are skipped.
	 *
	 * @param src
	 *        The source BASE64 <code>String</code> data.
	 * @return InputStream
	 *         The converted data as <code>InputStream</code>
	 */
	public static InputStream decodeString(String src)
	throws IOException {
		// The hint assumes lines of 76 characters plus a newline, each line holding 57 bytes: 154
		// characters give 114. Strings under 77 characters give 0, which decodeStreamSized treats
		// as no hint.
		return decodeStreamSized(new Base64StringInputStream(src),
				src.length()/77*57);
	}


	/**
	 * Decode a Base64 encoded char-stream into a <code>InputStream</code>.
	 *
	 * @param in
	 *        An <code>InputStream</code> of Base64 characters.
	 * @return A memory <code>InputStream</code> providing the decoded data.
	 * @throws IOException If reading the input fails.
	 */
	public static InputStream decodeStream(InputStream in)
	throws IOException {
		return decodeStreamSized(in, -1);
	}

	/**
	 * Decode a Base64 encoded char-stream into a <code>InputStream</code>.
	 * <p> This is a helper method for the Base64 String Decoding.
	 *
	 * @param in
	 *        An <code>InputStream</code> of Base64 characters.
	 * @param sizeHint The expected size of the decoded data or -1.
	 * @return A memory <code>InputStream</code> delivering the decoded data.
	 * @throws IOException If reading the input fails.
	 */
	static InputStream decodeStreamSized(InputStream in, int sizeHint)
	throws IOException {
		ByteArrayOutputStream  baos = null;
		// The hint only presizes the buffer; the output still grows past it.
		if (sizeHint > 0)
			baos = new ByteArrayOutputStream(sizeHint);
		else
			baos = new ByteArrayOutputStream();
		decode(in, baos);
		byte b[] = baos.toByteArray();
		return new ByteArrayInputStream(b);
	}





	/**
	 * An InputStream reading the characters of a String,
	 * each masked to 7 bits.
	 */
	protected static class Base64StringInputStream extends InputStream {

		/**
		 * The copyright string.
		 */
		public final static String copyright =
			"(c) Copyright Sample Vendor Inc.";

		/**
		 * The current position.
		 */
		int position = 0;

		/**
		 * The end limit.
		 */
		int end = 0;

		/**
		 * The hosted String.
		 */
		String  source;

		public Base64StringInputStream(String rs)
		{
			source = rs;
			end = rs.length();
		}


		/**
		 * Read one item (character with 128 codes 000-177 octal)
		 *
		 * @return next Byte or  -1 if all are read
		 */
		@Override
		public int read()
		{
			if (position >= end)
				return -1;
			// Chars above 127 wrap to a lower code. The result is never negative, so -1 only marks
			// the end.
			int x = ((int) source.charAt(position++)) & 0x7f;
			return x;
		}

	}




}
