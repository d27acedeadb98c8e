/*
 * Per-drive settings for a mounted drive: mount point, read-only flag, block size and timeout, a
 * tunnel and volume details. Its main logic is useLocalBufferedMode, which picks buffered or
 * streamed access per file from a force flag, two extension lists and a size threshold. The
 * tunnel, volume name and sizes stay mutable after construction.
 */
package com.valrivik.drives.dokan;

import com.valrivik.drives.refactored.DriveTunnel;
import com.valrivik.drives.refactored.DrivesAgentDeviceContext;

import java.util.Collection;

public class DokanDriveDeviceContext implements DrivesAgentDeviceContext {

	private final boolean isReadOnly;

	private final boolean forceLocalBufferedMode;

	private final int streamingThreshold;

	private final Collection alwaysStreamFiles;

	private final Collection neverStreamFiles;

	private final int blockSize;

	private DriveTunnel tunnel;

	private final long blockTimeout;

	private String mount;

	private String volumeName = "DOKAN";

	private String totalSize;

	private String freeSize;

	public DokanDriveDeviceContext(String mount, 
	                               	boolean isReadOnly,
	                               	boolean forceLocalBufferedMode,
			                         	int streamingThreshold, 
			                         	Collection alwaysStreamFiles, 
			                         	Collection neverStreamFiles,
			                         	int blockSize, 
			                         	long blockTimeout, 
			                         	DriveTunnel tunnel) {

		// Delegates all shared setup, then attaches the tunnel; the other constructor leaves the
		// tunnel null until setTunnel is called.
		this(mount,isReadOnly, forceLocalBufferedMode, streamingThreshold, alwaysStreamFiles, neverStreamFiles, blockSize, blockTimeout);
		this.tunnel = tunnel;
}

	public DokanDriveDeviceContext(String mount, 
		                               	boolean isReadOnly,
		                               	boolean forceLocalBufferedMode,
				                         	int streamingThreshold, 
				                         	Collection alwaysStreamFiles, 
				                         	Collection neverStreamFiles,
				                         	int blockSize, 
				                         	long blockTimeout
                                  ) {
		
		this.mount = mount;
		this.isReadOnly = isReadOnly;
		this.forceLocalBufferedMode = forceLocalBufferedMode;
		this.streamingThreshold = streamingThreshold;
		this.alwaysStreamFiles = alwaysStreamFiles;
		// Removes the never-stream extensions from the collection passed in, so the caller's
		// collection changes too. An extension listed in both therefore ends up buffered.
		this.alwaysStreamFiles.removeAll(neverStreamFiles);
		this.neverStreamFiles = neverStreamFiles;
		this.blockSize = blockSize;
		this.blockTimeout = blockTimeout;
	}

	public String getMount() {
		return mount;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	public long getBlockTimeout() {
		return blockTimeout;
	}

	/**
	 * Returns true for local buffered mode and false for streaming. The force flag overrides
	 * everything, then the extension lists, then the size.
	 */
	public boolean useLocalBufferedMode(String fileName, long fileSize) {

		if (forceLocalBufferedMode) {
			return true;
		}

		// Takes the text after the last dot, so "a.tar.gz" gives "gz". A name with no dot gives
		// lastIndexOf -1, so the whole name is used as the extension.
		String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
		if (alwaysStreamFiles.contains(extension)) {
			return false;
		} else if (neverStreamFiles.contains(extension)) {
			return true;
		} else {
			// Integer division truncates. For example, 2047 bytes gives 1 KB, which is buffered
			// when streamingThreshold is 2; 2048 bytes gives 2 KB and streams.
			long fileKilobytes = fileSize / 1024;
			if (fileKilobytes < streamingThreshold) {
				return true;
			} else {
				return false;
			}
		}
	}

	public int getBlockSize() {
		return blockSize;
	}

	public DriveTunnel getTunnel() {
		return tunnel;
	}

	public void setTunnel(DriveTunnel tunnel) {
		this.tunnel = tunnel;
	}

	/**
	 * Leaves out the volume name, the sizes and the streaming settings.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DokanDriveDeviceContext [getMount()=");
		builder.append(getMount());
		builder.append(", isReadOnly()=");
		builder.append(isReadOnly());
		builder.append(", getBlockTimeout()=");
		builder.append(getBlockTimeout());
		builder.append(", getBlockSize()=");
		builder.append(getBlockSize());
		builder.append(", getTunnel()=");
		builder.append(getTunnel());
		builder.append("]");
		return builder.toString();
	}

	public String getVolumeName() {
		return volumeName;
	}

	public void setVolumeName(String vName) {
		volumeName = vName;
	}

	public String getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(String totalSize) {
		this.totalSize = totalSize;
	}

	public String getFreeSize() {
		return freeSize;
	}

	public void setFreeSize(String freeSize) {
		this.freeSize = freeSize;
	}
}
