/*
 * Passive-mode FTP data connection: the client connects out to the host and port that the
 * server advertised.
 */
package com.enterprisedt.net.ftp.internal;

import com.enterprisedt.util.proxy.StreamSocket;
import com.enterprisedt.util.proxy.StreamSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Data socket that connects to the server
 */
public class FTPPassiveDataSocket implements FTPDataSocket
{
    protected String remoteHost;

    protected int port;

    protected int timeout;

    protected StreamSocket sock;

    /**
     * Constructor
     *
     * @param host host advertised by the server
     * @param port port advertised by the server
     * @param timeout connect and read timeout in milliseconds
     */
    public FTPPassiveDataSocket(String host, int port, int timeout)
    {
        this.remoteHost = host;
        this.port = port;
        this.timeout = timeout;
    }

    public void connect() throws IOException
    {
        sock = StreamSocketFactory.getConnectedSocket(remoteHost, port, timeout, null);
    }

    public void setTimeout(int millis) throws IOException
    {
        sock.setSoTimeout(millis);
    }

    public void setReceiveBufferSize(int size) throws IOException
    {
        sock.setReceiveBufferSize(size);
    }

    public void setSendBufferSize(int size) throws IOException
    {
        sock.setSendBufferSize(size);
    }

    public int getLocalPort()
    {
        return sock.getLocalPort();
    }

    public InetAddress getLocalAddress()
    {
        return sock.getLocalAddress();
    }

    public void close() throws IOException
    {
        sock.close();
    }

    public void closeChild() throws IOException
    {
        close();
    }

    public InputStream getInputStream() throws IOException
    {
        return sock.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return sock.getOutputStream();
    }
}
