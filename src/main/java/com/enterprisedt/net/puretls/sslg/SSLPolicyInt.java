/*
 * The TLS policy of an SSLContext: the range of TLS versions to negotiate (as wire codes,
 * 0x0301 for TLS 1.0 up to 0x0304 for TLS 1.3), the cipher suites to offer, and whether DH
 * groups other than the standard ones are accepted.
 */
package com.enterprisedt.net.puretls.sslg;

import org.bouncycastle.tls.CipherSuite;

import java.lang.reflect.Field;

/**
 * SSL/TLS policy
 */
public class SSLPolicyInt
{
    private int minSSLVersion = 0x0303;

    private int maxSSLVersion = 0x0304;

    private int[] cipherSuites = new int[] {
        CipherSuite.TLS_AES_128_GCM_SHA256,
        CipherSuite.TLS_AES_256_GCM_SHA384,
        CipherSuite.TLS_CHACHA20_POLY1305_SHA256,
        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
        CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
        CipherSuite.TLS_DHE_RSA_WITH_AES_256_GCM_SHA384,
        CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256,
        CipherSuite.TLS_RSA_WITH_AES_256_GCM_SHA384
    };

    private boolean allowCustomDHGroups = false;

    /**
     * Get the lowest TLS version to negotiate, as a wire code
     */
    public int getMinSSLVersion()
    {
        return minSSLVersion;
    }

    /**
     * Set the lowest TLS version to negotiate, as a wire code
     */
    public void setMinSSLVersion(int minSSLVersion)
    {
        this.minSSLVersion = minSSLVersion;
    }

    /**
     * Get the highest TLS version to negotiate, as a wire code
     */
    public int getMaxSSLVersion()
    {
        return maxSSLVersion;
    }

    /**
     * Set the highest TLS version to negotiate, as a wire code
     */
    public void setMaxSSLVersion(int maxSSLVersion)
    {
        this.maxSSLVersion = maxSSLVersion;
    }

    /**
     * Get the cipher suites to offer
     */
    public int[] getCipherSuites()
    {
        return cipherSuites;
    }

    /**
     * Set the cipher suites to offer
     */
    public void setCipherSuites(int[] cipherSuites)
    {
        this.cipherSuites = cipherSuites;
    }

    /**
     * Return true if DH groups other than the standard ones are accepted
     */
    public boolean allowCustomDHGroups()
    {
        return allowCustomDHGroups;
    }

    /**
     * Set whether DH groups other than the standard ones are accepted
     */
    public void setAllowCustomDHGroups(boolean allowCustomDHGroups)
    {
        this.allowCustomDHGroups = allowCustomDHGroups;
    }

    /**
     * Get the name of a cipher suite
     *
     * @param cipherSuite cipher suite code
     * @return the name of its CipherSuite constant, or the code in hex if unknown
     */
    public static String getCipherSuiteName(int cipherSuite)
    {
        Field[] fields = CipherSuite.class.getFields();
        for (int i = 0; i < fields.length; i++)
        {
            try
            {
                if (fields[i].getInt(null) == cipherSuite)
                    return fields[i].getName();
            }
            catch (IllegalAccessException e)
            {
                // public constants are always accessible
            }
        }
        return "0x" + Integer.toHexString(cipherSuite);
    }
}
