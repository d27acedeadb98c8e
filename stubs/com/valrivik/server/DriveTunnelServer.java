/* Stand-in for the SSL-VPN server's side of the drive tunnel (a server program): serves a local folder. */
package com.valrivik.server;

import com.maverick.multiplex.Channel;
import com.maverick.multiplex.MultiplexedConnection;
import com.valrivik.drives.refactored.DriveTunnelImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Serves the <code>driveTunnel</code> channels the agent opens: each request
 * of {@link DriveTunnelImpl}'s protocol is done on the files of a local folder,
 * the remote path taken relative to that folder.
 */
public class DriveTunnelServer implements MultiplexedConnection.ChannelListener {

	private final File root;

	/**
	 * @param root the folder served
	 */
	public DriveTunnelServer(File root) {
		this.root = root;
	}

	public void channelOpened(Channel channel) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(channel.getInputStream()));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(channel.getOutputStream()));
		Map<String, RandomAccessFile> openFiles = new HashMap<String, RandomAccessFile>();
		int nextHandle = 1;
		while (true) {
			int operation;
			try {
				operation = in.readInt();
			} catch (EOFException e) {
				return;
			}
			try {
				switch (operation) {
				case DriveTunnelImpl.OPEN: {
					File file = file(in.readUTF());
					String mode = in.readUTF();
					if (!file.isFile() && mode.indexOf('c') < 0) {
						throw new FileNotFoundException(file.getName());
					}
					String handle = "h" + nextHandle++;
					openFiles.put(handle, new RandomAccessFile(file, mode.indexOf('w') < 0 ? "r" : "rw"));
					out.writeBoolean(true);
					out.writeUTF(handle);
					break;
				}
				case DriveTunnelImpl.READ: {
					RandomAccessFile file = open(openFiles, in.readUTF());
					file.seek(in.readLong());
					byte[] buffer = new byte[in.readInt()];
					int read = file.read(buffer);
					out.writeBoolean(true);
					out.writeInt(read);
					if (read > 0) {
						out.write(buffer, 0, read);
					}
					break;
				}
				case DriveTunnelImpl.READ_ALL: {
					RandomAccessFile file = open(openFiles, in.readUTF());
					byte[] buffer = new byte[in.readInt()];
					file.seek(0);
					out.writeBoolean(true);
					for (int read = file.read(buffer); read > 0; read = file.read(buffer)) {
						out.writeInt(read);
						out.write(buffer, 0, read);
					}
					out.writeInt(0);
					break;
				}
				case DriveTunnelImpl.WRITE: {
					RandomAccessFile file = open(openFiles, in.readUTF());
					long position = in.readLong();
					byte[] buffer = new byte[in.readInt()];
					in.readFully(buffer);
					file.seek(position);
					file.write(buffer);
					out.writeBoolean(true);
					break;
				}
				case DriveTunnelImpl.WRITE_ALL: {
					RandomAccessFile file = open(openFiles, in.readUTF());
					file.seek(0);
					for (int length = in.readInt(); length > 0; length = in.readInt()) {
						byte[] buffer = new byte[length];
						in.readFully(buffer);
						file.write(buffer);
					}
					out.writeBoolean(true);
					break;
				}
				case DriveTunnelImpl.CLOSE: {
					RandomAccessFile file = openFiles.remove(in.readUTF());
					if (file != null) {
						file.close();
					}
					out.writeBoolean(true);
					break;
				}
				case DriveTunnelImpl.SEEK: {
					RandomAccessFile file = open(openFiles, in.readUTF());
					long offset = in.readLong();
					int type = in.readInt();
					file.seek(type == 0 ? offset : (type == 1 ? file.getFilePointer() : file.length()) + offset);
					out.writeBoolean(true);
					out.writeLong(file.getFilePointer());
					break;
				}
				case DriveTunnelImpl.TRUNCATE: {
					open(openFiles, in.readUTF()).setLength(in.readLong());
					out.writeBoolean(true);
					break;
				}
				case DriveTunnelImpl.RENAME: {
					File file = file(in.readUTF());
					File target = file(in.readUTF());
					reply(out, file.exists() && !target.exists() && file.renameTo(target));
					break;
				}
				case DriveTunnelImpl.MKDIR:
					reply(out, file(in.readUTF()).mkdir());
					break;
				case DriveTunnelImpl.SET_TIME: {
					File file = file(in.readUTF());
					reply(out, file.setLastModified(in.readLong()));
					break;
				}
				case DriveTunnelImpl.DELETE: {
					File file = file(in.readUTF());
					reply(out, delete(file, in.readBoolean()));
					break;
				}
				case DriveTunnelImpl.DIR: {
					File dir = existing(in.readUTF());
					String filter = in.readUTF();
					Pattern pattern = Pattern.compile(filter.trim().length() == 0 ? ".*"
							: filter.replace(".", "\\.").replace("?", ".").replace("*", ".*"), Pattern.CASE_INSENSITIVE);
					List<File> found = new ArrayList<File>();
					for (File file : dir.listFiles()) {
						if (pattern.matcher(file.getName()).matches()) {
							found.add(file);
						}
					}
					out.writeBoolean(true);
					out.writeInt(found.size());
					for (File file : found) {
						writeFileInfo(out, file);
					}
					break;
				}
				case DriveTunnelImpl.STAT: {
					File file = existing(in.readUTF());
					out.writeBoolean(true);
					writeFileInfo(out, file);
					break;
				}
				case DriveTunnelImpl.CREATE:
					reply(out, file(in.readUTF()).createNewFile());
					break;
				default:
					throw new IOException("Unknown drive tunnel request " + operation);
				}
			} catch (IOException e) {
				out.writeBoolean(false);
				out.writeInt(e instanceof FileNotFoundException ? DriveTunnelImpl.ERROR_NOT_FOUND : DriveTunnelImpl.ERROR_IO);
				out.writeUTF(String.valueOf(e.getMessage()));
			}
			out.flush();
		}
	}

	private File file(String path) {
		return path.replace('/', ' ').trim().length() == 0 ? root : new File(root, path);
	}

	private File existing(String path) throws FileNotFoundException {
		File file = file(path);
		if (!file.exists()) {
			throw new FileNotFoundException(path);
		}
		return file;
	}

	private static RandomAccessFile open(Map<String, RandomAccessFile> openFiles, String handle) throws IOException {
		RandomAccessFile file = openFiles.get(handle);
		if (file == null) {
			throw new IOException("No open file " + handle);
		}
		return file;
	}

	private static void reply(DataOutputStream out, boolean result) throws IOException {
		out.writeBoolean(true);
		out.writeBoolean(result);
	}

	private static boolean delete(File file, boolean recurse) {
		File[] children = file.listFiles();
		if (children != null && recurse) {
			for (File child : children) {
				delete(child, true);
			}
		}
		return file.delete();
	}

	private static void writeFileInfo(DataOutputStream out, File file) throws IOException {
		out.writeUTF(file.getName());
		out.writeLong(file.isDirectory() ? 0 : file.length());
		out.writeInt((file.isDirectory() ? 0x10 : 0x80) | (file.canWrite() ? 0 : 0x1));
		out.writeLong(file.lastModified());
		out.writeLong(file.lastModified());
	}
}
