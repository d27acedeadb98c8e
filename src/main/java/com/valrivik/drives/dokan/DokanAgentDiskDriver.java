/*
 * Implements the Dokan callback interface so that Windows file operations on a mounted drive are
 * carried out on a remote file system through a DriveTunnel. Each callback finds the per-mount
 * context from the mount point, turns the local path into a remote name, and calls the tunnel. Two
 * caches are shared across the callbacks. statCache maps local file names to remote stat results,
 * and openFileCache maps file ids, which are also used as Dokan handles, to open RemoteNetworkFile
 * proxies. onCreateFile and onOpenDirectory set the handle; read, write, flush and truncate find
 * or lazily create a proxy by that handle. Deletes are only flagged and are done in onCleanup,
 * which also closes and drops the proxy.
 */
package com.valrivik.drives.dokan;

import com.valrivik.drives.refactored.AbstractFileInfo;
import com.valrivik.drives.refactored.DriveAgentStatCache;
import com.valrivik.drives.refactored.DriveTunnel;
import com.valrivik.drives.refactored.DrivesAgentDeviceContext;
import com.valrivik.drives.refactored.RemoteNetworkFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

import net.decasdev.dokan.ByHandleFileInformation;
import net.decasdev.dokan.DokanDiskFreeSpace;
import net.decasdev.dokan.DokanFileInfo;
import net.decasdev.dokan.DokanOperationException;
import net.decasdev.dokan.DokanOperations;
import net.decasdev.dokan.DokanVolumeInformation;
import net.decasdev.dokan.Win32FindData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Most callbacks are synchronized on this driver, so those run one at a time with each other.
 * Failures reach Dokan as DokanOperationException carrying a numeric code.
 */
public class DokanAgentDiskDriver implements DokanOperations {
	private static final Log log = LogFactory.getLog(DokanAgentDiskDriver.class);

	/**
	 * Keyed by the local file name exactly as Dokan passes it. Entries are added after a
	 * successful remote stat and removed on not-found, rename or a completed delete. It is also
	 * handed to tunnel.dir during listings.
	 */
	private final DriveAgentStatCache statCache = new DriveAgentStatCache();

	/**
	 * Keyed by the remote file id, which is the same value stored in fileInfo.handle. Built over
	 * the same tunnel in the constructor.
	 */
	private final DokanNetworkFileCache openFileCache;
	
	private final DriveTunnel tunnel;

	public DokanAgentDiskDriver(DriveTunnel tunnel) {
		openFileCache = new DokanNetworkFileCache(tunnel);
		this.tunnel = tunnel;
	}

	/**
	 * Runs the deferred work for a handle: it closes and unregisters the proxy, then, if
	 * deleteOnClose was set by onDeleteFile or onDeleteDirectory, deletes the remote entry. A
	 * handle of 0 means no file id was recorded, so the method only logs.
	 */
	public synchronized void onCleanup(String fileName, DokanFileInfo fileInfo)
			throws DokanOperationException {
		if (log.isDebugEnabled()){
			log.debug("onCleanup " + fileName + " "
					+ Thread.currentThread().getName());
		}
		DrivesAgentDeviceContext context = getContext(fileInfo);
		if (fileInfo.handle != 0){
			log.debug("onCleanup -> handle is " + fileInfo.handle + " for " + fileName);
			// The proxy is removed before it is closed, so the handle no longer maps to it even if
			// closeFile throws. A close failure is only logged, and any pending delete still goes
			// ahead.
			RemoteNetworkFile file = openFileCache.removeFile(fileInfo.handle);
			try {
				if (file != null){
					file.closeFile();
				}
			}catch(IOException ioe){
				log.error("Exception closing file", ioe);
			}
			if (fileInfo.deleteOnClose){
				if (log.isDebugEnabled()){
					log.debug(fileName +" is flagged for deletion, deleting it now");
				}
				String remoteName = DokanUtils.getRemoteName(context, fileName);
				try {
					// tunnel.delete needs to know whether the target is a directory, so a stat is
					// needed. It comes from the cache first, then from a remote restat. If both
					// miss, nothing is deleted and no error is raised.
					AbstractFileInfo stat = statCache.getStat(fileName);
					if (stat == null){
						refreshStatIfNeeded(context, fileName, fileInfo);
						stat = statCache.getStat(fileName);
					}
					if (stat != null){
						boolean deleted = tunnel.delete(remoteName, stat.isDirectory());
						// A false result from the tunnel becomes code 5. The stat stays cached
						// because the entry may still exist.
						if (!deleted){
							log.error("UNABLE to delete " + fileName);
							throw new DokanOperationException(5);
						}
						statCache.removeStat(fileName);
					}
				}catch(IOException e){
					log.error("Exception closing file", e);
					// An IOException during the delete is reported as code 145 for directories and
					// as code 5 for files.
					if (fileInfo.isDirectory){
						throw new DokanOperationException(145);
					}
					throw new DokanOperationException(5);
				}
			}
		} else {
			log.info("onCleanup -> handle is 0 for " + fileName);
		}
		if (log.isDebugEnabled()){
			log.debug("finished onCleanup " + fileName + " "
					+ Thread.currentThread().getName());
	
		}
	}

	/**
	 * Only logs. Proxy release and deferred deletes happen in onCleanup.
	 */
	public synchronized void onCloseFile(String fileName, DokanFileInfo fileInfo)
			throws DokanOperationException {
		if (log.isDebugEnabled()){
			log.debug("onCloseFile " + fileName + " "
					+ Thread.currentThread().getName());
		}
	}

