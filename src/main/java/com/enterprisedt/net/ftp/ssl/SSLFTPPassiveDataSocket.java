/*
 * Provides the passive-mode FTP data connection over TLS, where the client dials the host and port
 * the server advertised. connect opens the TCP stream through StreamSocketFactory, honouring any
 * proxy settings, wraps it in an SSLSocket built from the supplied SSLContext, and completes the
 * handshake at once. For that reason connect must run before getInputStream or getOutputStream,
 * which read the inherited sock field. close ends the session either with gracefulClose or with a
 * plain close, as chosen by the constructor flags, and then clears sock.
 */
package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.internal.FTPPassiveDataSocket;
import com.enterprisedt.net.puretls.SSLContext;
import com.enterprisedt.net.puretls.SSLSocket;
import com.enterprisedt.util.debug.Logger;
import com.enterprisedt.util.proxy.ProxySettings;
import com.enterprisedt.util.proxy.StreamSocket;
import com.enterprisedt.util.proxy.StreamSocketFactory;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Encapsulates an SSL data socket that connects to the server.
 */
class SSLFTPPassiveDataSocket extends FTPPassiveDataSocket
{    
    // Class version
    private static String version = "@(#)$Id$";
    
    private boolean gracefulClose = true;
    private boolean drainExtraData = true;
    private boolean handshakeDone = false;

    private static Logger log = Logger.getLogger("SSLFTPPassiveDataSocket");

    private int flags = 0;
    private ProxySettings proxySettings;
    private SSLContext sslContext;

    /**
     *  Construct a data socket from the server (and port)
     *  of the control socket.
     */
    public SSLFTPPassiveDataSocket(String host, int port, int timeout, int flags, ProxySettings proxySettings, SSLContext sslContext) {
        super(host, port, timeout);
        this.flags = flags;
        // bits 0-1 and 2-3 of the flags select the closure behaviour
        this.gracefulClose = (flags & 3) == 0;
        // Example: flags 0 keeps both true, so close calls gracefulClose(true); flags 8 gives
        // gracefulClose(false); flags 2 switches close to a plain close.
        this.drainExtraData = (flags & 0xc) == 0;
        this.proxySettings = proxySettings;
        this.sslContext = sslContext;
    }

    /**
     * Connect to the server on a given port.
     */
    @Override
    public void connect() throws IOException {
        // Uses the host, port and timeout stored by the superclass constructor.
        StreamSocket connectedSocket =
                StreamSocketFactory.getConnectedSocket(remoteHost, port, timeout, proxySettings);
        // sock is replaced by the TLS wrapper, so every later stream and close call goes through
        // TLS.
        sock = new SSLSocket(sslContext, connectedSocket);

        // do the SSL handshake
        handshake();       
    }

    @Override
    public void close() throws IOException {        
        if (sock != null) {   
            // The local variable shadows the field so that the casts happen once; the field itself
            // is cleared in the finally block.
            SSLSocket sock = (SSLSocket)this.sock;       
            try {
                if (gracefulClose) {
                    // send close alert to the other end
                    sock.gracefulClose(drainExtraData);
                }
                else {
                    sock.close();
                }
            }
            finally {
                // Runs even when the close throws, so sock is always nulled and a second close
                // call skips all work.
                log.debug("Closing passive data socket");
                // set the socket to null in case someone cares to try and close
                // again, we don't want NPE
                this.sock = null;
            }
        }
    }
      
    public void handshake() throws IOException
    {
        // Called from connect; the flag stops a second handshake if it is also called directly.
        if (!handshakeDone)  {       
            log.debug("Starting SSL handshake on passive data socket");
            ((SSLSocket)sock).handshake();
            log.debug("SSL handshake on passive data socket complete");
            handshakeDone = true;
        }
    }
    
    public InputStream getInputStream() throws IOException {
        // Returns the TLS stream; sock is null before connect and after close.
        return sock.getInputStream();
    }
    
    public OutputStream getOutputStream() throws IOException {
        final OutputStream out = sock.getOutputStream();
        // write forwards whole arrays instead of FilterOutputStream's per-byte default, and
        // closing the returned stream only flushes, leaving the TLS session to close().
        return new FilterOutputStream(out) {
            public void write(byte buffer[], int off, int len) throws IOException {
                out.write(buffer, off, len);
            }
            public void close() throws IOException {
                flush();
            }
        };
    }
    
}
