/*
 * Authentication for EdtTlsClient. The server's certificate chain is accepted as sent. When the
 * server asks for a client certificate, the key and chain loaded into the SSLContext are
 * presented, signing with an algorithm from the server's list that fits the key.
 */
package com.enterprisedt.net.puretls;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateEntry;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.util.Vector;

/**
 * TLS authentication
 */
public class EdtTlsAuthentication implements TlsAuthentication
{
    private static Logger log = Logger.getLogger("EdtTlsAuthentication");

    private EdtTlsClient client;

    private SSLContext sslContext;

    private BcTlsCrypto crypto;

    /**
     * Constructor
     *
     * @param client the client being authenticated
     * @param sslContext context holding any client key and certificates
     * @param crypto crypto provider
     */
    public EdtTlsAuthentication(EdtTlsClient client, SSLContext sslContext, BcTlsCrypto crypto)
    {
        this.client = client;
        this.sslContext = sslContext;
        this.crypto = crypto;
    }

    /**
     * Accept the server's certificate chain
     */
    public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException
    {
        Certificate chain = serverCertificate.getCertificate();
        if (!chain.isEmpty())
        {
            byte[] first = chain.getCertificateAt(0).getEncoded();
            log.debug("Server certificate: {0}",
                org.bouncycastle.asn1.x509.Certificate.getInstance(first).getSubject());
        }
    }

    /**
     * Get the client's key and certificate chain, if the context holds them
     *
     * @return credentials, or null if none are loaded or none fit the request
     */
    public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) throws IOException
    {
        PEMCertificateLoader.PEMKeyMaterial material = sslContext.getClientKeyMaterial();
        if (material == null)
            return null;

        AsymmetricKeyParameter privateKey = PrivateKeyFactory.createKey(material.privateKeyDER);
        boolean tls13 = TlsUtils.isTLSv13(client.getContext());
        SignatureAndHashAlgorithm signatureAlgorithm = null;
        Vector supported = certificateRequest.getSupportedSignatureAlgorithms();
        for (int i = 0; supported != null && signatureAlgorithm == null && i < supported.size(); i++)
        {
            SignatureAndHashAlgorithm candidate = (SignatureAndHashAlgorithm)supported.elementAt(i);
            short signature = candidate.getSignature();
            boolean pss = signature >= SignatureAlgorithm.rsa_pss_rsae_sha256
                && signature <= SignatureAlgorithm.rsa_pss_rsae_sha512;
            if ((privateKey instanceof RSAKeyParameters && (pss || (!tls13 && signature == SignatureAlgorithm.rsa)))
                || (privateKey instanceof ECKeyParameters && signature == SignatureAlgorithm.ecdsa))
                signatureAlgorithm = candidate;
        }
        if (supported != null && signatureAlgorithm == null)
        {
            log.debug("No signature algorithm of the server fits the client key");
            return null;
        }

        CertificateEntry[] entries = new CertificateEntry[material.certificatesDER.size()];
        for (int i = 0; i < entries.length; i++)
            entries[i] = new CertificateEntry(crypto.createCertificate((byte[])material.certificatesDER.elementAt(i)), null);
        Certificate chain = new Certificate(tls13 ? certificateRequest.getCertificateRequestContext() : null, entries);

        log.debug("Presenting client certificate, signing with {0}", signatureAlgorithm);
        return new BcDefaultTlsCredentialedSigner(new TlsCryptoParameters(client.getContext()), crypto,
            privateKey, chain, signatureAlgorithm);
    }
}
