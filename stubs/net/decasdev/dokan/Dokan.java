/* Stand-in for JDokan's Dokan class (net.decasdev.dokan), written for this project's callers; not the real library. */
package net.decasdev.dokan;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Mounts drives for one set of {@link DokanOperations}. There is no driver: a
 * mounted drive X is a directory literally named "X:\" in the working
 * directory, which is what a check like <code>new File("X:\\").isDirectory()</code>
 * sees. The drive is unmounted when that directory goes away (the dokanctl
 * stand-in removes it). The operations are called
 * by {@link DriveConsole}.
 */
public class Dokan {

	private static final int VERSION = 400;

	private static final long POLL_MILLIS = 200;

	/** Mounted drives by upper-case letter; also the lock for mounts. */
	private static final Map<Character, Mount> MOUNTS = new HashMap<Character, Mount>();

	private static volatile DokanOperations operations;

	/**
	 * Keeps the operations every drive mounted afterwards uses. The thread
	 * group is not used: the operations run on the console's thread.
	 */
	public static void dokanInit(DokanOperations ops, ThreadGroup group) {
		operations = ops;
	}

	public static DokanOperations getOperations() {
		return operations;
	}

	public static int getVersion() {
		return VERSION;
	}

	public static int getDriverVersion() {
		return VERSION;
	}

	/**
	 * Mounts the drive and blocks until it is unmounted, then calls onUnmount
	 * and returns 0. Returns at once with -1 if dokanInit was not called, -2 if
	 * the letter is invalid or already mounted, -5 if the drive's directory
	 * can't be created.
	 */
	public static int mount(DokanOptions options) {
		DokanOperations ops = operations;
		char letter = options.mountPoint;
		if (ops == null) {
			return -1;
		}
		if (!Character.isLetter(letter)) {
			return -2;
		}
		Character key = Character.valueOf(Character.toUpperCase(letter));
		Mount mount = new Mount(letter);
		synchronized (MOUNTS) {
			Mount old = MOUNTS.get(key);
			if (old != null && old.root.isDirectory()) {
				return -2;
			}
			if (!mount.root.isDirectory() && !mount.root.mkdir()) {
				return -5;
			}
			MOUNTS.put(key, mount);
			try {
				while (MOUNTS.get(key) == mount && mount.root.isDirectory()) {
					MOUNTS.wait(POLL_MILLIS);
				}
			} catch (InterruptedException e) {
				// the real call can't be interrupted; take it as an unmount
				Thread.currentThread().interrupt();
			}
			if (MOUNTS.get(key) == mount) {
				MOUNTS.remove(key);
				mount.root.delete();
			}
		}
		DokanFileInfo fileInfo = new DokanFileInfo();
		fileInfo.mountPoint = letter;
		try {
			ops.onUnmount(fileInfo);
		} catch (DokanOperationException e) {
			// like Dokan, ignore what the file system answers to an unmount
		}
		return 0;
	}

	/**
	 * @return the letter the drive was mounted with, in its case, or 0 if it
	 *         is not mounted
	 */
	static char mountPoint(char letter) {
		synchronized (MOUNTS) {
			Mount mount = MOUNTS.get(Character.valueOf(Character.toUpperCase(letter)));
			return mount != null && mount.root.isDirectory() ? mount.letter : 0;
		}
	}

	private static final class Mount {
		final char letter;
		final File root;

		Mount(char letter) {
			this.letter = letter;
			this.root = new File(letter + ":\\");
		}
	}
}
