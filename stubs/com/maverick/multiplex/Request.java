/* Stand-in for Maverick's com.maverick.multiplex.Request, written for this project's callers; not the real library. */
package com.maverick.multiplex;

import com.maverick.util.ByteArrayWriter;

/**
 * A named request sent over a {@link MultiplexedConnection}; the side that
 * handles it replaces its data with the reply.
 */
public class Request {

	private final String requestName;

	private byte[] requestData;

	public Request(String requestName) {
		this(requestName, (byte[]) null);
	}

	public Request(String requestName, byte[] requestData) {
		this.requestName = requestName;
		this.requestData = requestData;
	}

	/**
	 * @param requestName name of the request
	 * @param values booleans and strings, written in order with {@link ByteArrayWriter}
	 */
	public Request(String requestName, Object[] values) {
		this(requestName, (byte[]) null);
		ByteArrayWriter writer = new ByteArrayWriter();
		for (Object value : values) {
			if (value instanceof Boolean) {
				writer.writeBoolean(((Boolean) value).booleanValue());
			} else {
				writer.writeString(String.valueOf(value));
			}
		}
		requestData = writer.toByteArray();
	}

	public String getRequestName() {
		return requestName;
	}

	public byte[] getRequestData() {
		return requestData;
	}

	public void setRequestData(byte[] requestData) {
		this.requestData = requestData;
	}
}
