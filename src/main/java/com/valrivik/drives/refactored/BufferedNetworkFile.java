package com.valrivik.drives.refactored;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Implementation of a <code>java.io.RandomAccessFile</code> which
 * reads/writes a remote file in a buffered manner. Data is kept locally in
 * the buffered file and remote I/O is queued to a dispatcher thread.
 * </p>
 */
public class BufferedNetworkFile extends RandomAccessFile
{

    private static final Log log = LogFactory.getLog(BufferedNetworkFile.class);

    // Private instance variables

    private final DrivesAgentDeviceContext context_;

    /**
     * Write permission comes from the caller's mode, not from how the local file is opened. For
     * example, "r" gives a read-only handle and "rw" gives a writable one.
     */
    private final boolean writeAllowed_;

    private final RemoteNetworkFile networkFile_;

    /**
     * Dispatcher that performs the remote operations via a queue.
     */
    private final BufferedNetworkFileRequestDispatcher dispatcher_;

    /**
     * <code>Long</code> block ids of retrieved blocks.
     */
    private final Collection retrievedBlocks_ = new HashSet();

    /**
     * The buffered file.
     */
    private final File bufferedFile_;

    /**
     * Creates a new <code>BufferedNetworkFile</code> instance. The backing local file is
     * used as the storage medium.
     *
     * @param bufferedFile
     * @param mode
     * @param context
     * @param networkFile
     * @param localBuffered
     * @param createIfNotExists
     *
     * @throws FileNotFoundException
     *             if the local buffered file cannot be opened
     * @throws IOException
     *             on I/O error opening remote file
     */
    public BufferedNetworkFile(
                    File bufferedFile,
                    String mode,
                    DrivesAgentDeviceContext context,
                    RemoteNetworkFile networkFile,
                    boolean localBuffered,
                    boolean createIfNotExists) throws FileNotFoundException, IOException
    {
        // The local file is always opened "rws", even for read-only handles, because the
        // dispatcher thread writes downloaded blocks into it. Each write also reaches the storage
        // device before returning.
        super(bufferedFile, "rws");

        this.bufferedFile_ = bufferedFile;
        context_ = context;
        // Any 'w' anywhere in the mode string makes the handle writable.
        writeAllowed_ = mode.indexOf('w') > -1;
        networkFile_ = networkFile;

        try
        {
            // The local file is only resized when the remote length is positive, so a zero-length
            // remote file leaves the local length unchanged.
            if (networkFile.getNetworkLength() > 0)
            {
                // Pre-sizing makes length() report the remote size before any data arrives.
                // doReadAll relies on this for the download size.
                setBufferedFileLength(networkFile.getNetworkLength());
            }

            // The constructor opens the remote file and starts the thread. initialise() then
            // blocks in local-buffered mode until the whole file is downloaded.
            dispatcher_ = new BufferedNetworkFileRequestDispatcher(this, localBuffered, createIfNotExists);
            dispatcher_.initialise();
        } catch (IOException ex)
        {
            // On failure the local handle is released and the temporary file removed before the
            // exception is rethrown, so a failed open leaves no buffered file behind.
            super.close();
            bufferedFile.delete();
            throw ex;
        }
    }

    DrivesAgentDeviceContext getContext()
    {
        return context_;
    }

    RemoteNetworkFile getNetworkFile()
    {
        return networkFile_;
    }

    boolean isReadOnly()
    {
        return !writeAllowed_;
    }

    /**
     * Transfer data from the local buffered file to an <code>OutputStream</code>. This method
     * blocks until the data is transferred.
     *
     * @param out
     * @param position
     * @param length
     * @throws IOException
     */
    synchronized void transfer(OutputStream out, long position, int length) throws IOException
    {

        // This is called on the dispatcher thread to push local bytes to the remote file. The
        // caller's file pointer is saved and restored in the finally block, so interleaved reads
        // and writes keep their position. Because seek and read here run on the dispatcher thread,
        // they neither post a remote seek nor wait for blocks.
        if (log.isDebugEnabled())
        {
            log.debug("Writing " + length + " bytes of data to remote file at position " + position);
        }

        long currentPosition = getFilePointer();
        if (log.isDebugEnabled())
        {
            log.debug("Recording current file pointer at position " + currentPosition);
        }
        seek(position);
        try
        {
            while (length > 0)
            {
                // Bytes are copied in chunks of at most 65535.
                byte buffer[] = new byte[65535];
                int read = read(buffer,
                                0,
                                Math.min(length,
                                                buffer.length));
                if (read > 0)
                {
                    out.write(buffer, 0, read);
                    length -= read;
                } else
                {
                    // A read of 0 just loops again. End of file before length bytes are copied
                    // raises EOFException, and the pointer is still restored.
                    if (read == -1)
                    {
                        if (log.isInfoEnabled())
                        log.info("Cannot read data from local file as its EOF");
                        throw new EOFException();
                    }
                }
            }

            if (log.isDebugEnabled())
            {
                log.debug("Write complete, reseting file pointer to " + currentPosition);
            }
        } finally
        {
            seek(currentPosition);
        }
    }

