/*
 * Thrown when an SFTP read reply does not match its request.
 */
package com.enterprisedt.net.j2ssh.transport;

import java.io.IOException;

/**
 * SFTP read mismatch
 */
public class SFTPReadMismatchException extends IOException
{
    /**
     * Constructor
     *
     * @param msg message
     */
    public SFTPReadMismatchException(String msg)
    {
        super(msg);
    }
}
