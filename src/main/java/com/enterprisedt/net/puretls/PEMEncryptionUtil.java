/*
 * Turns password-encrypted private key bytes back into clear DER, by two routes.
 * decryptTraditionalPEM looks up the DEK-Info cipher name in a static table of CipherSpec entries,
 * derives the key from the password and the first eight IV bytes with the OpenSSL generator, and
 * runs CBC decryption with padding removal. decryptPKCS8 accepts only PBES2; decryptPBES2 then
 * reads salt, iteration count, PRF and cipher OID from the ASN.1 parameters, derives the key with
 * PBKDF2 and decrypts the same way. parseIV turns the hex IV text of a DEK-Info header into the
 * bytes the traditional route needs. Padding failures on either route come back as IOException.
 */
package com.enterprisedt.net.puretls;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.generators.OpenSSLPBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.util.DigestFactory;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Decryption of encrypted PEM private keys using these schemes:
 *
 * <ul>
 *   <li>PKCS#8 {@code ENCRYPTED PRIVATE KEY} blocks — PBES2 with PBKDF2 and
 *       AES-128/192/256-CBC or 3DES-CBC.</li>
 *   <li>Traditional keys with the legacy OpenSSL {@code Proc-Type: ENCRYPTED}
 *       mechanism, which uses OpenSSL-style key derivation and a content-encryption
 *       algorithm from the DEK-Info header (DES-CBC, DES-EDE3-CBC,
 *       AES-128/192/256-CBC, RC2-CBC).</li>
 * </ul>
 */
public class PEMEncryptionUtil {
    /**
     * Cipher specification for a traditional PEM-encrypted private key.
     */
    private static class CipherSpec {
        /**
         * Cipher name as it appears in DEK-Info; it equals the map key the spec is stored under.
         */
        final String name;
        /**
         * Number of key bits requested from the key derivation, e.g. 192 bits gives the 24-byte
         * key that DES-EDE3 needs.
         */
        final int keyBits;
        /**
         * IV length in bits: 128 for the AES entries, 64 for the DES and RC2 entries.
         */
        final int ivSize;
        /**
         * Raw block engine; each decryption wraps it in CBC mode with padding.
         */
        final BlockCipher engine;

        CipherSpec(String name, int keyBits, int ivSize, BlockCipher engine) {
            this.name = name;
            this.keyBits = keyBits;
            this.ivSize = ivSize;
            this.engine = engine;
        }
    }

    /**
     * Map of OpenSSL cipher names to specifications.
     */
    private static final Map ciphers = new HashMap();

    static {
        // DES
        ciphers.put("DES-CBC", new CipherSpec("DES-CBC", 64, 64, new DESEngine()));
        // Three-key DES takes 192 bits of derived key and has a 64-bit block, so its IV is 8
        // bytes.
        ciphers.put("DES-EDE3-CBC", new CipherSpec("DES-EDE3-CBC", 192, 64, new DESedeEngine()));
        // AES
        ciphers.put("AES-128-CBC", new CipherSpec("AES-128-CBC", 128, 128, new AESEngine()));
        // The AES entries use the same engine type and differ only in derived key length; the IV
        // is one 16-byte AES block in each.
        ciphers.put("AES-192-CBC", new CipherSpec("AES-192-CBC", 192, 128, new AESEngine()));
        ciphers.put("AES-256-CBC", new CipherSpec("AES-256-CBC", 256, 128, new AESEngine()));
        // RC2
        ciphers.put("RC2-CBC", new CipherSpec("RC2-CBC", 128, 64, new RC2Engine()));
        // Uses the same engine as RC2-CBC but derives half the key, 64 bits instead of 128.
        ciphers.put("RC2-64-CBC", new CipherSpec("RC2-64-CBC", 64, 64, new RC2Engine()));
    }

