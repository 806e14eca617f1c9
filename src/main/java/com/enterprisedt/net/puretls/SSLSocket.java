/*
 * Wraps a StreamSocket so that traffic can move from plain to TLS and back on the same connection.
 * Until handshake runs, getInputStream and getOutputStream hand out the raw socket streams.
 * handshake builds an EdtTlsClientProtocol over those streams and connects it with an EdtTlsClient
 * built from the SSLContext, after which the same getters return the TLS streams. The tlsProtocol
 * field is the only switch: non-null means secure mode, and shutdownTLS nulls it so that later
 * streams are plain again. Socket options, addresses and closing are passed through to the wrapped
 * socket.
 */
package com.enterprisedt.net.puretls;

import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import com.enterprisedt.util.debug.Logger;
import com.enterprisedt.util.proxy.PlainSocket;
import com.enterprisedt.util.proxy.StreamSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Pure Java SSLSocket implementation
 */
public class SSLSocket implements StreamSocket
{
    private static Logger LOG = Logger.getLogger("SSLSocket");

    // SSL context
    private SSLContext context;

    // underlying socket
    private StreamSocket socket;

    // TLS object handles crypto for us
    private EdtTlsClientProtocol tlsProtocol;

    /**
     * Create socket from a context and an existing underlying socket
     * 
     * @param context SSL Parameters
     * @param socket underlying socket
     */
    public SSLSocket(SSLContext context, StreamSocket socket)
    {
        this.context = context;
        this.socket = socket;
        // No TLS exists until handshake, so the stream getters return the raw socket streams.
        tlsProtocol = null;
    }

    /**
     * Create socket from a context. An underlying {@link PlainSocket} is
     * automatically created
     * 
     * @param context SSL Parameters
     */
    public SSLSocket(SSLContext context)
    {
        this.context = context;
        // handshake reads the remote address of this socket, so it must be connected before
        // handshake is called.
        this.socket = new PlainSocket();
        tlsProtocol = null;
    }

    public SSLSocket()
    {
        this.socket = new PlainSocket();
        // Both the socket and a default SSLContext are created here, so the TLS settings are
        // whatever a new SSLContext holds.
        this.context = new SSLContext();
        tlsProtocol = null;
    }

    /**
     * Try to negotiate the SSL/TLS handshake. The remote IP address is set
     * on the context before negotiating.
     * 
     * @throws IOException
     *             covering SSL-specific and plain IO exceptions
     */
    public void handshake() throws IOException
    {

        // get host's address (may not be available until connected, so
        // we do this just before the handshake)
        context.setRemoteIPAddress(socket.getInetAddress().getHostAddress());

        // set up TLS protocol and add default crypto provider
        tlsProtocol = new EdtTlsClientProtocol(socket.getInputStream(), socket.getOutputStream());

        // complete negotiation
        tlsProtocol.connect(new EdtTlsClient(context, new BcTlsCrypto()));
    }

    /**
     * Get input stream, with which we read from socket
     * 
     * @return input stream
     * @throws IOException
     */
    public InputStream getInputStream() throws IOException
    {
        // Once handshake has run, reads go through the TLS protocol. Before that, or after
        // shutdownTLS, they come straight from the socket.
        if (tlsProtocol != null)
            return tlsProtocol.getInputStream();
        return socket.getInputStream();
    }

    /**
     * Get output stream, which writes to socket
     * 
     * @return output stream
     * @throws IOException
     */
    public OutputStream getOutputStream() throws IOException
    {
        // Writes follow the same switch, so a stream fetched before handshake keeps writing in
        // clear afterwards; streams must be fetched again after the switch.
        if (tlsProtocol != null)
            return tlsProtocol.getOutputStream();
        return socket.getOutputStream();
    }

    /**
     * Get the underlying socket
     * @return socket
     */
    public StreamSocket getSocket()
    {
        // Returns the wrapped socket itself, so bytes written through it skip the TLS layer.
        return socket;
    }

    /**
     * Return true if connected to a host
     * 
     * @return boolean indicating if connected
     */
    public boolean isConnected()
    {

        // Connection state comes only from the wrapped socket, not from whether TLS is up; it is
        // false when there is no socket.
        return socket == null ? false : socket.isConnected();
    }

    /**
     * Close the TLS/SSL socket. Closes socket connection.
     */
    public void close() throws IOException
    {
        // Closes only the wrapped socket and sends no close_notify; gracefulClose is the method
        // that sends one.
        socket.close();
    }

