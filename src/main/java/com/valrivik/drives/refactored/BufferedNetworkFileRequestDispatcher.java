package com.valrivik.drives.refactored;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dispatches remote file operations for a {@link BufferedNetworkFile}. A dispatcher thread
 * pulls {@link FileOperation}s from a queue continually and performs them through the
 * {@link DriveTunnel}.
 */
public class BufferedNetworkFileRequestDispatcher implements Runnable
{
    private static final Log log = LogFactory.getLog(BufferedNetworkFileRequestDispatcher.class);

    /** The network file object */
    private final BufferedNetworkFile networkFile_;
    
    /** The name of remote handle to access the backing file. */
    private String handle_;
    
    /** The file tunnel used to access the file (and in turn the device) */
    private final DriveTunnel tunnel_;
    
    /**
     * Worker thread that processes {@link FileOperation} objects from the operation queue
     */
    private final Thread thread_;
    
    /** The file operation queue */
    private final LinkedList operationQueue_ = new LinkedList();
    
    /** Flag that indicates dont bother reading or writing anything straight to local buffer */
    private final boolean localBuffered_;
   
    /** Flag that indicates the dispatcher thread is still running */
    private boolean running_;
    /** Flag that indicates the remote file has been closed */
    private boolean closed_;
    
    /** Flag that indicates end of file has been reached */
    private volatile boolean isEOF_;

    /**
     * @param networkFile
     * @param localBuffered
     * @param createIfNotExists
     * @throws IOException
     */
    BufferedNetworkFileRequestDispatcher(BufferedNetworkFile networkFile, boolean localBuffered, boolean createIfNotExists) throws IOException
    {

        this.networkFile_ = networkFile;
        // All remote operations go through this tunnel using the handle opened below.
        this.tunnel_ = networkFile.getContext().getTunnel();
        this.localBuffered_ = localBuffered;

        // Open the remote file
        try
        {
            // A read-only handle opens with "r". A writable one opens with "rw", or with "rwc"
            // when createIfNotExists is set.
            String mode = networkFile.isReadOnly() ? "r" : ("rw" + (createIfNotExists ? "c" : ""));
            handle_ = tunnel_.openFile(networkFile.getNetworkFile().getNetworkPath(), mode);
        } catch (DriveException ex)
        {
            // Only the path is reported; the DriveException is not attached as the cause.
            throw new IOException("Unable to open file " + networkFile.getNetworkFile().getNetworkPath());
        }

        // Create the dispatcher thread
        thread_ = new Thread(this);
        // running_ is set before the thread starts, so the waits in initialise() and close()
        // cannot see false before the thread has run.
        running_ = true;
        thread_.start();
    }

    /**
     * Dispatch read of entire file to dispatcher thread. This method blocks untill we have content
     */
    void initialise() throws IOException
    {

        if (isLocalBuffered())
        {
            // The monitor is held so waitPlease may call wait. The wait releases it, letting
            // processFileOperation, which is synchronized on this, run the download.
            synchronized (this)
            {
                postFileOperation(new FileOperation(FileOperation.READ_ALL, 0, 0));
                // The loop ends when the download sets EOF or when the thread exits early after an
                // I/O error.
                while (!isEOF() && running_)
                {
                    waitPlease();
                }
                // If the thread stopped without reaching EOF, the download failed.
                if (!isEOF())
                {
                    throw new IOException("Unable to read file " + networkFile_.getNetworkFile().getNetworkPath());
                }
            }

        }
    }

    /**
     * Returns true if we have reached EOF in downloading file into local buffer
     * 
     * @return isEOF_
     */
    boolean isEOF()
    {
        return isEOF_;
    }

    /**
     * Returns true if this class was asked to only write locally and avoid calling remote file system methods
     * 
     * @return localBuffered_
     */
    boolean isLocalBuffered()
    {
        return localBuffered_;
    }

