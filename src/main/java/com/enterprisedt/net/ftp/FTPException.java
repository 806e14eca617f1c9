/*
 * Checked exception for FTP and SFTP failures.
 */
package com.enterprisedt.net.ftp;

/**
 * FTP exception
 */
public class FTPException extends Exception
{
    /**
     * Constructor
     *
     * @param msg message
     */
    public FTPException(String msg)
    {
        super(msg);
    }
}