	/**
	 * Makes a remote directory after checking that the volume is writable and that nothing exists
	 * under the name. It then caches the new directory's stat so that later opens find it without
	 * another round trip.
	 */
	public synchronized void onCreateDirectory(String fileName,
			DokanFileInfo fileInfo) throws DokanOperationException {
		if (log.isDebugEnabled()){
			log.debug("onCreateDirectory " + fileName + " "
					+ Thread.currentThread().getName());
		}
		DrivesAgentDeviceContext context = getContext(fileInfo);
		assertWritableVolume(context);
		String remoteName = DokanUtils.getRemoteName(context, fileName);
		try {
			// doesFileExist already turns non-IO failures into code 31. An existing name gives
			// ERROR_ALREADY_EXISTS.
			if (doesFileExist(context, fileName)) {
				log.info("error: trying to create a directory that already exists");
				throw new DokanOperationException(ERROR_ALREADY_EXISTS);
			} else {
				boolean created = tunnel.mkdir(remoteName);
				if (!created) {
					log.error("directory was not created on the remote system");
					throw new DokanOperationException(5);
				} else {
					log.debug("remote created ok");
					AbstractFileInfo statFile = tunnel.statFile(remoteName);
					statCache.putStat(fileName, statFile);
				}
			}
		} catch (IOException e) {
			log.error("exception communicating with remote "
					+ Thread.currentThread().getName(), e);
			// Covers IOExceptions from both mkdir and the follow-up stat.
			throw new DokanOperationException(31);
		}
		if (log.isDebugEnabled()){
			log.debug("finished onCreateDirectory " + fileName + " "
					+ Thread.currentThread().getName());
	
		}
	}

	/**
	 * A cache hit answers true without contacting the remote. Otherwise a remote stat decides the
	 * answer and updates the cache either way. FileNotFoundException clears any stale entry and
	 * yields false. Any other Throwable, not only IOException, becomes code 31.
	 */
	private boolean doesFileExist(DrivesAgentDeviceContext context,
			String localFileName) throws IOException, DokanOperationException {
		boolean exists = false;
		try {
			AbstractFileInfo stat = statCache.getStat(localFileName);
			if (stat != null) {
				return true;
			}
			// try and stat the file remotely
			String remoteName = DokanUtils.getRemoteName(context, localFileName);
			if (log.isDebugEnabled()){
				log.debug("doesFileExist looking for " + localFileName
						+ " on remote as " + remoteName + " "
						+ Thread.currentThread().getName());
			}
			AbstractFileInfo statFile = tunnel.statFile(remoteName);
			statCache.putStat(localFileName, statFile);
			exists = true;
		} catch (FileNotFoundException e) {
			statCache.removeStat(localFileName);
		} catch(Throwable e){
			log.error("General Exception in doesFileExist", e);
			throw new DokanOperationException(31);
		}
		if (log.isDebugEnabled()){
			log.debug("doesfileExist returned " + exists + " "
					+ Thread.currentThread().getName());
		}
		return exists;
	}

	/**
	 * Named result codes. onCreateFile returns some of them instead of throwing them, and it
	 * negates ERROR_ALREADY_EXISTS.
	 */
	private static final int ERROR_FILE_EXISTS = 80;

	private static final int ERROR_ALREADY_EXISTS = 183;

	private static final int ERROR_FILE_NOT_FOUND = 2;
	
