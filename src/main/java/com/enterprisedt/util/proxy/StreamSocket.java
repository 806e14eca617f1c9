/*
 * A connected two-way byte stream with the options of a socket. PlainSocket is the plain TCP
 * form; SSLSocket wraps one and carries TLS over it.
 */
package com.enterprisedt.util.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Socket abstraction used by the FTP and TLS classes.
 */
public interface StreamSocket
{
    /**
     * Get the stream to read from
     */
    InputStream getInputStream() throws IOException;

    /**
     * Get the stream to write to
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * Return true if connected to a host
     */
    boolean isConnected();

    /**
     * Close the socket
     */
    void close() throws IOException;

    /**
     * Get the address of the remote end
     */
    InetAddress getInetAddress();

    /**
     * Get the local address the socket is bound to
     */
    InetAddress getLocalAddress();

    /**
     * Get the local port the socket is bound to
     */
    int getLocalPort();

    /**
     * Get the receive buffer size
     */
    int getReceiveBufferSize() throws SocketException;

    /**
     * Get the send buffer size
     */
    int getSendBufferSize() throws SocketException;

    /**
     * Get the read timeout in milliseconds
     */
    int getSoTimeout() throws SocketException;

    /**
     * Set the receive buffer size
     */
    void setReceiveBufferSize(int size) throws SocketException;

    /**
     * Set the send buffer size
     */
    void setSendBufferSize(int size) throws SocketException;

    /**
     * Set the read timeout in milliseconds
     */
    void setSoTimeout(int timeout) throws SocketException;

    /**
     * Get the name of the remote host as it was given
     */
    String getRemoteHost();

    /**
     * Set the name of the remote host
     */
    void setRemoteHost(String remoteHost);

    /**
     * Describe the connection
     */
    String getDetail();
}
