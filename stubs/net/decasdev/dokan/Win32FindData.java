/* Stand-in for JDokan's Win32FindData (net.decasdev.dokan), written for this project's callers; not the real library. */
package net.decasdev.dokan;

/**
 * One directory entry as FindFirstFile/FindNextFile report it, returned by
 * the file system's onFindFiles and onFindFilesWithPattern.
 */
public class Win32FindData {
	public int fileAttributes;
	public long creationTime;
	public long lastAccessTime;
	public long lastWriteTime;
	public long fileSize;
	public String fileName;
	public String alternateFileName;
}
