/*
 * Rewraps a private key stored in a key-type-specific DER layout as a PKCS#8 PrivateKeyInfo.
 * toPKCS8 picks a converter by the PEM label string. Each converter parses the DER, builds an
 * AlgorithmIdentifier that names the key type and carries its domain parameters, and encodes a
 * PrivateKeyInfo around the remaining private key data. RSA is wrapped as is, EC moves its curve
 * parameters out of the key into the identifier, and DSA is rebuilt from its inline p, q, g and x.
 * Parse failures become IOException carrying the cause message.
 */
package com.enterprisedt.net.puretls;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Converts <em>traditional</em> private key DER (PKCS#1 RSA, SEC 1 EC or OpenSSL
 * DSA) into <em>PKCS#8</em> {@code PrivateKeyInfo} DER.
 *
 * <p>EC conversion requires the curve parameters to be present in the key. A SEC 1
 * key that omits them throws an {@link IOException} that directs the user to
 * re-export or run {@code openssl pkcs8 -topk8 -nocrypt -in key.pem -out key8.pem}.
 */
public class TraditionalKeyConverter
{
    private static Logger LOG = Logger.getLogger("TraditionalKeyConverter");

    /** Traditional RSA PEM label (PKCS#1). */
    public static final String RSA_PRIVATE_KEY = "RSA PRIVATE KEY";

    /** Traditional ECDSA PEM label (SEC 1). */
    public static final String EC_PRIVATE_KEY = "EC PRIVATE KEY";

    /** Traditional DSA PEM label (OpenSSL). */
    public static final String DSA_PRIVATE_KEY = "DSA PRIVATE KEY";

    private TraditionalKeyConverter()
    {
        // not instantiable; static helpers only
    }

    /**
     * Convert traditional private key DER to PKCS#8 {@code PrivateKeyInfo} DER.
     *
     * @param keyDER traditional key DER (PKCS#1 RSA, SEC 1 EC or OpenSSL DSA)
     * @param label  the traditional PEM label: {@link #RSA_PRIVATE_KEY},
     *               {@link #EC_PRIVATE_KEY} or {@link #DSA_PRIVATE_KEY}
     * @return PKCS#8 {@code PrivateKeyInfo} DER
     * @throws IOException on an unsupported label or malformed/unparsable key
     */
    public static byte[] toPKCS8(byte[] keyDER, String label) throws IOException
    {
        // Null input is refused before any label is looked at.
        if (keyDER == null)
            throw new IOException("No key data to convert to PKCS#8");

        byte[] pkcs8;
        // Labels are compared exactly and case-sensitively; PRIVATE KEY or any other text goes to
        // the error branch.
        if (RSA_PRIVATE_KEY.equals(label))
        {
            pkcs8 = toRsaPKCS8(keyDER);
        }
        else if (EC_PRIVATE_KEY.equals(label))
        {
            pkcs8 = toEcPKCS8(keyDER);
        }
        else if (DSA_PRIVATE_KEY.equals(label))
        {
            pkcs8 = toDsaPKCS8(keyDER);
        }
        else
        {
            throw new IOException("Not a traditional private key format: " + label);
        }
        // Only the label and the byte counts are logged, never key bytes.
        LOG.debug("Converted traditional " + label + " to PKCS#8 ("
                  + keyDER.length + " -> " + pkcs8.length + " bytes DER)");
        return pkcs8;
    }

    /**
     * PKCS#1 {@code RSAPrivateKey} &rarr; {@code PrivateKeyInfo}, using the
     * {@code rsaEncryption} algorithm with NULL parameters.
     */
    private static byte[] toRsaPKCS8(byte[] keyDER) throws IOException
    {
        RSAPrivateKey rsaKey;
        try
        {
            // Any parse exception is caught so that callers only ever see IOException; its message
            // is kept but the exception itself is not chained.
            rsaKey = RSAPrivateKey.getInstance(ASN1Primitive.fromByteArray(keyDER));
        }
        catch (Exception e)
        {
            throw new IOException("Not a valid PKCS#1 RSA private key: " + e.getMessage());
        }

        // rsaEncryption with explicit NULL parameters identifies the key type, and the PKCS#1
        // structure goes into the private key field unchanged.
        AlgorithmIdentifier algId =
            new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);