	/**
	 * Resolves the file's stat, applies the creation disposition, creates or truncates the remote
	 * file if needed, and stores the file id in fileInfo.handle. The result is 0 on a plain
	 * success. It is -ERROR_ALREADY_EXISTS when an existing file was opened by Create Always or
	 * Open Always. It is the positive ERROR_FILE_NOT_FOUND or ERROR_FILE_EXISTS for those
	 * refusals, while other failures throw.
	 */
	public synchronized int onCreateFile(String fileName, int desiredAccess,
			int shareMode, int creationDisposition, int flagsAndAttributes,
			DokanFileInfo fileInfo) throws DokanOperationException {
		if (log.isDebugEnabled()){
			log.debug("onCreateFile " + fileName + " "
					+ Thread.currentThread().getName());
		}

		// Tests bit 0x10000 of desiredAccess, which this method treats as a delete request.
		boolean wantsDelete = (desiredAccess & 0x10000) == 0x10000;
		// This parses as (creationDisposition == 3) & (!wantsDelete), a non-short-circuit AND of
		// both tests. It is true only for an open-existing request without the delete bit. For
		// example, opening a path ending in "Thumbs.db" lowercases to "...thumbs.db" and returns
		// ERROR_FILE_NOT_FOUND without any remote call.
		if (creationDisposition == 3 &! wantsDelete) {
			String lowerCase = fileName.toLowerCase();
			if (lowerCase.endsWith("folder.jpg") || lowerCase.endsWith("folder.gif")
					|| lowerCase.endsWith("desktop.ini")
					|| lowerCase.endsWith("thumbs.db")) {
				return ERROR_FILE_NOT_FOUND;
			}
		}
		DrivesAgentDeviceContext context = getContext(fileInfo);
		boolean needToCreate = false;
		boolean returnAlreadyExists = false;
		boolean needToTruncate = false;
		boolean isDirectory = false;
		boolean fileExists = false;
		try {
			String remoteName = DokanUtils.getRemoteName(context, fileName);
			// A cache miss triggers a restat, and the cache is read again afterwards.
			// refreshStatIfNeeded swallows failures, so statFile may still be null, which means
			// the file does not exist.
			AbstractFileInfo statFile = statCache.getStat(fileName);
			if (statFile == null) {
				refreshStatIfNeeded(context, fileName, fileInfo);
				if (log.isDebugEnabled()){
					log.debug("refreshing stat cache with " + fileName);
				}
				statFile = statCache.getStat(fileName);
			}
			if (statFile != null) {
				fileExists = true;
				if (statFile.isDirectory()) {
					if (log.isDebugEnabled()){
						log.debug(fileName
								+ " is a directory so updating the fileInfo");
					}
					// fileInfo.isDirectory is set here so that later callbacks, such as read,
					// write and delete, can reject the wrong kind of entry.
					fileInfo.isDirectory = true;
					isDirectory = true;
					statCache.putStat(fileName, statFile);
				} else {
					fileInfo.isDirectory = false;
				}
				// This check runs before the disposition switch. Asking for the bit that
				// isRequestingReadWriteAccess tests on a read-only file fails with code 5 for
				// every disposition.
				if (statFile.isReadOnly()) {
					if (isRequestingReadWriteAccess(desiredAccess)) {
						log.error("read/write access requested for a read only file");
						throw new DokanOperationException(5);
					}
				}
			} else if (log.isDebugEnabled()){
				log.debug("Can't find file remotely for " + fileName);
				
			}
			// The dispositions are 1 Create new, 2 Create Always, 3 Open existing, 4 Open Always
			// and 5 Truncate. For example, disposition 2 on an existing file sets both
			// returnAlreadyExists and needToTruncate, so the file is cut to 0 bytes and the call
			// returns -183. Disposition 5 on a missing file throws, whereas disposition 3 returns
			// the code.
			switch (creationDisposition) {
			case 1:
				if (log.isDebugEnabled()){
					log.debug("Create new requested");
				}
				if (fileExists) {
					log.info("exception as the file already exists remotely");
					return ERROR_FILE_EXISTS;
				} else {
					if (log.isDebugEnabled()){
						log.debug("File not there so we will create it");
					}
					needToCreate = true;
				}
				break;
			case 2:
				if (log.isDebugEnabled()){
					log.debug("Create Always");
				}
				if (!fileExists) {
					if (log.isDebugEnabled()){
						log.debug("file doesn't exist remotely so we will create it");
					}
					needToCreate = true;
				} else {
					if (log.isDebugEnabled()){
						log.debug("file already exists remotely so we will overwrite it");
					}
					returnAlreadyExists = true;
					needToTruncate = true;
				}
				break;
			case 3:
				if (log.isDebugEnabled()){
					log.debug("Open existing requested");
				}
				if (!fileExists) {
					log.info("exception as the file doesn't exist remotely");
					return ERROR_FILE_NOT_FOUND;
				} else {
					if (log.isDebugEnabled()){
						log.debug("file is there so we can open it");
					}
				}
				break;
			case 4:
				if (log.isDebugEnabled()){
					log.debug("Open Always");
				}
				if (fileExists) {
					if (log.isDebugEnabled()){
						log.debug("file exists remotely, so we will open it");
					}
					returnAlreadyExists = true;
				} else {
					if (log.isDebugEnabled()){
						log.debug("file doesn't exist remotely so we will create it");
					}
					needToCreate = true;
				}
				break;
			case 5:
				if (log.isDebugEnabled()){
					log.debug("Truncate");
				}
				if (!fileExists) {
					log.info("exception as the file doesn't exist");
					throw new DokanOperationException(ERROR_FILE_NOT_FOUND);
				} else {
					if (log.isDebugEnabled()){
						log.debug("file exists so we will truncate it");
					}
					needToTruncate = true;
				}
				break;
			default:
				log.error("we got a create disposition we don't understand = "
						+ creationDisposition);
				throw new DokanOperationException(31);
			}
			// An existing directory skips create and truncate entirely. A missing name that a
			// disposition asks to create is always created as a file.
			if (isDirectory) {
				if (log.isDebugEnabled()){
					log.debug("this is a request for an existing directory on the remote system");
				}
			} else {
				if (needToCreate) {
					assertWritableVolume(context);
					if (log.isDebugEnabled()){
						log.debug("we are creating " + remoteName
								+ " on the remote filesystem");
					}
					// The stat taken after creation supplies the file id that becomes the handle.
					// It is cached before the created flag is checked.
					boolean created = tunnel.createFile(remoteName);
					statFile = tunnel.statFile(remoteName);
					statCache.putStat(fileName, statFile);
					if (!created) {
						log.error("unable to create file remotely");
						throw new DokanOperationException(5);
					} else {
						if (log.isDebugEnabled()){
							log.debug("file created remotely");
						}
					}
				} else if (needToTruncate) {
					assertWritableVolume(context);
					if (log.isDebugEnabled()){
						log.debug("we are truncating " + remoteName + " on the remote filesystem");
					}
					// Truncation goes through an "rw" proxy. createLocalProxy registers that proxy
					// in openFileCache, so later calls with this handle reuse it.
					createLocalProxy(context, fileName, statFile, "rw", false).truncateFile(0);
				} else {
					if (log.isDebugEnabled()){
						log
							.debug("we don't need to create this file remotely");
					}
				}
				if (log.isDebugEnabled()){
					log.debug("creating proxy to remote file " + fileName);
				}
			}
			
			// Every path that reaches here has a non-null stat. Either it was found earlier, or it
			// was taken right after creation, because the missing-file cases return or throw
			// above.
			fileInfo.handle = statFile.getFileId();
			log.debug("telling dokan that the handle is " + fileInfo.handle);
		} catch (IOException ioe) {
			// FileNotFoundException is an IOException, so a failed post-create stat also ends here
			// as code 5.
			log.error("exception thrown creating remote file" + ioe);
			
			throw new DokanOperationException(5);
		}
		if (log.isDebugEnabled()){
			log.debug("onCreateFile finished  " + fileName + " "
					+ Thread.currentThread().getName());
		}
		
		if (returnAlreadyExists){
			return ERROR_ALREADY_EXISTS * -1;
		}
		return 0;
	}

