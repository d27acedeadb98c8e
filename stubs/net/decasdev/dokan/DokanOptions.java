/* Stand-in for JDokan's DokanOptions (net.decasdev.dokan), written for this project's callers; not the real library. */
package net.decasdev.dokan;

/**
 * How {@link Dokan#mount(DokanOptions)} mounts a drive. Only the mount point
 * is used by the stand-in.
 */
public class DokanOptions {
	public char mountPoint;
	public int threadCount;
	public boolean networkDrive;
	public boolean debugMode;
	public String volumeLabel;
	public boolean useAltStream;
}
