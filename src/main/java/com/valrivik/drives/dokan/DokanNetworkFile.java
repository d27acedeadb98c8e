package com.valrivik.drives.dokan;

import com.valrivik.drives.refactored.AbstractFileInfo;
import com.valrivik.drives.refactored.BufferedNetworkFile;
import com.valrivik.drives.refactored.DrivesAgentDeviceContext;
import com.valrivik.drives.refactored.RemoteNetworkFile;
import com.starla.server.filesys.DiskFullException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DokanNetworkFile implements RemoteNetworkFile {

	private static final Log log = LogFactory.getLog(DokanNetworkFile.class);

	private AbstractFileInfo fileInfo;

	private String networkPath;

	private DrivesAgentDeviceContext context;

	private RandomAccessFile randomAccessFile;

	private boolean closed;

	private long fileSize;

	public DokanNetworkFile(AbstractFileInfo stat, String networkPath,
	                        DrivesAgentDeviceContext context) {
		this.fileInfo = stat;
		this.networkPath = networkPath;
		this.context = context;

		setClosed(true);
	}

	public long getHandle() {
		return fileInfo.getFileId();
	}

	public void closeFile() throws IOException {
		if (randomAccessFile != null) {
			try {
				randomAccessFile.close();
			} finally {
				randomAccessFile = null;
				setClosed(true);
			}
		}
	}

	private synchronized void setClosed(boolean state) {
		this.closed = state;
	}

	public void flushFile() throws IOException {
		if (randomAccessFile != null) {
			randomAccessFile.getFD().sync();
		}
	}

    /**
     * Open the file
     * 
     * @exception java.io.IOException
     *                If an error occurs opening the file.
     */
    public void openFile(boolean createFlag) throws IOException {

        // Create a temporary file to buffer the network file.
        // The createFlag tells whether the open is for create or read.
        synchronized(fileInfo) {
        	if (randomAccessFile == null) {
		        File tempFile = File.createTempFile("file", ".tmp");
		
		        String mode = isReadOnly() ? "r" : "rw";
		
		        boolean useLocalBufferedMode = (createFlag) ? true : context
		        		.useLocalBufferedMode(fileInfo.getFileName(), fileInfo.getSize());
		        
		        if (log.isDebugEnabled()) {
		        	log.debug("Opening file "+ fileInfo.getFileName() + " in " + (useLocalBufferedMode ? " buffered mode" : " streaming mode mode = " + mode));
		        }
		
		        this.randomAccessFile = new BufferedNetworkFile(tempFile, mode, context, this, useLocalBufferedMode, createFlag);
		        setClosed(false);
        	}
        }
    }

	private boolean isReadOnly() {
		return context.isReadOnly();
	}

	public int readFile(byte[] buf, int len, int pos, long fileOff)
	                throws IOException {
		// Open the file, if not already opened
		if (randomAccessFile == null) {
			// Read only access
			openFile(false);
		}

		// do we need to seek?
		if (currentPosition() != fileOff) {
			seekFile(fileOff, 0);
		}
		return randomAccessFile.read(buf, pos, len);
	}

	public long seekFile(long pos, int typ) throws IOException {

		// call open if needs be
		if (randomAccessFile == null) {
			// Read only access
			openFile(false);
		}

		// Determine seek type
		switch (typ) {

		// Seek from start of file
		case 0:
			if (currentPosition() != pos) {
				randomAccessFile.seek(pos);
			}
			break;

		// Seek from current position
		case 1:
			randomAccessFile.seek(currentPosition() + pos);
			break;

		// Seek from end of file
		case 2: {
			long newPos = randomAccessFile.length() + pos;
			randomAccessFile.seek(newPos);
			break;
		}
		}

		return currentPosition();
	}

	public void truncateFile(long siz) throws IOException {

		// Check if the file is open, if not then open the file
		if (randomAccessFile == null) {

			// Open the file in read-write mode

			openFile(true);
		} else {

			// Flush any buffered data
			randomAccessFile.getFD().sync();
		}

		// Set the file size
		// Need to (possibly) extend the file
		boolean extendFile = (siz > getFileSize() ? true : false);

		try {

			// set the file size
			randomAccessFile.setLength(siz);

			// Store the new file size in the loaded file details
			setFileSize(siz);
		} catch (IOException ex) {

			// Check for a disk full error
			if (extendFile) {
				throw new DiskFullException("Failed to extend file, "
				                + networkPath);
			} else {
				// Re-throw the exception
				throw ex;
			}
		}
	}

	public void writeFile(byte[] buf, int len, int pos, long offset)
	                throws IOException {

		// Check if the file is open
		if (randomAccessFile == null) {
			// Open the file for writing
			openFile(true);
		}

		// extend the file if writing past its end
		long fileLen = randomAccessFile.length();
		
		if (offset > fileLen) {
			randomAccessFile.setLength(offset + len);
		}

		if (len == 0) {
			return;
		}
		
		randomAccessFile.seek(offset);
		
		// now write out the file
		randomAccessFile.write(buf, pos, len);
	}

	public void setFileSize(long filesize) {
		fileSize = filesize;
	}

	public long getFileSize() {
		return fileSize;
	}

	long currentPosition() {
		try {
			if (randomAccessFile == null) {
				return 0l;
			} else {
				return randomAccessFile.getFilePointer();
			}
		} catch (Exception ex) {
			return 0l;
		}
	}

	public long getNetworkLength() {
		return fileInfo.getSize();
	}

	public String getNetworkPath() {
		return networkPath;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DokanNetworkFile [networkPath=");
		builder.append(networkPath);
		builder.append(", context=");
		builder.append(context);
		builder.append(", closed=");
		builder.append(closed);
		builder.append(", fileSize=");
		builder.append(fileSize);
		builder.append(", handle=");
		builder.append(getHandle());
		builder.append("]");
		return builder.toString();
	}

}
