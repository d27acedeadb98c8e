/*
 * Keeps one shared lookup from a key string, such as a drive letter, to its Dokan device context,
 * reached through a lazily created single instance.
 */
package com.valrivik.drives.dokan;

import java.util.HashMap;
import java.util.Map;

public class ContextMap {
	private static ContextMap gInstance;
	/**
	 * Static, so every ContextMap object shares these entries, and storing a key twice keeps only
	 * the later context.
	 */
	private static Map map = new HashMap();

	public static synchronized ContextMap instance() {
		if (gInstance == null) {
			gInstance = new ContextMap();
		}
		return gInstance;
	}

	public synchronized DokanDriveDeviceContext getContext(String path) {
		return (DokanDriveDeviceContext) map.get(path);
	}

	public synchronized void storeContext(String path,
	                                      DokanDriveDeviceContext context) {
		map.put(path, context);
	}
}
