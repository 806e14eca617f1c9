/*
 * Thrown when a transfer stops because it was cancelled through its progress monitor.
 */
package com.enterprisedt.net.ftp;

/**
 * Transfer cancelled
 */
public class FTPTransferCancelledException extends FTPException
{
    /**
     * Constructor
     */
    public FTPTransferCancelledException()
    {
        super("Transfer was cancelled");
    }
}
