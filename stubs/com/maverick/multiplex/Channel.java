/* Stand-in for Maverick's com.maverick.multiplex.Channel, written for this project's callers; not the real library. */
package com.maverick.multiplex;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A channel of a type, opened over a {@link MultiplexedConnection}: a pair of
 * streams to the other side.
 */
public abstract class Channel {

	private final String type;

	private InputStream in;

	private OutputStream out;

	protected Channel(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	void open(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}
}
