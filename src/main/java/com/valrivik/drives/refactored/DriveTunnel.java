/*
 * Declares the file operations a drive tunnel offers, and every one of them can throw IOException.
 * openFile turns a path and access mode into a String handle. The read, write, seek, truncate and
 * close calls then take that handle. Renaming, mkdir, delete, listing, stat, createFile and
 * setFileInfo work on paths instead.
 */
package com.valrivik.drives.refactored;

import java.io.IOException;
import java.io.RandomAccessFile;

public interface DriveTunnel {
	String openFile(String fullPath, String tunnelAccessMode) throws IOException;

	int readFile(String fileHandle, byte[] buffer, int offset, int numberOfBytesToRead, long offsetInFile) throws IOException;

	/**
	 * Returns nothing, so any data read reaches the caller only through blockReadCallback.
	 */
	void readAllFile(String fileHandle, long size, int blockSize, BufferedNetworkFileRequestDispatcher.BlockReadCallback blockReadCallback) throws IOException;

	void writeFile(String fileHandle, byte[] buffer, int offset, int numberOfBytesToWrite, long offsetInFile) throws IOException;

	/**
	 * The source here is a local RandomAccessFile rather than a byte array.
	 */
	void writeAllFile(String fileHandle, long size, int blockSize, RandomAccessFile file) throws IOException;

	void closeFile(String fileHandle) throws IOException;

	long seekFile(String fileHandle, long offset, int type) throws IOException;

	void truncateFile(String fileHandle, long offset) throws IOException;

	boolean renameFile(String oldPath, String newPath) throws IOException;

	boolean mkdir(String path) throws IOException;

	boolean setFileInfo(String path, long timeStamp) throws IOException;

	boolean delete(String fullPath, boolean recurse) throws IOException;

	AbstractFileInfo[] dir(String fullPath, DriveAgentStatCache abstractFileInfoCache) throws IOException;

	/**
	 * Same as the one-path overload plus a filter string, and both share the stat cache argument.
	 */
	AbstractFileInfo[] dir(String path, String filter, DriveAgentStatCache abstractFileInfoCache) throws IOException;

	AbstractFileInfo statFile(String path) throws IOException;

	boolean createFile(String fullPath) throws IOException;
}
