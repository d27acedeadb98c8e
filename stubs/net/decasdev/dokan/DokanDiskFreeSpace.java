/* Stand-in for JDokan's DokanDiskFreeSpace (net.decasdev.dokan), written for this project's callers; not the real library. */
package net.decasdev.dokan;

/**
 * The sizes GetDiskFreeSpaceEx reports, filled by the file system's
 * onGetDiskFreeSpace.
 */
public class DokanDiskFreeSpace {
	public long freeBytesAvailable;
	public long totalNumberOfBytes;
	public long totalNumberOfFreeBytes;
}
