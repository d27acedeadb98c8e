/* Stand-in for JDokan's DokanVolumeInformation (net.decasdev.dokan), written for this project's callers; not the real library. */
package net.decasdev.dokan;

/**
 * What GetVolumeInformation reports about a drive, filled by the file
 * system's onGetVolumeInformation.
 */
public class DokanVolumeInformation {
	public String volumeName;
	public int volumeSerialNumber;
	public int maximumComponentLength;
	public int fileSystemFlags;
	public String fileSystemName;
}
