/*
 * A TLS session kept in an SSLContext's cache, under the IP address of the server that issued it.
 */
package com.enterprisedt.net.puretls;

import org.bouncycastle.tls.TlsSession;

/**
 * Cached session for resumption
 */
public class SSLSessionData
{
    private final TlsSession session;

    private final String remoteIPAddress;

    /**
     * Constructor
     *
     * @param session the resumable session
     * @param remoteIPAddress IP address of the server
     */
    public SSLSessionData(TlsSession session, String remoteIPAddress)
    {
        this.session = session;
        this.remoteIPAddress = remoteIPAddress;
    }

    /**
     * Get the session
     */
    public TlsSession getSession()
    {
        return session;
    }

    /**
     * Get the IP address of the server
     */
    public String getRemoteIPAddress()
    {
        return remoteIPAddress;
    }
}
