/*
 * Holds what the TLS sockets made from it share: the policy, the address of the server being
 * connected to, the sessions cached per server address for resumption, and the key and
 * certificate chain presented when a server asks for a client certificate.
 */
package com.enterprisedt.net.puretls;

import com.enterprisedt.net.puretls.sslg.SSLPolicyInt;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * SSL/TLS parameters shared by sockets
 */
public class SSLContext
{
    private static Logger log = Logger.getLogger("SSLContext");

    private SSLPolicyInt policy = new SSLPolicyInt();

    private String remoteIPAddress;

    // remote IP address -> SSLSessionData
    private Map sessionCache = new HashMap();

    private PEMCertificateLoader.PEMKeyMaterial clientKeyMaterial;

    /**
     * Create a context with the default policy
     */
    public SSLContext()
    {
    }

    /**
     * Get the policy, which may be changed in place
     *
     * @return policy
     */
    public SSLPolicyInt getPolicy()
    {
        return policy;
    }

    /**
     * Get the IP address of the server being connected to
     *
     * @return IP address
     */
    public String getRemoteIPAddress()
    {
        return remoteIPAddress;
    }

    /**
     * Set the IP address of the server being connected to
     *
     * @param remoteIPAddress IP address
     */
    public void setRemoteIPAddress(String remoteIPAddress)
    {
        this.remoteIPAddress = remoteIPAddress;
    }

    /**
     * Get the cached session for a server address
     *
     * @param remoteIPAddress IP address
     * @return session data, or null if none is cached
     */
    public synchronized SSLSessionData a(String remoteIPAddress)
    {
        return (SSLSessionData)sessionCache.get(remoteIPAddress);
    }

    /**
     * Cache a session under its server address, replacing any older one
     *
     * @param sessionData session data
     */
    public synchronized void a(SSLSessionData sessionData)
    {
        sessionCache.put(sessionData.getRemoteIPAddress(), sessionData);
        log.debug("Cached session for {0}", sessionData.getRemoteIPAddress());
    }

    /**
     * Load the private key and certificate chain presented when a server
     * asks for a client certificate
     *
     * @param pem PEM data holding the key and the certificate(s)
     * @param keyPassword password of an encrypted key, or null
     * @throws IOException if the key or certificates cannot be loaded
     */
    public void loadClientCertificate(InputStream pem, String keyPassword) throws IOException
    {
        clientKeyMaterial = PEMCertificateLoader.loadPEMKeyAndCertificates(pem, keyPassword);
    }

    /**
     * Get the client key and certificate chain
     *
     * @return key material, or null if none was loaded
     */
    public PEMCertificateLoader.PEMKeyMaterial getClientKeyMaterial()
    {
        return clientKeyMaterial;
    }
}
