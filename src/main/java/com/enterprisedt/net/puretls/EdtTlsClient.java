/*
 * Configures a Bouncy Castle TLS client from an SSLContext. Its policy supplies the allowed
 * protocol range, the cipher suites and whether non-standard DH groups are accepted, and
 * EdtTlsAuthentication handles authentication. For resumption, sslContext.a(remoteIPAddress)
 * yields an SSLSessionData, if any, and sslContext.a(sessionData) is handed a new one after a TLS
 * 1.2-or-earlier handshake or on a TLS 1.3 session ticket. getSessionToResume returns a copy of
 * the cached session that carries its own master secret, and getExternalPSKs reuses that result to
 * offer a TLS 1.3 PSK.
 */
package com.enterprisedt.net.puretls;

import org.bouncycastle.tls.BasicTlsPSKExternal;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.DefaultTlsDHGroupVerifier;
import org.bouncycastle.tls.NewSessionTicket;
import org.bouncycastle.tls.PRFAlgorithm;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SessionParameters;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientContext;
import org.bouncycastle.tls.TlsDHGroupVerifier;
import org.bouncycastle.tls.TlsSession;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.DHGroup;
import org.bouncycastle.tls.crypto.TlsSecret;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.util.encoders.Hex;
import cryptix.util.core.ArrayUtil;
import com.enterprisedt.net.puretls.sslg.SSLPolicyInt;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.util.Vector;

/**
 * BCTLS DefaultTlsClient implementation.
 */
public class EdtTlsClient extends DefaultTlsClient {

    private static Logger log = Logger.getLogger("EdtTlsClient");

    /**
     * Built once in the constructor and returned for every handshake this client performs.
     */
    private EdtTlsAuthentication authentication;
    private SSLContext sslContext;
    
    public EdtTlsClient(SSLContext sslContext, BcTlsCrypto crypto) {
        super(crypto);
        this.sslContext = sslContext;
        this.authentication = new EdtTlsAuthentication(this, sslContext, crypto);
    }

    /**
     * Exposes the protected handshake context of the superclass, which EdtTlsAuthentication and
     * the overrides below read.
     */
    public TlsClientContext getContext() {
        return context;
    }

    @Override
    public TlsAuthentication getAuthentication() throws IOException {
        return authentication;
    }

    @Override
    protected ProtocolVersion[] getSupportedVersions() {
        // The policy's integer version codes are mapped to Bouncy Castle versions by
        // SSLHandshake.getBCProtocolVersion.
        int minSSLVersion = sslContext.getPolicy().getMinSSLVersion();
        int maxSSLVersion = sslContext.getPolicy().getMaxSSLVersion();

        // negotiable versions are between those two (or equal)
        ProtocolVersion minVersion = SSLHandshake.getBCProtocolVersion(minSSLVersion);
        // downTo lists versions from the maximum down to the minimum, highest first; equal bounds
        // yield a single version.
        return SSLHandshake.getBCProtocolVersion(maxSSLVersion).downTo(minVersion);
    } 

    @Override
    protected int[] getSupportedCipherSuites() {
        // Only policy suites that the crypto provider can actually perform are kept.
        return TlsUtils.getSupportedCipherSuites(getCrypto(), sslContext.getPolicy().getCipherSuites());
    }

    @Override
    public void notifyServerVersion(ProtocolVersion serverVersion) throws IOException {
        log.debug("Server version: {0}", serverVersion.toString());
    }