        return new PrivateKeyInfo(algId, rsaKey).getEncoded("DER");
    }

    /**
     * SEC 1 {@code ECPrivateKey} &rarr; {@code PrivateKeyInfo}. The curve
     * parameters come from the key's {@code [0]} field; the inner
     * {@code ECPrivateKey} DER is re-encoded with that field stripped.
     */
    private static byte[] toEcPKCS8(byte[] keyDER) throws IOException
    {
        ECPrivateKey ecKey;
        try
        {
            ecKey = ECPrivateKey.getInstance(ASN1Primitive.fromByteArray(keyDER));
        }
        catch (Exception e)
        {
            throw new IOException("Not a valid SEC1 EC private key: " + e.getMessage());
        }

        // The [0] field holds the curve, either as a named curve OID or as explicit parameters,
        // and it becomes the identifier parameters as is.
        ASN1Object params = ecKey.getParametersObject();
        // Without this field the curve cannot be named, so conversion stops with advice on
        // re-exporting the key.
        if (params == null)
        {
            throw new IOException("EC private key does not specify its curve parameters, so it cannot "
                                  + "be converted to PKCS#8. Re-export the key including the curve, or "
                                  + "convert it with: openssl pkcs8 -topk8 -nocrypt -in key.pem "
                                  + "-out key8.pem");
        }

        // Re-encode the inner ECPrivateKey with the [0] parameters field stripped;
        // the parameters go into the AlgorithmIdentifier instead.
        ASN1Sequence seq = ASN1Sequence.getInstance(ecKey.toASN1Primitive());
        // The loop copies every element except [0], in order, so the version, the private key
        // octets and an optional [1] public key all survive.
        ASN1EncodableVector stripped = new ASN1EncodableVector(seq.size());
        for (int i = 0; i < seq.size(); i++)
        {
            ASN1Encodable el = seq.getObjectAt(i);
            // Only a tagged element with context tag 0 is dropped; a [1] public key is also tagged
            // but fails this test and is kept.
            if (el instanceof ASN1TaggedObject
                && ((ASN1TaggedObject) el).hasContextTag(0))
            {
                continue; // drop [0] parameters
            }
            stripped.add(el);
        }

        AlgorithmIdentifier algId =
            new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, params);

        // The stripped sequence is encoded again as DER rather than reusing the original bytes.
        return new PrivateKeyInfo(algId, new DERSequence(stripped))
            .getEncoded("DER");
    }

    /**
     * Traditional {@code DSA PRIVATE KEY} &rarr; {@code PrivateKeyInfo}.
     *
     * <p>The OpenSSL DSA encoding carries the parameters inline:
     *
     * <pre>
     * SEQUENCE{ version INTEGER(0), p, q, g, y, x }
     * </pre>
     *
     * <p>PKCS#8 expects the parameters inside the {@code AlgorithmIdentifier} and the
     * inner {@code privateKey} to be just the {@code INTEGER x}. So this
     * re-shapes the sequence (dropping the version and the public value
     * {@code y}, keeping {@code p,q,g,x}) into a DSA {@code PrivateKeyInfo}.
     */
    private static byte[] toDsaPKCS8(byte[] keyDER) throws IOException
    {
        ASN1Sequence seq;
        try
        {
            // The OpenSSL DSA layout is read as a bare sequence and its elements are checked by
            // hand below.
            seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(keyDER));
        }
        catch (Exception e)
        {
            throw new IOException("Not a valid traditional DSA private key: " + e.getMessage());
        }
        // Exactly six elements are required; any other count is refused before any element is
        // read.
        if (seq.size() != 6)
        {
            throw new IOException("Traditional DSA private key should have 6 components "
                                  + "(version, p, q, g, y, x) but has " + seq.size());
        }
        BigInteger v, p, q, g, priv;
        try
        {
            // Index 4, the public value y, is never read, because the PKCS#8 form needs only x.
            v = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
            p = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
            q = ASN1Integer.getInstance(seq.getObjectAt(2)).getValue();
            g = ASN1Integer.getInstance(seq.getObjectAt(3)).getValue();
            priv = ASN1Integer.getInstance(seq.getObjectAt(5)).getValue();
        }
        catch (Exception e)
        {
            throw new IOException("Traditional DSA private key is malformed: " + e.getMessage());
        }
        // Only version 0 is accepted. The check runs after all five integers parse, so a version
        // that is not an INTEGER fails as malformed first.
        if (v.signum() != 0)
            throw new IOException("Unsupported traditional DSA private key version: " + v);

        // p, q and g move into a DSAParameter inside the identifier.
        AlgorithmIdentifier algId = new AlgorithmIdentifier(
            X9ObjectIdentifiers.id_dsa, new DSAParameter(p, q, g));
        // The private key field holds just INTEGER x.
        return new PrivateKeyInfo(algId, new ASN1Integer(priv))
            .getEncoded("DER");
    }
}
