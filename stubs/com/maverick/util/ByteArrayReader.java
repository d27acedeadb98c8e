/* Stand-in for Maverick's com.maverick.util.ByteArrayReader, written for this project's callers; not the real library. */
package com.maverick.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the values {@link ByteArrayWriter} writes.
 */
public class ByteArrayReader {

	private final DataInputStream in;

	public ByteArrayReader(byte[] data) {
		in = new DataInputStream(new ByteArrayInputStream(data));
	}

	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	public String readString() throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