	/**
	 * Tests bit 0x40000000 of desiredAccess. It is used only for the read-only check in
	 * onCreateFile.
	 */
	private boolean isRequestingReadWriteAccess(int desiredAccess) {
		return (0x40000000 & desiredAccess) != 0;
	}

	/**
	 * Does not delete anything itself. It checks that the volume is writable and that the entry is
	 * a directory, and it refuses a non-empty listing with code 145. It then sets deleteOnClose so
	 * that onCleanup performs the remote delete.
	 */
	public synchronized void onDeleteDirectory(String directoryName,
			DokanFileInfo fileInfo) throws DokanOperationException {
		try {
			if (log.isDebugEnabled()){
				log.debug("onDeleteDirectory " + directoryName + " "
						+ Thread.currentThread().getName());
			}
			DrivesAgentDeviceContext context = getContext(fileInfo);
			assertWritableVolume(context);
			if (!fileInfo.isDirectory) {
				log.error("trying to delete a file in delete directory");
				throw new DokanOperationException(ERROR_FILE_NOT_FOUND);
			}
			String remoteName = DokanUtils.getRemoteName(context, directoryName);
			try {
				AbstractFileInfo[] fileInfos = tunnel.dir(remoteName, statCache);
				// A null listing and an empty listing both count as empty.
				if (fileInfos != null && fileInfos.length > 0) {
					throw new DokanOperationException(145);
				}
			} catch (IOException e) {
				throw new DokanOperationException(31);
			}
			fileInfo.deleteOnClose = true;
		} catch(RuntimeException t){
			log.error("Runtime exception in onDeleteDirectory", t);
			throw new DokanOperationException(31);
		}
	}

	/**
	 * Rejects directories with code 267 and otherwise only sets deleteOnClose. The remote delete
	 * happens in onCleanup.
	 */
	public synchronized void onDeleteFile(String fileName, DokanFileInfo fileInfo)
			throws DokanOperationException {
		try {
			if (log.isDebugEnabled()){
				log.debug("onDeleteFile " + fileName + " "
						+ Thread.currentThread().getName());
			}
			DrivesAgentDeviceContext context = getContext(fileInfo);
			assertWritableVolume(context);
			if (fileInfo.isDirectory) {
				log.error("trying to delete a directory in delete file");
				throw new DokanOperationException(267);
			}
			fileInfo.deleteOnClose = true;
			if (log.isDebugEnabled()){
				log.debug(fileName +" is flagged for deletion, deleting it later");
				if (openFileCache.containsFileHandle(fileInfo.handle)) {
					RemoteNetworkFile f = openFileCache.getFile(fileInfo.handle);
					if (f != null) {
						try {
							f.closeFile();
						} catch (IOException e) {
							log.error("unable to close " + fileName, e);
						}
					}
				}
			}
		} catch(RuntimeException t){
			log.error("Runtime exception in onDeleteFile", t);
			throw new DokanOperationException(31);
		}
	}

	/**
	 * Lists the remote directory and converts each entry relative to the mount. IOException and
	 * RuntimeException both become code 31.
	 */
	public Win32FindData[] onFindFiles(String pathName, DokanFileInfo fileInfo)
			throws DokanOperationException {
		try {
			if (log.isDebugEnabled()){
				log.debug("onFindFiles " + pathName + " "
						+ Thread.currentThread().getName());
			}
			DrivesAgentDeviceContext context = getContext(fileInfo);
			String remoteName = DokanUtils.getRemoteName(context, pathName);
			AbstractFileInfo[] fileInfos = tunnel.dir(remoteName, statCache);
			Win32FindData[] retVal = convertFoundFiles(context.getMount(), fileInfos);
			return retVal;
		} catch (IOException e) {
			log.error("IOException in onFindFiles", e);
			throw new DokanOperationException(31);
		} catch(RuntimeException t){
			log.error("Runtime exception in onFindFiles", t);
			throw new DokanOperationException(31);
		}
	}
	
	public Win32FindData[] onFindFilesWithPattern(String pathName,
			String searchPattern, DokanFileInfo fileInfo)
			throws DokanOperationException {
		try {
			// Each "<" in the pattern is replaced by "*" before it goes to the tunnel. For
			// example, "<.txt" becomes "*.txt".
			String pattern = searchPattern.replace("<", "*");
			if (log.isDebugEnabled()){
				log.debug("onFindFilesWithPattern " + pathName + " " + pattern+ " "
						+ Thread.currentThread().getName());
			}
			DrivesAgentDeviceContext context = getContext(fileInfo);
			String remoteName = DokanUtils.getRemoteName(context, pathName);
			AbstractFileInfo[] fileInfos = tunnel.dir(remoteName, pattern, statCache);
			
			Win32FindData[] retVal = convertFoundFiles(context.getMount(), fileInfos);
			return retVal;
			
		} catch (IOException e) {
			throw new DokanOperationException(31);
		} catch(RuntimeException t){
			log.error("Runtime exception in onFindFiles", t);
			throw new DokanOperationException(31);
		}
	}

