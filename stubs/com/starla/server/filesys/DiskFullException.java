/* Stand-in for JLAN's com.starla.server.filesys.DiskFullException, written for this project's callers; not the real library. */
package com.starla.server.filesys;

import java.io.IOException;

/**
 * The disk has no room for the data.
 */
public class DiskFullException extends IOException {

	private static final long serialVersionUID = 1L;

	public DiskFullException(String message) {
		super(message);
	}
}
