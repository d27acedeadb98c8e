/* Stand-in for JDokan's DokanOperations (net.decasdev.dokan), written for this project's callers; not the real library. */
package net.decasdev.dokan;

import java.nio.ByteBuffer;

/**
 * The file system behind a Dokan drive. File names are paths on the drive
 * with a leading backslash ("\docs\a.txt", "\" for the root). Each operation
 * fails by throwing a {@link DokanOperationException} with a Windows error
 * code; onCreateFile may also return one (0 is success, -183 "opened, already
 * existed" too).
 */
public interface DokanOperations {

	int onCreateFile(String fileName, int desiredAccess, int shareMode,
			int creationDisposition, int flagsAndAttributes,
			DokanFileInfo fileInfo) throws DokanOperationException;

	void onOpenDirectory(String fileName, DokanFileInfo fileInfo)
			throws DokanOperationException;

	void onCreateDirectory(String fileName, DokanFileInfo fileInfo)
			throws DokanOperationException;

	void onCleanup(String fileName, DokanFileInfo fileInfo)
			throws DokanOperationException;

	void onCloseFile(String fileName, DokanFileInfo fileInfo)
			throws DokanOperationException;

	/** @return the number of bytes read into the buffer */
	int onReadFile(String fileName, ByteBuffer buffer, long offset,
			DokanFileInfo fileInfo) throws DokanOperationException;

	/** @return the number of bytes written from the buffer */
	int onWriteFile(String fileName, ByteBuffer buffer, long offset,
			DokanFileInfo fileInfo) throws DokanOperationException;

	void onFlushFileBuffers(String fileName, DokanFileInfo fileInfo)
			throws DokanOperationException;

	ByHandleFileInformation onGetFileInformation(String fileName,
			DokanFileInfo fileInfo) throws DokanOperationException;

	Win32FindData[] onFindFiles(String pathName, DokanFileInfo fileInfo)
			throws DokanOperationException;

	Win32FindData[] onFindFilesWithPattern(String pathName,
			String searchPattern, DokanFileInfo fileInfo)
			throws DokanOperationException;

	void onSetFileAttributes(String fileName, int fileAttributes,
			DokanFileInfo fileInfo) throws DokanOperationException;

	void onSetFileTime(String fileName, long creationTime,
			long lastAccessTime, long lastWriteTime, DokanFileInfo fileInfo)
			throws DokanOperationException;

	void onDeleteFile(String fileName, DokanFileInfo fileInfo)
			throws DokanOperationException;

	void onDeleteDirectory(String directoryName, DokanFileInfo fileInfo)
			throws DokanOperationException;

	void onMoveFile(String existingFileName, String newFileName,
			boolean replaceExisting, DokanFileInfo fileInfo)
			throws DokanOperationException;

	void onSetEndOfFile(String fileName, long length, DokanFileInfo fileInfo)
			throws DokanOperationException;

	void onLockFile(String fileName, long byteOffset, long length,
			DokanFileInfo fileInfo) throws DokanOperationException;

	void onUnlockFile(String fileName, long byteOffset, long length,
			DokanFileInfo fileInfo) throws DokanOperationException;

	void onGetDiskFreeSpace(DokanDiskFreeSpace freeSpace,
			DokanFileInfo fileInfo) throws DokanOperationException;

	void onGetVolumeInformation(String volumeName,
			DokanVolumeInformation volumeInformation, DokanFileInfo fileInfo)
			throws DokanOperationException;

	void onUnmount(DokanFileInfo fileInfo) throws DokanOperationException;
}