	/**
	 * Produces one Win32FindData per entry, in the same order. A null array fails on .length, and
	 * both callers turn that RuntimeException into code 31.
	 */
	private Win32FindData[] convertFoundFiles(String contextRoot, AbstractFileInfo[] fileInfos) {
		Win32FindData[] retVal = new Win32FindData[fileInfos.length];
		for(int i = 0; i < retVal.length; i++){
			retVal[i] = DokanUtils.convertFindData(contextRoot, fileInfos[i]);
		}
		return retVal;
	}	
	
	/**
	 * The stat is refreshed first, which can replace fileInfo.handle. Then the proxy for that
	 * handle is flushed if one is open; with no proxy this does nothing. Any Throwable becomes
	 * code 29.
	 */
	public synchronized void onFlushFileBuffers(String fileName,
			DokanFileInfo fileInfo) throws DokanOperationException {
		if (log.isDebugEnabled()){
			log.debug("onFlushFileBuffers " + fileName + " "
					+ Thread.currentThread().getName());
		}
		DrivesAgentDeviceContext context = getContext(fileInfo);
		refreshStatIfNeeded(context, fileName, fileInfo);
		try {
			if (fileInfo.handle != 0) {
				RemoteNetworkFile file = openFileCache.getFile(fileInfo.handle);
				if (file != null) {
					log.debug("found file to flush " + file);
					file.flushFile();
				}
			}
		} catch (Throwable e) {
			log.error("exception thrown flushing file buffer", e);
			throw new DokanOperationException(29);
		}
	}

	public synchronized void onGetDiskFreeSpace(DokanDiskFreeSpace freeSpace,
			DokanFileInfo fileInfo) throws DokanOperationException {
		if (log.isDebugEnabled()){
			log.debug("onGetDiskFreeSpace  "
					+ Thread.currentThread().getName());
		}
		// The context is cast to DokanDriveDeviceContext to read the sizes. Free bytes available
		// to the caller are reported equal to total free bytes.
		DokanDriveDeviceContext context = (DokanDriveDeviceContext)getContext(fileInfo);
		freeSpace.freeBytesAvailable = DokanUtils.parseDiskSpace(context.getFreeSize());
		freeSpace.totalNumberOfBytes = DokanUtils.parseDiskSpace(context.getTotalSize());
		freeSpace.totalNumberOfFreeBytes = freeSpace.freeBytesAvailable;
	}

	/**
	 * Always stats remotely rather than reading the cache, and refreshes the cache with the
	 * result. Directories report a size of 0. On any failure the cached entry is removed. A
	 * missing file gives ERROR_FILE_NOT_FOUND, and other failures give 31.
	 */
	public ByHandleFileInformation onGetFileInformation(String fileName,
			DokanFileInfo fileInfo) throws DokanOperationException {
		ByHandleFileInformation retVal = null;
		try {
			if (log.isDebugEnabled()){
				log.debug("onGetFileInformation " + fileName + " "
						+ Thread.currentThread().getName());
			}
			DrivesAgentDeviceContext context = getContext(fileInfo);
			String remoteName = DokanUtils.getRemoteName(context, fileName);
			AbstractFileInfo info = tunnel.statFile(remoteName);
			statCache.putStat(fileName, info);
			retVal = DokanUtils.fromFileInfo(context, info);
			if (info.isDirectory()){
				retVal.fileSize = 0;
			}
			
		} catch (FileNotFoundException e) {
			log.error("FileNotFound exception in onGetFileInformation", e);
			statCache.removeStat(fileName);
			throw new DokanOperationException(ERROR_FILE_NOT_FOUND);
		} catch (IOException e) {
			log.error("IOException in onGetFileInformation", e);
			statCache.removeStat(fileName);
			throw new DokanOperationException(31);
		} catch(RuntimeException rte){
			log.error("RuntimeException in onGetFileInformation", rte);
			statCache.removeStat(fileName);
			throw new DokanOperationException(31);
		}
		return retVal;
	}

	public synchronized void onGetVolumeInformation(String volumeName,
			DokanVolumeInformation dokanVolumeInformation, DokanFileInfo fileInfo)
			throws DokanOperationException {
		DokanDriveDeviceContext context = (DokanDriveDeviceContext) getContext(fileInfo);
		if (log.isDebugEnabled()){
			log.debug("onGetVolumeInformation " + volumeName + " "
					+ Thread.currentThread().getName());
		}
		dokanVolumeInformation.fileSystemName = "SSLVPN";
		dokanVolumeInformation.volumeName = context.getVolumeName();
		// The serial number comes from the mount string's hashCode, so the same mount string
		// always yields the same serial.
		dokanVolumeInformation.volumeSerialNumber = context.getMount().hashCode();
		dokanVolumeInformation.fileSystemFlags = 4;
		dokanVolumeInformation.maximumComponentLength = 256;
		if (log.isDebugEnabled()){
			log.debug("returning " + dokanVolumeInformation.toString());
		}
	}

