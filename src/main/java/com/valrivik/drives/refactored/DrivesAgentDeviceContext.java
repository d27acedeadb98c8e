package com.valrivik.drives.refactored;

/**
 * The settings of one mapped drive that the file operations of the drive use.
 */
public interface DrivesAgentDeviceContext {

	/**
	 * @return the remote path the drive is mounted on
	 */
	String getMount();

	/**
	 * @return <code>true</code> if the drive refuses writes
	 */
	boolean isReadOnly();

	/**
	 * @return the tunnel the drive's files are read and written over
	 */
	DriveTunnel getTunnel();

	/**
	 * @return size in bytes of the blocks a streamed file is read in
	 */
	int getBlockSize();

	/**
	 * @return seconds to wait for a block before a read fails
	 */
	long getBlockTimeout();

	/**
	 * @param fileName name of the file
	 * @param fileSize size of the file in bytes
	 * @return <code>true</code> if the file is read whole into a local buffer,
	 *         <code>false</code> if it is streamed in blocks
	 */
	boolean useLocalBufferedMode(String fileName, long fileSize);
}
