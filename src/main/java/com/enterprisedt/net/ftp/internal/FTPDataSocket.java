/*
 * The data connection of an FTP transfer, whichever side opened it.
 */
package com.enterprisedt.net.ftp.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * FTP data connection
 */
public interface FTPDataSocket
{
    /**
     * Open the connection, where this side opens it
     */
    void connect() throws IOException;

    /**
     * Set the read timeout in milliseconds
     */
    void setTimeout(int millis) throws IOException;

    /**
     * Set the receive buffer size
     */
    void setReceiveBufferSize(int size) throws IOException;

    /**
     * Set the send buffer size
     */
    void setSendBufferSize(int size) throws IOException;

    /**
     * Get the local port
     */
    int getLocalPort();

    /**
     * Get the local address
     */
    InetAddress getLocalAddress();

    /**
     * Close the connection and any listener
     */
    void close() throws IOException;

    /**
     * Close the connection only
     */
    void closeChild() throws IOException;

    /**
     * Get the stream to read the transfer from
     */
    InputStream getInputStream() throws IOException;

    /**
     * Get the stream to write the transfer to
     */
    OutputStream getOutputStream() throws IOException;
}
