/*
 * Provides the active-mode FTP data connection over TLS, where the server connects back to a
 * listening SSLProxyServerSocket. Nothing is accepted until the first getInputStream or
 * getOutputStream call. At that point ensureConnected blocks in acceptConnection, copies the
 * listener's timeout and receive buffer size (plus any stored send buffer size) onto the accepted
 * SSLSocket, and runs handshake once. Setters called before that point land on the listener or in
 * sendBufferSize and are carried over at accept; setters called later reach both sockets. close
 * shuts the accepted socket through closeChild and then the listener.
 */
package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.internal.FTPDataSocket;
import com.enterprisedt.net.puretls.SSLSocket;
import com.enterprisedt.util.debug.Logger;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * SSL active data socket for SSL explicit FTP. Delays use of resources until
 * the first read or write is performed on the data connection
 */
class SSLFTPActiveDataSocket implements FTPDataSocket {
    
    /**
     * Chooses in closeChild between gracefulClose(drainExtraData) and a plain close; both flags are
     * fixed by the constructor.
     */
    private boolean gracefulClose = true;
    private boolean drainExtraData = true;
    private boolean handshakeDone = false;
    private SSLProxyServerSocket serverSocket;
    private SSLSocket dataSocket;

    /**
     * Zero means no size was requested, and only positive values are applied to the accepted
     * socket, so the platform default stays otherwise.
     */
    protected int sendBufferSize = 0;

    private static Logger log = Logger.getLogger("SSLFTPActiveDataSocket");
    
    /**
     * Ctor. Delays creation of resources until a read or write is done
     * on the data connection
     */
    SSLFTPActiveDataSocket(SSLProxyServerSocket serverSocket, int flags)
        throws IOException
    {         
        this.serverSocket = serverSocket;
        // bits 0-1 and 2-3 of the flags select the closure behaviour
        this.gracefulClose = (flags & 3) == 0;
        // Example: flags 0 leaves both true; flags 4 keeps gracefulClose but clears drainExtraData;
        // any value with bit 0 or 1 set makes closeChild use a plain close.
        this.drainExtraData = (flags & 0xc) == 0;
    }

    @Override
    public void connect() throws IOException {
        // nothing to do here; the server's connection is accepted on first use
    }
    
    @Override
    public void setTimeout(int millis) throws IOException {
        // The listener keeps the timeout so that the blocking accept honours it, and
        // ensureConnected later copies it from there onto the accepted socket.
        serverSocket.setSoTimeout(millis);
        if (dataSocket != null) {
            dataSocket.setSoTimeout(millis);
        }       
    }
    
    @Override
    public void setReceiveBufferSize(int size) throws IOException {
        // As with the timeout, the listener holds the value until accept, when it is copied from
        // the listener to the new socket.
        this.serverSocket.setReceiveBufferSize(size);
        if (dataSocket != null) {
            dataSocket.setReceiveBufferSize(size);
        }
    }
    
    @Override
    public void setSendBufferSize(int size) throws IOException {
        // Kept in a field rather than set on the listener, because ensureConnected applies it to
        // the accepted socket itself.
        sendBufferSize = size;
        if (dataSocket != null) {
            dataSocket.setSendBufferSize(size);
        }
    }

    /**
     *  Get the local port to which we are bound
     */
    @Override
    public int getLocalPort() {
        return serverSocket.getLocalPort();
    }
 
    @Override
    public InetAddress getLocalAddress() {
        // Any IOException from the listener is turned into a null return.
        try {
            return serverSocket.getLocalAddress();
        } 
        catch (IOException ex) {
            return null;
        }
    }

    public void handshake() throws IOException {
        // Requires dataSocket to be set, which ensureConnected does before calling it; later calls
        // do nothing once the first handshake has completed.
        if (!handshakeDone)  {       
            log.debug("Starting SSL handshake on active data socket");
            dataSocket.handshake();
            log.debug("SSL handshake on active data socket complete");
            handshakeDone = true;
        }
    } 

    /**
     * Ensure that the socket is connected.
     * This blocks until the server has connected back.
     *
     * @throws IOException
     */
    protected void ensureConnected() throws IOException {
        // wait for the server to connect
        if (dataSocket == null) {
            // Blocks until the server connects back or the listener's timeout expires; the result
            // is cast, so the listener must hand back an SSLSocket.
            dataSocket = (SSLSocket)serverSocket.acceptConnection();
            dataSocket.setSoTimeout(serverSocket.getSoTimeout());
            dataSocket.setReceiveBufferSize(serverSocket.getReceiveBufferSize());
            if (sendBufferSize > 0) {
                dataSocket.setSendBufferSize(sendBufferSize);
            }
            // The handshake runs before any stream is returned, so the caller's first byte already
            // goes over the negotiated session.
            handshake();
        }
    }

    /**
     *  Close the data socket
     */
    @Override
    public void close() throws IOException {
        // The accepted connection is closed before the listener, and the listener is closed even
        // if no connection was ever accepted.
        closeChild();
        serverSocket.close();
        log.debug("close() succeeded");
    }

    @Override
    public void closeChild() throws IOException {
        if (dataSocket != null) {
            if (gracefulClose) {
                dataSocket.gracefulClose(drainExtraData);
            }
            else {
                dataSocket.close();
            }
        }        
    }

    @Override
    public InputStream getInputStream() throws IOException {
        ensureConnected();
        return dataSocket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        ensureConnected();
        final OutputStream out = dataSocket.getOutputStream();
        // write passes whole arrays straight through instead of FilterOutputStream's
        // byte-at-a-time default, and close only flushes, so the socket stays open until close or
        // closeChild is called on this object.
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
