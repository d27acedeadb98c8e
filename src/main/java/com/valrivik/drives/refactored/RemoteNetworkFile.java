package com.valrivik.drives.refactored;

import java.io.IOException;

/**
 * A file on a mapped drive, read and written through a local buffer.
 */
public interface RemoteNetworkFile {

	/**
	 * @return the handle of the file, its file id
	 */
	long getHandle();

	/**
	 * @return path of the file on the remote side
	 */
	String getNetworkPath();

	/**
	 * @return size of the file on the remote side
	 */
	long getNetworkLength();

	void openFile(boolean createFlag) throws IOException;

	/**
	 * The length comes before the position in the buffer, the reverse of DriveTunnel.readFile's
	 * order.
	 */
	int readFile(byte[] buf, int len, int pos, long fileOff) throws IOException;

	void writeFile(byte[] buf, int len, int pos, long offset) throws IOException;

	void truncateFile(long siz) throws IOException;

	void flushFile() throws IOException;

	void closeFile() throws IOException;
}
