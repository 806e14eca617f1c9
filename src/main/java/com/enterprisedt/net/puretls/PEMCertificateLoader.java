/*
 * Turns one PEM text holding a private key and one or more certificates into DER byte arrays: a
 * PKCS#8 private key, the SubjectPublicKeyInfo of the first certificate, and every certificate in
 * file order. The stream is read fully into memory once, and each lookup gets a fresh reader over
 * that text so that it searches from the start. Key formats are tried in a fixed order and the
 * first one found wins. Traditional RSA, EC and DSA keys are decrypted through their DEK-Info
 * header if needed and converted to PKCS#8 by TraditionalKeyConverter.
 */
package com.enterprisedt.net.puretls;

import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.x509.Certificate;
import com.enterprisedt.util.debug.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * A shared PEM certificate/key loader that converts PEM-encoded keys and certificates into BC-compatible
 * DER-encoded byte arrays (PKCS#8 Key and Certificate Chain).
 *
 * <p>This class does not reference any BC types in its public interface;
 * all input/output is via raw DER byte arrays. It uses BC internally only for ASN.1 encoding (EncryptedPrivateKeyInfo, Certificate).
 */
public class PEMCertificateLoader {

    private static Logger log = Logger.getLogger("PEMCertificateLoader");

    /** Loaded PEM key material in BC-compatible DER format. */
    public static class PEMKeyMaterial {

        /** PKCS#8 DER-encoded private key. */
        public final byte[] privateKeyDER;

        /** SubjectPublicKeyInfo DER-encoded public key. */
        public final byte[] publicKeyDER;

        /** DER-encoded X.509 certificates in the order they appear in the PEM data. Each element is a byte[]. */
        public final Vector certificatesDER;

        /**
         * The arrays and the Vector are kept as passed, with no copies made.
         */
        public PEMKeyMaterial(byte[] privateKeyDER, byte[] publicKeyDER, Vector certificatesDER) {
            this.privateKeyDER = privateKeyDER;
            this.publicKeyDER = publicKeyDER;
            this.certificatesDER = certificatesDER;
        }
    }

    /**
     * Load PEM-encoded private key and certificate(s), converting to BC-compatible DER byte arrays.
     *
     * <p>Supports:
     * <ul>
     *   <li>Encrypted PKCS#8 keys ({@code BEGIN ENCRYPTED PRIVATE KEY})</li>
     *   <li>Unencrypted PKCS#8 keys ({@code BEGIN PRIVATE KEY})</li>
     *   <li>Encrypted traditional RSA, EC and DSA keys (with Proc-Type headers)</li>
     *   <li>Unencrypted traditional RSA, EC and DSA keys</li>
     *   <li>Single X.509 certificate</li>
     *   <li>Certificate chain (multiple {@code BEGIN CERTIFICATE} blocks)</li>
     * </ul>
     *
     * @param pemInputStream the PEM-encoded input stream. Must contain both key and certificate(s).
     * @param keyPassword the password for encrypted keys. Ignored for unencrypted keys. May be {@code null}.
     * @return a {@link PEMKeyMaterial} with DER-encoded key and certificate(s).
     * @throws IOException if PEM parsing fails, decryption fails, or no key or certificate is found.
     */
    public static PEMKeyMaterial loadPEMKeyAndCertificates(InputStream pemInputStream, String keyPassword)
            throws IOException {

        // A null and an empty password both become null, so an encrypted key given "" fails with
        // the password-required error.
        char[] passwordChars = keyPassword != null && !keyPassword.isEmpty() ? keyPassword.toCharArray() : null;

        BufferedReader reader = new BufferedReader(new InputStreamReader(pemInputStream));

        StringBuilder pemData = new StringBuilder(); // kept in memory as it is read several times

        String line = null;
        // Each line is re-joined with a newline, so the text is the same whichever line endings
        // the input used.
        while ((line = reader.readLine()) != null)
            pemData.append(line).append("\n");

        ByteArrayInputStream bais = new ByteArrayInputStream(pemData.toString().getBytes());
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bais));

        // 1. Load private key - try each supported format in order
        byte[] privateKeyDER = null;

        // 1a. Try encrypted PKCS#8
        byte[] encryptedKeyPEM = PEMUtil.loadObject(bufferedReader, "ENCRYPTED PRIVATE KEY");
        // Once an encrypted PKCS#8 block is found, a missing password throws straight away instead
        // of trying the other formats.
        if (encryptedKeyPEM != null) {
            if (passwordChars == null)
                throw new IOException("Password required for encrypted PKCS#8 private key");

            EncryptedPrivateKeyInfo encInfo = EncryptedPrivateKeyInfo.getInstance(encryptedKeyPEM);
            privateKeyDER = PEMEncryptionUtil.decryptPKCS8(encInfo, passwordChars);
            log.debug("Decrypted PKCS#8 encrypted private key (" + privateKeyDER.length + " bytes DER)");
        }

        // 1b. Try unencrypted PKCS#8
        if (privateKeyDER == null) {
            // A new reader is needed because the one used for the encrypted lookup has already
            // been read.
            bais = new ByteArrayInputStream(pemData.toString().getBytes());
            bufferedReader = new BufferedReader(new InputStreamReader(bais));
            privateKeyDER = PEMUtil.loadObject(bufferedReader, "PRIVATE KEY");
            if (privateKeyDER != null)
                log.debug("Loaded unencrypted PKCS#8 private key (" + privateKeyDER.length + " bytes DER)");
        }

        // 1c. Try traditional RSA, EC and DSA keys (encrypted or unencrypted)
        if (privateKeyDER == null)
            privateKeyDER = loadTraditionalKey(pemData.toString(), "RSA PRIVATE KEY", passwordChars);

        // Example: a file with both an RSA and an EC key yields the RSA key, because that type is
        // tried first.
        if (privateKeyDER == null)
            privateKeyDER = loadTraditionalKey(pemData.toString(), "EC PRIVATE KEY", passwordChars);

        if (privateKeyDER == null)
            privateKeyDER = loadTraditionalKey(pemData.toString(), "DSA PRIVATE KEY", passwordChars);

        // The check comes before certificate parsing, so a file with certificates but no key fails
        // here.
        if (privateKeyDER == null)
            throw new IOException("No private key found in PEM file");

        // 2. Load certificate(s)
        // re-read from the start of the buffered PEM data
        bais = new ByteArrayInputStream(pemData.toString().getBytes());
        bufferedReader = new BufferedReader(new InputStreamReader(bais));

        Vector certificatesDER = new Vector();
        while (true) {
            // The same reader is reused on each pass, so each call continues after the previous
            // block and the loop ends when no more certificate blocks remain.
            byte[] certData = PEMUtil.loadObject(bufferedReader, "CERTIFICATE");
            if (certData == null)
                break;
            certificatesDER.addElement(certData);
            log.debug("Loaded certificate (" + certData.length + " bytes DER)");
        }

        // At least one certificate is required; a key-only file is rejected here.
        if (certificatesDER.isEmpty())
            throw new IOException("No certificates found in PEM file");

        // 3. Extract public key from first certificate
        byte[] publicKeyDER = null;
        try {
            // The public key always comes from the first certificate in file order.
            byte[] firstCert = (byte[])certificatesDER.elementAt(0);
            Certificate cert = Certificate.getInstance(firstCert);
            publicKeyDER = cert.getSubjectPublicKeyInfo().getEncoded();
            log.debug("Extracted public key from certificate (" + publicKeyDER.length + " bytes DER)");
        }
        catch (Exception e) {
            // Any parsing failure becomes an IOException that carries only the original message.
            throw new IOException("Failed to extract public key from certificate: " + e.getMessage());
        }

        return new PEMKeyMaterial(privateKeyDER, publicKeyDER, certificatesDER);
    }

    /**
     * Returns null when no block of keyType exists, and throws when an encrypted block has no
     * password or a malformed DEK-Info header.
     */
    private static byte[] loadTraditionalKey(String pemData, String keyType, char[] passwordChars) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(pemData.getBytes());
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bais));

        PEMUtil.PEMData pemDataWithHeaders = PEMUtil.loadObjectWithHeaders(bufferedReader, keyType);
        if (pemDataWithHeaders == null)
            return null;

        byte[] derData = pemDataWithHeaders.data;
        // Whether the block counts as encrypted is decided from the PEM headers read along with
        // the block.
        if (pemDataWithHeaders.isEncrypted()) {
            if (passwordChars == null)
                throw new IOException("Password required for encrypted " + keyType);

                String dekInfo = pemDataWithHeaders.getHeader("DEK-Info");

                if (dekInfo == null)
                throw new IOException("Encrypted key missing DEK-Info header");

            // The header is split at its first comma: the text before it is the cipher name, the
            // text after it is the IV in hex, and both are trimmed.
            int comma = dekInfo.indexOf(',');
            if (comma == -1)
                throw new IOException("Invalid DEK-Info format: " + dekInfo);

            String cipherName = dekInfo.substring(0, comma).trim();
            String ivHex = dekInfo.substring(comma + 1).trim();
            byte[] iv = PEMEncryptionUtil.parseIV(ivHex);

            derData = PEMEncryptionUtil.decryptTraditionalPEM(pemDataWithHeaders.data, cipherName, iv, passwordChars);
            log.debug("Decrypted traditional " + keyType + " (" + derData.length + " bytes)");
        }
        else
            log.debug("Loaded unencrypted traditional " + keyType + " (" + derData.length + " bytes)");

        // Encrypted and plain keys alike are converted, so every return value is PKCS#8 DER.
        return TraditionalKeyConverter.toPKCS8(derData, keyType);
    }
}
