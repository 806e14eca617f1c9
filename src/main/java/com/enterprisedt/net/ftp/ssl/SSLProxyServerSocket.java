/*
 * Listener for active-mode FTPS data connections. Each connection the server makes back is
 * accepted into a PlainSocket and wrapped in an SSLSocket of this listener's context; the caller
 * runs the handshake.
 */
package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.puretls.SSLContext;
import com.enterprisedt.net.puretls.SSLSocket;
import com.enterprisedt.util.proxy.PlainSocket;
import com.enterprisedt.util.proxy.StreamSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Server socket that accepts TLS data connections
 */
public class SSLProxyServerSocket extends ServerSocket
{
    private SSLContext context;

    /**
     * Listen on a port of a local address
     *
     * @param port port, or 0 for any free port
     * @param bindAddress local address to listen on
     * @param context TLS parameters of accepted connections
     * @throws IOException if the port cannot be bound
     */
    public SSLProxyServerSocket(int port, InetAddress bindAddress, SSLContext context) throws IOException
    {
        super(port, 0, bindAddress);
        this.context = context;
    }

    /**
     * Get the local address listened on
     */
    public InetAddress getLocalAddress() throws IOException
    {
        return getInetAddress();
    }

    /**
     * Wait for a connection and wrap it for TLS
     *
     * @return an SSLSocket over the accepted connection
     * @throws IOException if accepting fails or times out
     */
    public StreamSocket acceptConnection() throws IOException
    {
        PlainSocket socket = new PlainSocket();
        implAccept(socket);
        return new SSLSocket(context, socket);
    }
}
