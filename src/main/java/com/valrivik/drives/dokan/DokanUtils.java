package com.valrivik.drives.dokan;

import com.valrivik.agent.client.util.Utils;
import com.valrivik.drives.refactored.AbstractFileInfo;
import com.valrivik.drives.refactored.DrivesAgentDeviceContext;

import java.io.IOException;
import java.util.Map;

import net.decasdev.dokan.ByHandleFileInformation;
import net.decasdev.dokan.Win32FindData;

/**
 * Helpers shared by the Dokan drives: drive letters, platform checks, driver
 * settings and the conversion of remote file information to Dokan's.
 */
public class DokanUtils {

	/** Milliseconds from 1601-01-01 (the Windows file time epoch) to 1970-01-01 */
	private static final long FILETIME_EPOCH_OFFSET = 11644473600000L;

	private DokanUtils() {
	}

	/**
	 * Picks the first available drive letter after the unavailable one, or the
	 * first available letter when none comes after it.
	 *
	 * @param availableDrives available drives in order, e.g. <code>E:</code>
	 * @param unavailableDrive the drive that is taken, e.g. <code>D:</code>
	 * @return the drive chosen, or <code>null</code> when none is available
	 */
	public static String findNextFreeDriveLetter(String[] availableDrives, String unavailableDrive) {
		for (String drive : availableDrives) {
			if (drive.compareToIgnoreCase(unavailableDrive) > 0) {
				return drive;
			}
		}
		return availableDrives.length > 0 ? availableDrives[0] : null;
	}

	/**
	 * @return <code>true</code> when running on a 64 bit Windows
	 */
	public static boolean is64bitWindows() {
		return System.getProperty("os.name").startsWith("Windows")
				&& (System.getProperty("os.arch").contains("64") || System.getenv("PROCESSOR_ARCHITEW6432") != null);
	}

	/**
	 * @return <code>true</code> when this is a 64 bit Java VM
	 */
	public static boolean is64bitJava() {
		return "64".equals(System.getProperty("sun.arch.data.model")) || System.getProperty("os.arch").contains("64");
	}

	/**
	 * @param key name of a driver setting
	 * @param settings the driver settings of a share
	 * @return the setting's value
	 * @throws IOException naming the setting when it is missing or blank
	 */
	public static String getStringOrFail(String key, Map<String, String> settings) throws IOException {
		String value = settings.get(key);
		if (Utils.isNullOrTrimmedBlank(value)) {
			throw new IOException("The drive setting '" + key + "' is missing");
		}
		return value.trim();
	}

	/**
	 * @see #getStringOrFail(String, Map)
	 */
	public static boolean getBooleanOrFail(String key, Map<String, String> settings) throws IOException {
		return Boolean.parseBoolean(getStringOrFail(key, settings));
	}

	/**
	 * @see #getStringOrFail(String, Map)
	 */
	public static int getIntOrFail(String key, Map<String, String> settings) throws IOException {
		return Integer.parseInt(getStringOrFail(key, settings));
	}

	/**
	 * @param context context of the drive
	 * @param fileName Dokan's name of a file, e.g. <code>\docs\a.txt</code>
	 * @return the remote path, the mount followed by the file's path with '/'
	 */
	public static String getRemoteName(DrivesAgentDeviceContext context, String fileName) {
		String mount = context.getMount();
		String path = fileName.replace('\\', '/');
		if (mount.endsWith("/") && path.startsWith("/")) {
			path = path.substring(1);
		} else if (!mount.endsWith("/") && !path.startsWith("/")) {
			path = "/" + path;
		}
		String remoteName = mount + path;
		if (remoteName.length() > 1 && remoteName.endsWith("/")) {
			remoteName = remoteName.substring(0, remoteName.length() - 1);
		}
		return remoteName;
	}

	/**
	 * @param contextRoot the mount of the drive
	 * @param info a file found remotely
	 * @return the file as Dokan lists it
	 */
	public static Win32FindData convertFindData(String contextRoot, AbstractFileInfo info) {
		Win32FindData data = new Win32FindData();
		data.fileName = info.getFileName();
		data.alternateFileName = "";
		data.fileAttributes = info.getFileAttribute();
		data.fileSize = info.getSize();
		data.creationTime = toFileTime(info.getCreationDateTime());
		data.lastAccessTime = toFileTime(info.getModifyDateTime());
		data.lastWriteTime = toFileTime(info.getModifyDateTime());
		return data;
	}

	/**
	 * @param context context of the drive
	 * @param info a file found remotely
	 * @return the file's information as Dokan gives it for an open file
	 */
	public static ByHandleFileInformation fromFileInfo(DrivesAgentDeviceContext context, AbstractFileInfo info) {
		ByHandleFileInformation handleInfo = new ByHandleFileInformation();
		handleInfo.fileAttributes = info.getFileAttribute();
		handleInfo.creationTime = toFileTime(info.getCreationDateTime());
		handleInfo.lastAccessTime = toFileTime(info.getModifyDateTime());
		handleInfo.lastWriteTime = toFileTime(info.getModifyDateTime());
		handleInfo.volumeSerialNumber = context.getMount().hashCode();
		handleInfo.fileSize = info.getSize();
		handleInfo.numberOfLinks = 1;
		handleInfo.fileIndex = info.getFileId();
		return handleInfo;
	}

	/**
	 * @param size a number of bytes as the configuration gives it
	 * @return the number of bytes, 0 when none is given
	 */
	public static long parseDiskSpace(String size) {
		return Utils.isNullOrTrimmedBlank(size) ? 0 : Long.parseLong(size.trim());
	}

	private static long toFileTime(long millis) {
		return (millis + FILETIME_EPOCH_OFFSET) * 10000L;
	}
}