    /**
     * Dispatch an close operation and wait until dispatch thread closed. If we are operating in local buffered mode
     * and the file is writable this will dispatch a write of the entire local file to the remote file. This method
     * blocks until the dispatcher thread that manages the file buffer has processed outstanding read/writes.
     */
    synchronized void close()
    {

        // If were not readonly and were local then dispatch write all and close
        if ((!networkFile_.isReadOnly()) && isLocalBuffered())
        {
            // The queue order is: truncate the remote to the local length, write the whole file,
            // then close. In this mode the seek to 0 is local only and posts nothing remotely.
            try
            {
                postTruncate(networkFile_.length());
                networkFile_.seek(0);
                postFileOperation(new FileOperation(FileOperation.WRITE_ALL, 0, 0));
            } catch (IOException ioe)
            {
                // Synchronization failure is only logged, and the close is still queued.
                log.error("Failed to synchronize file");
            }
        }

        // Dispatch close
        postFileOperation(new FileOperation(FileOperation.CLOSE, 0, 0));

        // Wait for all operations to process and has exitted
        while (running_)
        {
            waitPlease();
        }
    }

    /**
     * Wait for 250 ms
     */
    private void waitPlease()
    {
        // The caller must hold this object's monitor. An interrupt is swallowed because every
        // caller re-checks its own condition in a loop.
        try
        {
            wait(250);
        } catch (InterruptedException ie)
        {
        }
    }

    /**
     * Dispatch a seek operation.
     * 
     * @param position
     */
    void postSeek(long position)
    {
        postFileOperation(new FileOperation(FileOperation.SEEK, position, 0));
    }

    /**
     * Dispatch a truncate operation.
     * 
     * @param position
     */
    void postTruncate(long position)
    {
        postFileOperation(new FileOperation(FileOperation.TRUNCATE, position, 0));
    }

    /**
     * Dispatch a read operation on a block id.
     * @param blockId
     */
    void requestBlock(long blockId)
    {
        /* Block id's start at 1 not 0! */
        int blockSize = networkFile_.getContext().getBlockSize();
        // Ids start at 1. For example, with a block size of 4096, block 1 starts at 0 and block 3
        // at 8192.
        long startPosition = (blockId - 1) * blockSize;
        postFileOperation(new FileOperation(FileOperation.READ, startPosition, blockSize));
    }

    /**
     * Queue a {@link FileOperation}.
     * 
     * @param operation
     */
    private void postFileOperation(FileOperation operation)
    {
        // Producers lock only the queue, so posting never waits on the dispatcher's own monitor
        // while an operation is running.
        synchronized (operationQueue_)
        {
            operationQueue_.addLast(operation);
            // Only the dispatcher thread waits on the queue, so a single notify is enough.
            operationQueue_.notify();
        }
    }

    /**
     * Dispatch a write operation
     * 
     * @param position
     * @param length
     */
    void postWrite(long position, int length)
    {
        postFileOperation(new FileOperation(FileOperation.WRITE, position, length));
    }

    boolean isDispatcherThread()
    {
        // Used to exempt the dispatcher's own calls from waiting, seek mirroring and the read-only
        // check.
        return Thread.currentThread().equals(thread_);
    }

    /**
     * Process {@link FileOperation}s from queue until {@link #closed_} == true and the operation queue is empty.
     */
    public void run()
    {

        if (log.isDebugEnabled())
        {
            log.debug("Staring dispatch thread for network file " + networkFile_.getNetworkFile().getNetworkPath());
        }

        try
        {

            // Operations queued before CLOSE still run after closed_ is set, so the loop exits
            // only once the queue is empty.
            while ((!closed_) || (!operationQueue_.isEmpty()))
            {

                // Process and item on the queue
                FileOperation nextFileOperation = getNextFileOperation();
                if (nextFileOperation != null)
                {
                    processFileOperation(nextFileOperation);
                }

                // Wait for more items if there are none
                synchronized (operationQueue_)
                {
                    if (operationQueue_.isEmpty())
                    {
                        try
                        {
                            // A timed wait guards against a notify arriving between the emptiness
                            // check in the loop and this wait.
                            operationQueue_.wait(250);
                        } catch (InterruptedException ie)
                        {
                        }
                    }
                }
            }
        } catch (IOException ioe)
        {
            // Any failed operation ends the thread and drops the rest of the queue. The remote
            // file is closed if it is still open.
            log.error(ioe);
            if (!closed_)
            {
                try
                {
                    doClose();
                } catch (IOException e)
                {
                    log.error(e);
                }
            }
        }

        if (log.isDebugEnabled())
        {
            log.debug("Dispatch thread has no more operations and file is closed");
        }

        // Notify anybody waiting that we've gone!
        synchronized (this)
        {
            // Waiters in initialise() and close() are released here, on both normal and error
            // exits.
            running_ = false;
            notifyAll();
        }
    }

