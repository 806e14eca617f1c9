/*
 * Downloads a byte range of an open SFTP file handle, keeping several FXP_READ requests
 * outstanding and writing each reply to the output strictly in offset order. read grows a request
 * window by one per reply, up to maxRequests, and tops up the pipeline only when the in-flight
 * count falls below half the window. Request ids queue in inFlight, with their offset and length
 * kept in pendingReads. A short reply puts requests for the missing tail at the front of the queue
 * and lowers blockSize, which stays lowered on this instance for later calls.
 */
package com.enterprisedt.net.j2ssh.sftp;

import com.enterprisedt.net.ftp.BandwidthThrottler;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferCancelledException;
import com.enterprisedt.net.j2ssh.FileTransferProgress;
import com.enterprisedt.net.j2ssh.io.UnsignedInteger32;
import com.enterprisedt.net.j2ssh.transport.SFTPReadMismatchException;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reads an SFTP file in blocks using a bounded FXP_READ request pipeline.
 * Responses are always consumed in request order so callers see bytes at
 * their requested offsets without parallel writes to the destination output.
 */
public class SftpPipelinedReader {

    private static Logger log = Logger.getLogger("SftpPipelinedReader");

    private final SftpSubsystemClient sftp;
    private final byte[] handle;

    /**
     * At least 1; with 1, every request waits for the previous reply.
     */
    private final int maxRequests;

    /**
     * Not final because a short reply lowers it to the byte count the server actually returned.
     */
    private int blockSize;

    /**
     * Records what one outstanding request asked for, so that its reply can be checked for length
     * and for the right position in the stream.
     */
    private static final class PendingRead {
        final long offset;
        final int length;

        PendingRead(long offset, int length) {
            this.offset = offset;
            this.length = length;
        }
    }

    /**
     * Constructor
     *
     * @param sftp a usable SftpSubsystemClient
     * @param handle the handle to the file to read
     * @param blockSize maximum number of bytes to request per FXP_READ
     * @param readRequestLimit maximum number of outstanding FXP_READ requests
     */
    public SftpPipelinedReader(SftpSubsystemClient sftp, byte[] handle, int blockSize,
            int readRequestLimit) {
        // A zero or negative size would give an empty buffer and requests that never advance the
        // offset.
        if (blockSize <= 0) {
            throw new IllegalArgumentException("blockSize must be positive");
        }
        this.sftp = sftp;
        this.handle = handle;
        this.blockSize = blockSize;
        this.maxRequests = Math.max(1, readRequestLimit);
    }

    /**
     *  Get the block size to be requested
     */
    public int getBlockSize() {
        return blockSize;
    }

