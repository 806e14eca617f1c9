/*
 * Maps the TLS version codes used in the policy to Bouncy Castle's versions.
 */
package com.enterprisedt.net.puretls;

import org.bouncycastle.tls.ProtocolVersion;

/**
 * Handshake helpers
 */
public class SSLHandshake
{
    /**
     * Get the Bouncy Castle version for a TLS wire code
     *
     * @param version wire code, e.g. 0x0303 for TLS 1.2
     * @return the protocol version
     */
    public static ProtocolVersion getBCProtocolVersion(int version)
    {
        return ProtocolVersion.get((version >> 8) & 0xff, version & 0xff);
    }
}
