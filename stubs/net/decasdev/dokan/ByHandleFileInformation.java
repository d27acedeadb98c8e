/* Stand-in for JDokan's ByHandleFileInformation (net.decasdev.dokan), written for this project's callers; not the real library. */
package net.decasdev.dokan;

/**
 * What GetFileInformationByHandle reports about an open file, filled by the
 * file system's onGetFileInformation.
 */
public class ByHandleFileInformation {
	public int fileAttributes;
	public long creationTime;
	public long lastAccessTime;
	public long lastWriteTime;
	public int volumeSerialNumber;
	public long fileSize;
	public int numberOfLinks;
	public long fileIndex;
}