    /**
     * Transfer data from an <code>InputStream</code> to the local buffered file. This method
     * blocks until the data is transferred.
     *
     * @param in
     *            <code>InputStream</code> to read data from
     * @param position
     *            file position to write data to
     * @return bytes written
     * @throws IOException
     *             on I/O error
     */
    synchronized int transfer(InputStream in, long position) throws IOException
    {

        // Data is written with super.write so that it neither posts a remote write back to the
        // dispatcher nor hits the read-only check.
        if (log.isDebugEnabled())
        {
            log.debug("Reading " + context_.getBlockSize() + " bytes of data from remote file at position " + position + " blockId=" + getBlockId(position));
        }

        // Remember the current position of the file pointer
        long currentPosition = getFilePointer();
        if (log.isDebugEnabled())
        {
            log.debug("Recording current file pointer at position " + currentPosition);
        }

        // Seek to the required position and read the data
        seek(position);
        // The whole stream is treated as one block registered under the block id of position. If
        // the remote data ends at once, the block is still marked retrieved with 0 bytes, so
        // waiting readers are released.
        int readCount = 0;
        byte buf[] = new byte[65536];
        int r = 0;
        try
        {
            while ((r = in.read(buf)) > -1)
            {
                if (r > 0)
                {
                    super.write(buf, 0, r);
                    readCount += r;
                }
            }

            // Add the block id to the block list
            addRetrievedBlock(getBlockId(position));

            if (log.isDebugEnabled())
            {
                log.debug("Read complete for position " + position + " blockId=" + getBlockId(position));
            }
        } finally
        {
            // Restore the file position
            seek(currentPosition);
        }

        // Notify any listeners
        this.notifyAll();

        // Return the bytes read
        return readCount;
    }

    /**
     * Add a retrieved block to the block map.
     * 
     * @param startPosition
     */
    private synchronized void addRetrievedBlock(long startPosition)
    {
        // The argument is a 1-based block id, not a byte offset. The set only ever grows, so a
        // block once fetched is never requested again from here. notifyAll wakes readers waiting
        // in waitForBlock.
        retrievedBlocks_.add(new Long(startPosition));
        this.notifyAll();

    }