    /**
     * @return the next queued operation or null if the queue is empty
     */
    private FileOperation getNextFileOperation()
    {
        FileOperation operation;
        synchronized (operationQueue_)
        {
            operation = operationQueue_.isEmpty() ? null : (FileOperation) operationQueue_.removeFirst();
        }
        return operation;
    }

    /**
     * Call appropriate method for the {@link FileOperation}
     * 
     * @param operation
     */
    private synchronized void processFileOperation(FileOperation operation) throws IOException
    {
        // This holds the dispatcher monitor for the whole operation. Transfers also take the
        // file's monitor, which readers release while they wait.
        switch (operation.type_)
        {

            case FileOperation.READ :
                doRead(operation);
                break;
            case FileOperation.READ_ALL :
                doReadAll();
                break;
            case FileOperation.WRITE :
                doWrite(operation);
                break;
            case FileOperation.WRITE_ALL :
                doWriteAll();
                break;
            case FileOperation.TRUNCATE :
                doTruncate(operation);
                break;
            case FileOperation.SEEK :
                doSeek(operation);
                break;
            case FileOperation.CLOSE :
                doClose();
                break;
            default :
                if (log.isDebugEnabled())
                {
                    log.debug("Unexpected file operation type " + operation.type_);
                }
                break;
        }
    }