    @Override
    public void notifyHandshakeComplete() throws IOException {
        // The superclass runs first so that its own completion handling happens before the session
        // is stored.
        super.notifyHandshakeComplete();
        log.debug("Handshake complete");

        // Only TLS 1.2 and earlier are stored here; a TLS 1.3 session is only handled when
        // notifyNewSessionTicket receives a ticket.
        if (context.getServerVersion().isEqualOrEarlierVersionOf(ProtocolVersion.TLSv12)) {
            TlsSession resumableSession = context.getResumableSession();
            // A server that issued no session ID leaves nothing to resume, so the cache is left
            // untouched.
            if (resumableSession == null) {
                return;
            }
            String remoteIPAddress = sslContext.getRemoteIPAddress();

            // if we already have this session ID in cache, do nothing
            SSLSessionData existingSession = sslContext.a(remoteIPAddress);
            // Finding the same session ID means this handshake resumed the cached session, so it
            // is not passed to sslContext.a again.
            if (existingSession != null && ArrayUtil.areEqual(existingSession.getSession().getSessionID(), resumableSession.getSessionID())) {
                log.debug("Session ID already stored");
                return;
            }

            SSLSessionData sessionData = new SSLSessionData(resumableSession, remoteIPAddress);

            sslContext.a(sessionData);
        }
    }

    @Override
    public void notifyNewSessionTicket(NewSessionTicket newSessionTicket) {
        // Only exactly TLS 1.3 is handled; earlier versions go through notifyHandshakeComplete
        // instead.
        if (context.getServerVersion().equals(ProtocolVersion.TLSv13)) {
            TlsSession resumableSession = context.getResumableSession();
            // A ticket whose session cannot be resumed leaves the cache untouched.
            if (resumableSession != null && resumableSession.isResumable()) {
                String remoteIPAddress = sslContext.getRemoteIPAddress();

                SSLSessionData sessionData = new SSLSessionData(resumableSession, remoteIPAddress);

                sslContext.a(sessionData);
                log.debug("Updated session cache with TLS 1.3 session ticket for IP {0}", remoteIPAddress);
            }
        }
    }

    @Override
    public TlsSession getSessionToResume() {
        String remoteIPAddress = sslContext.getRemoteIPAddress();

        SSLSessionData sessionData = sslContext.a(remoteIPAddress);

        if (sessionData != null) {
            TlsSession session = sessionData.getSession();
            // A non-resumable cached session yields null, which makes the engine run a full
            // handshake.
            if (!session.isResumable()) {
                return null;
            }

            log.debug("Found session to resume " + Hex.toHexString(session.getSessionID()));

            // Return a copy of the session so the cached session data is not
            // shared with the TLS engine.
            return session.getSessionID().length > 0 ? copySessionForResumption(session) : session;
        }

        return null;
    }

    /**
     * Copy session parameters for TLS session resumption to avoid shared mutable state.
     * Returns a new TlsSession instance with copied SessionParameters.
     */
    private TlsSession copySessionForResumption(TlsSession session) {
        SessionParameters params = session.exportSessionParameters();
        // Without exportable parameters the session cannot be rebuilt, so null is returned and
        // resumption is skipped.
        if (params == null) {
            return null;
        }

        TlsSecret masterSecret = params.getMasterSecret();
        try {
            TlsSecret copiedSecret;
            // Holding the secret's lock makes the liveness check and the adoptSecret call one step
            // for any other code that locks the same secret; a secret that is no longer alive
            // gives null.
            synchronized (masterSecret) {
                if (!masterSecret.isAlive()) {
                    return null;
                }
                copiedSecret = getCrypto().adoptSecret(masterSecret);
            }

            // Every parameter is carried over as it is, except the master secret, which is the
            // adopted copy, so the engine never uses the cached secret object.
            SessionParameters copiedParams = new SessionParameters.Builder()
                    .setCipherSuite(params.getCipherSuite())
                    .setExtendedMasterSecret(params.isExtendedMasterSecret())
                    .setLocalCertificate(params.getLocalCertificate())
                    .setMasterSecret(copiedSecret)
                    .setNegotiatedVersion(params.getNegotiatedVersion())
                    .setPeerCertificate(params.getPeerCertificate())
                    .setPSKIdentity(params.getPSKIdentity())
                    .setSRPIdentity(params.getSRPIdentity())
                    .setServerExtensions(params.readServerExtensions())
                    .build();

            // The copy keeps the original session ID, so the server sees the same ID it issued.
            return TlsUtils.importSession(session.getSessionID(), copiedParams);
        } catch (IOException e) {
            log.warn("Failed to copy session for resumption: " + e.getMessage());
            // A failure while copying is logged and turns into a fresh handshake rather than an
            // exception.
            return null;
        }
    }

