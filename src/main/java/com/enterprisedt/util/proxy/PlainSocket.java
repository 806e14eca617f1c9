/*
 * A java.net.Socket that is also a StreamSocket, and keeps the name of the remote host it was
 * asked to reach (which, through a proxy, may not match any resolved address).
 */
package com.enterprisedt.util.proxy;

import java.net.Proxy;
import java.net.Socket;

/**
 * Plain TCP socket
 */
public class PlainSocket extends Socket implements StreamSocket
{
    private String remoteHost;

    /**
     * Create an unconnected socket
     */
    public PlainSocket()
    {
        super();
    }

    /**
     * Create an unconnected socket that connects through a proxy
     *
     * @param proxy proxy to go through
     */
    public PlainSocket(Proxy proxy)
    {
        super(proxy);
    }

    /**
     * Get the name of the remote host
     */
    public String getRemoteHost()
    {
        return remoteHost;
    }

    /**
     * Set the name of the remote host
     */
    public void setRemoteHost(String remoteHost)
    {
        this.remoteHost = remoteHost;
    }

    /**
     * Describe the connection as host and port
     */
    public String getDetail()
    {
        return "PlainSocket[" + remoteHost + ":" + getPort() + "]";
    }
}