    /**
     * Decrypt a traditional PEM-encrypted private key body using an OpenSSL cipher.
     *
     * @param encryptedData The encrypted private-key bytes from the PEM body.
     * @param algorithm     The cipher name from the DEK-Info header (e.g. "DES-CBC").
     * @param ivBytes       The IV from the DEK-Info header.
     * @param password      The PEM password.
     * @return The decrypted private key DER.
     * @throws IOException on unknown algorithm or bad padding
     *                     (most commonly a wrong password).
     */
    public static byte[] decryptTraditionalPEM(byte[] encryptedData, String algorithm,
                                               byte[] ivBytes, char[] password) throws IOException {
        // Lookup is by exact, case-sensitive name, so a header value written in lower case finds
        // no entry and fails here.
        CipherSpec spec = (CipherSpec) ciphers.get(algorithm);
        if (spec == null) {
            throw new IOException("Unsupported encryption algorithm: " + algorithm);
        }

        // OpenSSL-style: the key is derived from the password and the
        // leading 8 bytes of the provided IV (the salt).
        byte[] salt = ivBytes;
        // Only IVs longer than 8 bytes are cut. A 16-byte AES IV yields its first 8 bytes as salt,
        // while all 16 still serve as the CBC IV below. An 8-byte DES IV is used whole as the
        // salt, and a shorter IV passes through unchanged.
        if (salt.length > 8) {
            salt = new byte[8];
            System.arraycopy(ivBytes, 0, salt, 0, 8);
        }

        // The OpenSSL generator is given only password and salt, with no iteration count, so the
        // salt taken from the IV is the only per-key input besides the password.
        OpenSSLPBEParametersGenerator gen = new OpenSSLPBEParametersGenerator();
        // Each password char becomes one byte before derivation.
        byte[] passPkcs5 = PBEParametersGenerator.PKCS5PasswordToBytes(password);
        gen.init(passPkcs5, salt);
        // spec.keyBits sets how many key bytes are derived, e.g. 256 for AES-256-CBC gives a
        // 32-byte key.
        KeyParameter keyParam = (KeyParameter) gen.generateDerivedParameters(spec.keyBits);
        ParametersWithIV params = new ParametersWithIV(keyParam, ivBytes);

        // CBC around the table engine, with the default PKCS#7 padding of
        // PaddedBufferedBlockCipher removed from the final block.
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                new CBCBlockCipher(spec.engine));
        // false selects decryption, and init must run before processBytes.
        cipher.init(false, params);

        try {
            // getOutputSize is an upper bound that still counts padding, so the real length is
            // only known after doFinal.
            byte[] out = new byte[cipher.getOutputSize(encryptedData.length)];
            int len = cipher.processBytes(encryptedData, 0, encryptedData.length, out, 0);
            // doFinal decrypts the last block, checks and strips its padding, and adds only the
            // bytes that remain. For example, 32 input bytes ending in 5 padding bytes give len
            // 27.
            len += cipher.doFinal(out, len);
            // Copies exactly len bytes so the caller never gets the unused tail of the oversized
            // buffer.
            byte[] trimmed = new byte[len];
            System.arraycopy(out, 0, trimmed, 0, len);
            return trimmed;
        } catch (InvalidCipherTextException e) {
            // Most commonly a wrong password surfacing as a padding failure.
            throw new IOException("Decryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypt a PKCS#8 EncryptedPrivateKeyInfo (the {@code ENCRYPTED PRIVATE KEY}
     * block, PBES2 scheme) into clear PKCS#8 PrivateKeyInfo DER.
     *
     * @param encInfo  The parsed EncryptedPrivateKeyInfo.
     * @param password The PEM password.
     * @return The clear PKCS#8 PrivateKeyInfo DER.
     * @throws IOException on unsupported scheme or decryption failure.
     */
    public static byte[] decryptPKCS8(EncryptedPrivateKeyInfo encInfo, char[] password)
            throws IOException {
        // The algorithm identifier carries both the scheme OID and its PBES2 parameters; both are
        // passed on.
        AlgorithmIdentifier encAlg = encInfo.getEncryptionAlgorithm();
        byte[] encData = encInfo.getEncryptedData();

        // Any OID but PBES2 is refused here, before its parameters are read.
        if (!encAlg.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBES2)) {
            throw new IOException("Unsupported PKCS#8 encryption algorithm: " + encAlg.getAlgorithm());
        }
        return decryptPBES2(encData, encAlg, password);
    }

    private static byte[] decryptPBES2(byte[] encData, AlgorithmIdentifier alg, char[] password)
            throws IOException {
        // PBES2 parameters hold two parts, the key derivation function and the encryption scheme,
        // and each is handled in turn below.
        PBES2Parameters pbes2 = PBES2Parameters.getInstance(alg.getParameters());

        // KDF: PBKDF2
        KeyDerivationFunc kdf = pbes2.getKeyDerivationFunc();
        // PBKDF2 is the only key derivation function accepted.
        if (!kdf.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBKDF2)) {
            throw new IOException("Unsupported KDF algorithm: " + kdf.getAlgorithm());
        }
        PBKDF2Params pbkdf2 = PBKDF2Params.getInstance(kdf.getParameters());