	/**
	 * Only logs; no byte range is locked.
	 */
	public synchronized void onLockFile(String fileName, long byteOffset,
			long length, DokanFileInfo fileInfo) throws DokanOperationException {
		if (log.isDebugEnabled()){
			log.debug("onLockFile " + fileName + " "
					+ Thread.currentThread().getName());
		}
	}

	/**
	 * Closes any open proxy for the source handle, and for the destination, whose handle comes
	 * from a restat that also caches its stat. It then renames remotely. Both names are dropped
	 * from the cache whatever the outcome, so the next access restats them.
	 */
	public synchronized void onMoveFile(String existingFileName,
			String newFileName, boolean replaceExisting, DokanFileInfo fileInfo)
			throws DokanOperationException {
		if (log.isDebugEnabled()){
			log.debug("onMoveFile " + existingFileName + " -> " + newFileName + " "
					+ Thread.currentThread().getName());
		}
		DrivesAgentDeviceContext context = getContext(fileInfo);
		try {
			assertWritableVolume(context);
			String remoteNameExisting = DokanUtils.getRemoteName(context, existingFileName);
			String remoteNameNew = DokanUtils.getRemoteName(context, newFileName);
			if (openFileCache.containsFileHandle(fileInfo.handle)) {
				RemoteNetworkFile f = openFileCache.getFile(fileInfo.handle);
				if (f != null) {
					try {
						f.closeFile();
					} catch (IOException e) {
						log.error("unable to close " + existingFileName, e);
					}
				}
			}
			// restat returns 0 when the new name does not exist. The containsFileHandle check then
			// decides whether there is anything to close.
			long newHandle = this.restat(context, newFileName);
			if (openFileCache.containsFileHandle(newHandle)) {
				RemoteNetworkFile f = openFileCache.getFile(newHandle);
				if (f != null) {
					try {
						f.closeFile();
					} catch (IOException e) {
						log.error("unable to close " + newFileName, e);
					}
				}
			}
			// A false result from the tunnel, or an IOException, becomes code 5.
			boolean success = tunnel.renameFile(remoteNameExisting, remoteNameNew);
			statCache.removeStat(existingFileName);
			statCache.removeStat(newFileName);
			if (!success) {
				log.error("failure to move file remotely");
				throw new DokanOperationException(5);
			}
		} catch (IOException e) {
			log.error("IOException in onMoveFile");
			throw new DokanOperationException(5);
		} catch(RuntimeException rte){
			log.error("RuntimeException in onMoveFile", rte);
			throw new DokanOperationException(31);
		}
	}

	/**
	 * Finds the stat through the cache or a restat. A missing entry gives ERROR_FILE_NOT_FOUND. A
	 * non-directory returns without setting the handle. A directory gets its file id as the handle
	 * and isDirectory set.
	 */
	public synchronized void onOpenDirectory(String fileName,
			DokanFileInfo fileInfo) throws DokanOperationException {
		if (log.isDebugEnabled()){
			log.debug("onOpenDirectory " + fileName + " "
					+ Thread.currentThread().getName());
			log.debug("dokan is asking for handle " + fileInfo.handle);
		}
		DrivesAgentDeviceContext context = getContext(fileInfo);
		try {
			AbstractFileInfo statFile = statCache.getStat(fileName);
			if (statFile == null) {
				refreshStatIfNeeded(context, fileName, fileInfo);
				statFile = statCache.getStat(fileName);
			}
			if (statFile == null) {
				log.error("NULL stat file in onOpenDirectory");
				throw new DokanOperationException(ERROR_FILE_NOT_FOUND);
			}
			if (!statFile.isDirectory()) {
				log.error("non directory requested in onOpenDirectory");
				return;
			}
			fileInfo.handle = statFile.getFileId();
			fileInfo.isDirectory = true;
			log.debug("telling dokan the handle is " + fileInfo.handle);
		} catch(RuntimeException rte){
			log.error("Runtime exception in onOpenDirectory", rte);
			throw new DokanOperationException(31);
		}
		if (log.isDebugEnabled()){
			log.debug("onOpenDirectory finished " + fileName + " "
					+ Thread.currentThread().getName());
		}
	}

