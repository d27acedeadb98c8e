package com.valrivik.drives.dokan;

import com.valrivik.drives.refactored.DriveTunnel;
import com.valrivik.drives.refactored.RemoteNetworkFile;

import java.util.HashMap;
import java.util.Map;

/**
 * The files open on a Dokan drive, by their handle.
 */
public class DokanNetworkFileCache {

	private final Map<Long, RemoteNetworkFile> files = new HashMap<Long, RemoteNetworkFile>();

	/**
	 * @param tunnel the tunnel the files are opened over
	 */
	public DokanNetworkFileCache(DriveTunnel tunnel) {
	}

	public synchronized void addFile(RemoteNetworkFile file, String mode) {
		files.put(Long.valueOf(file.getHandle()), file);
	}

	public synchronized RemoteNetworkFile getFile(long handle) {
		return files.get(Long.valueOf(handle));
	}

	public synchronized RemoteNetworkFile removeFile(long handle) {
		return files.remove(Long.valueOf(handle));
	}

	public synchronized boolean containsFileHandle(long handle) {
		return files.containsKey(Long.valueOf(handle));
	}
}
