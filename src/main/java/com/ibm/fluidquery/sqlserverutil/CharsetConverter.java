/*
 * Encodes and decodes TDS strings as UTF-16LE and lends a growable scratch array that every caller
 * of one converter reuses.
 */
package com.ibm.fluidquery.sqlserverutil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Converts between Strings and the UTF-16LE bytes that TDS carries, with a scratch array for
 * callers that gather bytes before decoding.
 */
public class CharsetConverter {

	/**
	 * Shared by every caller of this converter, so its contents last only until the next caller
	 * takes it.
	 */
	private byte[] scratch = new byte[256];

	public String decode(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, StandardCharsets.UTF_16LE);
	}

	public int decodeChars(byte[] bytes, int offset, int length, char[] chars, int charOffset) {
		// Reads byte pairs with the low byte first; an odd last byte is ignored, e.g. length 5
		// yields 2 characters.
		int n = length >> 1;
		for (int i = 0; i < n; i++, offset += 2) {
			chars[charOffset + i] = (char) ((bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8);
		}
		return n;
	}

	public void ensureCapacity(int size) {
		// Grows only, and to exactly size; the old contents are not copied.
		if (scratch.length < size) {
			scratch = new byte[size];
		}
	}

	public byte[] scratch() {
		return scratch;
	}

	public byte[] scratch(int size) {
		ensureCapacity(size);
		return scratch;
	}

	public Reader toReader(InputStream in) {
		return new InputStreamReader(in, StandardCharsets.UTF_16LE);
	}

	public byte[] encode(String s) {
		return s.getBytes(StandardCharsets.UTF_16LE);
	}
}
