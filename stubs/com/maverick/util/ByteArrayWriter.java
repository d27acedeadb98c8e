/* Stand-in for Maverick's com.maverick.util.ByteArrayWriter, written for this project's callers; not the real library. */
package com.maverick.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes values to a byte array: a boolean as one byte, a string as its
 * length (4 bytes) and its UTF-8 bytes.
 */
public class ByteArrayWriter extends ByteArrayOutputStream {

	public void writeBoolean(boolean value) {
		write(value ? 1 : 0);
	}

	public void writeString(String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		writeInt(bytes.length);
		write(bytes, 0, bytes.length);
	}

	private void writeInt(int value) {
		write(value >>> 24);
		write(value >>> 16);
		write(value >>> 8);
		write(value);
	}
}