        byte[] salt = pbkdf2.getSalt();
        int iterations = pbkdf2.getIterationCount().intValue();

        // PRF: HMAC-SHA1 default; honour common explicit choices
        AlgorithmIdentifier prf = pbkdf2.getPrf();
        // The PRF OID picks the digest for the HMAC inside PBKDF2. It must match the one used at
        // encryption, or the derived key is wrong and doFinal fails on padding.
        String prfOid = prf.getAlgorithm().getId();
        Digest digest;
        // This branch and the final else both give SHA-1, so an unrecognised PRF OID is treated as
        // SHA-1 rather than refused.
        if (prfOid.equals(PKCSObjectIdentifiers.id_hmacWithSHA1.getId())) {
            digest = DigestFactory.createSHA1();
        } else if (prfOid.equals(PKCSObjectIdentifiers.id_hmacWithSHA256.getId())) {
            digest = DigestFactory.createSHA256();
        } else if (prfOid.equals(PKCSObjectIdentifiers.id_hmacWithSHA384.getId())) {
            digest = DigestFactory.createSHA384();
        } else if (prfOid.equals(PKCSObjectIdentifiers.id_hmacWithSHA512.getId())) {
            digest = DigestFactory.createSHA512();
        } else {
            digest = DigestFactory.createSHA1();
        }

        // Scheme: AES-CBC variants or 3DES-CBC
        EncryptionScheme scheme = pbes2.getEncryptionScheme();
        // The scheme OID fixes both the engine and the key length. Each branch reads the IV from
        // the scheme parameters as an OCTET STRING.
        String schemeOid = scheme.getAlgorithm().getId();

        BlockCipher engine;
        int keyBits;
        byte[] iv;
        // 3DES takes 192 bits of key and has an 8-byte block; the three AES branches differ only
        // in key length.
        if (schemeOid.equals(PKCSObjectIdentifiers.des_EDE3_CBC.getId())) {
            engine = new DESedeEngine();
            keyBits = 192;
            iv = ASN1OctetString.getInstance(scheme.getParameters()).getOctets();
        } else if (schemeOid.equals(NISTObjectIdentifiers.id_aes128_CBC.getId())) {
            engine = new AESEngine();
            keyBits = 128;
            iv = ASN1OctetString.getInstance(scheme.getParameters()).getOctets();
        } else if (schemeOid.equals(NISTObjectIdentifiers.id_aes192_CBC.getId())) {
            engine = new AESEngine();
            keyBits = 192;
            iv = ASN1OctetString.getInstance(scheme.getParameters()).getOctets();
        } else if (schemeOid.equals(NISTObjectIdentifiers.id_aes256_CBC.getId())) {
            engine = new AESEngine();
            keyBits = 256;
            iv = ASN1OctetString.getInstance(scheme.getParameters()).getOctets();
        } else {
            // An unknown cipher is an error, unlike an unknown PRF, since no engine or key length
            // can be chosen for it.
            throw new IOException("Unsupported encryption scheme: " + schemeOid);
        }

        // PBKDF2 uses the digest chosen above for its HMAC.
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(digest);
        byte[] passPkcs5 = PBEParametersGenerator.PKCS5PasswordToBytes(password);
        // The iteration count comes from the key file itself, so its size directly sets how long
        // derivation takes.
        gen.init(passPkcs5, salt, iterations);
        // keyBits sets the key length, e.g. 256 gives the 32-byte AES-256 key.
        KeyParameter keyParam = (KeyParameter) gen.generateDerivedParameters(keyBits);

        // Follows the same CBC and padding path as the traditional route; a wrong password usually
        // shows up as a padding failure at doFinal.
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine));
        cipher.init(false, new ParametersWithIV(keyParam, iv));

        try {
            byte[] out = new byte[cipher.getOutputSize(encData.length)];
            int len = cipher.processBytes(encData, 0, encData.length, out, 0);
            // As in decryptTraditionalPEM, doFinal strips the padding and the result is then
            // copied to its true length.
            len += cipher.doFinal(out, len);
            byte[] trimmed = new byte[len];
            System.arraycopy(out, 0, trimmed, 0, len);
            return trimmed;
        } catch (InvalidCipherTextException e) {
            throw new IOException("PKCS#8 decryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * Parse an IV from a hex string (DEK-Info style).
     */
    public static byte[] parseIV(String ivHex) {
        // Each pair of hex digits becomes one byte, so a 32-digit AES IV gives 16 bytes and a
        // 16-digit DES IV gives 8.
        return Hex.decode(ivHex);
    }
}