	/**
	 * Reads up to buffer.limit() bytes at offset through the proxy for the handle. If no proxy is
	 * open, it builds a read-mode proxy from the stat. A missing stat gives code 31, and a failure
	 * to create the proxy gives ERROR_FILE_NOT_FOUND.
	 */
	public synchronized int onReadFile(String fileName, ByteBuffer buffer,
			long offset, DokanFileInfo fileInfo) throws DokanOperationException {
		if (log.isDebugEnabled()){
			log.debug("onReadFile " + fileName + " offset: " + offset + " "
					+ Thread.currentThread().getName());
		}
		DrivesAgentDeviceContext context = getContext(fileInfo);
		int readLen = 0;
		if (fileInfo.isDirectory) {
			log.error("asked to read a directory - " + fileName);
			throw new DokanOperationException(267);
		}
		RemoteNetworkFile file = openFileCache.getFile(fileInfo.handle);
		if (file == null) {
			refreshStatIfNeeded(context, fileName, fileInfo);
			AbstractFileInfo statFile = statCache.getStat(fileName);
			if (statFile == null) {
				System.out.println("don't have a STAT FILE for "
						+ fileName);
				throw new DokanOperationException(31);
			}
			try {
				file = createLocalProxy(context, fileName, statFile, "r", false);
				if (file == null) {
					throw new DokanOperationException(ERROR_FILE_NOT_FOUND);
				}
			} catch (IOException e) {
				log.error("IOEXception creating local proxy for " + fileName,
						e);
				throw new DokanOperationException(ERROR_FILE_NOT_FOUND);
			}
		}
		try {
			// The proxy is opened on every read, including a proxy that was found already
			// registered.
			file.openFile(true);
			int limit = buffer.limit();
			byte[] array = new byte[limit];
			readLen = file.readFile(array, array.length, 0, offset);
			buffer.put(array, 0, limit);
			// A -1 from readFile is reported to Dokan as 0 bytes read.
			if (readLen == -1) {
				readLen = 0;
			}
		} catch (IOException e) {
			log.error("IOException reading remote file", e);
			throw new DokanOperationException(31);
		} catch(RuntimeException rte){
			log.error("RuntimeException reading remote file", rte);
			throw new DokanOperationException(31);
		}
		if (log.isDebugEnabled()){
			log.debug("onReadFile finished - read " + readLen + " bytes" + " " + Thread.currentThread().getName());
		}
		return readLen;
	}

	/**
	 * Stats the name remotely, caches the result, and returns its file id. A missing file returns
	 * 0 and leaves the cache unchanged. Other IO or runtime failures become code 31.
	 */
	private long restat(DrivesAgentDeviceContext context, String fileName) throws DokanOperationException {
		String remoteName = DokanUtils.getRemoteName(context, fileName);
		long newHandle = 0;
		try {
			AbstractFileInfo statFile = tunnel.statFile(remoteName);
			newHandle = statFile.getFileId();
			statCache.putStat(fileName, statFile);
			if (log.isDebugEnabled()){
				log.debug("added statfile back to the statCache");
			}
		} catch (FileNotFoundException ioe) {
			if (log.isDebugEnabled()){
				log.debug("IOException thrown restating", ioe);
			}
		} catch (IOException ioe) {
			log.error("IOException thrown restating", ioe);
			throw new DokanOperationException(31);
		} catch(RuntimeException e){
			log.error("RuntimeException thrown restating", e);
			throw new DokanOperationException(31);
		}
		return newHandle;
	}

	/**
	 * Reuses the proxy registered under the stat's file id, in which case mode and create are not
	 * applied. Otherwise it builds a DokanNetworkFile, registers it with the mode, and opens it
	 * with the create flag. A null statFile fails at the first line with a NullPointerException.
	 */
	private RemoteNetworkFile createLocalProxy(DrivesAgentDeviceContext context,
			String fileName, AbstractFileInfo statFile, String mode, boolean create)
			throws IOException {
		RemoteNetworkFile file = openFileCache.getFile(statFile.getFileId());
		if (file == null) {
			if (log.isDebugEnabled()){
				log.debug("creating new proxy file for " + fileName);
			}
			String remoteName = DokanUtils.getRemoteName(context, fileName);
			file = new DokanNetworkFile(statFile, remoteName, context);
			openFileCache.addFile(file, mode);
			file.openFile(create);
		} else {
			if (log.isDebugEnabled()){
				log.debug("proxy file already exists for " + fileName);
			}
		}
		return file;
	}

