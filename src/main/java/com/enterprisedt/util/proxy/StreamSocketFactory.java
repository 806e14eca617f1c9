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
        PlainSocket sock;
        InetSocketAddress address;
        if (proxySettings == null)
        {
            sock = new PlainSocket();
            address = new InetSocketAddress(host, port);
        }
        else
        {
            // the proxy resolves the host name
            sock = new PlainSocket(proxySettings.getProxy());
            address = InetSocketAddress.createUnresolved(host, port);
        }
        sock.connect(address, timeout);
        sock.setSoTimeout(timeout);
        sock.setRemoteHost(host);
        return sock;
    }
}