    /**
     * If the dispatcher thread reports that no data is yet available in the buffer then this method
     * will wait for data to become available. It is possible that the buffer contains what most
     * would consider junk data at this point (i.e. not all blocks have been written).
     *
     * @param filepos
     *            offset to start checking at
     * @param count
     *            no of bytes to minimum to check for
     * @throws IOException
     *             if timeout reached
     */
    private synchronized void waitForBlock(long filepos, int count) throws IOException
    {

        // Only interactive callers wait. The dispatcher thread must not block on its own work, and
        // local-buffered mode already holds the full file after initialise().
        if (!dispatcher_.isDispatcherThread() && !dispatcher_.isLocalBuffered())
        {

            // Get the starting and finishing block Ids
            Long startPosition = new Long(getBlockId(filepos));
            // For example, with a block size of 4096, filepos 4000 and count 200, the wait covers
            // blocks 1 to 2, because (4199 / 4096) + 1 = 2. A count of 0 at a block boundary gives
            // an end block below the start block, so nothing is requested or awaited.
            Long endPosition = new Long(getBlockId(filepos + count - 1));

            if (log.isDebugEnabled())
            {
                log.debug("Waiting for " + count + " bytes of data at file position " + filepos + " startBlockId="
                                + startPosition + " endBlockId=" + endPosition + " blocksize="
                                + context_.getBlockSize());
            }

            // Create a set that holds the required block ids
            Collection blocks = new HashSet();

            // Go through each block required, check we have it or queue it for
            // request
            for (long pos = startPosition.longValue(); pos <= endPosition.longValue(); pos++)
            {
                Long l = new Long(pos);
                // Only blocks not yet retrieved are queued, and each at most once per call.
                if (!retrievedBlocks_.contains(l) && !blocks.contains(l))
                {
                    dispatcher_.requestBlock(pos);
                    blocks.add(l);
                }
            }

            // Wait for the blocks to be retrieved - check every second
            long startTime = System.currentTimeMillis();
            while (!retrievedBlocks_.containsAll(blocks))
            {
                try
                {
                    // wait releases this object's monitor so the dispatcher thread can enter the
                    // synchronized transfer and add the block. The one-second wake-up re-checks
                    // the timeout.
                    wait(1000);
                } catch (InterruptedException ie)
                {
                    // The interrupt flag is restored before converting to an I/O exception so
                    // callers can still see it.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("waitForBlock interrupted waiting for file blocks " + blocks.toString());
                }
                // The timeout counts from the first wait and covers all blocks together, not each
                // block. getBlockTimeout is in seconds.
                if ((System.currentTimeMillis() - startTime) > (context_.getBlockTimeout() * 1000L))
                {
                    if (log.isInfoEnabled())
                    log.info("Block timeout exceeded! timeout=" + (context_.getBlockTimeout() * 1000L));
                    throw new IOException("waitForBlock timed out waiting for file blocks " + blocks.toString());
                }
            }

            if (log.isDebugEnabled())
            {
                log.debug("Data of " + count + " bytes is now available at file position " + filepos);
            }
        }
    }

    /**
     * @param filepos
     * @return the 1-based id of the block containing the position
     */
    private long getBlockId(long filepos)
    {
        // Block ids are 1-based. With a block size of 4096, positions 0 to 4095 are block 1 and
        // 8192 is block 3. This branch also maps negative positions, such as filepos - 1 with
        // filepos 0, to block 1.
        if (filepos < context_.getBlockSize())
        {
            return 1;
        } else
        {
            return (filepos / context_.getBlockSize()) + 1;
        }
    }

    /**
     * Close both the remote file and the local buffered file.
     *
     * @throws IOException
     */
    public void close() throws IOException
    {
        // The dispatcher is closed first because its queued writes and whole-file write read from
        // the local file, which must still be open. The local file is then closed and deleted. A
        // failed delete is only reported at debug level.
        if (log.isDebugEnabled())
        {
            log.debug("Closing buffered file for path " + networkFile_.getNetworkPath());
        }

        // Dispatch close on dispatcher thread
        dispatcher_.close();

        // Close locally
        super.close();

        // Delete the local buffered file
        boolean wasDeleted = bufferedFile_.delete();
        if (log.isDebugEnabled())
        {
            if (wasDeleted)
            {
                log.debug("Local temporary file has been successfully removed");
            } else
            {
                log.debug("Could not delete local temporary file!");
            }
        }

        if (log.isDebugEnabled())
        {
            log.debug("Closed buffered file for path " + networkFile_.getNetworkPath());
        }
    }

    /**
     * Reads a byte of data from this file. Will wait until the byte is available or end of file is
     * reached.
     *
     * @return the byte read or -1 if end of file is reached
     * @exception IOException
     *                if an error occurred
     */
    public synchronized int read() throws IOException
    {

        // Wait for block data to become available
        waitForBlock(getFilePointer(),
                     1);

        // Read the data
        return super.read();
    }

