package com.valrivik.drives.refactored;

import com.maverick.multiplex.Channel;
import com.valrivik.agent.client.Agent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The agent's side of the drive tunnel: each file operation is sent as a
 * request over a <code>driveTunnel</code> channel to the server, which performs
 * it on the network place and replies. One request and its reply are on the
 * channel at a time.
 * <p>
 * A request is the operation's code followed by its arguments. A reply starts
 * with <code>true</code> and the operation's result, or <code>false</code>, an
 * error kind ({@link #ERROR_IO} or {@link #ERROR_NOT_FOUND}) and a message.
 * A file is sent as its name, size, attributes, creation and modification time.
 * Blocks of a whole file are sent as their length and bytes, ended by a length of 0.
 */
public class DriveTunnelImpl implements DriveTunnel {

	/**
	 * Operation codes, written first in every request. The server reads the same numbers, so
	 * renumbering one breaks the protocol.
	 */
	private static final Log LOG = LogFactory.getLog(DriveTunnelImpl.class);

	public static final int OPEN = 1;
	public static final int READ = 2;
	public static final int READ_ALL = 3;
	public static final int WRITE = 4;
	public static final int WRITE_ALL = 5;
	public static final int CLOSE = 6;
	public static final int SEEK = 7;
	public static final int TRUNCATE = 8;
	public static final int RENAME = 9;
	public static final int MKDIR = 10;
	public static final int SET_TIME = 11;
	public static final int DELETE = 12;
	public static final int DIR = 13;
	public static final int STAT = 14;
	public static final int CREATE = 15;

	/**
	 * Error kinds of a failed reply. Any kind other than ERROR_NOT_FOUND is thrown as a
	 * DriveException.
	 */
	public static final int ERROR_IO = 0;
	public static final int ERROR_NOT_FOUND = 1;

	private final DataInputStream in;

	private final DataOutputStream out;

	/** File ids by remote path; they are Dokan's handles, so never 0 */
	private final Map<String, Integer> fileIds = new HashMap<String, Integer>();

	/**
	 * @param channel an open <code>driveTunnel</code> channel
	 * @param agent agent
	 */
	public DriveTunnelImpl(Channel channel, Agent agent) {
		// Both streams are buffered. Nothing reaches the server until reply() flushes, so every
		// request must end with a call to reply().
		this.in = new DataInputStream(new BufferedInputStream(channel.getInputStream()));
		this.out = new DataOutputStream(new BufferedOutputStream(channel.getOutputStream()));
	}

	public synchronized String openFile(String fullPath, String tunnelAccessMode) throws IOException {
		request(OPEN).writeUTF(fullPath);
		out.writeUTF(tunnelAccessMode);
		reply();
		return in.readUTF();
	}

	public synchronized int readFile(String fileHandle, byte[] buffer, int offset, int numberOfBytesToRead, long offsetInFile) throws IOException {
		request(READ).writeUTF(fileHandle);
		out.writeLong(offsetInFile);
		out.writeInt(numberOfBytesToRead);
		reply();
		// A count of 0 or less has no bytes after it. It is returned as it is and the buffer is
		// left untouched.
		int read = in.readInt();
		if (read > 0) {
			in.readFully(buffer, offset, read);
		}
		return read;
	}

	/**
	 * Reads the whole file, handing each block to the callback as it arrives.
	 *
	 * @param fileHandle handle of the open file
	 * @param size size of the local buffer of the file
	 * @param blockSize size of the blocks the file is sent in
	 * @param blockReadCallback receives the blocks
	 */
	public synchronized void readAllFile(String fileHandle, long size, int blockSize, BufferedNetworkFileRequestDispatcher.BlockReadCallback blockReadCallback) throws IOException {
		request(READ_ALL).writeUTF(fileHandle);
		out.writeInt(blockSize);
		reply();
		// Offset of the next block in the file. Blocks of 16384, 16384 and 100 bytes are handed
		// over at 0, 16384 and 32768.
		long position = 0;
		IOException failure = null;
		for (int length = in.readInt(); length > 0; length = in.readInt()) {
			byte[] block = new byte[length];
			in.readFully(block);
			// After the first callback failure, later blocks are still read but dropped. Only that
			// first failure is thrown, once the end marker is read.
			if (failure == null) {
				try {
					blockReadCallback.blockRead(block, position);
				} catch (IOException e) {
					// the rest of the file is still read, to keep the channel in step
					failure = e;
				}
			}
			position += length;
		}
		if (failure != null) {
			throw failure;
		}
	}

	public synchronized void writeFile(String fileHandle, byte[] buffer, int offset, int numberOfBytesToWrite, long offsetInFile) throws IOException {
		request(WRITE).writeUTF(fileHandle);
		out.writeLong(offsetInFile);
		out.writeInt(numberOfBytesToWrite);
		out.write(buffer, offset, numberOfBytesToWrite);
		reply();
	}

	/**
	 * Writes the whole file from the local buffer, from its file pointer on.
	 *
	 * @param fileHandle handle of the open file
	 * @param size number of bytes to write
	 * @param blockSize size of the blocks the file is sent in
	 * @param file the local buffer of the file
	 */
	public synchronized void writeAllFile(String fileHandle, long size, int blockSize, RandomAccessFile file) throws IOException {
		request(WRITE_ALL).writeUTF(fileHandle);
		// A block size of 0 or less falls back to 64 KB blocks.
		byte[] block = new byte[blockSize > 0 ? blockSize : 65536];
		for (long left = size; left > 0;) {
			// The cast is safe because the count is at most block.length. A size of 70000 with
			// 65536-byte blocks sends 65536 and 4464 bytes, then 0.
			int read = file.read(block, 0, (int) Math.min(block.length, left));
			// If the local file ends early, fewer than size bytes are sent. The end marker below
			// still closes the stream.
			if (read < 0) {
				break;
			}
			out.writeInt(read);
			out.write(block, 0, read);
			left -= read;
		}
		out.writeInt(0);
		reply();
	}

	public synchronized void closeFile(String fileHandle) throws IOException {
		request(CLOSE).writeUTF(fileHandle);
		reply();
	}

	public synchronized long seekFile(String fileHandle, long offset, int type) throws IOException {
		request(SEEK).writeUTF(fileHandle);
		out.writeLong(offset);
		out.writeInt(type);
		reply();
		return in.readLong();
	}

	public synchronized void truncateFile(String fileHandle, long offset) throws IOException {
		request(TRUNCATE).writeUTF(fileHandle);
		out.writeLong(offset);
		reply();
	}

	public synchronized boolean renameFile(String oldPath, String newPath) throws IOException {
		request(RENAME).writeUTF(oldPath);
		out.writeUTF(newPath);
		reply();
		return in.readBoolean();
	}

	public synchronized boolean mkdir(String path) throws IOException {
		request(MKDIR).writeUTF(path);
		reply();
		return in.readBoolean();
	}

	public synchronized boolean setFileInfo(String path, long timeStamp) throws IOException {
		request(SET_TIME).writeUTF(path);
		out.writeLong(timeStamp);
		reply();
		return in.readBoolean();
	}

	public synchronized boolean delete(String fullPath, boolean recurse) throws IOException {
		request(DELETE).writeUTF(fullPath);
		out.writeBoolean(recurse);
		reply();
		return in.readBoolean();
	}

	public AbstractFileInfo[] dir(String fullPath, DriveAgentStatCache abstractFileInfoCache) throws IOException {
		return dir(fullPath, "", abstractFileInfoCache);
	}

	/**
	 * Lists a directory; each file found is also put in the cache by its remote path.
	 *
	 * @param path remote path of the directory
	 * @param filter pattern of the names with <code>*</code> and <code>?</code>, or blank for all
	 * @param abstractFileInfoCache cache of file information
	 * @return the files
	 */
	public synchronized AbstractFileInfo[] dir(String path, String filter, DriveAgentStatCache abstractFileInfoCache) throws IOException {
		request(DIR).writeUTF(path);
		out.writeUTF(filter);
		reply();
		// The reply holds the count, then that many file records.
		AbstractFileInfo[] files = new AbstractFileInfo[in.readInt()];
		// "/a" and "/a/" both give children such as "/a/x".
		String parent = path.endsWith("/") ? path : path + "/";
		for (int i = 0; i < files.length; i++) {
			files[i] = readFileInfo(parent);
			abstractFileInfoCache.putStat(files[i].getPath(), files[i]);
		}
		return files;
	}

	/**
	 * @throws FileNotFoundException if there is no such file
	 */
	public synchronized AbstractFileInfo statFile(String path) throws IOException {
		request(STAT).writeUTF(path);
		reply();
		// With a null parent no path is built from the name. The asked path is set instead, so the
		// id matches later lookups by that path.
		AbstractFileInfo info = readFileInfo(null);
		info.setPath(path);
		info.setFileId(getFileId(path));
		return info;
	}

	public synchronized boolean createFile(String fullPath) throws IOException {
		request(CREATE).writeUTF(fullPath);
		reply();
		return in.readBoolean();
	}

	/**
	 * Writes only the code. The caller writes the arguments on the returned stream.
	 */
	private DataOutputStream request(int operation) throws IOException {
		out.writeInt(operation);
		return out;
	}

	/**
	 * Sends the request and reads the start of its reply.
	 *
	 * @throws FileNotFoundException if the server found no such file
	 * @throws DriveException if the server failed the request
	 */
	private void reply() throws IOException {
		// Without this flush the request stays in the buffer and both sides wait for each other
		// forever.
		out.flush();
		// On failure the kind and message are read off as well, so the next reply starts at its
		// first byte.
		if (!in.readBoolean()) {
			int kind = in.readInt();
			String message = in.readUTF();
			if (LOG.isDebugEnabled()) {
				LOG.debug("drive tunnel request failed: " + message);
			}
			if (kind == ERROR_NOT_FOUND) {
				throw new FileNotFoundException(message);
			}
			throw new DriveException(message);
		}
	}

	private AbstractFileInfo readFileInfo(String parent) throws IOException {
		// Java evaluates arguments left to right, so the name, size and attributes are read in
		// wire order.
		AbstractFileInfo info = new AbstractFileInfo(in.readUTF(), in.readLong(), in.readInt());
		// The wire carries no allocation size or change time, so the size and modification time
		// stand in for them.
		info.setAllocationSize(info.getSize());
		info.setCreationDateTime(in.readLong());
		info.setModifyDateTime(in.readLong());
		info.setChangeDateTime(info.getModifyDateTime());
		if (parent != null) {
			info.setPath(parent + info.getFileName());
			info.setFileId(getFileId(info.getPath()));
		}
		return info;
	}

	/**
	 * Ids are 1, 2, 3 and so on, in the order paths are first seen, and never 0. A path keeps its
	 * id for the life of this object. Only synchronized methods reach the map.
	 */
	private int getFileId(String path) {
		Integer id = fileIds.get(path);
		if (id == null) {
			id = Integer.valueOf(fileIds.size() + 1);
			fileIds.put(path, id);
		}
		return id.intValue();
	}
}