    /**
     * Close the TLS context.
     */
    public void shutdownTLS() throws IOException
    {
        // Only the reference is dropped here. No close_notify is sent, and later stream calls fall
        // back to the raw socket.
        LOG.debug("Shutting down TLS");
        
        // drop the protocol connection
        tlsProtocol = null;
    }
    
    /**
     * Send a TLS close_notify alert to the peer by closing the TLS
     * protocol. The underlying socket is not closed by this method and
     * the input stream is not drained.
     * <p>
     * If {@code tlsProtocol == null} (TLS is not active), this is a no-op.
     */
    public void sendCloseNotify() throws IOException
    {
        if (tlsProtocol != null)
        {
            // Only the alert is sent; the protocol is not closed, so the socket stays open. The
            // reference is kept, so isSecureMode still reports true afterwards.
            tlsProtocol.sendCloseNotify();
        }
    }

    /**
     * Graceful shutdown. Sends a close_notify if TLS is active, then
     * half-closes the output (shutdownOutput) if the underlying socket is
     * a java.net.Socket, optionally drains the peer's remaining input
     * until EOF, and finally closes the underlying socket.
     * <p>
     * IO errors during these steps are logged and ignored; the socket is
     * always closed.
     *
     * @param drainExtraData if true, read and discard remaining input
     *        until EOF.
     */
    public void gracefulClose(boolean drainExtraData) throws IOException
    {
        try
        {
            if (tlsProtocol != null)
            {
                // The close_notify goes out first, while output is still open, so the peer sees
                // the end of TLS before the TCP FIN.
                tlsProtocol.sendCloseNotify();
            }

            // Only a java.net.Socket exposes shutdownOutput(), so guard
            // via instanceof to avoid a ClassCastException.
            if (socket instanceof Socket)
            {
                ((Socket) socket).shutdownOutput();
                LOG.debug("gracefulClose: shutdownOutput() sent FIN, send buffer flushed");
            }
            else
            {
                LOG.debug("gracefulClose: underlying socket is not a java.net.Socket; cannot shutdownOutput ("
                        + (socket == null ? "null" : socket.getClass().getName()) + ")");
            }

            // Draining reads the raw socket stream, not the TLS one, so remaining records are
            // discarded without decoding. The loop ends only at EOF or on an exception such as a
            // read timeout, which the catch below logs.
            if (drainExtraData)
            {
                // read and discard whatever the peer still sends, until EOF
                InputStream in = socket.getInputStream();
                byte[] buf = new byte[512];
                while (in.read(buf) >= 0)
                {
                    // keep reading until EOF
                }
            }
        }
        catch (IOException e)
        {
            // Errors are only logged, so the finally block can still close the socket.
            LOG.debug("Graceful shutdown ignored exception: " + e.getMessage());
        }
        finally
        {
            // Runs on every path, so the socket is closed even after a failed close_notify or
            // drain.
            socket.close();
        }
    }

    public InetAddress getInetAddress()
    {
        return socket.getInetAddress();
    }

    public InetAddress getLocalAddress()
    {
        return socket.getLocalAddress();
    }

    public int getLocalPort()
    {
        return socket.getLocalPort();
    }

    public int getReceiveBufferSize() throws SocketException
    {
        return socket.getReceiveBufferSize();
    }

    public int getSendBufferSize() throws SocketException
    {
        return socket.getSendBufferSize();
    }

    public int getSoTimeout() throws SocketException
    {
        return socket.getSoTimeout();
    }

    public void setReceiveBufferSize(int size) throws SocketException
    {
        socket.setReceiveBufferSize(size);
    }

    public void setSendBufferSize(int size) throws SocketException
    {
        socket.setSendBufferSize(size);
    }

    public void setSoTimeout(int timeout) throws SocketException
    {
        socket.setSoTimeout(timeout);
    }

    public String getRemoteHost()
    {
        return socket.getRemoteHost();
    }

    public void setRemoteHost(String remoteHost)
    {
        socket.setRemoteHost(remoteHost);
    }


    public boolean isSecureMode()
    {
        // True from handshake until shutdownTLS nulls the protocol; sendCloseNotify does not
        // change it.
        return (this.tlsProtocol != null);
    }


    public String getDetail()
    {
        return socket.getDetail();
    }
}