    /**
     * Reads up to len bytes of data into an array of bytes from this file. If no byte is available
     * because the end of the file has been reached, the value -1 is returned; otherwise, at least
     * one byte is read and stored into b and the number of bytes actually read is returned as an
     * integer.
     *
     * <p>
     * This method blocks until input data is available, end of file is detected, or an exception is
     * thrown.
     *
     * <p>
     * If b is null, a
     *
     * <code>NullPointerException</code> is thrown.
     *
     * <p>
     * If off is negative, or len is negative, or off+len is greater than the length of the array
     * b, then an <code>IndexOutOfBoundsException</code> is thrown.
     *
     * <p>
     * If len is zero, then no bytes are read and 0 is returned;
     *
     * <p>
     * otherwise, there is an attempt to read at least one byte. If no byte is available because the
     * stream is at end of file, the value
     *
     * <code>-1</code> is returned; otherwise, at least one byte is read and stored into
     * <code>b</code>.
     *
     * <p>
     * The first byte read is stored into element <code>b[off]<code>, the next one
     * into <code>b[off+1]<code>, and so on. The number of bytes read is,
     * at most, equal to <code>len</code>. Let <i>k</i> be the number of
     * bytes actually read; these bytes will be stored in elements
     * <code>b[off]</code> through <code>b[off+</code><i>k</i><code>-1]</code>,
     * leaving elements <code>b[off+</code><i>k</i><code>]</code> through
     * <code>b[off+len-1]</code> unaffected.
     *
     * <p>
     * In every case, elements <code>b[0]</code> through
     * <code>b[off]</code> and elements <code>b[off+len]</code> through
     * <code>b[b.length-1]</code> are unaffected.
     *
     * @param b the buffer into which the data is read.
     * @param off the start offset of the data.
     * @param len the maximum number of bytes read.
     * @return the total number of bytes read into the buffer, or
     *            <code>-1</code> if there is no more data because the end of
     *            the file has been reached.
     * @exception IOException If the first byte cannot be read for any reason
     * other than end of file, or if the random access file has been closed, or
     * if some other I/O error occurs.
     * @exception NullPointerException If <code>b</code> is <code>null</code>.
     * @exception IndexOutOfBoundsException If <code>off</code> is negative,
     * <code>len</code> is negative, or <code>len</code> is greater than
     * <code>b.length - off</code>
     */
    public synchronized int read(byte b[], int off, int len) throws IOException
    {
        // Wait for block data to become available
        waitForBlock(getFilePointer(),
                     len);

        // Read the data
        return super.read(b,
                          off,
                          len);
    }

    /**
     * Reads up to b.length bytes of data from this file into an array of bytes.
     *
     * <p>
     * This method blocks until some input is available.
     *
     * @param b
     *            the buffer into which the data is read.
     * @return the total number of bytes read into the buffer, or <code>-1</code> if there is no
     *         more data because the end of this file has been reached.
     * @exception IOException
     *                if the first byte cannot be read for any reason other than end of file, or if
     *                the random access file has been closed, or if some other I/O error occurs.
     * @exception NullPointerException
     *                if <code>b</code> is <code>null</code>.
     *
     */
    public synchronized int read(byte b[]) throws IOException
    {
        // Wait for block data to become available
        waitForBlock(getFilePointer(), b.length);

        // Read the data
        return super.read(b);
    }

    /**
     * Sets the file-pointer offset, measured from the beginning of this file, at which the next
     * read or write occurs. The offset may be set beyond the end of the file. Setting the offset
     * beyond the end of the file does not change the file length. The file length changes only by
     * writing after the offset has been set beyond the end of the file.
     *
     * @param pos
     *            the offset position, measured in bytes from the beginning of the file, at which to
     *            set the file pointer.
     * @exception IOException
     *                if pos is less than <code>0</code> or if an I/O error occurs.
     *
     */
    public synchronized void seek(long pos) throws IOException
    {
        // The local seek runs first, so a negative position throws before any remote seek is
        // queued.
        if (log.isDebugEnabled())
        {
            log.debug("Seeking to file position " + pos);
        }

        // Seek on the local file
        super.seek(pos);

        // Dispatch sync'ing of remote file if we're interactive
        if (!dispatcher_.isDispatcherThread() && !dispatcher_.isLocalBuffered())
        {
            // Only interactive callers mirror seeks remotely. The dispatcher's own seeks inside
            // transfer stay local.
            dispatcher_.postSeek(pos);
        }
    }

    /**
     * Sets the length of this file.
     *
     * <p>
     * If the present length of the file as returned by the <code>length</code> method is greater
     * than the <code>newLength</code> argument then the file will be truncated. In this case, if
     * the file offset as returned by the <code>getFilePointer</code> method is greater than
     * <code>newLength</code> then after this method returns the offset will be equal to
     * <code>newLength</code>.
     *
     * <p>
     * If the present length of the file as returned by the <code>length</code> method is smaller
     * than the <code>newLength</code> argument then the file will be extended. In this case, the
     * contents of the extended portion of the file are not defined.
     *
     * @param newLength
     *            The desired length of the file
     * @exception IOException
     *                If an I/O error occurs
     */
    public synchronized void setLength(long newLength) throws IOException
    {
        // Size changes are refused on read-only handles unless made by the dispatcher thread.
        assertWritable();

        // This method is any thread possible

        if (dispatcher_.isLocalBuffered())
        {
            // Just truncate the local file, remote will get sync'd on close
            super.setLength(newLength);
        } else
        {
            // If the new length is the same then just return
            if (length() == newLength)
            {
                // An unchanged length returns early so that no redundant remote truncate is
                // queued.
                if (log.isDebugEnabled())
                {
                    log.debug("Will not truncate, file length is already desired length");
                }
                return;
            } else
            {
                // Set the length to the new length
                if (log.isDebugEnabled())
                {
                    log.debug("Setting file length to " + newLength);
                }
                // The local file is resized before the truncate is queued, so local reads see the
                // new length at once.
                setBufferedFileLength(newLength);

                // Dispatch truncation to dispatcher thread
                dispatcher_.postTruncate(newLength);
            }
        }
    }

