/*
 * Tests PEMCertificateLoader.loadPEMKeyAndCertificates on PEM text that holds a private key
 * followed by a certificate chain, all made with the openssl command line. Setup runs once per
 * class: it creates an EC certificate authority, RSA, EC and DSA keys, and a leaf certificate for
 * the RSA key signed by that authority. The tests check that the chain keeps its file order, that
 * every plain or encrypted key encoding becomes the same unencrypted PKCS#8 DER, and the messages
 * for missing passwords and missing parts. A last test checks that an SSLContext loaded this way
 * presents the leaf to a server that demands a client certificate.
 */
package com.enterprisedt.net.puretls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.enterprisedt.util.proxy.PlainSocket;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Key and certificate files are made by openssl. */
public class PEMCertificateLoaderTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /** The leaf certificate, then the CA certificate that signed it. */
    private static byte[] chain;

    @BeforeClass
    public static void makeKeysAndChain() throws Exception {
        // This makes a self-signed P-256 CA with an unencrypted key (-nodes), valid for two days;
        // its key signs the leaf below.
        openssl("req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256", "-nodes",
                "-keyout", "ca.key", "-out", "ca.crt", "-subj", "/CN=ca", "-days", "2");
        openssl("genpkey", "-algorithm", "RSA", "-out", "rsa.key");
        openssl("genpkey", "-algorithm", "EC", "-pkeyopt", "ec_paramgen_curve:P-256", "-out", "ec.key");
        // This makes 1024-bit DSA parameters and a key in one step; -noout leaves the parameters
        // out of the file.
        openssl("dsaparam", "-genkey", "-noout", "-out", "dsa.key", "1024");
        openssl("req", "-new", "-key", "rsa.key", "-out", "leaf.csr", "-subj", "/CN=leaf");
        // Without -out, the signed leaf goes to standard output and is returned here, so chain
        // holds the leaf first and then the CA certificate read from its file.
        chain = concat(openssl("x509", "-req", "-in", "leaf.csr", "-CA", "ca.crt", "-CAkey", "ca.key",
                "-set_serial", "2", "-days", "2"), Files.readAllBytes(new File(dir.getRoot(), "ca.crt").toPath()));
    }

    /** Runs openssl in the temporary folder and returns what it wrote to standard output. */
    private static byte[] openssl(String... args) throws Exception {
        File out = new File(dir.getRoot(), "out");
        List<String> command = new ArrayList<>(Arrays.asList(args));
        command.add(0, "openssl");
        Process process = new ProcessBuilder(command).directory(dir.getRoot())
                .redirectOutput(out).redirectError(new File(dir.getRoot(), "err")).start();
        // A nonzero exit status fails the test, or the class setup, before any output is read.
        assertEquals(0, process.waitFor());
        return Files.readAllBytes(out.toPath());
    }

    private static byte[] concat(byte[] first, byte[] second) {
        // copyOf pads the first array with zeros up to the joint length, and arraycopy then fills
        // the tail. For example, lengths 3 and 2 give a 5-byte array, with the second array placed
        // from index 3.
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    private static PEMCertificateLoader.PEMKeyMaterial load(byte[] pem, String password) throws IOException {
        return PEMCertificateLoader.loadPEMKeyAndCertificates(new ByteArrayInputStream(pem), password);
    }

    @Test
    public void loadsKeyAndChainInFileOrder() throws Exception {
        // pkey prints the RSA key as PEM to standard output, and it is placed before the chain.
        PEMCertificateLoader.PEMKeyMaterial material = load(concat(openssl("pkey", "-in", "rsa.key"), chain), null);

        // The JDK's own parser reads the same chain as a reference and keeps file order, so
        // expected[0] is the leaf.
        Certificate[] expected = CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(chain)).toArray(new Certificate[0]);
        assertEquals("CN=leaf", ((X509Certificate) expected[0]).getSubjectX500Principal().getName());
        assertEquals(2, material.certificatesDER.size());
        for (int i = 0; i < 2; i++)
            assertArrayEquals(expected[i].getEncoded(), (byte[]) material.certificatesDER.elementAt(i));
        // publicKeyDER must match the leaf's encoded public key, not the CA's.
        assertArrayEquals(expected[0].getPublicKey().getEncoded(), material.publicKeyDER);
        // The loaded key is compared with openssl's unencrypted PKCS#8 DER of the same key file.
        assertArrayEquals(openssl("pkcs8", "-topk8", "-nocrypt", "-in", "rsa.key", "-outform", "DER"),
                material.privateKeyDER);
    }

    @Test
    public void everyKeyFormatGivesTheSamePKCS8Key() throws Exception {
        for (String type : new String[] {"rsa", "ec", "dsa"}) {
            String key = type + ".key";
            byte[] expected = openssl("pkcs8", "-topk8", "-nocrypt", "-in", key, "-outform", "DER");
            // There are six encodings per key: plain PKCS#8, PKCS#8 encrypted with AES-256-CBC,
            // PKCS#8 encrypted with 3DES, and the traditional form plain, with AES-128 and with
            // 3DES. Index 4, for example, is the traditional form encrypted with AES-128.
            byte[][] formats = {
                openssl("pkcs8", "-topk8", "-nocrypt", "-in", key),
                openssl("pkcs8", "-topk8", "-in", key, "-v2", "aes-256-cbc", "-v2prf", "hmacWithSHA256", "-passout", "pass:pw"),
                openssl("pkcs8", "-topk8", "-in", key, "-v2", "des3", "-passout", "pass:pw"),
                openssl("pkey", "-traditional", "-in", key),
                openssl("pkey", "-traditional", "-in", key, "-aes128", "-passout", "pass:pw"),
                openssl("pkey", "-traditional", "-in", key, "-des3", "-passout", "pass:pw"),
            };
            for (int i = 0; i < formats.length; i++)
                assertArrayEquals(type + " format " + i, expected, load(concat(formats[i], chain), "pw").privateKeyDER);
        }
    }

    private static void assertLoadFails(byte[] pem, String password, String message) throws Exception {
        try {
            load(pem, password);
            fail("loaded: " + message);
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith(message));
        }
    }

    @Test
    public void missingOrWrongPasswordAndMissingPartsFail() throws Exception {
        byte[] pkcs8 = openssl("pkcs8", "-topk8", "-in", "ec.key", "-v2", "aes-256-cbc", "-passout", "pass:pw");
        // A null password for encrypted PKCS#8 must fail with a message that names the format.
        assertLoadFails(concat(pkcs8, chain), null, "Password required for encrypted PKCS#8");
        byte[] traditional = openssl("pkey", "-traditional", "-in", "ec.key", "-aes128", "-passout", "pass:pw");
        // An empty password counts as missing here too, and the message names the key type from
        // the traditional header.
        assertLoadFails(concat(traditional, chain), "", "Password required for encrypted EC PRIVATE KEY");
        // a wrong key either fails the padding check or does not parse as a key
        try {
            load(concat(traditional, chain), "wrong");
            fail("loaded with a wrong password");
        } catch (IOException expected) {
        }
        // A chain with no key and a key with no chain each fail with their own message.
        assertLoadFails(chain, null, "No private key found");
        assertLoadFails(openssl("pkey", "-in", "ec.key"), null, "No certificates found");
    }

    @Test
    public void serverRequiringClientCertificateGetsTheLoadedOne() throws Exception {
        TlsTestPeer peer = new TlsTestPeer(1, (tls, raw) -> {
            // The server requires a client certificate; reading one byte makes it complete the
            // handshake before the session is inspected.
            tls.setNeedClientAuth(true);
            tls.getInputStream().read();
            X509Certificate client = (X509Certificate) tls.getSession().getPeerCertificates()[0];
            assertEquals("CN=leaf", client.getSubjectX500Principal().getName());
        });
        SSLContext context = new SSLContext();
        // The client credentials are the RSA key in PKCS#8 PEM followed by the leaf and the CA
        // certificate; the password is null because the key is unencrypted.
        context.loadClientCertificate(new ByteArrayInputStream(concat(openssl("pkey", "-in", "rsa.key"), chain)), null);
        PlainSocket plain = new PlainSocket();
        plain.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), peer.port()), 5000);
        SSLSocket socket = new SSLSocket(context, plain);
        socket.handshake();
        socket.getOutputStream().write(1);
        // The test waits for the peer's certificate check before closing the socket.
        peer.await();
        socket.close();
    }
}
