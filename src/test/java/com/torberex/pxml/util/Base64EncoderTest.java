/*
 * Checks Base64Encoder output against known encodings and against the JDK's MIME encoder, and
 * checks that Base64Decoder gives back the original bytes. encode streams the bytes into a
 * StringWriter.
 */
package com.torberex.pxml.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Test;

/**
 * Base64Encoder writes standard Base64 (padded, 76-character lines) that Base64Decoder reads back.
 */
public class Base64EncoderTest {
    static String encode(byte[] data) throws Exception {
        StringWriter w = new StringWriter();
        Base64Encoder.encode(new ByteArrayInputStream(data), w);
        return w.toString();
    }

    @Test
    public void standardAlphabetAndPadding() throws Exception {
        // "é" is two bytes in UTF-8, so one '=' pads the group.
        assertEquals("w6k=", encode("é".getBytes(StandardCharsets.UTF_8)));
        assertEquals("TWFu", encode("Man".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("TWE=", encode("Ma".getBytes(StandardCharsets.US_ASCII)));
        // Three input bytes give four characters with no padding, two give one '=', one gives
        // "==".
        assertEquals("TQ==", encode("M".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("", encode(new byte[0]));
        // 100 zero bytes give 34 groups, 136 characters, more than one 76-character line. This
        // checks that lines break with "\n" and that none follows the last line, as with the JDK
        // encoder.
        assertEquals(java.util.Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(new byte[100]), encode(new byte[100]));
    }

    @Test
    public void roundTripThroughTheDecoder() throws Exception {
        // The fixed seed makes the data repeatable. Lengths 0, 37, 74, 111, 148 and 185 cover
        // every remainder modulo 3, and the longer ones span several output lines.
        Random random = new Random(1);
        for (int length = 0; length < 200; length += 37) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            byte[] back = Base64Decoder.decodeString(encode(data)).readAllBytes();
            assertArrayEquals("length " + length, data, back);
        }
    }
}