    /**
     * This bypasses assertWritable and the dispatcher. The constructor needs that because it calls
     * this before dispatcher_ is assigned.
     */
    private void setBufferedFileLength(long newLength) throws IOException
    {
        super.setLength(newLength);
    }

    /**
     * Attempts to skip over <code>n</code> bytes of input discarding the skipped bytes.
     *
     * <p>
     * This method may skip over some smaller number of bytes, possibly zero. This may result from
     * any of a number of conditions; reaching end of file before <code>n</code> bytes have been
     * skipped is only one possibility. The actual number of bytes skipped is returned. If <code>n</code>
     * is negative, no bytes are skipped.
     *
     * @param n
     *            the number of bytes to be skipped.
     * @return the actual number of bytes skipped.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public synchronized int skipBytes(int n) throws IOException
    {
        // This method is any thread possible
        if (log.isDebugEnabled())
        {
            log.debug("Skipping " + n + " bytes");
        }

        // Skipping neither waits for blocks nor adds a remote operation of its own.
        return super.skipBytes(n);
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array starting at offset <code>off</code>
     * to this file.
     *
     * @param b
     *            the data.
     * @param off
     *            the start offset in the data.
     * @param len
     *            the number of bytes to write.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public synchronized void write(byte b[], int off, int len) throws IOException
    {
        // The pointer is captured before writing because super.write advances it. The posted write
        // must start where the data landed.
        assertWritable();

        // This method is any thread possible

        // Get the file offset before writing
        long position = getFilePointer();

        // Write data locally
        super.write(b,
                    off,
                    len);

        // Dispatch write if local buffered flag not set
        if (!dispatcher_.isLocalBuffered())
        {
            if (log.isDebugEnabled())
            {
                log.debug("Posting write request for " + len + " bytes at position " + position);
            }

            // Only the range is queued. The dispatcher later copies those bytes from the local
            // file, so the remote file gets whatever the local file holds at that point.
            dispatcher_.postWrite(position, len);
        }
    }

    /**
     * Writes <code>b.length</code> bytes from the specified byte array starting at offset <code>0</code>
     *
     * @param b
     *            the data.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public synchronized void write(byte b[]) throws IOException
    {

        assertWritable();

        // This method is any thread possible

        // Get the file offset before writing
        long position = getFilePointer();

        // Write data locally
        super.write(b);

        // Dispatch write if local buffered flag not set
        if (!dispatcher_.isLocalBuffered())
        {
            if (log.isDebugEnabled())
            {
                log.debug("Posting write request for " + b.length + " bytes at position " + position);
            }

            // The recorded range is the whole array, b.length bytes from the captured position.
            dispatcher_.postWrite(position, b.length);
        }
    }

    /**
     * Writes the specified byte to this file starting at the current file pointer.
     *
     * @param b
     *            the <code>byte</code> to be written.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public synchronized void write(int b) throws IOException
    {
        assertWritable();

        // This method is any thread
        // Get the file offset before writing
        long position = getFilePointer();

        // Write data locally
        super.write(b);

        // Dispatch write if local buffered flag not set
        if (!dispatcher_.isLocalBuffered())
        {
            if (log.isDebugEnabled())
            {
                log.debug("Posting write request for 1 byte at position " + position);
            }

            // A single-byte write still queues a one-byte remote write.
            dispatcher_.postWrite(position, 1);
        }
    }

    /**
     * Read-only handles reject modification from every thread except the dispatcher thread.
     */
    private void assertWritable() throws IOException
    {
        if (isReadOnly() && (!dispatcher_.isDispatcherThread()))
        {
            throw new IOException("File is read only!");
        }
    }
}