	/**
	 * True when there is no cached stat, or when the handle differs from the cached file id. For
	 * example, handle 0 with a cached id of 42 returns true.
	 */
	private boolean needsRestat(DokanFileInfo fileInfo, String fileName) {
		boolean retVal = false;
		AbstractFileInfo statFile = statCache.getStat(fileName);
		if (statFile == null){
			retVal = true;
		} else {
			if (fileInfo.handle != statFile.getFileId()){
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Sets the file length through the proxy for the handle. If none is open, an "rw" proxy is
	 * created first. Writes require a writable volume, and IO or runtime failures become code 31.
	 */
	public synchronized void onSetEndOfFile(String fileName, long length,
			DokanFileInfo fileInfo) throws DokanOperationException {
		if (log.isDebugEnabled()){
			log.debug("onSetEndOfFile " + fileName + " "
					+ Thread.currentThread().getName());
		}
		DrivesAgentDeviceContext context = getContext(fileInfo);
		try {
			assertWritableVolume(context);
			refreshStatIfNeeded(context, fileName, fileInfo);
			RemoteNetworkFile file = openFileCache.getFile(fileInfo.handle);
			if (file == null) {
				refreshStatIfNeeded(context, fileName, fileInfo);
				AbstractFileInfo statFile = statCache.getStat(fileName);
				try {
					file = createLocalProxy(context, fileName, statFile, "rw", false);
				} catch (IOException e) {
					log.error("IOException creating local proxy for "
							+ fileName, e);
					throw new DokanOperationException(31);
				}
			}
			file.truncateFile(length);
		} catch (IOException e) {
			log.error("IOException in set end of file", e);
			throw new DokanOperationException(31);
		} catch(RuntimeException rte){
			log.error("RuntimeException in set end of file", rte);
			throw new DokanOperationException(31);
		}
	}

	/**
	 * Only logs; the attributes are not passed to the tunnel.
	 */
	public void onSetFileAttributes(String fileName, int fileAttributes,
			DokanFileInfo fileInfo) throws DokanOperationException {
		if (log.isDebugEnabled()){
			log.debug("onSetFileAttributes " + fileName + " "
					+ Thread.currentThread().getName());
		}
	}

	/**
	 * Only logs; the times are not passed to the tunnel.
	 */
	public synchronized void onSetFileTime(String fileName, long creationTime,
			long lastAccessTime, long lastWriteTime, DokanFileInfo fileInfo)
			throws DokanOperationException {
		if (log.isDebugEnabled()){
			log.debug("onSetFileTime " + fileName + " "
					+ Thread.currentThread().getName());
		}
	}

	/**
	 * Only logs.
	 */
	public void onUnlockFile(String fileName, long byteOffset, long length,
			DokanFileInfo fileInfo) throws DokanOperationException {
		if (log.isDebugEnabled()){
			log.debug("onUnlockFile " + fileName + " "
					+ Thread.currentThread().getName());
		}
	}

	/**
	 * Only logs the mount point.
	 */
	public void onUnmount(DokanFileInfo fileInfo) throws DokanOperationException {
		DrivesAgentDeviceContext context = getContext(fileInfo);
		if (log.isDebugEnabled()){
			log.debug("onUnmount " + context.getMount() + " "
					+ Thread.currentThread().getName());
		}
	}

	/**
	 * Writes the buffer's bytes at offset through the proxy for the handle and reports
	 * buffer.limit() bytes as written. For example, a limit of 512 writes 512 bytes and returns
	 * 512. Directories and files whose stat is read-only are rejected with code 5.
	 */
	public synchronized int onWriteFile(final String fileName,
			final ByteBuffer buffer, long offset, DokanFileInfo fileInfo)
			throws DokanOperationException {
		if (log.isDebugEnabled()){
			log.debug("onWrite " + fileName + " "
					+ Thread.currentThread().getName());
		}
		int writeLen = 0;
		try {
			DrivesAgentDeviceContext context = getContext(fileInfo);
			assertWritableVolume(context);
			if (fileInfo.isDirectory) {
				log.error("asked to write a directory");
				throw new DokanOperationException(5);
			}
			AbstractFileInfo stat = statCache.getStat(fileName);
			if (stat == null) {
				refreshStatIfNeeded(context, fileName, fileInfo);
				stat = statCache.getStat(fileName);
			}
			if (stat.isReadOnly()) {
				log
						.error("file stats think that it is readonly, so unable to write");
				throw new DokanOperationException(5);
			}
			RemoteNetworkFile file = openFileCache.getFile(fileInfo.handle);
			if (log.isDebugEnabled()){
				log.debug("retrieved our proxy " + file);
			}
			if (file == null) {
				refreshStatIfNeeded(context, fileName, fileInfo);
				AbstractFileInfo statFile = statCache.getStat(fileName);
				try {
					file = createLocalProxy(context, fileName, statFile, "rw", false);
				} catch (IOException e) {
					log.error("IOEXception creating local proxy for "
							+ fileName, e);
					throw new DokanOperationException(31);
				}
			}
			// The proxy is opened with create set to false on every write, including a proxy that
			// was found already registered.
			file.openFile(false);
			int limit = buffer.limit();
			byte[] array = new byte[limit];
			buffer.get(array);
			file.writeFile(array, array.length, 0, offset);
			writeLen = array.length;
			if (log.isDebugEnabled()){
				log.debug("onWriteFile finished - wrote " + writeLen + " bytes" + " " + Thread.currentThread().getName());
			}
		} catch(RuntimeException rte){
			log.error("RuntimeException writing file " + fileName, rte);
			throw new DokanOperationException(31);
		} catch(IOException e){
			log.error("IOException writing file " + fileName, e);
			throw new DokanOperationException(31);
		}
		return writeLen;
	}

	/**
	 * When needsRestat is true, fileInfo.handle is overwritten with the restat result. For
	 * example, cached id 42 and handle 0 give handle 42, and a missing file gives 0. Failures are
	 * swallowed, so callers must read the cache again afterwards.
	 */
	private void refreshStatIfNeeded(DrivesAgentDeviceContext context, String fileName,
			DokanFileInfo fileInfo) {
		try {
			if (this.needsRestat(fileInfo, fileName)) {
				fileInfo.handle = this.restat(context, fileName);
			}
		} catch (DokanOperationException doe) {
			// a failed restat leaves the cache and handle as they were
		}
	}

	/**
	 * Called before remote changes. A read-only context fails with code 5.
	 */
	private void assertWritableVolume(DrivesAgentDeviceContext context) throws DokanOperationException {
		if (context.isReadOnly()) {
			throw new DokanOperationException(5);
		}
	}

	/**
	 * The mount point is turned into its String form and looked up in the ContextMap singleton. A
	 * miss or any Throwable is only logged and returns null. Callers that then use the context
	 * fail with a NullPointerException, which those catching RuntimeException turn into code 31.
	 */
	private DrivesAgentDeviceContext getContext(DokanFileInfo fileInfo) {
		DrivesAgentDeviceContext context = null;
		try {
			String mountPoint = fileInfo.mountPoint + "";
			if (log.isDebugEnabled()){
				log.debug("looking up context for " + mountPoint);
			}
			context = ContextMap.instance().getContext(mountPoint);
			if (context == null){
				log.error("context is null");
			} else {
				if (log.isDebugEnabled()){
					log.debug("got context for -> " + context.toString());
				}
			}
		}catch(Throwable t){
			log.error("Exception getting context", t);
		}
		return context;
	}
}
