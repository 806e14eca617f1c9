/*
 * Client side of the TLS protocol over a pair of streams, with a way to send close_notify
 * without closing the streams, so that the connection can be half-closed and drained after it.
 */
package com.enterprisedt.net.puretls;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.TlsClientProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * TLS client protocol
 */
public class EdtTlsClientProtocol extends TlsClientProtocol
{
    /**
     * Constructor
     *
     * @param input stream from the peer
     * @param output stream to the peer
     */
    public EdtTlsClientProtocol(InputStream input, OutputStream output)
    {
        super(input, output);
    }

    /**
     * Send the close_notify warning alert, leaving the streams open
     *
     * @throws IOException if the alert cannot be written
     */
    public void sendCloseNotify() throws IOException
    {
        raiseAlertWarning(AlertDescription.close_notify, "Connection closed");
    }
}
