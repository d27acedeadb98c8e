/* Stand-in for what Windows does on a Dokan drive (net.decasdev.dokan), written for this project's callers; not part of the real library. */
package net.decasdev.dokan;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Commands a user would type in a Windows console on a drive mounted by
 * {@link Dokan#mount(DokanOptions)}: dir, type, write, mkdir, del, rmdir, move
 * and vol. Each one calls the drive's {@link DokanOperations} in the order
 * Windows would, with one {@link DokanFileInfo} per open handle.
 */
public class DriveConsole {

	private static final List<String> COMMANDS = Arrays.asList("dir", "type",
			"write", "mkdir", "del", "rmdir", "move", "vol");

	private static final int GENERIC_READ = 0x80000000;
	private static final int GENERIC_WRITE = 0x40000000;
	private static final int DELETE = 0x10000;
	private static final int SHARE_ALL = 7;
	private static final int FILE_ATTRIBUTE_NORMAL = 0x80;
	private static final int FILE_ATTRIBUTE_DIRECTORY = 0x10;
	private static final int CREATE_ALWAYS = 2;
	private static final int OPEN_EXISTING = 3;
	private static final int ERROR_ALREADY_EXISTS = 183;
	private static final int CHUNK = 64 * 1024;

	/**
	 * Runs one command line.
	 *
	 * @return false if the line's first word is not one of the commands
	 */
	public static boolean execute(String line, PrintStream out) {
		List<String> words = split(line, 0);
		if (words.isEmpty() || !COMMANDS.contains(words.get(0).toLowerCase(Locale.ROOT))) {
			return false;
		}
		String command = words.get(0).toLowerCase(Locale.ROOT);
		if (command.equals("write")) {
			words = split(line, 3);
		}
		try {
			run(command, words, out);
		} catch (DokanOperationException e) {
			out.println(message(e.getErrorCode()));
		} catch (BadCommand e) {
			out.println(e.getMessage());
		} catch (RuntimeException e) {
			out.println("The drive failed: " + e);
		}
		return true;
	}

	private static void run(String command, List<String> words, PrintStream out)
			throws DokanOperationException {
		int count = words.size() - 1;
		boolean ok = command.equals("dir") ? count == 1 || count == 2
				: command.equals("write") ? count >= 1
				: command.equals("move") ? count == 2 : count == 1;
		if (!ok) {
			throw new BadCommand("The syntax of the command is incorrect.");
		}
		Target target = new Target(words.get(1));
		DokanOperations ops = Dokan.getOperations();
		DokanFileInfo info = target.fileInfo();
		switch (command) {
		case "dir":
			dir(ops, target, count == 2 ? words.get(2) : null, info, out);
			break;
		case "type":
			type(ops, target, info, out);
			break;
		case "write":
			byte[] text = (count == 2 ? words.get(2) : "").getBytes(StandardCharsets.UTF_8);
			create(ops, target.name, GENERIC_WRITE, CREATE_ALWAYS, info);
			closeAfter(ops, target.name, info, () -> {
				if (info.isDirectory) {
					throw new DokanOperationException(5);
				}
				if (text.length > 0) {
					ops.onWriteFile(target.name, ByteBuffer.wrap(text), 0, info);
				}
			});
			out.println("1 file(s) written.");
			break;
		case "mkdir":
			ops.onCreateDirectory(target.name, info);
			closeAfter(ops, target.name, info, () -> { });
			break;
		case "del":
			create(ops, target.name, DELETE, OPEN_EXISTING, info);
			closeAfter(ops, target.name, info, () -> markDeleted(info, () -> ops.onDeleteFile(target.name, info)));
			break;
		case "rmdir":
			ops.onOpenDirectory(target.name, info);
			closeAfter(ops, target.name, info, () -> markDeleted(info, () -> ops.onDeleteDirectory(target.name, info)));
			break;
		case "move":
			Target to = new Target(words.get(2));
			if (to.letter != target.letter) {
				throw new BadCommand("The system cannot move the file to a different disk drive.");
			}
			create(ops, target.name, DELETE, OPEN_EXISTING, info);
			closeAfter(ops, target.name, info, () -> ops.onMoveFile(target.name, to.name, false, info));
			out.println("1 file(s) moved.");
			break;
		default:
			vol(ops, target, info, out);
		}
	}

	private static void dir(DokanOperations ops, Target target, String pattern,
			DokanFileInfo info, PrintStream out) throws DokanOperationException {
		String path = target.name;
		int last = path.lastIndexOf('\\');
		if (pattern == null && path.substring(last + 1).matches(".*[*?].*")) {
			pattern = path.substring(last + 1);
			path = last == 0 ? "\\" : path.substring(0, last);
		}
		ops.onOpenDirectory(path, info);
		String searchPattern = pattern;
		String shown = path;
		closeAfter(ops, path, info, () -> {
			if (!info.isDirectory) {
				throw new DokanOperationException(267);
			}
			Win32FindData[] found = searchPattern == null ? ops.onFindFiles(shown, info)
					: ops.onFindFilesWithPattern(shown, searchPattern, info);
			if (found == null) {
				found = new Win32FindData[0];
			}
			// Unlike the Windows dir command, which also shows the volume label and serial number
			// above the listing, a date and time on each entry, and the free bytes on the Dir(s)
			// line, this prints only the directory heading, each entry's size or <DIR> with its
			// name, and the two count lines.
			out.println(" Directory of " + target.letter + ":" + shown);
			out.println();
			int files = 0;
			int dirs = 0;
			long bytes = 0;
			for (Win32FindData data : found) {
				if ((data.fileAttributes & FILE_ATTRIBUTE_DIRECTORY) != 0) {
					dirs++;
					out.println(String.format("%-14s %s", "<DIR>", data.fileName));
				} else {
					files++;
					bytes += data.fileSize;
					out.println(String.format(Locale.ROOT, "%,14d %s", data.fileSize, data.fileName));
				}
			}
			out.println(String.format(Locale.ROOT, "%16d File(s) %,14d bytes", files, bytes));
			out.println(String.format(Locale.ROOT, "%16d Dir(s)", dirs));
		});
	}

	private static void type(DokanOperations ops, Target target,
			DokanFileInfo info, PrintStream out) throws DokanOperationException {
		create(ops, target.name, GENERIC_READ, OPEN_EXISTING, info);
		closeAfter(ops, target.name, info, () -> {
			if (info.isDirectory) {
				throw new DokanOperationException(5);
			}
			ByHandleFileInformation file = ops.onGetFileInformation(target.name, info);
			if (file == null) {
				throw new DokanOperationException(2);
			}
			long offset = 0;
			try {
				while (offset < file.fileSize) {
					ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(CHUNK, file.fileSize - offset));
					int read = Math.min(ops.onReadFile(target.name, buffer, offset, info), buffer.capacity());
					if (read <= 0) {
						break;
					}
					out.write(buffer.array(), 0, read);
					offset += read;
				}
			} finally {
				out.println();
			}
		});
	}

	private static void vol(DokanOperations ops, Target target, DokanFileInfo info,
			PrintStream out) throws DokanOperationException {
		DokanVolumeInformation volume = new DokanVolumeInformation();
		DokanDiskFreeSpace space = new DokanDiskFreeSpace();
		ops.onGetVolumeInformation("\\", volume, info);
		ops.onGetDiskFreeSpace(space, info);
		// Unlike the Windows vol command, which prints only the label line and the serial number
		// line, and says the drive "has no label" when the label is empty, this prints the volume
		// name as filled in, even if empty or null, and then adds the file system name and the
		// total and free byte counts.
		out.println(" Volume in drive " + target.letter + " is " + volume.volumeName);
		out.println(String.format(" Volume Serial Number is %04X-%04X",
				volume.volumeSerialNumber >>> 16, volume.volumeSerialNumber & 0xFFFF));
		out.println(" File system is " + volume.fileSystemName);
		out.println(String.format(Locale.ROOT, "%,18d bytes total", space.totalNumberOfBytes));
		out.println(String.format(Locale.ROOT, "%,18d bytes free", space.freeBytesAvailable));
	}

	/** Opens a file the way CreateFile does; fails with the returned error. */
	private static void create(DokanOperations ops, String name, int access,
			int disposition, DokanFileInfo info) throws DokanOperationException {
		int result = ops.onCreateFile(name, access, SHARE_ALL, disposition,
				FILE_ATTRIBUTE_NORMAL, info);
		if (result != 0 && result != -ERROR_ALREADY_EXISTS) {
			throw new DokanOperationException(Math.abs(result));
		}
	}

	/**
	 * Runs a delete operation; like Dokan, the handle is flagged to delete the
	 * file on cleanup if, and only if, the operation succeeded.
	 */
	private static void markDeleted(DokanFileInfo info, Step delete)
			throws DokanOperationException {
		boolean deleted = false;
		try {
			delete.run();
			deleted = true;
		} finally {
			info.deleteOnClose = deleted;
		}
	}

	/**
	 * Runs the steps on an open handle, then cleans it up and closes it as
	 * closing a Windows handle does; the first failure is thrown.
	 */
	private static void closeAfter(DokanOperations ops, String name,
			DokanFileInfo info, Step steps) throws DokanOperationException {
		DokanOperationException failure = null;
		try {
			steps.run();
		} catch (DokanOperationException e) {
			failure = e;
		} finally {
			try {
				ops.onCleanup(name, info);
			} catch (DokanOperationException e) {
				failure = failure == null ? e : failure;
			}
			try {
				ops.onCloseFile(name, info);
			} catch (DokanOperationException e) {
				failure = failure == null ? e : failure;
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	private static String message(int code) {
		switch (code) {
		case 2:
			return "The system cannot find the file specified. (error 2)";
		case 5:
			return "Access is denied. (error 5)";
		case 80:
			return "The file exists. (error 80)";
		case 145:
			return "The directory is not empty. (error 145)";
		case 183:
			return "Cannot create a file when that file already exists. (error 183)";
		case 267:
			return "The directory name is invalid. (error 267)";
		default:
			return "Error " + code;
		}
	}

	/**
	 * Splits a line into words; double quotes group spaces into a word. With
	 * max > 0 the last of max words is the rest of the line as typed.
	 */
	private static List<String> split(String line, int max) {
		List<String> words = new ArrayList<String>();
		int i = 0;
		while (true) {
			while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
				i++;
			}
			if (i == line.length()) {
				return words;
			}
			if (words.size() == max - 1) {
				words.add(line.substring(i));
				return words;
			}
			StringBuilder word = new StringBuilder();
			boolean quoted = false;
			for (; i < line.length() && (quoted || !Character.isWhitespace(line.charAt(i))); i++) {
				if (line.charAt(i) == '"') {
					quoted = !quoted;
				} else {
					word.append(line.charAt(i));
				}
			}
			words.add(word.toString());
		}
	}

	private interface Step {
		void run() throws DokanOperationException;
	}

	/** A command's error that is not the drive's. */
	private static final class BadCommand extends RuntimeException {
		private static final long serialVersionUID = 1L;

		BadCommand(String message) {
			super(message);
		}
	}

	/** A path on a mounted drive: the letter it was mounted with and Dokan's file name. */
	private static final class Target {
		final char letter;
		final String name;

		Target(String path) {
			if (path.length() < 2 || path.charAt(1) != ':') {
				throw new BadCommand("The filename, directory name, or volume label syntax is incorrect.");
			}
			letter = Dokan.mountPoint(path.charAt(0));
			if (letter == 0) {
				throw new BadCommand("The system cannot find the drive specified.");
			}
			List<String> parts = new ArrayList<String>();
			for (String part : path.substring(2).replace('/', '\\').split("\\\\")) {
				if (part.equals("..")) {
					if (!parts.isEmpty()) {
						parts.remove(parts.size() - 1);
					}
				} else if (!part.isEmpty() && !part.equals(".")) {
					parts.add(part);
				}
			}
			name = "\\" + String.join("\\", parts);
		}

		DokanFileInfo fileInfo() {
			DokanFileInfo info = new DokanFileInfo();
			info.mountPoint = letter;
			return info;
		}
	}
}