    /**
     * TLS 1.3: Offer our previously-established session as an external PSK.
     */
    @Override
    public Vector getExternalPSKs() {
        // Check if we have a session available from getSessionToResume()
        TlsSession sessionToResume = getSessionToResume();

        // This is the copy from getSessionToResume, so the PSK secret offered is not the cached
        // object.
        if (sessionToResume != null && sessionToResume.isResumable()) {
            // Extract PSK parameters from session
            SessionParameters sessionParams = sessionToResume.exportSessionParameters();
            if (sessionParams != null) {
                byte[] identity = sessionParams.getPSKIdentity();
                TlsSecret pskSecret = sessionParams.getMasterSecret();
                int cipherSuite = sessionParams.getCipherSuite();

                // determine PRF algorithm from cipher suite
                int prfAlg = prfAlgorithmFor(cipherSuite);

                // A PSK is offered only when the identity, the secret and a known PRF are all
                // present; otherwise null means no external PSKs.
                if (identity != null && pskSecret != null && prfAlg >= 0) {
                    log.debug("Offering TLS 1.3 PSK resumption with identity length={0}, prfAlg={1}", identity.length, prfAlg);

                    Vector externalPSKs = new Vector();
                    externalPSKs.addElement(new BasicTlsPSKExternal(identity, pskSecret, prfAlg));
                    return externalPSKs;
                }
            }
        }

        return null;
    }

    /**
     * Determine the PRF algorithm for a cipher suite.
     */
    private int prfAlgorithmFor(int cipherSuite) {
        // Only the suites listed here get a value; every other suite gives -1.
        switch (cipherSuite) {
            case CipherSuite.TLS_SM4_GCM_SM3:
            case CipherSuite.TLS_SM4_CCM_SM3:
                return PRFAlgorithm.tls13_hkdf_sm3;
            case CipherSuite.TLS_AES_128_GCM_SHA256:
            case CipherSuite.TLS_CHACHA20_POLY1305_SHA256:
            case CipherSuite.TLS_AES_128_CCM_SHA256:
            case CipherSuite.TLS_AES_128_CCM_8_SHA256:
                return PRFAlgorithm.tls13_hkdf_sha256;
            case CipherSuite.TLS_AES_256_GCM_SHA384:
                return PRFAlgorithm.tls13_hkdf_sha384;
            default:
                return -1; // unknown
        }
    }

    @Override
    public void notifySessionID(byte[] sessionID) {
        log.debug("Notified session ID: " + Hex.toHexString(sessionID));
    }

    @Override
    public void notifySelectedCipherSuite(int selectedCipherSuite) {
        String cipherSuiteName = SSLPolicyInt.getCipherSuiteName(selectedCipherSuite);
        log.debug("Selected cipher suite: {0}", cipherSuiteName);
    }

    /**
     * The policy must allow it and the server version must be TLS 1.2 or earlier; otherwise the
     * superclass verifier is used.
     */
    @Override
    public TlsDHGroupVerifier getDHGroupVerifier() {
        // Only allow custom DH groups when explicitly enabled via policy
        // and only for TLS 1.2 and below
        if (sslContext.getPolicy().allowCustomDHGroups() &&
                context.getServerVersion().isEqualOrEarlierVersionOf(ProtocolVersion.TLSv12)) {
            log.debug("Allowing custom DH groups to be accepted");
            return new DefaultTlsDHGroupVerifier() {
                @Override
                public boolean accept(DHGroup dhGroup) {
                    // Acceptance comes down to the prime-size check alone, so a group can pass
                    // without being one of the standard groups.
                    return checkMinimumPrimeBits(dhGroup);
                }
            };
        }
        return super.getDHGroupVerifier();
    }


    /**
     * Allow legacy resumption.
     */
    @Override
    public boolean allowLegacyResumption() {
        // Returning true lets the engine resume sessions under the legacy rules as well.
        return true;
    }

    @Override
    public int getMaxHandshakeMessageSize() {
        // Caps the size of a single handshake message accepted from the server.
        return 65536;
    }
}
