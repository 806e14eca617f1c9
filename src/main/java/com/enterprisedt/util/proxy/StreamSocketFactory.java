/*
 * Opens plain connections, directly or through a proxy.
 */
package com.enterprisedt.util.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Creates connected sockets
 */
public class StreamSocketFactory
{
    /**
     * Connect to a host, through a proxy if one is given
     *
     * @param host remote host
     * @param port remote port
     * @param timeout connect and read timeout in milliseconds
     * @param proxySettings proxy to go through, or null for a direct connection
     * @return connected socket
     * @throws IOException if the connection fails
     */
    public static StreamSocket getConnectedSocket(String host, int port, int timeout, ProxySettings proxySettings)
        throws IOException
    {
        PlainSocket sock = proxySettings == null ? new PlainSocket() : new PlainSocket(proxySettings.getProxy());
        // resolved here, so that the socket reports the remote address even through a proxy
        sock.connect(new InetSocketAddress(host, port), timeout);
        sock.setSoTimeout(timeout);
        sock.setRemoteHost(host);
        return sock;
    }
}
