/*
 * Collects bytes into a 24-bit group that is turned into four characters each time it fills.
 * encode() feeds an InputStream through it and then calls close(); without that call, one or two
 * trailing bytes would never be written.
 */
package com.torberex.pxml.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Utility class to encode data as BASE64.
 * <p>
 * An OutputStream that writes the Base64 characters of the bytes written
 * to it to a Writer, in lines of 76 characters. close() writes the last,
 * padded group.
 */
public class Base64Encoder extends OutputStream
{

	/**
	 * copyright.
	 */
	public final static String copyright =
		"(c) Copyright Sample Vendor Inc.";

	/** The base64 encoding table: maps a 6-bit value to its character. */
	static final char[] encodeTable =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/** Characters per line. */
	static final int LINE_LENGTH = 76;

	Writer out;
	/**
	 * group holds up to three pending bytes in its low bits, and groupCount says how many there
	 * are.
	 */
	int group = 0;
	int groupCount = 0;
	int lineCount = 0;

	public Base64Encoder(Writer out)
	{
		this.out = out;
	}

	/**
	 * Encodes all bytes of the input stream to the writer.
	 */
	public static void encode(InputStream in, Writer out) throws IOException
	{
		Base64Encoder encoder = new Base64Encoder(out);
		byte buf[] = new byte[4096];
		int n;
		while ((n = in.read(buf)) >= 0) {
			encoder.write(buf, 0, n);
		}
		encoder.close();
	}

	@Override
	public void write(int b) throws IOException
	{
		// Masking keeps negative byte values from setting high bits; the bytes 0x4D 0x61 0x6E
		// build 0x4D616E, written as "TWFu".
		group = (group << 8) | (b & 0xff);
		if (++groupCount == 3) {
			writeGroup(4);
		}
	}

	/**
	 * Writes the group held in 'group' (groupCount bytes, shifted to 24 bits)
	 * as 'chars' characters, padded with '=' to four.
	 */
	void writeGroup(int chars) throws IOException
	{
		group <<= 8 * (3 - groupCount);
		// A newline is written before a group only when the line is already full, so the output
		// never ends with a line break.
		if (lineCount == LINE_LENGTH) {
			out.write('\n');
			lineCount = 0;
		}
		for (int i = 0; i < 4; i++) {
			out.write(i < chars ? encodeTable[(group >>> (18 - 6 * i)) & 0x3f] : '=');
		}
		lineCount += 4;
		group = 0;
		groupCount = 0;
	}

	@Override
	public void flush() throws IOException
	{
		out.flush();
	}

	/**
	 * Writes the remaining one or two bytes as a padded group. The writer
	 * itself is flushed, not closed.
	 */
	@Override
	public void close() throws IOException
	{
		if (groupCount > 0) {
			// One leftover byte yields two characters and "==", and two leftover bytes yield three
			// characters and "=".
			writeGroup(groupCount + 1);
		}
		out.flush();
	}
}
