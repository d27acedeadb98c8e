/* Stand-in for Maverick's com.maverick.multiplex.ChannelTemplate, written for this project's callers; not the real library. */
package com.maverick.multiplex;

/**
 * A plain channel of a type.
 */
public class ChannelTemplate extends Channel {

	public ChannelTemplate(String type) {
		super(type);
	}
}