    /**
     *  Read the whole stream, writing the bytes to an OutputStream
     *  and updating a progress monitor.
     *
     *  @return    long   The total number of bytes read.
     *  @throws    IOException
     *  @throws    FTPTransferCancelledException if cancelled via the
     *              progress monitor.
     *  @throws    SFTPReadMismatchException if more bytes are received
     *              than requested or a response is out of sequence.
     */
    public long read(long startOffset, long size,
            OutputStream output,
            FileTransferProgress progress,
            BandwidthThrottler throttler)
    throws IOException, FTPException {

        LinkedList inFlight = new LinkedList();
        Map pendingReads = new HashMap();
        // endOffset is exclusive; with size 0 the loop never runs and 0 is returned after the
        // progress and throttler resets.
        long endOffset = startOffset + size;
        // expectedOffset is the next byte to write and nextOffset is the next byte to request, so
        // expectedOffset never passes nextOffset.
        long expectedOffset = startOffset;
        long nextOffset = startOffset;
        // Both start at 1, so the first request is answered before any pipelining begins.
        int requestWindow = 1;
        int inFlightLimit = 1;
        long totalRead = 0;
        // Remembers where the last empty reply occurred, so that one empty reply is retried but a
        // second one at the same offset fails.
        long lastEmptyOffset = -1;

        // if we are reusing a progress monitor, we need
        // to reset the cancelled flag
        if (progress != null) {
            progress.unCancel();
        }
        if (throttler != null) {
            throttler.reset();
        }

        // Sized from the starting blockSize; since requests are never larger than blockSize and
        // blockSize only shrinks, any valid reply fits.
        byte[] buffer = new byte[blockSize];
        List batch = new LinkedList();
        while (expectedOffset < endOffset) {
            // Trace with maxRequests 4: send 1 request and receive it; send 2 and receive the
            // first (window 3, limit 1); the 1 left in flight blocks a refill (window 4, limit 2);
            // then refill to 4 in flight, and from then on refill whenever fewer than 2 remain.
            if (nextOffset < endOffset && inFlight.size() < inFlightLimit) {
                batch.clear();
                while (inFlight.size() + batch.size() < requestWindow && nextOffset < endOffset) {
                    // The final request is trimmed to the bytes left, e.g. blockSize 32768 with
                    // 10000 bytes remaining asks for 10000.
                    int requestSize = (int)Math.min(blockSize, endOffset - nextOffset);
                    SshFxpRead read = sftp.createReadRequest(handle, nextOffset, requestSize);
                    batch.add(read);
                    inFlight.addLast(read.getId());
                    pendingReads.put(read.getId(), new PendingRead(nextOffset, requestSize));
                    nextOffset += requestSize;
                }
                if (!batch.isEmpty()) {
                    // The whole batch goes out in one sendMessages call rather than one send per
                    // request.
                    sftp.sendMessages(batch);
                }
            }

            if (progress != null) {
                // Checked once per reply, before blocking on the next response.
                if (progress.isCancelled()) {
                    throw new FTPTransferCancelledException();
                }
            }

            if (inFlight.isEmpty()) {
                break;
            }

            // The oldest id is always awaited first; sftp is given that id, so replies are
            // consumed in request order even if later ones are pending.
            UnsignedInteger32 id = (UnsignedInteger32)inFlight.removeFirst();
            PendingRead pending = (PendingRead)pendingReads.remove(id);
            int received = sftp.receiveReadResponse(buffer, 0, id);
            // A negative count ends the download early, and the returned total can then be smaller
            // than size.
            if (received < 0) {
                log.debug("EOF at offset " + pending.offset + " before expected end " + endOffset);
                break;
            }
            if (received > pending.length) {
                throw new SFTPReadMismatchException("FXP_READ mismatch. Requested: "
                        + pending.length + " received: " + received);
            }
            // Because retries go to the head of the queue, the oldest request must start exactly
            // where the written data ends; anything else means the queue got out of step.
            if (pending.offset != expectedOffset) {
                throw new SFTPReadMismatchException("FXP_READ out of sequence. Expected offset: "
                        + expectedOffset + " got: " + pending.offset);
            }
            // Example: 32768 requested at offset 0 and 16384 returned: one retry of 16384 at
            // offset 16384 is queued first, and blockSize becomes 16384 for all later requests.
            if (received < pending.length) {
                long retryOffset = pending.offset + received;
                int remaining = pending.length - received;
                if (received > 0 && received < blockSize) {
                    log.debug("Server returned " + received + " of " + pending.length
                            + " requested bytes; capping read requests at " + received);
                    blockSize = received;
                }
                // A zero-byte reply is retried once at the same offset; a second zero at that
                // offset throws instead of looping.
                if (received == 0) {
                    if (lastEmptyOffset == pending.offset) {
                        throw new IOException("Server returned no data for FXP_READ at offset " + pending.offset);
                    }
                    lastEmptyOffset = pending.offset;
                }
                batch.clear();
                while (remaining > 0) {
                    int retrySize = Math.min(blockSize, remaining);
                    SshFxpRead retry = sftp.createReadRequest(handle, retryOffset, retrySize);
                    batch.add(retry);
                    pendingReads.put(retry.getId(), new PendingRead(retryOffset, retrySize));
                    retryOffset += retrySize;
                    remaining -= retrySize;
                }
                // Adding to the front in reverse keeps the retries in ascending offset order,
                // ahead of the requests already sent.
                for (int j = batch.size() - 1; j >= 0; j--) {
                    inFlight.addFirst(((SshFxpRead)batch.get(j)).getId());
                }
                sftp.sendMessages(batch);
            }

            // The window stops growing at maxRequests, and the top-up threshold then stays at half
            // of it, with a minimum of 1.
            if (requestWindow < maxRequests) {
                requestWindow++;
                inFlightLimit = Math.max(1, requestWindow / 2);
            }

            // Bytes are written only after the sequence checks pass, so the output never receives
            // data out of order.
            if (received > 0) {
                output.write(buffer, 0, received);
                expectedOffset += received;
                totalRead += received;
            }

            if (throttler != null) {
                // The throttler is given the running total, not the size of this reply.
                throttler.throttleTransfer(totalRead);
            }

            if (progress != null) {
                progress.progressed(totalRead);
            }
        }

        return totalRead;
    }
}