    /**
     * Read a block from the {@link DriveTunnel} and write locally
     * @param operation
     * @throws IOException
     */
    private void doRead(FileOperation operation) throws IOException
    {

        // Reads queued behind a close are dropped.
        if (closed_)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Skipping read operation as file is closed");
            }
            return;
        }

        // Get a block from the remote server
        networkFile_.transfer(new BlockInputStream(operation), operation.startPosition_);
    }

    /**
     * Read an entire file from the {@link DriveTunnel}
     * @throws IOException
     */
    private void doReadAll() throws IOException
    {
        // The size comes from the local length, which the file's constructor set from the remote
        // length.
        long size = networkFile_.length();
        int blockSize = networkFile_.getContext().getBlockSize();

        tunnel_.readAllFile(handle_, size, blockSize, new BlockReadCallback() {
            public int blockRead(byte[] block, long filePosition) throws IOException
            {
                // Write locally
                return networkFile_.transfer(new ByteArrayInputStream(block), filePosition);
                
            }
        });

        // Flag that eof is reached
        isEOF_ = true;
        // A single notify wakes initialise(), which waits on this monitor.
        notify();
    }

    /**
     * Write a block to the {@link DriveTunnel}
     * @param operation
     * @throws IOException
     */
    private void doWrite(FileOperation operation) throws IOException
    {
        // This copies the range from the local file as it stands now, so later local writes to
        // that range are included.
        networkFile_.transfer(new BlockOutputStream(operation), operation.startPosition_, operation.length_);
    }

    /**
     * Write an entire file to the {@link DriveTunnel}
     * @throws IOException
     */
    private void doWriteAll() throws IOException
    {

        long size = networkFile_.length();
        int blockSize = networkFile_.getContext().getBlockSize();
        tunnel_.writeAllFile(handle_, size, blockSize, networkFile_);
    }

    /**
     * Call truncate on the {@link DriveTunnel}
     * @param operation
     * @throws IOException
     */
    private void doTruncate(FileOperation operation) throws IOException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Truncating file to " + operation.startPosition_);
        }
        tunnel_.truncateFile(handle_, operation.startPosition_);
    }

    /**
     * Call seek on the {@link DriveTunnel}
     * @param operation
     * @throws IOException
     */
    private void doSeek(FileOperation operation) throws IOException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Seeking to file position " + operation.startPosition_);
        }
        tunnel_.seekFile(handle_, operation.startPosition_, 0);
    }

    /**
     * Call close on the {@link DriveTunnel}
     * @throws IOException
     */
    private void doClose() throws IOException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Closing file " + networkFile_.getNetworkFile().getNetworkPath());
        }
        tunnel_.closeFile(handle_);
        // closed_ is set only after the tunnel close succeeds, so run() can still try to close
        // after an error.
        closed_ = true;
    }

    /**
     * Used as a callback from the {@link DriveTunnel} when we read an entire file
     */
    public static interface BlockReadCallback
    {
        int blockRead(byte[] block, long filePosition) throws IOException;
    }

    /**
     * Reads a single block of the remote file through the {@link DriveTunnel}
     */
    private final class BlockInputStream extends InputStream
    {

        private final FileOperation operation_;
        private int count_;

        private BlockInputStream(FileOperation operation)
        {
            this.operation_ = operation;
            // count_ holds the bytes still to fetch for this block.
            this.count_ = operation.length_;
        }

        public int read() throws IOException
        {
            // transfer only calls read(byte[]), which reaches the bulk read below.
            throw new IOException("Do not use this inefficient method to read from a BlockInputStream");
        }

        public int read(byte[] buf, int off, int len) throws IOException
        {

            // Once the block is exhausted, further reads report end of stream.
            if (count_ <= 0)
            {
                return -1;
            }

            // Read from the file tunnel
            long filePosition = operation_.startPosition_ + (operation_.length_ - count_);
            // For example, with a start of 8192, a length of 4096 and count_ of 1096, this reads
            // from 8192 + 3000 = 11192.
            int length = Math.min(count_, len);
            int read = tunnel_.readFile(handle_, buf, off, length, filePosition);

            // Remote end of file also sets the dispatcher EOF flag and wakes threads waiting on
            // the dispatcher.
            if (read == -1)
            {
                // We have reached eof
                synchronized (BufferedNetworkFileRequestDispatcher.this)
                {
                    isEOF_ = true;
                    BufferedNetworkFileRequestDispatcher.this.notifyAll();
                }
                return -1;
            } else
            {
                count_ -= read;
                return read;
            }
        }
    }

    private final class BlockOutputStream extends OutputStream
    {

        private long filePosition_;

        private BlockOutputStream(FileOperation operation)
        {
            this.filePosition_ = operation.startPosition_;
        }

        public void write(byte[] buf, int off, int len) throws IOException
        {
            tunnel_.writeFile(handle_, buf, off, len, filePosition_);
            // The position advances so successive chunks from transfer land contiguously.
            filePosition_ += len;
        }

        public void write(int b) throws IOException
        {
            // transfer writes through write(byte[], int, int) only.
            throw new IOException("Do not use this inefficient method to write to a BlockOutputStream");
        }
    }

    /**
     * Represents a file operation to be process on the network
     */
    private static final class FileOperation
    {

        private static final int READ = 1;
        private static final int READ_ALL = 2;
        private static final int WRITE = 3;
        private static final int WRITE_ALL = 4;
        private static final int TRUNCATE = 5;
        private static final int SEEK = 6;
        private static final int CLOSE = 7;

        private final int type_;
        /**
         * For SEEK and TRUNCATE this field holds the target position or length. For READ and WRITE
         * it is the first byte.
         */
        private final long startPosition_;
        /**
         * This is 0 for operations that carry no byte count.
         */
        private final int length_;

        /**
         * @param type
         * @param startPosition
         * @param length
         */
        private FileOperation(int type, long startPosition, int length)
        {
            type_ = type;
            startPosition_ = startPosition;
            length_ = length;
        }

        /*
         * @see java.lang.Object#toString()
         */
        public String toString()
        {
            StringBuffer buf = new StringBuffer("[");
            buf.append("type = '").append(type_).append("' ");
            buf.append("startPosition = '").append(startPosition_).append("' ");
            buf.append("length = '").append(length_).append("]");
            return buf.toString();
        }
    }
}
