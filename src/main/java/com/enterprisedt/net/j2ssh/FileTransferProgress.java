/*
 * Progress monitor that the caller of a transfer hands in: it is told how far the transfer has
 * got, and can cancel it.
 */
package com.enterprisedt.net.j2ssh;

/**
 * Transfer progress monitor
 */
public interface FileTransferProgress
{
    /**
     * Clear the cancelled flag before a transfer
     */
    void unCancel();

    /**
     * Return true if the transfer should stop
     */
    boolean isCancelled();

    /**
     * Report the bytes transferred so far
     */
    void progressed(long bytesSoFar);
}
