/* Stand-in for JDokan's DokanFileInfo (net.decasdev.dokan), written for this project's callers; not the real library. */
package net.decasdev.dokan;

/**
 * The state Dokan keeps for one open handle; the same object is passed to
 * every operation from the create to the close of that handle.
 */
public class DokanFileInfo {
	/** Set by the file system when it opens the file. */
	public long handle;
	public boolean isDirectory;
	public boolean deleteOnClose;
	/** The drive letter, without the colon. */
	public char mountPoint;
}
